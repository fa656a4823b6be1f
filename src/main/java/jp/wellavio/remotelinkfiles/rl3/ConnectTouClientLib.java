/*
 * Logs in to a remote device through TouClientLibrary. TouClientLibConnect initializes the library
 * at route priority 1 and up, connects with the pincode, and waits in TryConnect until
 * ClientLibCallback reports success or failure. The callback methods synchronize on the static
 * HttpMode string and signal the waiting loop through volatile flags and result fields. On a
 * standby status carrying ports, the callback stores the HTTP and HTTPS ports in ShareData and
 * saves the local certificate. initReadyNAS then checks the pincode over HTTPS on 127.0.0.1. On
 * success the library and pincode are handed to TouClientLibData; otherwise the library is
 * disconnected.
 */
package jp.wellavio.remotelinkfiles.rl3;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

import jp.co.wellavio.touclientlibrary.CLibCallback;
import jp.co.wellavio.touclientlibrary.CLibCallbackParam;
import jp.co.wellavio.touclientlibrary.CLibConstats;
import jp.co.wellavio.touclientlibrary.CLibInitParam;
import jp.co.wellavio.touclientlibrary.TouClientLibrary;
import jp.wellavio.cdreco.R;
import jp.wellavio.rapscommunicate.ShareData;
import jp.wellavio.rapscommunicate.UtilCRT;
import jp.wellavio.remotelinkfiles.LogUtil;

public class ConnectTouClientLib {
	private TouClientLibrary _touClientLibrary = null;

	private String strPincode;
	private Callback mCallback = null;
	private Context mContext;
	/**
	 * mCallbackResult holds the last nonzero error code from callbackCLibError and mCallbackObject
	 * its object. TryConnect resets both to 0, and the object is -1 when the error carried none.
	 */
	private int mCallbackResult;
	private int mCallbackObject;
	/**
	 * Written by the callback and polled once a second by TryConnect; volatile so the polling
	 * thread sees the writes.
	 */
	private volatile boolean isConnectSuccess = false;
	private volatile boolean isConnectFail = false;
	/**
	 * Route label set on standby: routing 1 gives "(0)", 2 gives "(1)", 3 gives "(2)", and
	 * anything else gives "unknown".
	 */
	private String strSetRoute;
	private Resources mResources;
	/**
	 * Routing value of the standby that delivered the port list; it stays 0 until then.
	 */
	public int nRouting = 0;

	/**
	 * Filled when the route-list status arrives. Its size decides how many priorities
	 * TouClientLibConnect tries.
	 */
	private ArrayList<String> RouteList = null;

	/**
	 * RESULT_ codes are returned by TouClientLibConnect, ResultCheck and initReadyNAS.
	 */
	public static final int RESULT_PINCODE_CHECK_ERROR = 2;
	public static final int RESULT_CONNECT_ERROR = 1;
	public static final int RESULT_DEVICE_POWER_OFF_ERROR = 8;
	public static final int RESULT_GETINFO_ERROR = 11;
	public static final int RESULT_LOGIN_ERROR = 6;
	public static final int RESULT_NEW_PINCODE_GET_ERROR = 4;
	public static final int RESULT_NOT_ACCESS_INTERNET_ERROR = 5;
	public static final int RESULT_NOT_REGIST_CS_ERROR = 7;
	public static final int RESULT_OK = 0;
	public static final int RESULT_PINCODE_REGIST_CANCEL = 3;
	public static final int RESULT_SYNMETRIC_NAT_ERROR = 9;
	public static final int RESULT_DOMAIN_ERROR = 13;
	public static final int RESULT_NEW_PINCODE_GET_OK = 12;
	public static final int RESULT_CONNECTION_COUNT_MAX = 10;
	
	
	/**
	 * ERR_CODE_ values replace the library error code in nErrNo for failures found after
	 * connecting.
	 */
	public static final int ERR_CODE_PINCODE_CHECK = 60001;
	public static final int ERR_CODE_PINCODE_REGIST = 60002;
	public static final int ERR_CODE_GETINFO = 70001;
	public static final int ERR_CODE_INIT_ERROR = 80001;

