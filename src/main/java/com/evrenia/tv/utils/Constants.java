/*
 * Holds one app-wide boolean constant, LOCAL_LOGD, fixed at true.
 */
package com.evrenia.tv.utils;

public class Constants {

    public static final boolean LOCAL_LOGD = true;

}
