/*
 * String helpers that split a file name at its last dot.
 */
package com.evrenia.utils;

public class Utils {
    public static String defaultExt = ".m4a";

    public static String getFileType(String fileName) {
        // "a.b.m4a" gives ".m4a"; a name without a dot makes substring(-1) throw.
        return fileName.substring(fileName.lastIndexOf("."));
    }

    public static String getFileNameNoExt(String fileName) {
        String returnedFileName = "";
        int index = fileName.lastIndexOf(".");
        // A name with no dot, or with only a leading dot such as ".m4a", returns "".
        if (index > 0) {
            returnedFileName = fileName.substring(0, index);
        }
        return returnedFileName;
    }

}
