package com.solmerix.hq.utils;

import com.solmerix.hq.model.FileType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Return a {@link File} reference based on the value of the user.home system property. On Windows
     * the USERPROFILE environment variable is preferred when it points to an existing, different directory.
     *
     * @return {@link File} reference
     */
    public static File getUserHome() {
        // On Windows, USERPROFILE replaces user.home only when it exists and differs from it.
        File userHome = new File(System.getProperty("user.home"));
        if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
            String alternateHomePath = System.getenv("USERPROFILE");
            if (alternateHomePath != null) {
                File alternateHome = new File(alternateHomePath);
                if (alternateHome.exists() && !userHome.equals(alternateHome)) {
                    userHome = alternateHome;
                }
            }
        }
        return userHome;
    }

    /**
     * Extract a gzipped tar file
     *
     * @param tarGzFile Source tar file
     * @param destDir   Destination location
     * @param wait      true to wait for the file to extract, false otherwise
     */
    public static void untar(final Path tarGzFile, final Path destDir, final boolean wait) throws Exception {
        final Process p = Runtime.getRuntime().exec(new String[] { "tar", "-xzf", tarGzFile.toString(), "-C", destDir.toString() }, null, destDir.toFile());

        // if wait is true, only wait and return (1 minute)
        if (wait) {
            // With wait set, stops the extraction and throws after one minute; without wait,
            // returns at once.
            final boolean isDone = p.waitFor(1, TimeUnit.MINUTES);
            if (!isDone) {
                p.destroyForcibly();
                throw new Exception("Timeout occurred for extracting " + tarGzFile.toFile().getName() + " file.");
            }
        }
    }

    /**
     * Extract a Zip file
     *
     * @param zipFile The zip file
     * @param destDir The destination directory
     * @throws IOException If the zip can't be read or something wrong with the files in the zip
     */
    public static void unzip(final Path zipFile, final Path destDir) throws IOException {
        final byte[] buffer = new byte[1024];
        try (final ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile.toFile().getAbsolutePath()))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // createFile rejects entries that resolve outside destDir.
                final File newFile = createFile(destDir, zipEntry);

                if (!zipEntry.isDirectory()) {
                    final File parent = newFile.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Failed to create directory " + parent);
                    }

                    try (final FileOutputStream fos = new FileOutputStream(newFile)) {
                        int len;
                        // read returns -1 at the end of an entry, which ends the copy loop.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                else {
                    // Directory
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("Failed to create directory " + newFile);
                    }
                }

                zipEntry = zis.getNextEntry();
            }
            zis.closeEntry();
        }
    }

    private static File createFile(final Path destinationDir, final ZipEntry zipEntry) throws IOException {
        final File destDir = destinationDir.toFile();
        final File destFile = new File(destDir, zipEntry.getName());

        final String destDirPath = destDir.getCanonicalPath();
        final String destFilePath = destFile.getCanonicalPath();

        // Adding the separator stops a sibling such as "dir2" from passing as inside "dir".
        // destDir itself is also rejected.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }

        return destFile;
    }

    private static final Pattern TS_TEST_PATTERN = Pattern.compile("(test|spec).(ts|tsx)");
    private static final String TEST = "test";
    private static final String TESTS = "tests";

    public static FileType getFileType(final File file) {
        String fileName = file.getName();
        final Optional<String> fileExtension = getFileExtension(fileName);

        if (fileExtension.isPresent()) {
            final String extension = fileExtension.get();
            if (!extension.isEmpty()) {
                // Strips the extension from the first dot onward, so "a.test.ts" becomes "a" with
                // extension "test.ts", which the pattern then matches.
                fileName = fileName.substring(0, fileName.length() - (extension.length() + 1));
            }

            // Go by the file name first
            if (fileName.toLowerCase().endsWith(TEST) || TS_TEST_PATTERN.matcher(extension).find()) {
                return FileType.test;
            }
        }

        // If it's not obvious, go by the containing folder
        File parentDir = file.getParentFile();

        // Any ancestor named test or tests, case-insensitive, marks the file as a test, however
        // far up the path it is.
        while (parentDir != null) {
            // The parent folder might be identified.
            final String dirName = parentDir.getName();
            if (dirName.equalsIgnoreCase(TESTS) ||
                dirName.equalsIgnoreCase(TEST)) {
                return FileType.test;
            }

            parentDir = parentDir.getParentFile();
        }

        return FileType.app;
    }

    public static Optional<String> getFileExtension(final String filename) {
        // Takes everything after the first dot, so "x.tar.gz" gives "tar.gz" and ".bashrc" gives
        // "bashrc".
        return Optional.ofNullable(filename).filter(f -> f.contains(".")).map(f -> f.substring(filename.indexOf(".") + 1));
    }

    /**
     * Copies a directory from source to target.
     *
     * @param src  The directory to copy.
     * @param dest the destination directory.
     * @throws IOException If there is a problem copying the files.
     */
    public static void copyDirectory(final Path src, final Path dest) throws IOException {
        try (final Stream<Path> stream = Files.walk(src)) {
            stream.forEach(source -> {
                try {
                    // Files.walk visits parents before children, so directories exist before their
                    // contents are copied. Existing targets are left as they are; any other failure
                    // ends the copy.
                    Files.copy(source, dest.resolve(src.relativize(source)));
                }
                catch (final FileAlreadyExistsException ex) {}
                catch (final IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
        }
        catch (final UncheckedIOException ex) {
            throw ex.getCause();
        }
    }

    public static boolean deleteDirectory(final File directory) {
        final File[] allContents = directory.listFiles();
        if (allContents != null) {
            for (final File file : allContents) {
                // Recursion deletes children first; failures only show in the final return value
                // for this directory.
                deleteDirectory(file);
            }
        }
        return directory.delete();
    }

    public static void deleteWithParentIfEmpty(final File file) throws IOException {
        Files.delete(file.toPath());
        final File parent = file.getParentFile();
        // Removes the parent when the deleted file was its last entry.
        if (parent.list().length == 0) {
            Files.delete(parent.toPath());
        }
    }

    public static void deleteFile(final File file) throws IOException {
        Files.delete(file.toPath());
    }

    public static Optional<URI> createURI(final String path) {
        try {
            return Optional.of(new URI(path));
        }
        catch (final URISyntaxException e) {
            return Optional.empty();
        }
    }

    /**
     * Break down the list considering partition size.
     * Files are added to the current partition until its size exceeds the threshold,
     * then a fresh one is started. The input list is emptied.
     *
     * @param files
     * @param partitionSizeBytes
     * @return List of partitions.
     */
    public static List<List<File>> splitGroupsBySize(final List<File> files,
                                                     final int partitionSizeBytes) {
        final List<List<File>> partitions = new ArrayList<>();
        List<File> currentPartition = null;
        int currentPartitionSize = 0;

        while (files.size() > 0) {
            // New List after reaching the threshold
            if (currentPartition == null) {
                currentPartition = new ArrayList<>();
                partitions.add(currentPartition);
            }

            final File commitFile = files.remove(0);
            currentPartition.add(commitFile);
            // Same rule as CommonUtil.splitGroupsBySize, but sizes are file lengths in bytes; a
            // missing file counts as 0. The sum is an int and can overflow for very large totals.
            currentPartitionSize += commitFile.length();

            // Done with the current partition
            if (currentPartitionSize > partitionSizeBytes) {
                currentPartition = null;
                currentPartitionSize = 0;
            }
        }

        return partitions;
    }

    public static boolean isUploadFile(final File file) {
        // Regular files whose name does not start with a dot.
        if (file.isFile() && file.getName().indexOf('.') != 0) {
            return true;
        }

        return false;
    }

    public static FileTime getLastModifiedTime(final Path path) {
        try {
            final BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
            return attr.lastModifiedTime();
        }
        catch (final IOException e) {
            // Falls back to File.lastModified, which gives 0 when the file cannot be read.
            return FileTime.fromMillis(path.toFile().lastModified());
        }
    }

    /**
     * Read a single property from the file
     *
     * @param propFilePath
     * @param propertyId
     * @return
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static Optional<String> readProperty(final String propFilePath,
                                                final String propertyId) throws FileNotFoundException, IOException {
        return readProperties(propFilePath).map(properties -> properties.getProperty(propertyId));
    }

    /**
     * Read the properties from the file
     *
     * @param propFilePath
     *            The full path of the properties file
     * @return Returns a {@link Optional} object containing the properties.
     *
     * @throws IOException
     */
    public static Optional<Properties> readProperties(final String propFilePath) throws IOException {
        // A missing file gives empty rather than an exception.
        if (!Paths.get(propFilePath).toFile().exists()) {
            return Optional.empty();
        }
        final Properties properties = new Properties();
        try (final FileInputStream input = new FileInputStream(propFilePath)) {
            properties.load(input);
            return Optional.of(properties);
        }
    }

    /**
     * Update the value of the property in file
     *
     * @param propFilePath
     * @param propertyId
     * @param newValue
     *
     * @throws IOException
     */
    public static void alterProperty(final String propFilePath,
                                     final String propertyId,
                                     final String newValue) throws IOException {
        final Map<String, String> propertyMap = new HashMap<>();

        propertyMap.put(propertyId, newValue);
        alterProperties(propFilePath, propertyMap);
    }

    /**
     * Update the values of the properties in file; null or empty values remove the key
     *
     * @param propFilePath
     * @param newValueByKey
     *
     * @throws IOException
     */
    public static void alterProperties(final String propFilePath, final Map<String, String> newValueByKey) throws IOException {
        // Initialize the properties to blank
        final Properties properties = new Properties();

        // The file in which the key is present
        final File propFile = new File(propFilePath);
        // Creates the parent directories and an empty file on first write.
        if (!propFile.exists()) {
            final File parentDir = propFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    throw new IOException("Failed to create parent directories for file: " + propFilePath);
                }
            }

            if (!propFile.createNewFile()) {
                throw new IOException("Failed to create the property file: " + propFilePath);
            }
        }

        // Read the properties from file
        if (propFile.length() > 0) {
            try (FileInputStream input = new FileInputStream(propFile)) {
                properties.load(input);
            }
        }

        // Update the property for specified given key
        newValueByKey.forEach((key, newValue) -> {
            // Null or empty values delete the key, so a cleared field is removed instead of stored
            // blank.
            if (newValue != null && !newValue.isEmpty()) {
                properties.setProperty(key, newValue);
            }
            else {
                properties.remove(key);
            }
        });

        // Write the changes back to file
        try (FileOutputStream output = new FileOutputStream(propFile)) {
            properties.store(output, null);
        }
    }

}
