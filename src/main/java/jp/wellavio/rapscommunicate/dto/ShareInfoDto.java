/*
 * Holds one shared folder's name and read-only flag, both as strings.
 */
package jp.wellavio.rapscommunicate.dto;

/**
 * 共有フォルダ一覧の1件。
 */
public class ShareInfoDto {

	private String name;//共有フォルダ名
	private String readonly;//読み取り専用フラグ

	public void setName(String name) {
		this.name = name;
	}
	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}
}
