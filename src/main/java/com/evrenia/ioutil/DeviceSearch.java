/*
 * Discovers devices by one of two methods and returns those the filter string accepts. netUSB
 * decodes fixed-size records from a byte buffer filled by SXSDK. MagicalFinder broadcasts request
 * packets, collects replies as a flat string list of ten fields per device, and drops repeated MAC
 * addresses. Filter matching is plain substring search for backslash-delimited tokens.
 */
package com.evrenia.ioutil;

import android.app.Activity;
import android.content.Context;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.oddcore.SXSDK;

import java.util.ArrayList;

import jp.wellavio.cdreco.R;
import jp.wellavio.magicalfinder.ReceivePacket;
import jp.wellavio.libmagicalfinder.SendPacket;

public class DeviceSearch {

	public enum Method {
		netUSB,
		MagicalFinder
	};
	
	public static class DeviceInfo {
		public String	IPAddress;		// IPアドレス
		public String	DeviceID;		// DeviceID
		public String	MACAddress;		// MACアドレス
		public String	Name;			// デバイス名
		public int		Type;			// デバイスタイプ
	} 
	
	public static ArrayList<DeviceInfo> Search(Activity activity, Method method, String filter) {
		ArrayList<DeviceInfo> resultList = new ArrayList<DeviceInfo>();
		
		if(method == Method.netUSB) {
	    	// Byte 0 holds the device count, and records of 42 bytes start at offset 4: 6 MAC, 4
	    	// IP, 16 DeviceID, 16 Name. The second device starts at 4 + 42 = 46.
	    	byte[] info = new byte[4096];
	    	SXSDK sxsdk = new SXSDK();
			sxsdk.DeviceSearch(info);
	
			int count = (int)info[0];
	    	for(int i = 0;i < count; i++) {
	    		DeviceInfo devInfo = new DeviceInfo();		// デバイス情報
	    		int offset = 4 + 42 * i;
	    		
	    		//	MAC Address
	    		devInfo.MACAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
		            info[offset + 0],info[offset + 1],info[offset + 2],info[offset + 3],info[offset + 4],info[offset + 5]);
	    		
	    		//	IP Address
	    		devInfo.IPAddress = String.format("%d.%d.%d.%d",
	    				(int) info[offset + 6] & 0xff,
	    				(int) info[offset + 7] & 0xff,
	    				(int) info[offset + 8] & 0xff,
	    				(int) info[offset + 9] & 0xff);
	    		
	    		//	DeviceID
	    		devInfo.DeviceID = (new String(info, offset + 10, 16)).split("\0")[0];

	    		//	Name
	    		devInfo.Name = (new String(info, offset + 26, 16)).split("\0")[0];
	    		
	    		// netUSB devices always get type 0.
	    		devInfo.Type = 0;

	    		// The filter must contain NET\ID_ followed by the DeviceID and a backslash, or
	    		// NET\ANY\ to accept every device.
	    		if(filter.contains("NET\\ID_" + devInfo.DeviceID + "\\"))
	    			resultList.add(devInfo);
	    		else if(filter.contains("NET\\ANY\\"))
	    			resultList.add(devInfo);
	    	}
		}
		
		if(method == Method.MagicalFinder) {

			//	MagicalFinder検出
						
			Context app = MyApplication.getAppContext();
			SendPacket sp = new SendPacket(app.getString(R.string.finder_address), app.getResources().getInteger(R.integer.finder_port));
	        ReceivePacket rp = new ReceivePacket();
	        
	        // The receiver is started before any request is sent, with a 100 ms pause so replies
	        // are not missed.
	        rp.receivePacket();
	
	        try {Thread.sleep(100);} catch(Exception e){}
	
	        // Sends up to 10 requests one second apart, and any exception stops further sending.
	        for(int i=0;i<10;i++) {
	        	try {
	        		sp.sendPacket();
	        		Thread.sleep(1000);
	        	}catch(Exception e) {
	        		break;
	        	}
	        }
	        ArrayList<String> list = null;

	        list = new ArrayList<String>();
	        if (rp.receiveStatus()){
	        	list = rp.getData();
	        }
	        rp.stop();
	
	        // Each device uses 10 consecutive strings, and a partial trailing group is ignored,
	        // e.g. 25 strings give 2 devices.
	        int count = list.size() / 10;
	
	        for(int i=0;i<count;i++) {

	        	DeviceInfo devInfo = new DeviceInfo();		// デバイス情報
	    		int offset = i * 10;

	    		//	IP Address
	    		devInfo.IPAddress = list.get(offset + 2);
	    		
	    		//	DeviceID
	    		devInfo.DeviceID = "";
	    		
	    		//	MAC Address
	    		devInfo.MACAddress = list.get(offset + 5);

	    		//	Name
	    		devInfo.Name = list.get(offset + 6);
	    		
	    		//	デバイスタイプ
	    		devInfo.Type = Integer.valueOf(list.get(offset + 1));
	    		
	    		// The filter token is MF\TYPE_ followed by the numeric type and a backslash, or
	    		// MF\ANY\ to accept every type. Either branch skips a device whose MAC is already
	    		// in the result. A type field that is not numeric makes Integer.valueOf above
	    		// throw NumberFormatException.
	    		if(filter.contains("MF\\TYPE_" + devInfo.Type + "\\")) {
		    		boolean found = false;
	
		    		for(DeviceInfo loopInfo : resultList) {
		    			if(loopInfo.MACAddress.equals(devInfo.MACAddress)) {
		    				found = true;
		    			}
		    		}
		    		if(!found)
		    			resultList.add(devInfo);
				}
		    	else if(filter.contains("MF\\ANY\\")) {
		    		boolean found = false;
	
		    		for(DeviceInfo loopInfo : resultList) {
		    			if(loopInfo.MACAddress.equals(devInfo.MACAddress)) {
		    				found = true;
		    			}
		    		}
		    		if(!found)
		    			resultList.add(devInfo);
				}    		
	        }
		}

        return resultList;
	}
}
