/*
 * Stand-in for com.amazonaws.util.IOUtils of the AWS Android SDK, which no registry here serves.
 * It hands the work on to Apache Commons IO.
 */
package com.amazonaws.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    private IOUtils() {
    }

    /** Reads the rest of the stream as UTF-8 text. */
    public static String toString(InputStream is) throws IOException {
        return org.apache.commons.io.IOUtils.toString(is, StandardCharsets.UTF_8);
    }

    /** Reads the rest of the stream. */
    public static byte[] toByteArray(InputStream is) throws IOException {
        return org.apache.commons.io.IOUtils.toByteArray(is);
    }
}
