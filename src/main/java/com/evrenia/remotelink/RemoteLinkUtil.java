/*
 * Runs a remote NAS session over a peer-to-peer link. login first opens the link through
 * ConnectTouClientLib, then posts a login request and stores the loopback address and the returned
 * session id in the ShareData singleton. isLogin, loginCheck, getUrl and logout all read that
 * shared state, so login must succeed before the others do useful work, and logout clears the
 * session id and drops the link. Every request reads the same ShareData SSL flag to choose between
 * the HTTPS port with SSL posting and the HTTP port with plain posting. Progress and failures
 * reach the caller through Callback rather than through exceptions, except in getUrl.
 */
package com.evrenia.remotelink;

import android.content.Context;
import android.content.res.Resources;

import jp.wellavio.cdreco.R;
import jp.wellavio.rapscommunicate.ShareData;
import jp.wellavio.rapscommunicate.communicate.GetInfoRapsCommnicate;
import jp.wellavio.rapscommunicate.communicate.GetURLRapsCommunicate;
import jp.wellavio.rapscommunicate.communicate.LoginRapsCommnicate;
import jp.wellavio.rapscommunicate.communicate.LogoffRapsCommnicate;
import jp.wellavio.rapscommunicate.communicate.RapsCommunicateBase;
import jp.wellavio.rapscommunicate.msg.RapsErrMsg;
import jp.wellavio.rapscommunicate.xml.GetInfoRapsParser;
import jp.wellavio.rapscommunicate.xml.GetURLRapsParser;
import jp.wellavio.rapscommunicate.xml.ResponseRapsParser;
import jp.wellavio.rapscommunicate.xml.ServerInfoRapsParser;
import jp.wellavio.remotelinkfiles.rl3.ConnectTouClientLib;
import jp.wellavio.remotelinkfiles.rl3.TouClientLibData;

public class RemoteLinkUtil {
	/**
	 * Receives progress text and user-facing errors from login. is_connect_error is true for most
	 * failures to open the peer-to-peer link, and false for link status 5 and for failures of the
	 * NAS login request.
	 */
	public interface Callback {
		void onUpdateMessage(String message);

		void onError(String title, String message, boolean is_connect_error);
	}

