/*
 * Asks IodCdDvdControl for the device list, passing 3000 as the wait. It returns the first
 * non-empty value in HashMap iteration order, which is unspecified, or an empty string if there is
 * none.
 */
package com.evrenia.oddcore;

import android.content.Context;

import java.util.HashMap;

import jp.wellavio.IodCdDvdControl.IodCdDvdControl;

public class SearchDrive {

    private IodCdDvdControl mIcdc = null;

    public SearchDrive( Context context ) {
        mIcdc = new IodCdDvdControl(context);
    }

    public String scan() {
        HashMap<String, String> tumList = new HashMap<String, String>();
        mIcdc.GetDeviceList(3000, tumList);
        String val = "";
        for (String s:tumList.keySet()) {
            val = tumList.get(s);
            if (!val.isEmpty())
                break;
        }
        tumList.clear();
        return val;
    }

}
