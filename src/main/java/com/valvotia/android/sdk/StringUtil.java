package com.valvotia.android.sdk;

final class StringUtil {
    /** Lines of lyrics are separated by this. */
    static final String LINE_SEPARATOR = "\n";

    private StringUtil() {
    }

    /** The number in the string, or the default when there is none. */
    static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
