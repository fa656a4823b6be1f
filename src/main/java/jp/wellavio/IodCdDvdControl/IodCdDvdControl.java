/*
 * Finds network optical drives with MagicalFinder packets, then uses each drive's CGI endpoints to
 * read and switch its USB mode between CD (0) and DVD (1) and to read its model number from XML.
 * Every HTTP call goes through HttpGetString, which returns the body only for status 200. Public
 * methods return -2 for a bad argument and -1 for a network or parse failure. The mode changers
 * query the current mode first and send a change request only when that query returns 0 or 1.
 */
package jp.wellavio.IodCdDvdControl;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import jp.wellavio.libmagicalfinder.ReceivePacket;
import jp.wellavio.libmagicalfinder.SendPacket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import jp.wellavio.cdreco.R;

public class IodCdDvdControl {

    /**
     * This value is in milliseconds and is used for both the connection timeout and the socket
     * timeout.
     */
    private static final int httpTimeout = 3000;
    private static final String CrrentModeUrl = "http://%s/cgi-bin/GetCurrentMode.cgi";
    private static final String ChageDvdModeUrl = "http://%s/cgi-bin/ChangeUsbMode.cgi?model=IOWiFiODD&mode=1";	//dvdに変更
    private static final String ChageCdModestrUrl = "http://%s/cgi-bin/ChangeUsbMode.cgi?model=IOWiFiODD&mode=0";	//cdに変更
    private static final String DriveModelUrl = "http://%s/cgi-bin/WiFiDriveCtrl.cgi?IOWiFiODD&cmd_firmware_version";
    private Context mContext;
    
    /**
     * The context supplies the finder address, the finder port and the package name.
     */
    public IodCdDvdControl(Context context){
	   	mContext = context;
    }
    public String getPackageName(){
    	return mContext.getPackageName();
    }    
    
