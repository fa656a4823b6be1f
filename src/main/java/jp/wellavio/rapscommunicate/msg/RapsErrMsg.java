/*
 * Turns a RAPS result code into two display strings taken from the app's string resources. Slot 0
 * holds the short result text. Slot 1 holds the text for the error dialog, followed by a line that
 * shows the numeric code. Codes 0 to 11 are the common results and codes 256 to 268 are the
 * function-specific ones. Every string is read through the supplied Context, so the caller's
 * locale decides the wording.
 */
package jp.wellavio.rapscommunicate.msg;

import android.content.Context;

import jp.wellavio.remotelinkfiles.R;

public class RapsErrMsg{
	
	//エラーメッセージをレスポンスコードにより切り替える
	public String[] RapsErrDialogMsg(int resultCode,Context ctx){
		String ret[]=new String[2];
		// errCode is two line breaks, the error-code label and the decimal code; for result 6 it
		// is "\n\n" followed by the label and then "6".
		String errCode = "\n\n" + ctx.getString(R.string.error_code);
		errCode = errCode + Integer.valueOf(resultCode).toString();
		// Codes 6, 10, 11, 256, 257, 264, 265 and 266 have their own dialog text; every other
		// listed error uses the default dialog text plus errCode.
		switch (resultCode) {	
		// 共通エラー
		case 0:
			ret[0] = ctx.getString(R.string.result_no_error);
			break;
		case 1:
			ret[0] = ctx.getString(R.string.result_error);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 2:
			ret[0] = ctx.getString(R.string.result_err_internal);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 3:
			ret[0] = ctx.getString(R.string.result_non_xml);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 4:
			ret[0] = ctx.getString(R.string.result_invalid_xml);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 5:
			ret[0] = ctx.getString(R.string.result_invalid_request);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 6:
			ret[0] = ctx.getString(R.string.result_invalid_session_id);
			ret[1] = ctx.getString(R.string.result_display_err_invalid_session_id)+errCode;
			break;
		case 7:
			ret[0] = ctx.getString(R.string.result_invalid_option);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 8:
			ret[0] = ctx.getString(R.string.result_invalid_url);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 9:
			ret[0] = ctx.getString(R.string.result_invalid_encoding);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 10:
			ret[0] = ctx.getString(R.string.result_err_auth);
			ret[1] = ctx.getString(R.string.result_display_err_auth)+errCode;
			break;
		case 11:
			ret[0] = ctx.getString(R.string.result_err_exceed_session_limit);
			ret[1] = ctx.getString(R.string.result_display_err_exceed_session_limit)+errCode;
			break;
		// 機能別エラー
		case 256:
			ret[0] = ctx.getString(R.string.result_not_found);
			ret[1] = ctx.getString(R.string.result_display_err_not_found)+errCode;
			break;
		case 257:
			ret[0] = ctx.getString(R.string.result_err_permission);
			ret[1] = ctx.getString(R.string.result_display_err_permission)+errCode;
			break;
		case 258:
			ret[0] = ctx.getString(R.string.result_err_open);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 259:
			ret[0] = ctx.getString(R.string.result_err_not_dir);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 260:
			ret[0] = ctx.getString(R.string.result_err_is_dir);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 261:
			ret[0] = ctx.getString(R.string.result_err_read);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 262:
			ret[0] = ctx.getString(R.string.result_err_write);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 263:
			ret[0] = ctx.getString(R.string.result_err_delete);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 264:
			ret[0] = ctx.getString(R.string.result_err_too_many_file);
			ret[1] = ctx.getString(R.string.result_display_err_too_many_file)+errCode;
			break;
		case 265:
			ret[0] = ctx.getString(R.string.result_err_too_large_file);
			ret[1] = ctx.getString(R.string.result_display_err_too_large_file)+errCode;
			break;
		case 266:
			ret[0] = ctx.getString(R.string.result_err_filesystem_full);
			ret[1] = ctx.getString(R.string.result_display_err_filesystem_full)+errCode;
			break;
		case 267:
			ret[0] = ctx.getString(R.string.result_err_invalid_file);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		case 268:
			ret[0] = ctx.getString(R.string.result_err_err_exist);
			ret[1] = ctx.getString(R.string.result_display_err_default)+errCode;
			break;
		}
		// The caller receives the same two-element array for every code, with unset slots left
		// null.
		return ret;
	}
}
