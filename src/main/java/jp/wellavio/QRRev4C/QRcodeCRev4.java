/*
 * getQRData Base64-encodes text, applies ROT13 and wraps the result in an INI section [RL3] with
 * REV=4 and DATA=<value>. Decode reverses this: it checks the section name and revision, undoes
 * ROT13 and Base64, and parses the inner text as INI whose first section must also be RL3. The
 * getters read the inner keys and return null until a Decode has set decodeData.
 */
package jp.wellavio.QRRev4C;

import java.io.IOException;
import java.util.HashMap;

//メイン---------------------------------------------------------------------
public class QRcodeCRev4 {
	final String strSection = "RL3";
	final String strPin = "PINCODE";
	final String strUser = "RL3USER";
	final String strPass = "RL3PASS";
	final String strRev = "REV";
	final String strRevData = "4";
	final String strData  = "DATA";
	final String strModel = "DEVNAME";
	private HashMap<String,String> decodeData = null;
	public boolean Decode(String data){
		try {
			ParseData ini = ParseIni.Parse(data);
			if(ini == null)return false;
			if(!chkQRData(ini))return false;	//Rev4のフォーマットになっているか確認する
			// Keys are stored with the section name in front, so "RL3DATA" is the DATA entry of
			// [RL3].
			String decodedData = ini.getKey(0).get("RL3DATA");
			if(decodedData == null)return false;
			//データを取出しデコードする
			String rotData = Rot13.main(decodedData);//getQRDataでかけたrot13を戻す
			byte[] qrcodeData = Base64.decode(rotData.getBytes());
			ini = ParseIni.Parse(new String(qrcodeData));
			if(ini == null)return false;
			// decodeData changes only here, so a Decode that fails before this line keeps the
			// result of an earlier successful call.
			decodeData = chkDecData(ini);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (NullPointerException e){
			e.printStackTrace();
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if(decodeData != null){
			return true;
		}else{
			return false;
		}
	}
	//どの形式のQRコードか確認する　失敗ならfalseを返す
	private boolean chkQRData(ParseData data)throws Exception{
		if(data.getSectionCount() == 0)return false;
		String section = data.getSection(0);
		// Only the first section is checked.
		if(section.compareTo("RL3") != 0)return false;	//section名が違う
		HashMap<String,String> key = data.getKey(0);
		String revData = key.get("RL3REV");
		if(revData == null)return false;
		String strData = null;
		strData = key.get("RL3DATA");
		if(strData == null)return false;	//データが違う
		// The revision must be exactly "4".
		if(revData.compareTo("4") == 0)return true;
		return false;
	}
	//データを確認する　失敗ならnullを返す
	private HashMap<String,String> chkDecData(ParseData data){
		String section = null;
		if(data.getSectionCount() == 0)return null;
		section = data.getSection(0);
		if(section.compareTo("RL3") != 0)return null;	//section名が違う
		return data.getKey(0);
	}
	public String getPincode(){
		if(decodeData == null)return null;
		return decodeData.get("RL3PINCODE");
	}
	public String getUser(){
		if(decodeData == null)return null;
		// The inner key RL3USER sits in section RL3, so the stored key is "RL3RL3USER". The same
		// holds for RL3PASS.
		return decodeData.get("RL3RL3USER");
	}
	public String getPassword(){
		if(decodeData == null)return null;
		return decodeData.get("RL3RL3PASS");
	}
	public String getModel(){
		if(decodeData == null)return null;
		return decodeData.get("RL3DEVNAME");
	}
	public String getQRData(String data)throws Exception{
		String value = null;
		byte[] qrcodeData = data.getBytes();
		value = Base64.encodeBytes(qrcodeData);
		value = Rot13.main(value);
		// This builds exactly the outer layout that Decode and chkQRData expect.
		value = "[RL3]"+"\r\n" + strRev+"="+strRevData+"\r\n"+
				strData +"=" + value;
        return value;
	}	
}