	//MagicalFinderでネットワークのデバイスを検出する
	// 引数説明 
	// timeout　 int タイムアウト指定 戻り値は0以外が帰ってくるの場合があるので余裕をもった数値 
	// list　HashMap<String,String> 戻り値経由で受け取るデバイスリスト　タグ（シリアルNoにあたる）とリスト
	// 戻り値 int 0以外の正の値で検出したデバイス数が帰ってくる
	public int GetDeviceList(int timeout,HashMap<String,String> list){		
    	//MagicalFinder検出パケットを送信して戻ってきた機器を戻す
		int loopCount = timeout / 100;
		// loopCount is timeout/100, so any timeout below 100 returns -2. A timeout of 3000 gives
		// 30 rounds of 100 ms.
		if(loopCount <= 0){
			return -2;
		}
		if(list == null){
			return -2;
		}
	    SendPacket send = new SendPacket(mContext.getString(R.string.finder_address), mContext.getResources().getInteger(R.integer.finder_port));
	    ReceivePacket receive = new ReceivePacket();
		// Listening starts, and 100 ms pass, before the first packet is sent.
		receive.receivePacket();
		try {	
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			receive.stop();
			return -1;
		}
		try {
			// Rounds 0 to 6 never check for replies. From round 7 on, the loop ends as soon as the
			// receiver holds any data. Packets go out on rounds 0, 10, 20, and so on, about once a
			// second.
			for(int i=0;i<loopCount;i++){
				//最初の数回は応答を待たずに送信を続ける
				if(i > 6){
					if(receive.receiveStatus()){
						if(receive.getData().size() >= 1)
							break;
					}
				}
				if(i % 10 == 0)
					send.sendPacket();
				Thread.sleep(100);
			}
		} catch (Exception e) {
			Log.d("GetDeviceList",e.toString());
			receive.stop();
			return -1;
		}
		// If nothing was received the list stays empty, and the loop below adds nothing.
		ArrayList<String> getdata = new ArrayList<String>() ;
		if(receive.receiveStatus()){
			getdata = receive.getData();
		}
		receive.stop();
	      //結果があれば配列を埋める
	      for(int i=0;i<(getdata.size() / 10) ;i++){
	    	  	// Received data is read as flat records of 10 strings per device: field 1 is the
	    	  	// discriminator, field 2 the IP and field 5 the serial. A trailing partial record
	    	  	// is skipped by the integer division.
	    	  	String Discriminator = getdata.get(i * 10+1);
	    	  	String IpAddress = getdata.get(i * 10+2);
	    	  	String SerialNo = getdata.get(i * 10+5);
	    	  	if(Discriminator.equals("27")){	//MagicalFinderのDiscriminatorは27固定
	    	  		// The first reply for a serial wins, and entries already in the caller's map
	    	  		// are never overwritten.
	    	  		if(list.get(SerialNo) == null){
	    	  			list.put(SerialNo,IpAddress);
	    	  		}
	    	  	}
	    }
		// The count includes entries the caller put in beforehand, and it is 0 when nothing was
		// found and the map started empty.
		return list.size();
	}
	// http通信を利用して現在追いているデバイスのモード（CD or DVD）を取得する
	// 引数について xxx.xxx.xxx.xxx形式でデバイスのＩＰアドレスを指定してください
	// 
	public int GetDeviceMode(String ip){
		int ret = -2; 
		if(ip == null){
			return -2;
		}
		String url = String.format(CrrentModeUrl, ip);			
		try {
			// The body must equal "0" or "1" exactly, so any extra whitespace or newline gives -1.
			String result = HttpGetString(url,httpTimeout);
			if(result == null) 
				return -1;
			if(result.equals("0"))	//cdのモード
				return 0;
			else if(result.equals("1")) //dvdのモード
				return 1;
			else
				return -1;	//現在のモードが取得できない
		} catch (Exception e) {
			Log.d("GetDeviceList",e.toString());
			ret = -1;
		}
		return ret;
	}
	//デバイスをDVDのモードに変更する
	public int ChangeDvdMode(String ip){
		int mode = 0;
		if(ip == null){
			return -2;
		}
		String url = String.format(ChageDvdModeUrl, ip);		
		// A failed query (-1) is returned as is, and no change request is sent.
		mode = GetDeviceMode(ip);	//最初にモードを確認する
		
		if(mode == 0 || mode == 1 	//現在のモードが取得できていたら実行してみる
				){	
			if(mode == 1){
				//すでにdvdのモードとなっている
				return 2;
			
			}
			try {
				
				String result = HttpGetString(url,httpTimeout);
				// mode is always 0 at this point, so a non-200 reply returns 0, the same as a CD
				// answer. So does any body other than "0", "1" or "2".
				if(result == null) 
					return mode;
				if(result.equals("0"))
					mode = 0;
				if(result.equals("1"))
					mode = 1;
				// Return codes overall: 2 means already DVD, 0 or 1 is the mode the CGI reports, 3
				// is a CGI answer of "2", and -1 is a failure.
				if(result.equals("2"))
					mode = 3;	//実行してみたがモードを変更することができなかった
	
			} catch (Exception e) {
				Log.d("GetDeviceList",e.toString());
				mode =  -1;
			}
		}
		return mode;
	}
	//デバイスをCDのモードに変更する
	public int ChangeCDRecoMode(String ip){
		int mode = 0;
		if(ip == null){
			return -2;
		}
		String url = String.format(ChageCdModestrUrl, ip);			
		// A returned 2 means the drive was already in CD mode.
		mode = GetDeviceMode(ip);
		if(mode == 0 || mode == 1){
			if(mode == 0){
				//すでにcdのモードとなっている
				return 2;
			
			}
			try {
				String result = HttpGetString(url,httpTimeout);
				// mode is always 1 here, so a non-200 reply or any body other than "0" returns 1.
				// Unlike the DVD switch, an answer of "2" is not mapped.
				if(result == null) 
					return mode;
				if(result.equalsIgnoreCase("0"))
					mode = 0;
				if(result.equalsIgnoreCase("1"))
					mode = 1;	
			} catch (Exception e) {
				Log.d("GetDeviceList",e.toString());
				mode = -1;
			}
		}
		return mode;
	}
	//cgiにアクセスしてＤＶＤドライブの型番を取得する
	public int GetDVDDriveModel(String ip,String[] model){
		// model must be non-null with at least one slot, because the finally block below writes
		// model[0].
		if(ip == null){
			return -2;
		}
		int ret = -1;
		String url = String.format(DriveModelUrl, ip);
		String result;
		try {
			result = HttpGetString(url,httpTimeout);
		} catch (Exception e) {
			// A network failure returns -1 before model is touched.
			return -1;
		}
		if(result == null) 
			return -1;
		//xmlデータから型番を取得する
        String parseData = result;
        XmlPullParser parser;
        int eventType;
        // tag holds the element that is currently open. END_TAG resets it, so text after a closing
        // tag, such as whitespace, is not taken as that element's value.
        String tag = null;
        String elementData ="";
 
        try {
	        parser = Xml.newPullParser();
	        parser.setInput(new StringReader(parseData));
            for(eventType = parser.getEventType(); (eventType != XmlPullParser.END_DOCUMENT) ; eventType = parser.next()){
                switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                default:
                    break;
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break; 
                case XmlPullParser.END_TAG:
                    tag = "";
                    break;
                case XmlPullParser.TEXT:
                    if(tag != null){    
                    	if(tag.equalsIgnoreCase("FwVersion")){
                    		// The FwVersion and DevModelName texts are read but discarded.
                    		parser.getText();
                    	}
                    	if(tag.equalsIgnoreCase("DevModelNumber")){
                    		 // If DevModelNumber appears more than once, the last one wins. If it
                    		 // is missing, the value stays "".
                    		 elementData = parser.getText();	                    	
                    	}	                    
                    	if(tag.equalsIgnoreCase("DevModelName")){
                    		parser.getText();
                    	}
                    }
                }
            }
 
        } catch (Exception e2) {
        	Log.d("GetDeviceList",e2.toString());
        	return -1;
        } finally{
        	// model[0] is written even when parsing throws, so it can hold a partial value while
        	// the method returns -1.
        	model[0] = elementData;
        }
        // Success is reported even when no DevModelNumber was found, in which case model[0] is "".
        ret = 0;
		return ret;
	}
	//ＨＴＴＰでアクセスする
    static String HttpGetString(String uri, int conntime) throws ClientProtocolException, IOException {
    	HttpParams hp = new BasicHttpParams();
		// The same value sets both the connection timeout and the read timeout.
		HttpConnectionParams.setConnectionTimeout(hp, conntime);
		HttpConnectionParams.setSoTimeout(hp, conntime);
		DefaultHttpClient httpclient = new DefaultHttpClient(hp);
        
        HttpGet httpget = new HttpGet(uri);
         
        // A non-200 status becomes null rather than an exception, and callers treat null as a
        // failure.
        ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
                // レスポンス処理
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return EntityUtils.toString(response.getEntity());
                }
                return null;
            }
        };
        String responseBody;
        try {
            responseBody = httpclient.execute(httpget, responseHandler);
        } finally {
            // Each call builds its own client and shuts down its connection manager, so nothing is
            // shared between calls.
            httpclient.getConnectionManager().shutdown();
        }

        if(responseBody == null){
        	return null;
        }
        return responseBody;
    }
}
