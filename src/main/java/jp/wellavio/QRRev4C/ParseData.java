/*
 * Holds the section names in file order and a single map of every value, keyed by section name
 * followed by key name.
 */
package jp.wellavio.QRRev4C;

import java.util.HashMap;

public class ParseData{
	/*
	 * SectionとKeyと値を取得できるようにするデータ
	 */
	String[] section;
	HashMap<String,String> key;
	
	public ParseData(String [] section,HashMap<String,String> key){
		this.section = section;
		this.key = key;
	}
	/*Section数取得する*/
	public int getSectionCount(){
		return  section.length;
	}
	/*Section取得する*/
	public String getSection(int number){
		// An index past the end returns null, but a negative index throws.
		if(section.length <= number)return null;
		
		return  section[number];
	}
	/*Key取得する*/
	public HashMap<String,String> getKey(int sectionNumber){
		// The argument is ignored, and the same combined map is returned for every section.
		return key;
	}
}