	/**
	 * Rapsログイン
	 */
	public static int login(final Context context, String pin, String userId, String password, final Callback callback) {
		// Returns 0 when both the link and the NAS login succeed, 6 when the link opens but the
		// login request fails, and otherwise the nonzero link status. Link status 6 also returns
		// 6, so both failures give the caller the same value.
		Resources res = context.getResources();
		callback.onUpdateMessage(res.getString(R.string.progress_msg_login_get_network));
		// Progress messages from the link library go straight to the caller's callback.
		ConnectTouClientLib libConnect = new ConnectTouClientLib(context, pin, new ConnectTouClientLib.Callback() {
			@Override
			public void onUpdateMessage(final String message) {
				callback.onUpdateMessage(message);
			}
		});

		// A status of 0 means the link is up; any other value picks an error message in the switch
		// below.
		int status = libConnect.TouClientLibConnect();
		if (status == 0) {
			callback.onUpdateMessage(res.getString(R.string.progress_msg_login_login_nas) + libConnect.getRoute());
			// NASログイン処理
			String Port;
			if (ShareData.getInstance().getIsSSL()) {
				Port = ShareData.getInstance().getHttpsPort();
			} else {
				Port = ShareData.getInstance().getHttpPort();
			}
			// The login is posted to the loopback address, and on success that same address is
			// stored for logout and getUrl.
			LoginRapsCommnicate rapsCommunicate = new LoginRapsCommnicate("127.0.0.1", Port, userId, password);
			ServerInfoRapsParser parser = new ServerInfoRapsParser();
			RapsCommunicateBase.RapsRequestResultType result;
			if (ShareData.getInstance().getIsSSL()) {
				// Only the SSL path takes the pin and context; plain posting uses the parser
				// alone.
				result = rapsCommunicate.requestPostSSL(parser, pin, context);
			} else {
				result = rapsCommunicate.requestPost(parser);
			}
			if (result != RapsCommunicateBase.RapsRequestResultType.NORMAL) {
				if ((result == RapsCommunicateBase.RapsRequestResultType.COM_ERROR)
						|| (result == RapsCommunicateBase.RapsRequestResultType.RESPONSE_ERROR)) {
					callback.onError(
							res.getString(R.string.err_title),
							res.getString(R.string.err_msg_login_request_nas),
							false);
				} else if (result == RapsCommunicateBase.RapsRequestResultType.RARSE_ERROR) {
					callback.onError(
							res.getString(R.string.err_title),
							res.getString(R.string.err_msg_login_nohost),
							false);
				} else if (result == RapsCommunicateBase.RapsRequestResultType.RESULT_ERROR) {
					// エラーコードからエラーメッセージを取得する
					RapsErrMsg errMsg = new RapsErrMsg();
					// If the lookup does not return exactly a title and a message, no error
					// callback is made, yet 6 is still returned.
					String[] str = errMsg.RapsErrDialogMsg(parser.getResultCode(), context);

					if (null != str && str.length == 2) {
						callback.onError(str[0], str[1], false);
					}
				} else {
					callback.onError(
							res.getString(R.string.err_title),
							res.getString(R.string.err_msg_login_fail_login),
							false);
				}

				return 6;
			} else {
				// Storing the session id here is what makes isLogin true, and logout and getUrl
				// address the session with it.
				ShareData.getInstance().setIpAddress("127.0.0.1");
				ShareData.getInstance().setSessionid(parser.getLoginInfo().getSessionid());

				return 0;
			}
		} else {
			int[] TouErr;
			TouErr = libConnect.getCallbackResult();
			// Builds the displayed code as TouErr[0] followed by TouErr[1], padded to two digits
			// only when it has one character. For example {3, 7} gives "307" and {3, 12} gives
			// "312".
			String zoneStr = Integer.valueOf(TouErr[1]).toString();

			if (zoneStr.length() == 1) {
				zoneStr = "0" + zoneStr;
			}

			zoneStr = Integer.valueOf(TouErr[0]).toString() + zoneStr;
			zoneStr = "\n\n" + res.getString(R.string.remotelink_errorcode) + zoneStr;

			// Statuses not listed here get no error callback, but the status is still returned.
			// Status 5 is the only listed case reported as not a connection error.
			switch (status) {
			case 2:
			case 11:
			case 13:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_connect_detail) + zoneStr,
						true);
				break;
			case 1:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_connect) + zoneStr,
						true);
				break;
			case 9:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_synmetric_nat) + zoneStr,
						true);
				break;
			case 7:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_pin_not_regist) + zoneStr,
						true);
				break;
			case 8:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_device_power_off) + zoneStr,
						true);
				break;
			case 10:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_connection_count_max) + zoneStr,
						true);
				break;
			case 4:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_pincode_cgi) + zoneStr,
						true);
				break;
			case 5:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_stun_connect_error) + zoneStr,
						false);
				break;
			case 6:
				callback.onError(
						res.getString(R.string.err_title),
						res.getString(R.string.err_msg_login_fail_login) + zoneStr,
						true);
				break;
			default:
				break;
			}

			return status;
		}
	}

	public static void logout(final Context context, String pin) {
		// Any failure of the logoff request is swallowed. The link is therefore always dropped and
		// the session id cleared afterwards, which leaves isLogin false.
		try {
			// Rapsログアウト処理
			String Port;

			if (ShareData.getInstance().getIsSSL()) {
				Port = ShareData.getInstance().getHttpsPort();
			} else {
				Port = ShareData.getInstance().getHttpPort();
			}

			LogoffRapsCommnicate rapsCommunicate = new LogoffRapsCommnicate(ShareData.getInstance().getIpAddress(),
					Port,
					ShareData.getInstance().getSessionid());
			ResponseRapsParser parser = new ResponseRapsParser();
			if (ShareData.getInstance().getIsSSL()) {
				rapsCommunicate.requestPostSSL(parser, pin, context);
			} else {
				rapsCommunicate.requestPost(parser);
			}
		} catch (Exception e) {
		}

		// P2P通信を切断する
		TouClientLibData.getInstance().disconnectTouClientLibrary();
		ShareData.getInstance().setSessionid(null);
	}

	/**
	 * Checks only the stored session id and sends no request. It is true from a successful login
	 * until logout.
	 */
	public static boolean isLogin() {
		return (ShareData.getInstance().getSessionid() != null);
	}

	public static boolean loginCheck(final Context context, String pin) {
		// Without a stored session this returns false at once, sends nothing and does not call
		// logout.
		if (!isLogin()) {
			return false;
		}
		try {
			// Raps接続確認
			String Port;

			if (ShareData.getInstance().getIsSSL()) {
				Port = ShareData.getInstance().getHttpsPort();
			} else {
				Port = ShareData.getInstance().getHttpPort();
			}

			// The info request goes straight to the loopback address, not to the stored address.
			GetInfoRapsCommnicate rapsCommunicate = new GetInfoRapsCommnicate("127.0.0.1", Port);
			GetInfoRapsParser parser = new GetInfoRapsParser();
			RapsCommunicateBase.RapsRequestResultType result;
			if (ShareData.getInstance().getIsSSL()) {
				result = rapsCommunicate.requestPostSSL(parser, pin, context);
			} else {
				result = rapsCommunicate.requestPost(parser);
			}
			if (result == RapsCommunicateBase.RapsRequestResultType.NORMAL) {
				return true;
			}
		} catch (Exception e) {
		}

		// Any result other than NORMAL, or any exception, tears the session down through logout,
		// so a failed check also ends the login.
		logout(context, pin);
		return false;
	}

	/**
	 * WEBダウンロード時のURLを取得
	 *
	 * @param context
	 * @param pin
	 * @param fileName
	 * @return
	 * @throws Exception
	 *             ログイン無効状態やサービス切断時に発生
	 */
	public static String getUrl(final Context context, String pin, String fileName) throws Exception {
		// Uses the stored address and session id, so login must have succeeded first.
		GetURLRapsParser parser = new GetURLRapsParser();
		try {
			String Port;

			if (ShareData.getInstance().getIsSSL()) {
				Port = ShareData.getInstance().getHttpsPort();
			} else {
				Port = ShareData.getInstance().getHttpPort();
			}
			GetURLRapsCommunicate communicate = new GetURLRapsCommunicate(ShareData.getInstance().getIpAddress(),
					Port,
					ShareData.getInstance().getSessionid(), fileName, "http", "3600");
			RapsCommunicateBase.RapsRequestResultType result;
			if (ShareData.getInstance().getIsSSL()) {
				result = communicate.requestPostSSL(parser, pin, context);
			} else {
				result = communicate.requestPost(parser);
			}

			// RESULT_ERROR returns null instead of throwing, so callers must check the result for
			// null.
			if (result != RapsCommunicateBase.RapsRequestResultType.NORMAL) {
				if (result == RapsCommunicateBase.RapsRequestResultType.RESULT_ERROR) {
					return null;
				} else if ((result == RapsCommunicateBase.RapsRequestResultType.RESULT_P2P_DISCONNECT_ERROR)
						|| (result == RapsCommunicateBase.RapsRequestResultType.COM_ERROR)) {
					throw new Exception();
				} else {
					throw new Exception();
				}

			}
		} catch (Exception e) {
			// Every failure inside the try, including the two exceptions thrown just above, is
			// replaced by a new Exception with no message or cause. Callers learn only that the
			// call failed.
			throw new Exception();
		}

		return parser.getURL();
	}
}