	/**
	 * These are reported through getCallbackResult; they hold the library error code and object
	 * unless an ERR_CODE_ value was substituted.
	 */
	private int nErrNo, nErrObject;
	
	public interface Callback {
		void onUpdateMessage(String msg);
	}
	
	public String getRoute(){
		return strSetRoute;
	}	

	public ConnectTouClientLib(Context mContext,String pincode,Callback callback){
		this.mContext = mContext;
		this.mResources = mContext.getResources();
		this.strPincode = pincode;
		this.mCallback = callback;
	}


	public int TouClientLibConnect(){
		int result = RESULT_CONNECT_ERROR;
		int i;
		int nResult;
		int nResultReadyNAS;

		CLibInitParam initParam = TouClientLibData.getInstance().initParam(mContext);
		initParam.setCallback(new ClientLibCallback());
		_touClientLibrary = new TouClientLibrary();
		
		// max starts at 2, so only priority 1 runs unless a route list arrived during the first
		// attempt. For example, a list of 3 routes sets max to 4, and priorities 1, 2 and 3 are
		// tried.
		int max = 2;
		int count;

		
		// 経路の優先度順に接続を試す
		for (count = 1; count < max; count++)
		{
			LogUtil.d("Login","priority " + String.valueOf(count));
			initParam.setPriority(count);
			nResult = _touClientLibrary.initialize(initParam);
			// An initialize failure ends the loop with RESULT_CONNECT_ERROR and
			// ERR_CODE_INIT_ERROR, and the library is then disconnected below.
			if (nResult != 0) {
				LogUtil.e("Login", "initialize error " + Integer.valueOf(nResult).toString());
				nErrNo = ERR_CODE_INIT_ERROR;
				nErrObject = 0;
				result = RESULT_CONNECT_ERROR;
				break;
			}
			boolean isOK = TryConnect(_touClientLibrary);
			// Only the priority-1 attempt sets the error fields and the base result. Later
			// priorities change result only when initReadyNAS returns a code that ends the loop.
			if (count == 1)
			{
				result =  ResultCheck(mCallbackResult, mCallbackObject);
				// A failure with no error callback, such as a wait timeout or connect returning
				// nonzero, leaves mCallbackResult at 0. ResultCheck maps that to RESULT_OK, so it
				// is forced to RESULT_CONNECT_ERROR here.
				if (!isOK && result == RESULT_OK) {
					result = RESULT_CONNECT_ERROR;
				}
				nErrNo = mCallbackResult;
				nErrObject = mCallbackObject;
				if (RouteList != null){
					max = RouteList.size() + 1;
				}
				// STUN, broker and route-list errors return at once without trying further
				// priorities.
				if (mCallbackResult == CLibConstats.CLIB_ERR_STUN || mCallbackResult == CLibConstats.CLIB_ERR_BROKER  || mCallbackResult == CLibConstats.CLIB_ERR_BROKER_GET_ROUTE){
					return result;
				}
			}
			if(isOK == true) { 
				nResultReadyNAS = initReadyNAS();
				if (count == 1)
				{
					result =  nResultReadyNAS;
					if (nResultReadyNAS == RESULT_PINCODE_CHECK_ERROR){
						nErrNo = ERR_CODE_PINCODE_CHECK;
					}
					else if (nResultReadyNAS == RESULT_PINCODE_REGIST_CANCEL || nResultReadyNAS == RESULT_NEW_PINCODE_GET_ERROR){
						nErrNo = ERR_CODE_PINCODE_REGIST;
					}
					else if (nResultReadyNAS == RESULT_GETINFO_ERROR){
						nErrNo = ERR_CODE_GETINFO;
					}
					nErrObject = 0;
				}
				// These codes end the loop. Any other leaves the loop to disconnect and try the
				// next priority.
				if ((nResultReadyNAS == RESULT_PINCODE_REGIST_CANCEL) ||(nResultReadyNAS == RESULT_OK) ||(nResultReadyNAS == RESULT_NEW_PINCODE_GET_OK)){
					result =  nResultReadyNAS;
					break;
				}
			}
			// Each attempt that did not end the loop is disconnected before the next priority; 1
			// is logged as failure and 0 as success.
			i = _touClientLibrary.disconnect(strPincode);
			if (i == 1){
				LogUtil.d("!!!", "disconnect fail");
			}
			else if (i==0) {
				LogUtil.d("!!!", "disconnect success");
			}
		}
		// RESULT_NEW_PINCODE_GET_OK is reported as RESULT_OK. RESULT_PINCODE_REGIST_CANCEL falls
		// to the disconnect branch and is returned unchanged.
		if((result == RESULT_OK) ||(result == RESULT_NEW_PINCODE_GET_OK)){
			TouClientLibData.getInstance().setTouClientLibrary(_touClientLibrary);
			TouClientLibData.getInstance().setPincode(this.strPincode);
			result = RESULT_OK;
		}
		else{
			if (_touClientLibrary != null){
				_touClientLibrary.disconnect(strPincode);
			}
		}
		return result;
	}

	
	public class ClientLibCallback implements CLibCallback {
		@Override
		public void callbackCLibError(CLibCallbackParam param) {
			synchronized (HttpMode) {
				
				LogUtil.d("!!!", "callbackCLibError");
				if (param != null) {
					if (param.getCode() != 0 ) {
						LogUtil.d("!!!", "error code:" + param.getCode() + " :routing:" + param.getRouting());
						// Any nonzero code marks failure. The object is cast to Integer, so the
						// library must supply an Integer here.
						isConnectFail = true;
						mCallbackResult = param.getCode();
						if (param.getObject() != null){
							mCallbackObject = (Integer)(param.getObject());
							LogUtil.d("!!!", "error code:" + param.getCode() + " :object:" + (Integer.valueOf(mCallbackObject)) .toString());
						}
						else{
							mCallbackObject = -1;
						}
						
					}
				}
			}
		}

