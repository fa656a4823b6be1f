/*
 * Static helpers for the soft keyboard, recursive file deletion, a connectivity check and
 * release-date strings. Both date methods use the same length rule: a string of 4, 6 or 8
 * characters is read as yyyy, yyyyMM or yyyyMMdd, and any other length is rejected without
 * parsing. formatReleaseDate turns the parsed date into a display string from resources, while
 * getDateTime returns its epoch milliseconds.
 */
package com.evrenia.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.wellavio.cdreco.R;

public class CommonUtils {

    public static void showKeyboard(EditText edittext, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Works depth first: children are removed before their parent, so each directory is already
     * empty when its own delete runs.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        // Each entry is first renamed to its absolute path with the digits of
        // System.currentTimeMillis() appended, and only that renamed path is deleted, so the
        // original name is released as soon as the rename succeeds.
        File to = new File(fileOrDirectory.getAbsolutePath() + System.currentTimeMillis());
        fileOrDirectory.renameTo(to);
        to.delete();
    }

    /**
     * Checks if the internet is available.
     * 
     * @return boolean: if the internet is available.
     */
    public static boolean isConnectNetWork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    public static String formatReleaseDate(Context context, String releaseDateString) {
        // TextUtils.isEmpty is true for both null and "", so either returns the no-release-date
        // string before any length check.
        String noReleaseDateFormat = context.getResources().getString(R.string.str_no_release_date);
        if (TextUtils.isEmpty(releaseDateString))
            return noReleaseDateFormat;

        // The wrong-date string is the default result, kept for an unsupported length and for a
        // parse failure.
        String wrongReleaseDateFormat = context.getResources().getString(R.string.str_wrong_release_date);
        String returned_date = wrongReleaseDateFormat;
        SimpleDateFormat sdfInput = null;
        SimpleDateFormat sdfOutput = null;
        int numberChar = releaseDateString.length();

        // The length picks both the parse pattern and the output pattern resource; for example
        // "202103" has 6 characters, is parsed as yyyyMM and printed with the month format.
        switch (numberChar) {
            case 4:
                sdfInput = new SimpleDateFormat("yyyy");
                sdfOutput = new SimpleDateFormat(context.getResources().getString(R.string.str_release_date_year_format));
                break;
            case 6:
                sdfInput = new SimpleDateFormat("yyyyMM");
                sdfOutput = new SimpleDateFormat(context.getResources().getString(R.string.str_release_date_month_format));
                break;
            case 8:
                sdfInput = new SimpleDateFormat("yyyyMMdd");
                sdfOutput = new SimpleDateFormat(context.getResources().getString(R.string.str_release_date_format));
                break;
            default:
                return returned_date;
        }
        // SimpleDateFormat is lenient by default, so out-of-range digits such as month 13 roll
        // into the next year instead of failing; text that is not numeric makes parse throw, and
        // the wrong-date string is then returned.
        try {
            Date date = sdfInput.parse(releaseDateString);
            returned_date = sdfOutput.format(date);
            Log.d("DATE", "CHECK VALUE: IN: " + releaseDateString + "" + "  OUT: " + returned_date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return returned_date;
    }

    /**
     * Returns the time in milliseconds of a yyyy, yyyyMM or yyyyMMdd date string,
     * or 0 if it is empty or cannot be parsed.
     */
    public static long getDateTime(String releaseDateString) {

        // Zero stands for empty, wrong-length and unparseable input alike, so callers cannot tell
        // these apart from a date at the epoch.
        long timestamp = 0;
        if (TextUtils.isEmpty(releaseDateString))
            return timestamp;

        SimpleDateFormat sdfInput = null;

        int numberChar = releaseDateString.length();

        switch (numberChar) {
            case 4:
                sdfInput = new SimpleDateFormat("yyyy");
                break;
            case 6:
                sdfInput = new SimpleDateFormat("yyyyMM");
                break;
            case 8:
                sdfInput = new SimpleDateFormat("yyyyMMdd");
                break;
            default:
                return timestamp;
        }
        try {
            // Parsing uses the device's default time zone, so "2021" yields local midnight at the
            // start of that year.
            Date date = sdfInput.parse(releaseDateString);
            timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timestamp;
    }
}
