/*
 * Parses INI text. The line separator is chosen once for the whole text, with CRLF checked first,
 * then CR, then LF. Any line containing both brackets counts as a section. Each name=value line is
 * stored under the current section name followed by the key.
 */
package jp.wellavio.QRRev4C;

import java.util.HashMap;

public class ParseIni{
	/*Iniファイル変換処理クラス*/
	/*
	 * 引数：String 形式：セクションは[abc]、キーと値はdef=123の形式
	 * 戻値：ParseDataクラス（メンバーにセクションと、Key＋セクション　値を保持）
	 */
	public static ParseData Parse(String filedata) throws NullPointerException{	
		/*ファイルデータを行に切り分ける*/
		String[] spData;
		if (filedata.contains("\r\n")) {
			spData = filedata.split("\\r\\n");
		} else if (filedata.contains("\r")) {
			spData = filedata.split("\\r");
		} else {
			spData = filedata.split("\\n");
		}
		/*Section数を数える*/
		int sectionCount = 0;
		for(int i=0;i<spData.length;i++){
			spData[i].trim();
			// Brackets anywhere on a line count, so "a=[x]" is also taken as a section.
			if(spData[i].contains("[") &&  spData[i].contains("]") ){
				sectionCount++;
			}
		}
		// Text with no section line gives null.
		if(sectionCount == 0)return null;
		/*セクションとキーを別に取出す*/
		String[] section = new String[sectionCount];
		HashMap<String,String> key = new HashMap<String,String>();
		String tmp = null;
		String[] spIni = null;
		int loopCount = -1;
		for(int i=0;i<spData.length;i++){
			spData[i] = spData[i].trim();
			if(spData[i].contains("[") &&  spData[i].contains("]") ){
				loopCount++;
				// The name is the text between the first "[" and the first "]", so "[RL3]" gives
				// "RL3".
				section[loopCount] = spData[i].substring(spData[i].indexOf("[")+1,spData[i].indexOf("]"));
			}else{
				// The split happens only at the first "=", so "DATA=ab=c" stores "ab=c". Lines
				// without "=" are skipped.
				spIni = spData[i].split("=",2);
				if(spIni.length < 2)continue;
				// Under [RL3], "REV=4" is stored as "RL3REV", and a later duplicate overwrites it.
				// A key line before any section makes loopCount -1 and throws.
				tmp = section[loopCount] + spIni[0];
				key.put(tmp,spIni[1]);
			}
		}
		return new ParseData(section,key);
	}
}
