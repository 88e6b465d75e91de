/*
 * Pins FileUtil, TimeUtil and smaller helpers by example. The cases cover file types from names
 * and folders, and properties files that create their folders and drop keys given an empty or null
 * value. They also cover archive extraction that rejects escaping entries and handles spaces in
 * paths, fifteen-minute intervals, setting and task-mode checks, and the lookup order of insights
 * properties.
 */
package com.solmerix.hq.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solmerix.hq.GlobalSetting;
import com.solmerix.hq.InsightsProperties;
import com.solmerix.hq.model.FileType;
import com.solmerix.hq.model.ProjectTaskMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	@TempDir
	Path dir;

	@Test
	void fileTypeFromNameOrFolder() {
		// Test files are recognised by a Test suffix, a .spec. part or a Tests folder, but a
		// folder such as contest does not match by substring.
		assertEquals(FileType.test, FileUtil.getFileType(new File("/p/src/LoginTest.java")));
		assertEquals(FileType.test, FileUtil.getFileType(new File("/p/src/login.spec.ts")));
		assertEquals(FileType.test, FileUtil.getFileType(new File("/p/Tests/util/Helper.java")));
		assertEquals(FileType.app, FileUtil.getFileType(new File("/p/src/Login.java")));
		assertEquals(FileType.app, FileUtil.getFileType(new File("/p/contest/Makefile")));
		// The extension is everything after the first dot, so double extensions stay whole.
		assertEquals(Optional.of("tar.gz"), FileUtil.getFileExtension("x.tar.gz"));
	}

	@Test
	void propertiesAlterAndReadWithEmptyValuesRemovingKeys() throws IOException {
		String file = dir.resolve("a/b/settings.prefs").toString();
		assertEquals(Optional.empty(), FileUtil.readProperty(file, "k"));
		// Writing to a path whose folders do not exist yet creates them.
		FileUtil.alterProperties(file, Map.of("k", "v", "other", "o"));
		assertEquals(Optional.of("v"), FileUtil.readProperty(file, "k"));
		// An empty value removes the key instead of storing it, and null does the same.
		FileUtil.alterProperty(file, "k", "");
		assertEquals(Optional.empty(), FileUtil.readProperty(file, "k"));
		FileUtil.alterProperty(file, "other", null);
		assertTrue(FileUtil.readProperties(file).get().isEmpty());
	}

	@Test
	void unzipRefusesEntriesOutsideTheTarget() throws IOException {
		Path good = zip("good.zip", "root/inner/file.txt");
		FileUtil.unzip(good, dir.resolve("out"));
		assertEquals("data", Files.readString(dir.resolve("out/root/inner/file.txt")));

		// An entry that climbs out with .. must make unzip fail and leave nothing outside the
		// target.
		Path evil = zip("evil.zip", "../escaped.txt");
		assertThrows(IOException.class, () -> FileUtil.unzip(evil, dir.resolve("out2")));
		assertFalse(Files.exists(dir.resolve("escaped.txt")));
	}

	@Test
	void untarExtractsBetweenPathsWithSpaces() throws Exception {
		Path source = Files.createDirectories(dir.resolve("my src/root"));
		Files.writeString(source.resolve("file.txt"), "data");
		Path archive = dir.resolve("my archive.tar.gz");
		// The system tar builds the archive, so the test needs tar on the path.
		assertEquals(0, new ProcessBuilder("tar", "-czf", archive.toString(), "-C", source.getParent().toString(), "root").start().waitFor());
		Path out = Files.createDirectories(dir.resolve("my out"));
		FileUtil.untar(archive, out, true);
		assertEquals("data", Files.readString(out.resolve("root/file.txt")));
	}

	private Path zip(String name, String entry) throws IOException {
		Path zip = dir.resolve(name);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.toFile()))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write("data".getBytes());
		}
		return zip;
	}

	@Test
	void timeIntervalsOfFifteenMinutes() {
		LocalTime start = LocalTime.of(9, 0);
		// The cases fit rounding elapsed minutes up to whole quarters, with at least one: 0 and 15
		// minutes give 1, 16 give 2, 74 give 5, and an end before the start gives -1.
		assertEquals(1, TimeUtil.getIntervals(start, start));
		assertEquals(1, TimeUtil.getIntervals(start, start.plusMinutes(15)));
		assertEquals(2, TimeUtil.getIntervals(start.plusMinutes(1), start.plusMinutes(17)));
		assertEquals(5, TimeUtil.getIntervals(start.plusMinutes(1), start.plusMinutes(75)));
		assertEquals(-1, TimeUtil.getIntervals(start.plusMinutes(15), start));
	}

	@Test
	void settingValuesAndTaskModeNames() {
		assertNull(GlobalSetting.MetricsDisplayMode.hasError("af_grade"));
		// The error text quotes the bad value and lists the allowed ones, and null counts as
		// invalid.
		assertEquals("[stars] is invalid, must be one of [af_grade, friendly_emoji]", GlobalSetting.MetricsDisplayMode.hasError("stars"));
		assertTrue(GlobalSetting.MetricsDisplayMode.hasError(null) != null);
		assertEquals(ProjectTaskMode.MANUAL, ProjectTaskMode.byName("manual"));
		// Unknown and null names fall back to AUTO.
		assertEquals(ProjectTaskMode.AUTO, ProjectTaskMode.byName("bogus"));
		assertEquals(ProjectTaskMode.AUTO, ProjectTaskMode.byName(null));
	}

	@Test
	void propertiesLookupPrefersSystemPropertiesOverTheFile() {
		// the test properties file names another root and an update interval; the root also comes
		// as a system property, which wins
		assertEquals(Paths.get(System.getProperty(InsightsProperties.PROP_ROOT_FOLDER)), InsightsProperties.getInsightsRoot());
		assertEquals(600000, InsightsProperties.getDaemonUpdateInterval());
		assertEquals(Paths.get(System.getProperty(InsightsProperties.PROP_CUSTOM_PROPERTIES_FILE)), InsightsProperties.getCustomPropertiesFile());
	}
}
