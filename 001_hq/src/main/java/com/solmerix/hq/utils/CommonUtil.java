package com.solmerix.hq.utils;

import com.solmerix.hq.model.identifiers.ElementID;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CommonUtil {

    /**
     * Generates an MD5 has of the combined content.
     */
    public static String toMD5(final String... contents) {
        try {
            // Returns the digest Base64 encoded, not hex. Strings are hashed in order as one
            // stream, so ("ab","c") and ("a","bc") give the same result.
            final MessageDigest md = MessageDigest.getInstance("MD5");

            for (final String content : contents) {
                // A null element throws NullPointerException.
                md.update(content.getBytes(StandardCharsets.UTF_8));
            }

            final byte[] digest = md.digest();
            return Base64.getEncoder().encodeToString(digest);
        }
        catch (final NoSuchAlgorithmException e) {
            // Shouldn't happen in practice
            return "";
        }
    }

    public static String toBase64(final String input) {
        return Base64.getEncoder().encodeToString(input.getBytes(StandardCharsets.UTF_8));
    }

    public static String fromBase64(final String encodedInput) {
        return new String(Base64.getDecoder().decode(encodedInput), StandardCharsets.UTF_8);
    }

    /**
     * Return the SHA1 hash value of the elementId.
     */
    public static String toSHA1(final ElementID elementId) {
        return toSHA1(elementId.get());
    }

    public static String toSHA1(final String stringToEncode) {
        try {
            //Associate MessageDigest with SHA-1 object
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            md.update(stringToEncode.getBytes(StandardCharsets.UTF_8));
            //Get complete SHA-1 hash value
            return String.format("%040x", new BigInteger(1, md.digest()));
        }
        catch (final NoSuchAlgorithmException e) {
            // An empty string, not null, signals that the algorithm is unavailable.
            return "";
        }
    }

    /**
     * Break down the list considering partition size.
     * Elements are added to the current partition until its size exceeds the threshold,
     * then a fresh one is started. The input list is emptied.
     *
     * @param elements
     * @param partitionSizeBytes
     * @return List of partitions.
     */
    public static List<List<String>> splitGroupsBySize(final List<String> elements,
                                                       final int partitionSizeBytes) {
        final List<List<String>> partitions = new ArrayList<>();
        List<String> currentPartition = null;
        int currentPartitionSize = 0;

        // Consumes the input list from the front. The threshold is in characters, not bytes, and a
        // partition closes only after exceeding it, so it may hold more than the limit; one long
        // element yields its own oversized partition. For example, with a limit of 5 and lengths
        // 3,3,1 the result is [3,3],[1].
        while (elements.size() > 0) {
            // New List after reaching the threshold
            if (currentPartition == null) {
                currentPartition = new ArrayList<>();
                partitions.add(currentPartition);
            }

            final String element = elements.remove(0);
            currentPartition.add(element);

            currentPartitionSize += element.length();

            // Done with the current partition
            if (currentPartitionSize > partitionSizeBytes) {
                currentPartition = null;
                currentPartitionSize = 0;
            }
        }

        return partitions;
    }

}
