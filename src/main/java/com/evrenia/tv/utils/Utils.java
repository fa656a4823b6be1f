package com.evrenia.tv.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reading and writing the TV screens' JSON files; the caller closes the streams. */
public class Utils {

    private Utils() {
    }

    /** The rest of the stream as UTF-8 text, or null when it cannot be read. */
    public static String inputStreamToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = inputStream.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            return text.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the text as UTF-8. */
    public static void outputStreamFromString(OutputStream outputStream, String text) throws IOException {
        outputStream.write(text.getBytes("UTF-8"));
        outputStream.flush();
    }
}
