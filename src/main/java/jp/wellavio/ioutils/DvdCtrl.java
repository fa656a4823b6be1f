/*
 * Switches each device that IodCdDvdControl lists into CDReco mode, first calling ChangeDvdMode on
 * each device when asked to. The constructor builds the single control object, and setCdRecoMode
 * reuses it. setCdRecoMode lists the devices, calls the mode change on each device name, and may
 * then block the calling thread for eight seconds.
 */
package jp.wellavio.ioutils;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import jp.wellavio.IodCdDvdControl.IodCdDvdControl;

public class DvdCtrl {
    private IodCdDvdControl mIcdc = null;

    public DvdCtrl( Context con )
    {
    	mIcdc = new IodCdDvdControl( con );
    }

	// true:DVD->CDRECO / false:CDRECO
    public int setCdRecoMode( boolean dvdModeChange )
    {
    	// The two branches below differ only in the extra ChangeDvdMode call. Each branch fills
    	// its own map and leaves its last status in res.
    	int result;
    	boolean dvdResult = false;
    	if( dvdModeChange ) {
	        HashMap<String, String> aMap = new HashMap<String, String>();
	        int res = mIcdc.GetDeviceList( 3000 , aMap );

	        Log.v("OnClick:GetDeviceList", String.format("result:%d", res ));
	        for(String key: aMap.keySet())
	        {
	            // The key indicates the handle
	            Log.v("OnClick:GetDeviceList",key + " - " + aMap.get(key) );
	            String devName = aMap.get(key);
	            // Chage DVD -> CDReco
	            mIcdc.ChangeDvdMode( devName );
	        	res = mIcdc.ChangeCDRecoMode( devName );
	        	// 結果が2以外ならモード切替の完了を待つ
	        	if( res != 2 ) {
	        		// The flag only ever turns on, so one device returning anything other than 2
	        		// is enough to trigger the wait below.
	        		dvdResult = true;
	        	}
	            Log.v("OnClick:GetDeviceList", String.format("ChangeCDRecoMode result:%d", res ));
	        }
	        aMap.clear();
	        // With an empty device map, this returns the GetDeviceList status. Otherwise it
	        // returns the ChangeCDRecoMode status of whichever device the HashMap iterated last,
	        // and that order is not defined.
	        result = res;
    	}
    	else {
	        HashMap<String, String> aMap = new HashMap<String, String>();
	        int res = mIcdc.GetDeviceList( 3000 , aMap );

	        Log.v("OnClick:GetDeviceList", String.format("result:%d", res ));
	        for(String key: aMap.keySet())
	        {
	            // The key indicates the handle
	            Log.v("OnClick:GetDeviceList",key + " - " + aMap.get(key) );
	            String devName = aMap.get(key);
	        	res = mIcdc.ChangeCDRecoMode( devName );
	        	// 結果が2以外ならモード切替の完了を待つ
	        	if( res != 2 ) {
	        		dvdResult = true;
	        	}
	            Log.v("OnClick:GetDeviceList", String.format("ChangeCDRecoMode result:%d", res ));
	        }
	        aMap.clear();
	        result = res;
    	}
    	if( dvdResult ) {
	        Log.v("OnClick:GetDeviceList","Wating change DVD -> CDRECO");
	        // This blocks the calling thread for 8000 ms, so it belongs on a background thread
	        // such as DvdCtrlTask's. An interruption is swallowed and the status is still
	        // returned.
	        try { Thread.sleep(8000); } catch( Exception e ) {};
    	}

    	return( result );
    }
}
