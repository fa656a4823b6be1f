/*
 * Holds one file-list entry and also serves as the comparator that orders such entries.
 */
package jp.wellavio.rapscommunicate.dto;

import java.util.Comparator;

import jp.wellavio.rapscommunicate.ContentInfo;
import jp.wellavio.rapscommunicate.ShareData;

/**
 * ファイル一覧の1件。並べ替えが有効なら（ShareData.getIsSort()）フォルダを先に、名前順に並べる。
 */
public class ContentInfoDto implements Comparator<ContentInfoDto> {

	private String name;//ファイル名
	private long size;//ファイルサイズ
	private int contentType;//コンテントタイプ
	private String time;//日時

	@Override
	public int compare(ContentInfoDto lhs, ContentInfoDto rhs) {
		// The sort flag is read on every compare; when it is off every pair ties, so a stable sort
		// such as Collections.sort keeps the list's order.
		if (!ShareData.getInstance().getIsSort()) {
			return 0;
		}
		boolean lhsDir = lhs.contentType == ContentInfo.CONTENT_TYPE_DIR;
		boolean rhsDir = rhs.contentType == ContentInfo.CONTENT_TYPE_DIR;
		if (lhsDir != rhsDir) {
			return lhsDir ? -1 : 1;
		}
		// A null name compares as the text null; a file A against a directory b gives 1, which
		// puts b first.
		return String.valueOf(lhs.name).compareToIgnoreCase(String.valueOf(rhs.name));
	}

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public void setContentType(int contentType) {
		this.contentType = contentType;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
