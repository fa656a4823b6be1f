/*
 * Talks to a pincode.cgi endpoint at a given address by posting a command and the pincode as form
 * data, then parsing the XML reply. pincheck posts check_init and records whether the device is in
 * its first-pincode state. newpincode posts regist_new and keeps the new pincode from the reply.
 * pinCheckCurrent posts check_current and returns the parsed fields. HTTPS calls go through
 * HttpHttpsConnection, which uses the pincode to pick the certificate. getIsFirstPin and
 * getNewPincode only mean something after the matching call.
 */
package jp.wellavio.remotelinkfiles.rl3;

import android.content.Context;

import java.util.HashMap;

import jp.wellavio.remotelinkfiles.HttpHttpsConnection;
import jp.wellavio.remotelinkfiles.LogUtil;
import jp.wellavio.remotelinkfiles.xml.InitializePincodeParser;

public class PincodeCgiConnection {
    private String Pincode;
    private String IP;
    private String HttpsPort;
    private boolean IsFirstPin = false;
    private String NewPincode = null;
    private Context mContext;

    /**
     * This constructor leaves HttpsPort and mContext null, so pinCheckCurrent takes the plain-HTTP
     * path on port 80.
     */
    public PincodeCgiConnection(String IP, String Pincode) {
        this.IP = IP;
        this.Pincode = Pincode;
    }
    
    public PincodeCgiConnection(String IP, String HttpsPort, String Pincode, Context con) {
        this.IP = IP;
        this.HttpsPort = HttpsPort;
        this.Pincode = Pincode;
        this.mContext = con;
    }
    
    public boolean pincheck() {

    	String strPostData = "command=check_init" + "&pincode=" + Pincode;
    	String responseData = HttpHttpsConnection.HttpsConnection("https://" +IP+":"+ HttpsPort + "/rl3/pincode.cgi", strPostData, "10000", Pincode, this.mContext);

		if (responseData == null)
			return false;

		InitializePincodeParser parser = new InitializePincodeParser();
		int resultCode = -1;
		if (parser.parse(responseData)) {
			resultCode = parser.getResultCode();
		}
		// Result code 0 means first pincode and 1 means already set. Any other code, including -1
		// when parsing fails, returns false and leaves IsFirstPin unchanged.
		switch(resultCode){
		case 0:
			IsFirstPin = true;
			break;
		case 1:
			IsFirstPin = false;
			break;
		default:
			return false;
		}
		return true;
    }
    
    public boolean getIsFirstPin(){
    	return IsFirstPin;
    }


	public boolean newpincode(){

		String strPostData = "command=regist_new" + "&pincode=" + Pincode;
    	String responseData = HttpHttpsConnection.HttpsConnection("https://" +IP+":"+ HttpsPort + "/rl3/pincode.cgi", strPostData, "30000", Pincode, mContext);

		if (responseData == null){
			LogUtil.d("NewPincode","response error");
			return false;		
		}
		
		InitializePincodeParser parser = new InitializePincodeParser();
		boolean result = false;
		int resultCode = -1;
		// The parse result is stored in result but replaced below: true only for code 0.
		// NewPincode is taken from any reply that parses, whatever its code.
		if (result = parser.parse(responseData)) {
			resultCode = parser.getResultCode();
			NewPincode = parser.getNewPincode();
		}
		if (resultCode != 0){
			result = false;
		}
		else {
			LogUtil.d("NewPincode","get NewPincode");
			result = true;
		}
		return result;		    	
    
    }
    
    public String getNewPincode(){
    	return NewPincode;
    }
    
    public HashMap<String, String> pinCheckCurrent() {
		HashMap<String, String> result = null;

		String strPostData = "command=check_current" + "&pincode=" + Pincode + "&getinfo=" + "true";
		String responseData;
		// A null HTTPS port selects plain HTTP on port 80, where the 5000 ms timeouts of
		// HttpConnection apply.
		if (HttpsPort != null)
			responseData = HttpHttpsConnection.HttpsConnection("https://" +IP +":"+ HttpsPort + "/rl3/pincode.cgi", strPostData, "10000", Pincode, mContext);
		else responseData = HttpHttpsConnection.HttpConnection("http://" +IP +":80/rl3/pincode.cgi", strPostData, "10000");
		LogUtil.d("ConnectLocalDevice",strPostData);

		if (responseData == null)
			LogUtil.d("ConnectLocalDevice","error " +IP);
		else {
			HashMap<String, String> tmp = PincodeCheckCurrentParser.AnalyzeXML(responseData);
			// The map is returned only when its result field is "0"; otherwise the method returns
			// null.
			if (tmp.get("result").equals("0")) {
				result = tmp;
			}
		}
		return result;
	}
}
