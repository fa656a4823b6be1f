/*
 * Carries the version string of a backup as one public field.
 */
package com.evrenia.backuprestore.restore.data;

public class BackUpInfo {

    public String mVersion;

    public BackUpInfo(String mVersion) {
        this.mVersion = mVersion;
    }

}
