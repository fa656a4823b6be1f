/*
 * Decides whether a drive needs a firmware update and, if it does, starts a FwupTask for it. For a
 * Wi-Fi drive, FwupCheck first confirms the device is on the drive's network. It then fetches the
 * drive's version XML and update status over HTTP and compares the reported model and version with
 * the bundled tables. For a USB drive it asks UsbOdd to compare against the Direct tables. The
 * constructor rewrites the shared static URLs and network prefix, so it must run before FwupCheck,
 * and VerChecked and mFwupTask stop a second check from starting another task.
 */
package com.evrenia.iofwup;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.evrenia.oddcore.UsbOdd;
import com.evrenia.util.MiscFunc;

import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.wellavio.cdreco.R;

import org.xmlpull.v1.XmlPullParser;

public class FwupUtil {
	//トレース用
    private static String TAG = "FwupUtil";
    
	//ワイヤレスアップデート（新型）
	private static final String OddR_ModelName		= "IOWiFiODD";	// Internet Model Name
	/**
	 * Bundled version for the OddR models; a drive of one of these models that reports a lower
	 * version is updated as DriveType.RUsb.
	 */
	private static final String OddR_Version		= "IO_3.1.42";	// Internet Version
	
	private static final String[] OddR_ModelNumber = {
		"CDRI-W24AI2",
		"DVRP-W8AI2",
		"CD-5W",
		"DVRP-W8AI3",
	};

	//ワイヤレスアップデート
	private static final String Odd1_ModelName		= "IOWiFiODD";	// Internet Model Name
	/**
	 * Same rule for the Odd1 models, which are updated as DriveType.NetUsb.
	 */
	private static final String Odd1_Version		= "IO_1.2.56";	// Internet Version
	
	private static final String[] Odd1_ModelNumber = {
		"CDRI-W24AI",
		"DVRP-W8AI",
		"CDRI-W24AIW",
		"TAIR-D01LG",
	};
	
	// Direct Firmware Update
	private static final String Direct_ModelName	= "IOWiFiODD";	// Direct Model Name
	/**
	 * Each of the three Direct versions pairs with one of the model-number tables below, and
	 * UsbOdd.isEnableFirmwareUpdate is asked about each pair.
	 */
	private static final String Direct_Version		= "IO_1.0.55";	// Direct Version
	private static final String Direct_OEMVersion	= "IO_1.1.02";	// Direct Version
	private static final String Direct_BDVersion	= "IO_2.0.34";	// Direct BD Version
	
	private static final String[] Direct_ModelNumber = {
		"CDRI-LU24IXA",
	};
	
	private static final String[] Direct_OEMModelNumber = {
		"43880",
	};
	
	private static final String[] Direct_BDModelNumber = {
		"BRP-LU6IXA",
	};
	
	//ワイヤレスアップデート（共通）
	public static String OddNetwork1_PostUrl			= "http://10.10.10.254/cgi-bin/FirmwareUpgrade.cgi";
	public static String OddNetwork1_StatusUrl		= "http://10.10.10.254/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_url_upgrade_status";
	public static String OddNetwork1_ProgressUrl  = "http://10.10.10.254/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_url_upgrade_percentage";
	public static String OddNetwork1_VerUrl		= "http://10.10.10.254/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_version";
	
	/**
	 * While null, FwupCheck skips the SSID test; when set, it is used as a regular expression that
	 * the whole connected SSID must match.
	 */
	private static String OddNetwork1_SSID = null;
	/**
	 * The first three octets of the drive's network (10.10.10, 0x0A0A0A, until the constructor
	 * reads the setting). WifiInfo.getIpAddress() packs the first octet into the lowest byte.
	 */
	private static int    OddNetwork1_MyIp = (10<<16) + (10<<8) + (10);		// 最新ODDのIPアドレス
	
	/**
	 * Non-null from the moment FwupCheck starts a task until that task's util listener fires;
	 * isUpdatingWiFi reports exactly this.
	 */
	private FwupTask mFwupTask;
	/**
	 * Set once the version XML has been fetched; while true, a Wi-Fi FwupCheck returns CHK_ALREADY
	 * without contacting the drive again.
	 */
	private boolean VerChecked;
	private Activity mActivity;
	
	private boolean isFirmwareUpdate;