		@Override
		public void callbackCLibStatus(CLibCallbackParam param){
			int count;
			synchronized (HttpMode) {
				if (param != null) {
					LogUtil.d("!!!", "callbackCLibStatus");
					if (param != null) {
						LogUtil.d("!!!", "code:" + param.getCode() + " :routing:" + param.getRouting());
						if(param.getCode() == CLibConstats.CLIB_ST_STUN_TEST_FINISHED)
							mCallback.onUpdateMessage(mResources.getString(R.string.progress_msg_login_connect_centerserver) );
						else if (param.getCode() == CLibConstats.CLIB_ST_STANDBY) {
							strSetRoute = "";
							if(param.getRouting() == 1){
								strSetRoute = "(0)";
								LogUtil.d("!!!", "getRouting DIRECT");
							}
							else if (param.getRouting() == 2){
								strSetRoute = "(1)";
								LogUtil.d("!!!", "getRouting DDNS");
							}
							else if (param.getRouting() == 3){
								strSetRoute = "(2)";
								LogUtil.d("!!!", "getRouting P2P");
							}
							else {
								LogUtil.d("!!!", "getRouting unknown");
								strSetRoute = "unknown";
							}
							mCallback.onUpdateMessage(mResources.getString(R.string.progress_msg_login_connect_nas) + strSetRoute);
							// Success is flagged only after the ports are stored and the
							// certificate is saved. The waiting loop therefore never proceeds to
							// initReadyNAS before the HTTPS port is in ShareData.
							if (param.getObject() != null) {
								// ポート一覧 (0:HTTP、1:HTTPS)
								ArrayList<Integer> prt =(ArrayList<Integer>)(param.getObject());
								for (Integer i : prt) {
									LogUtil.d("!!!", "port:" + i);
								}

								ShareData.getInstance().setHttpPort(prt.get(0).toString());
								ShareData.getInstance().setHttpsPort(prt.get(1).toString());
								UtilCRT.getCrtAndSave(mContext, "127.0.0.1",ShareData.getInstance().getHttpPort(),getPincode());
								isConnectSuccess = true;
								nRouting = param.getRouting();
							}
						}
						else if (param.getCode() == CLibConstats.CLIB_ST_BROKER_GET_ROUTE_FINISHED) {
							// TouClientLibConnect reads this list after the first attempt to set
							// how many priorities to try.
							RouteList = (ArrayList<String>)(param.getObject());
							if (RouteList != null){
								for (count= 0; count < RouteList.size(); count++){
									LogUtil.d("!!!", "RouteList Priority:" + String.valueOf(count+1) + " " + RouteList.get(count));
								}
							}
						}
					}
				}
			}
		}
	}
	

