/*
 * Turns the SDK's server, network and data error objects into localized message strings by
 * switching on their code. Each method returns a specific resource string for the codes it knows
 * and a shared unknown-error string for any other code. An instance must be constructed before any
 * method is called, because the resources come from the constructor's context.
 */
package com.evrenia.lyrics;

import android.content.Context;
import android.content.res.Resources;

import jp.wellavio.cdreco.R;
import jp.welmerex.sdk.SpDataError;
import jp.welmerex.sdk.SpNetworkError;
import jp.welmerex.sdk.SpServerError;

public class LyricsErrorMsg {

	/**
	 * This field is static, so every instance reads the resources of whichever context was passed
	 * most recently.
	 */
	private static Resources sResources;

	// 必要なリソースの取り出し
	public LyricsErrorMsg(Context mContext) {

		sResources = mContext.getResources();
	}

	/**
	 * DUPLICATE and ALREADY_EXISTS map to different strings. Any code not listed falls through to
	 * the unknown-error message.
	 */
	public String getSeverErrorMessage(SpServerError error) {

	    switch (error.code) {

	        case SpServerError.LICENSE:
	    		// 契約異常
	    		return(sResources.getString(R.string.sdkerr_server_license));
	            
	        case SpServerError.PARAMETERS:
	    		// パラメータ異常
	            return(sResources.getString(R.string.sdkerr_server_parameters));
	            
	        case SpServerError.DATABASE:
	    		// 内部データベース異常
	            return(sResources.getString(R.string.sdkerr_server_database));
	            
	        case SpServerError.MAINTENANCE:
	    		// メンテナンス中
	    		return(sResources.getString(R.string.sdkerr_server_maintenace));
	            
	        case SpServerError.DUPLICATE:
	            // 重複エラー
	            return(sResources.getString(R.string.sdkerr_server_duplicate));
	        case SpServerError.ALREADY_EXISTS:
	        	return(sResources.getString(R.string.sdkerr_sever_already_exists));
	        default:
	    		// 上記以外のエラー
	    		return(sResources.getString(R.string.sdkerr_unkonwn));
	    }
	    
	}

	/**
	 * Only two codes have their own message; every other code shares the unknown-error string.
	 */
	public String getNetworkErrorMessage(SpNetworkError error) {

	    switch (error.code) {

	        case 65537:
	    		// ネットワークエラー
	            return(sResources.getString(R.string.sdkerr_network_io));
	            
	        case 65539:
	    		// レスポンス解析エラー
	    		return(sResources.getString(R.string.sdkerr_network_response));
	            
	        default:
	    		// 上記以外のエラー
	    		return(sResources.getString(R.string.sdkerr_unkonwn));

	    }
	
	}

	public String getDataErrorMessage(SpDataError error) {

	    switch (error.code) {

	        case 196609:
	    		// 空取得
	    		return(sResources.getString(R.string.sdkerr_data_empty));
	            
	        case 196610:
	    		// 不正データ
	            return(sResources.getString(R.string.sdkerr_data_invalid));
	            
	        case 196611:
	            // 不正な歌詞データ
	    		return(sResources.getString(R.string.sdkerr_data_invalid_lyrics));
	            
	        default:
	    		// 上記以外のエラー
	    		return(sResources.getString(R.string.sdkerr_unkonwn));
	    }
	
	}

}