	public FwupUtil(Activity act){
		mActivity = act;
		// The drive's address on its own network comes from the setting R.string.wifi_drive_address.
		String address = act.getString(R.string.wifi_drive_address);
		// The URL fields are static, so this replace affects every instance; once one instance has
		// swapped in a different address, later instances find no default host left to replace.
		OddNetwork1_PostUrl = OddNetwork1_PostUrl.replace("10.10.10.254", address);
		OddNetwork1_StatusUrl = OddNetwork1_StatusUrl.replace("10.10.10.254", address);
		OddNetwork1_ProgressUrl = OddNetwork1_ProgressUrl.replace("10.10.10.254", address);
		OddNetwork1_VerUrl = OddNetwork1_VerUrl.replace("10.10.10.254", address);
		String[] octets = address.split("\\.");
		OddNetwork1_MyIp = (Integer.parseInt(octets[2]) << 16) + (Integer.parseInt(octets[1]) << 8) + Integer.parseInt(octets[0]);
		mFwupTask = null;
		VerChecked = false;
	}
	
	public int FwupCheck(UsbOdd odd){
		// Runs a check with a no-op result callback and takes the network flag from the drive
		// itself, so odd must not be null here.
		return FwupCheck(new FwupTask.IFwupCallbackListener() {
			@Override
			public void onFinish(int result) {
			}
		},
				odd.isNetUsb(), odd);		
	}
	/**
	 * isFirmwareUpdate is set first and cleared on every early return unless a started FwupTask
	 * still runs. It stays true only while a
	 * started FwupTask runs, until its util listener fires.
	 */
	public int FwupCheck(final FwupTask.IFwupCallbackListener callback, boolean netUsb, UsbOdd odd){
		isFirmwareUpdate = true;

		// Filled only from the Wi-Fi version XML; the USB branch leaves them empty, so the logs
		// after the branches print empty values for it.
		String ModelName = "";
		String ModelNumber = "";
		String Version = "";

		
		// Every path that reaches the task start below has replaced None: a network update needs
		// isNecessary, which sets it, and the USB branch always sets it.
		FwupTask.DriveType dType = FwupTask.DriveType.None;
		
		if(netUsb){
			// ネットワークドライブ確認
		    WifiManager wifiManager = (WifiManager)mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		    
		    if(OddNetwork1_SSID != null){
			    String ssid = wifiInfo.getSSID();

			    // matches tests the whole SSID string, and on Android that string carries double
			    // quotes when the name decodes as UTF-8.
			    if(ssid == null || ssid.matches(OddNetwork1_SSID) == false){
				    VerChecked = false;
				    isFirmwareUpdate = false;
				    return  ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND; // 最新ODDじゃない。
			    }
		    }
			
		    int IpAddr= wifiInfo.getIpAddress();		// IPアドレス　int(4byte)
		    
		    // IPアドレスチェック
		    int IpMatchCheck = IpAddr & 0xffffff;			// 上位8桁は無視
		    if(IpMatchCheck != OddNetwork1_MyIp){
			    VerChecked = false;
			    isFirmwareUpdate = false;
			    return  ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND; // 最新ODDじゃない。
		    }
		    
		    // ODDのIPアドレスであることを保証するためIPアドレスレンジを調査
		    int IpMatchRangeCheck = (IpAddr>>24) & 0xff;			// 上位8桁取出し
		    // The top byte is the device's last octet; & 0xff removes the sign extension of the
		    // shift, so 150 stays 150. Only 100 through 200 pass.
		    if(IpMatchRangeCheck < 100  || IpMatchRangeCheck > 200){
			    VerChecked = false;
			    isFirmwareUpdate = false;
			    
			    return  ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND; // 最新ODDじゃない。
		    }
		    
		    // Either an earlier fetch or a running task gives CHK_ALREADY; isFirmwareUpdate then
		    // mirrors whether a task runs, undoing the true set at entry when none does.
		    if(VerChecked || isUpdatingWiFi()){
		    	isFirmwareUpdate = isUpdatingWiFi();
		    	return ResultStatus.CHK_ALREADY;
		    }
		    
		    // One-second timeout. Null means no answer or an error, reported as ERROR_CHK_MODEL
		    // with VerChecked still false, so the next call tries again.
		    String FwVer = MiscFunc.HttpGetString(OddNetwork1_VerUrl, 1000);
		    
		   	if(FwVer == null){
		   		isFirmwareUpdate = false;
		   		return ResultStatus.ERROR_CHK_MODEL; // モデルないか通信エラー
		   	}
		   	else{
		   		VerChecked = true;
		   	}
		   	
		   	// Parse XML Version Document
		   	XmlPullParser xpp = null;
		   	// A parse error silently ends the loop: values read up to then are kept and the rest
		   	// stay empty, which matches no model.
		   	try{
				xpp = Xml.newPullParser();
		   		xpp.setInput(new StringReader(FwVer));
		
		   		String Tags = null;
		   		
				// Remembers the last start tag's name, and text inside FwVersion, DevModelNumber
				// or DevModelName goes to the matching variable; a later element with the same
				// name overwrites it.
				while(xpp.getEventType() != XmlPullParser.END_DOCUMENT){
					switch(xpp.getEventType()){
					case XmlPullParser.START_TAG:
						Tags = xpp.getName();
						break;
						
					case XmlPullParser.TEXT:
						if(Tags == null){
							break;
						}
						
						if(Tags.equalsIgnoreCase("FwVersion")){
							Version = xpp.getText();
						}

						if(Tags.equalsIgnoreCase("DevModelNumber")){
							ModelNumber = xpp.getText();
						}

						if(Tags.equalsIgnoreCase("DevModelName")){
							ModelName = xpp.getText();
						}
						break;
						
					case XmlPullParser.END_TAG:
						// Clearing the tag at each end tag keeps whitespace text between elements
						// from overwriting a value just read.
						Tags = "";
						break;
					}
					xpp.next();
				}
		   	}
		   	catch(Exception e){
		   	}
	    	
		   	// Compare Version
	    	boolean isNecessary = false;
	    	boolean isDriveOk = false;
	    	
	    	// Name and number must both match, ignoring case. All model numbers in the two tables
	    	// differ, so at most one entry in either loop matches, and a match marks the drive as
	    	// supported even when no update is needed.
	    	for(int i=0; i<Odd1_ModelNumber.length; i++){
	    		String checkNumber1 = Odd1_ModelNumber[i];
	    		String originVer1 = Odd1_Version;
	    		if(ModelName.equalsIgnoreCase(Odd1_ModelName) && ModelNumber.equalsIgnoreCase(checkNumber1)){
	    			// Upgrade Version Check
	    			if(Version != ""){
	    				String newVer = Version;
	    				String oldVer = originVer1;
	    				// VersionCompare gives 1 only when the drive's version is below the
	    				// bundled one. For example, "IO_1.2.50" against "IO_1.2.56" gives 1 and
	    				// picks NetUsb.
	    				if(VersionCompare(newVer, oldVer) > 0){
	    					isNecessary = true;
	    					dType = FwupTask.DriveType.NetUsb;
	    				}
	    			}
	    			
	    			isDriveOk = true;
	    		}
	    	}
	    	
	    	for(int i=0; i<OddR_ModelNumber.length; i++){
	    		String checkNumber2 = OddR_ModelNumber[i];
	    		String originVer2 = OddR_Version;
	    		if(ModelName.equalsIgnoreCase(OddR_ModelName) && ModelNumber.equalsIgnoreCase(checkNumber2)){
	    			// Upgrade Version Check
	    			if(Version != ""){
	    				String newVer = Version;
	    				String oldVer = originVer2;
	    				if(VersionCompare(newVer, oldVer) > 0){
	    					isNecessary = true;
	    					dType = FwupTask.DriveType.RUsb;
	    				}
	    			}
	    			
	    			isDriveOk = true;
	    		}
	    	}
	    	
	    	// アップデート中かチェック
			String fwStatus = MiscFunc.HttpGetString(OddNetwork1_StatusUrl, 3000);
			
			// The status is fetched whatever the model result, so a silent status URL gives
			// ERROR_CHK_OTHER even for an unsupported drive. VerChecked is cleared so the next
			// call retries.
			if(fwStatus == null){
				VerChecked = false;
				isFirmwareUpdate = false;
		    	return ResultStatus.ERROR_CHK_OTHER; // 最新ODDじゃない。
			}
	    	if(isNecessary == false){
	    		if(isDriveOk == false){
	    			isFirmwareUpdate = false;
	    			return ResultStatus.ERROR_CHK_NON_COMPATIBLE_MODEL; // 対応モデルじゃない
	    		} else{
	    			isFirmwareUpdate = false;
	    			return ResultStatus.CHK_UPDATE_UNNECESSARY; // モデル対応してるけど更新必要なし
	    		}
	    	} else{
	    		Log.d(TAG, "FWUP Status : " + fwStatus);
	    		// An update starts only when the drive reports "Update ready" or "Must Update
	    		// ready", ignoring case. "Updating" gives CHK_UPDATING and any other text gives
	    		// ERROR_CHK_OTHER.
	    		if(fwStatus.equalsIgnoreCase("Update ready") == false &&
	    		   fwStatus.equalsIgnoreCase("Must Update ready") == false){
	    			if(fwStatus.equalsIgnoreCase("Updating") == true){
	    				VerChecked = false;
	    				isFirmwareUpdate = false;
				    	return ResultStatus.CHK_UPDATING;
	    			}
	    			isFirmwareUpdate = false;
			    	return ResultStatus.ERROR_CHK_OTHER;
	    		}
	    	}
    	}else{
    		if(odd == null){
    			isFirmwareUpdate = false;
    			return ResultStatus.ERROR_CHK_DRIVE_NOT_FOUND;
    		}
    		
    		boolean isUsbUpdate = odd.isEnableFirmwareUpdate(Direct_Version, Direct_ModelNumber);
    		boolean isUsbOEMUpdate = odd.isEnableFirmwareUpdate(Direct_OEMVersion, Direct_OEMModelNumber);
    		boolean isUsbBDUpdate = odd.isEnableFirmwareUpdate(Direct_BDVersion, Direct_BDModelNumber);
    		
    		if(isUsbUpdate == false && isUsbOEMUpdate == false && isUsbBDUpdate == false){
    			Log.i(TAG, "====> Info/No update");
    			isFirmwareUpdate = false;
    			return ResultStatus.CHK_UPDATE_UNNECESSARY;
    		}
    		// When several tables accept the drive, OEM wins over BD, and BD wins over plain
    		// Direct.
    		if(isUsbOEMUpdate){
    			dType = FwupTask.DriveType.DirectOEM;
    		}else if(isUsbBDUpdate){
    			dType = FwupTask.DriveType.DirectBD;
    		}else{
    			dType = FwupTask.DriveType.Direct;
    		}
    		
    		Log.i(TAG, "====> Info/dType="+dType);
    	}
    	
    	Log.d(TAG, "ModelName   : " + ModelName);
    	Log.d(TAG, "ModelNumber : " + ModelNumber);
    	Log.d(TAG, "FW Version  : " + Version);
    	
    	// ファームウェアアップデート
    	mFwupTask = new FwupTask(odd, mActivity, dType, callback, new FwupTask.IFwupCallbackListenerForUtil() {
			
			@Override
			public void onFinish() {
				mFwupTask = null;
				isFirmwareUpdate = false;
			}
		});
    	// The thread pool lets the task run while another AsyncTask is still busy, such as
    	// OddFwupTask, whose doInBackground keeps polling isUpdating until this task's util
    	// listener clears the flag.
    	mFwupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	
    	return ResultStatus.CHK_UPDATE_START; // モデルサポート中、ファームウェアアップデート開始
	}
	