	/**
	 * Resets the shared flags, then polls once a second for up to 100 seconds. It returns true
	 * only if the success flag was seen. A nonzero connect result, a failure flag or an interrupt
	 * returns false, and the first check happens only after one second.
	 */
	private boolean TryConnect(TouClientLibrary library){
		isConnectSuccess = false;
		boolean isSuccess = false;
		isConnectFail = false;
		mCallbackResult = 0;
		mCallbackObject = 0;
		if (library.connect(strPincode) != 0) {
			LogUtil.d("login", "connect error ");
			return false;
		}
		else {
			// コールバックで成功か失敗が通知されるまで待つ
			for (int k = 0; k < 100 ;k++ ){
				try{
					Thread.sleep(1000);
					if(isConnectSuccess == true){
						isSuccess = true;
						break;
					}
					if(isConnectFail == true){
						break;
					}
				}
				catch (Exception  e){
					break;
				}
			}
			return isSuccess;
		}
	}
	

	/**
	 * Maps a library error code and its object to a RESULT_ code; unlisted codes, including 0,
	 * give RESULT_OK. For example, CLIB_ERR_BROKER_CONNECT_P2P with object 4 gives
	 * RESULT_CONNECTION_COUNT_MAX, and with object 7 gives RESULT_CONNECT_ERROR.
	 */
	private int ResultCheck(int result, int code) {
		int ret = RESULT_OK;
		switch (result) {
		case CLibConstats.CLIB_ERR_STUN:
			ret = RESULT_NOT_ACCESS_INTERNET_ERROR;
			break;
		case CLibConstats.CLIB_ERR_BROKER:
		case CLibConstats.CLIB_ERR_P2P:
			ret = RESULT_CONNECT_ERROR;
			break;
		case CLibConstats.CLIB_ERR_BROKER_GET_ROUTE:
			if (code == 1)
				ret = RESULT_NOT_REGIST_CS_ERROR;
			else if (code == 2)
				ret = RESULT_DEVICE_POWER_OFF_ERROR;
			else if (code == 3)
				ret = RESULT_SYNMETRIC_NAT_ERROR;
			else
				ret = RESULT_CONNECT_ERROR;
			break;
		case CLibConstats.CLIB_ERR_BROKER_CONNECT_P2P:
			if (code == 1)
				ret = RESULT_NOT_REGIST_CS_ERROR;
			else if (code == 2)
				ret = RESULT_DEVICE_POWER_OFF_ERROR;
			else if (code == 3)
				ret = RESULT_SYNMETRIC_NAT_ERROR;
			else if (code ==4)
				ret = RESULT_CONNECTION_COUNT_MAX;
			else
				ret = RESULT_CONNECT_ERROR;
			break;
		case CLibConstats.CLIB_ERR_DOMAIN:
			ret = RESULT_DOMAIN_ERROR;
			break;
		}

		return ret;
	}

	/**
	 * Uses the HTTPS port that the standby callback stored in ShareData. A failed check gives
	 * RESULT_PINCODE_CHECK_ERROR, and the first-pincode state gives RESULT_PINCODE_REGIST_CANCEL.
	 */
	private int initReadyNAS() {
		int ret = RESULT_OK;

		PincodeCgiConnection con = new PincodeCgiConnection("127.0.0.1", ShareData.getInstance().getHttpsPort(), strPincode, mContext);

		if (!con.pincheck()) {
			return RESULT_PINCODE_CHECK_ERROR;
		}
		if (con.getIsFirstPin()){
			return  RESULT_PINCODE_REGIST_CANCEL;
		}
		return ret;
	}

	
	
	public String getPincode() {
		return strPincode;
	}

	public int[] getCallbackResult(){
		return new int[]{nErrNo, nErrObject};
	}
	
	/**
	 * Static lock object for the callback methods, shared by every instance of this class.
	 */
	static String HttpMode = "https";
}
