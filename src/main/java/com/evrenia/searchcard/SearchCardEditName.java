/*
 * Holds one shared, process-wide record, reached through getInstance, of whether a search card
 * name should be updated and of the pending new name.
 */
package com.evrenia.searchcard;

/**
 * 検索カード名を更新するかどうか管理クラス
 */
public class SearchCardEditName {
	private static SearchCardEditName mSearchCardEditName = new SearchCardEditName();
	
	/**
	 * Starts as true, so an update is assumed until setStateUpdate(false) is called.
	 */
	private boolean isSearchCardNameUpdated = true;
	private String mUpdatedName;

	//singleton pattern
	public static SearchCardEditName getInstance(){
		return mSearchCardEditName;
	}
	
	/**
	 * @return isSearchCardNameUpdated 検索カード名が更新されるかどうか
	 */
	public boolean isSearchCardNameUpdated() {
		return isSearchCardNameUpdated;
	}

	/**
	 * @param isSearchCardNameUpdated 設定する isSearchCardNameUpdated
	 */
	public void setStateUpdate(boolean isSearchCardNameUpdated) {
		this.isSearchCardNameUpdated = isSearchCardNameUpdated;
	}

	/**
	 * @param updatedName 更新後の検索カードの名前
	 */
	public void setUpdateName(String updatedName) {
		this.mUpdatedName = updatedName;
	}

	/**
	 * @return mUpdatedName 検索カードの名前
	 */
	public String getUpdateName() {
		return mUpdatedName;
	}
}