	/**
	 * True from FwupCheck's entry until it returns without starting a task, or until the started
	 * task's util listener fires.
	 */
	public boolean isUpdating(){
		return isFirmwareUpdate;
	}
	
	public boolean isUpdatingWiFi(){
		return (mFwupTask != null);
	}
	
	/**
	 * Returns 1 when a is lower than b, 0 when a is equal or higher, and -1 when either string
	 * fails the anchored pattern of IO_ plus three numeric parts. Parts compare as integers from
	 * left to right: "IO_1.10.0" against "IO_1.9.0" gives 0 at the second part, since 10 > 9.
	 */
	static int VersionCompare(String a, String b){
		Pattern p = Pattern.compile("^IO_(\\d+).(\\d+).(\\d+)$");
		Matcher ma = p.matcher(a);
		if(ma.find() == false){
			Log.e(TAG, "Invalid Firmware Version format1 (" + a + ")");
			return -1;
		}
		Matcher mb = p.matcher(b);
		if(mb.find() == false){
			Log.e(TAG, "Invalid Firmware Version format2 (" + b + ")");
			return -1;
		}
		
		// check : 1
		if(Integer.parseInt(ma.group(1)) < Integer.parseInt(mb.group(1))){
			Log.d(TAG, "upgrade");
			return 1;
		}
		if(Integer.parseInt(ma.group(1)) > Integer.parseInt(mb.group(1))){
			Log.d(TAG, "downgrade");
			return 0;
		}
		
		// check : 2
		if(Integer.parseInt(ma.group(2)) < Integer.parseInt(mb.group(2))){
			Log.d(TAG, "upgrade");
			return 1;
		}
		if(Integer.parseInt(ma.group(2)) > Integer.parseInt(mb.group(2))){
			Log.d(TAG,"downgrade");
			return 0;
		}
		
		// check : 3
		if(Integer.parseInt(ma.group(3)) < Integer.parseInt(mb.group(3))){
			Log.d(TAG,"upgrade");
			return 1;
		}
		if(Integer.parseInt(ma.group(3)) > Integer.parseInt(mb.group(3))){
			Log.d(TAG,"downgrade");
			return 0;
		}
		
		// updated
		Log.d(TAG,"updated");
		return 0;
	}
}
