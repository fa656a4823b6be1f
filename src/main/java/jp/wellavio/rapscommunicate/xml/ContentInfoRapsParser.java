/*
 * Builds a list of ContentInfoDto objects from a file-list response. startTag stores the list's
 * total and index and copies each file element's attributes into scratch fields. tagValue captures
 * the text of the name element. endTag at each closing file tag turns the scratch fields into one
 * DTO, appends it and resets the fields. getContentInfo stores the sort flag in ShareData and then
 * sorts the same list with a ContentInfoDto used as the Comparator.
 */
package jp.wellavio.rapscommunicate.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.wellavio.rapscommunicate.ContentInfo;
import jp.wellavio.rapscommunicate.ShareData;
import jp.wellavio.rapscommunicate.dto.ContentInfoDto;

import org.xmlpull.v1.XmlPullParser;

public class ContentInfoRapsParser extends ResponseRapsParser{
	private List<ContentInfoDto> contentRapsList = new ArrayList<ContentInfoDto>();

	private boolean overListSizeLimit = false;//一覧最大数オーバーフラグ
	private String index = null;//一覧開始番号
	private String total = null;//ファイル総数
	//itemタグ情報
	private int isdir = 1;//ディレクトリフラグ
	private String mtime = null;//日時
	private String name = null;//ファイル名
	private String size = null;//ファイルサイズ
	/**
	 * ファイル一覧を取得する
	 * @return ファイルリスト
	 */
	public List<ContentInfoDto> getContentInfo(boolean isSort) {
		//並べ替え
		ShareData.getInstance().setIsSort(isSort);
		// The list is sorted in place, so every call reorders and returns the same list object.
		Collections.sort(contentRapsList, new ContentInfoDto());
		return contentRapsList;
	}
	
	/**
	 * 一覧数オーバーか否かを返す
	 */
	 public boolean isOverListSizeLimit() {
		return overListSizeLimit;
	}
	/**
	 * 開始番号を取得する
	 * @return 一覧開始番号
	 */
	public String getIndex(){
		return index;
	}
	/**
	 * 全Fileの数を取得する
	 * @return ファイル総数
	 */
	public String getTotal(){
		return total;
	}
	
	@Override
	protected boolean startResTag(String tag, XmlPullParser parser) {
		int attribute_count = parser.getAttributeCount();
		boolean result = true;
		// Unlike startTag, this returns true for any tag, not only response.
		if("response".equals(tag)){
			for(int i = 0; i < attribute_count; i++){
				String attribute = parser.getAttributeName(i);
				if("result".equals(attribute)){
					mResultCode = Integer.valueOf(parser.getAttributeValue(i));
				}
			}	
		}
		return result;
	}

	@Override
	protected boolean startTag(String tag, XmlPullParser parser) {
		int attribute_count = parser.getAttributeCount();
		boolean result = true;
		if("filelist".equals(tag)){			
			for(int i = 0; i < attribute_count; i++){
				String attribute = parser.getAttributeName(i);
				if("total".equals(attribute)){
					total = parser.getAttributeValue(i);
				}
				if("index".equals(attribute)){
					index = parser.getAttributeValue(i);
				}
			}	
		}else if("file".equals(tag)){
			for(int i = 0; i < attribute_count; i++){
				String attribute = parser.getAttributeName(i);
				if("isdir".equals(attribute)){
					// Only the exact text "true" marks a directory; "TRUE" or "1" leaves isdir at
					// 1.
					if("true".equals(parser.getAttributeValue(i))){
						isdir = 0;
					}
				}
				if("mtime".equals(attribute)){
					mtime = parser.getAttributeValue(i);
				}
				if("size".equals(attribute)){
					size = parser.getAttributeValue(i);
				}
			}	
		}else if("name".equals(tag)){	
		}else{
			result = false;
		}
		return result;
	}

	@Override
	protected boolean endTag(String tag, XmlPullParser parser) {
		boolean result = true;
		if("file".equals(tag)){
			ContentInfoDto dto = new ContentInfoDto();
			dto.setName(name);
			
			// Without a size attribute the DTO keeps its default size; a non-numeric size makes
			// Long.parseLong throw NumberFormatException.
			if(size!=null){
				dto.setSize(Long.parseLong(size));
			}
			
			//コンテントタイプを取得
			dto.setContentType( ContentInfo.getContentType(dto.getName()));
			// The content type is first derived from the file name, then forced to 0 for a
			// directory, so a folder named "a.jpg" still gets type 0.
			if(isdir==0){
				dto.setContentType(0);
			}
			
			if(mtime!=null){
				dto.setTime(mtime);
			}
			contentRapsList.add(dto);
			// Resetting here stops a file that lacks size or mtime from inheriting the values of
			// the file before it.
			name = null;
			size = null;
			isdir = 1;
			mtime = null;
		}
		return result;
	}

	@Override
	protected boolean tagValue(String tag, XmlPullParser parser) {
		if("name".equals(tag)){
			name = parser.getText();
		}
		return true;
	}

}
