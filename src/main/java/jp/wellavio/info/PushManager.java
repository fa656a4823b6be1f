/*
 * Decides whether to show a one-time notice dialog and, when its button is tapped, opens the
 * notice page in NotifyWebDialogActivity. A main overload records the activity, preference file
 * name and fallback URL, then fetches JSON through NotifyJsonReceiver with itself as the listener.
 * On success the JSON's notifyid, and on failure the app version name, is checked against the
 * values stored in preferences; a new value is stored and the dialog is shown. State lives in one
 * shared instance and in static fields, so each main call overwrites what the previous call set.
 */
package jp.wellavio.info;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Iterator;

import jp.wellavio.cdreco.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushManager implements NotifyJsonReceiverListener, NotifyDialogFragmentListener{

	private static PushManager mPushManager = new PushManager();
	private Activity mActivity;
	private String mAppName;
	private boolean bDisplay = true;
	/**
	 * When set, the next fetch result, success or failure, opens the notice page at once without
	 * checking or recording what has been seen; callJsonUrl clears it once the page is opened.
	 */
	private boolean bNochk = false;
	/**
	 * While this is true, displayDialog shows nothing, even though chkConfirmRegister has already
	 * recorded the value as seen.
	 */
	private boolean bInitWizard = false;
	private static HashMap<String, Object> JsonData; //Json からデータを取得する為に使う
	/**
	 * Unlike the other overloads, the three-argument main leaves this value as the previous call
	 * set it.
	 */
	private static String LocalUrl = ""; //Json が取得できない場合に使うアドレス
	
	private static final String PreferenceKeyNotifyId = "notifyid";
	private static final String PreferenceKeyAppVer = "appver";
	private static final String JsonKeyNotifyId = "notifyid";
	private static final String JsonKeyUrl = "url";
	
	/**
	 * シングルトンの為privateとする
	 */
	private PushManager() {
	}
	
	/**
	 * PushManagerのインスタンスを取得
	 * @return
	 */
	public static PushManager getInstance(){
		return mPushManager;
	}
	
	/**
	 * Mainの処理
	 * 
	 * @param act 使用関数を所有するアクティビティ
	 * @param fileName プリファレンスファイル名
	 * @param jsonUrl Jsonアドレス
	 */
	public void main(Activity act, String fileName, String jsonUrl) {

		mActivity = act;
		mAppName = fileName;
		bInitWizard = false;
		//通知画面表示を禁止する
		if(!bDisplay){
			// While the display flag is false, nothing is fetched; NotifyWebDialogActivity sets it
			// back to true when it is destroyed.
			return;	
		}
		
		//通知画面表示処理の実行
		NotifyInit(jsonUrl);
	}
	
	/**
	 * Mainの処理(ローカルアドレス指定あり)
	 * 
	 * @param act 使用関数を所有するアクティビティ
	 * @param fileName プリファレンスファイル名
	 * @param jsonUrl Jsonアドレス
	 * @param localUrl Jsonデータが取得できないときにローカルで差し替えるアドレス
	 */
	public void main(Activity act, String fileName, String jsonUrl, String localUrl) {

		mActivity = act;
		mAppName = fileName;
		LocalUrl = localUrl;
		bInitWizard = false;
		//通知画面表示を禁止する
		if(!bDisplay){
			return;	
		}
		
		//通知画面表示処理の実行
		NotifyInit(jsonUrl);
	}
	
	/**
	 * Mainの処理(ローカルアドレス指定あり)。initWizardがtrueの間はダイアログを表示しない
	 */
	public void main(Activity act, String fileName, String jsonUrl, String localUrl, boolean initWizard) {

		mActivity = act;
		mAppName = fileName;
		LocalUrl = localUrl;
		bInitWizard = initWizard;
		//通知画面表示を禁止する
		if(!bDisplay){
			return;	
		}
		
		//通知画面表示処理の実行
		NotifyInit(jsonUrl);

	}
	
	/**
	 * 通知画面の表示処理
	 */
 	private void NotifyInit(String jsonUrl){
		
		// A notice dialog that the framework re-created with a new activity (after a rotation) gets
		// its listener back, so its button still opens the notice page.
		android.app.Fragment shownDialog = mActivity.getFragmentManager().findFragmentByTag("dialog");
		if (shownDialog instanceof NotifyDialogFragment) {
			((NotifyDialogFragment) shownDialog).setDialogListener(this);
		}
		//Jsonデータ取得の為のクラス
		JsonData = new HashMap<String, Object>();
		NotifyJsonReceiver njr = NotifyJsonReceiver.getInstance();
		//コールバック用のリスナー (set before the fetch starts, which can end at once)
		njr.setReceiveListener(this);
		njr.GetJsonData(jsonUrl);

	}
	
	@Override
	public void onReceiveJson(JSONObject obj) {
	
		if(obj != null){
			//HashMapにデータ格納
			Iterator<String> i = obj.keys();
			while(i.hasNext()){
				String key = i.next();
				try {
					JsonData.put(key, obj.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The JSON must carry notifyid as an integer string, because every value was stored
			// with getString and is parsed back here.
			int updateId = Integer.parseInt((String) (JsonData.get(JsonKeyNotifyId)));
			
			//ジェイソンが取得できたか
			//取得した際に、一度取得された情報で有るかをチェック
			if(bNochk){
				callJsonUrl();
			}else if(chkConfirmRegister(PreferenceKeyNotifyId,Integer.toString(updateId))){
				//一度も表示されたことのない通知ダイアログの場合はダイアログ表示
				displayDialog();
			}
			
		}else{
			if(bNochk){
				callJsonUrl();
			}		
		}
	}
	
	private void displayDialog(){

		if(!bInitWizard){
			// Passing 0 as the negative ID gives a single button, and with cancelling turned off,
			// that button is the only way to close the dialog.
			NotifyDialogFragment pd = NotifyDialogFragment.newInstance(R.string.dialog_title_push, 
																	   R.string.dialog_msg_push, 
																	   R.string.dialog_btn_push_watch, 
																	   0);
			pd.setDialogListener(this);
			pd.setCancelable(false);
			try {
				pd.show(mActivity.getFragmentManager(),"dialog");
			} catch (IllegalStateException e) {
			}
		}
	}
	
	@Override
	public void onFailReceiveJson() {
		
		// Without the no-check flag, a failed fetch falls back to the app version name, so the
		// dialog appears once for each new version.
		if(bNochk){
			callJsonUrl();
		}else{
			//取得失敗した場合は、登録されたバージョンかをチェック
			if(chkConfirmRegister(PreferenceKeyAppVer, getAppVersion(mActivity))){
				//表示されたことのないアプリバージョンであればダイアログ表示
				displayDialog();
			}
		}
	}

	@Override
	public void doPositiveClick() {
		callJsonUrl();			
	}

	@Override
	public void doNegativeClick() {
	}
	
	/**
	 * プッシュ画面警告ダイアログ用のActivityを起動
	 * 
	 * */
	public void callJsonUrl(){
		
		// Opens the page from the url field of the last JSON, or from LocalUrl when that field is
		// absent; if both are missing, it returns without starting anything and bNochk stays set.
		String url = null;

		//HashMapからプッシュアドレス取得
		if(JsonData != null){
			url = (String)JsonData.get(JsonKeyUrl);
		}
		//アドレスが取得できなければローカルアドレスを使う(空なら何もしない)
		if(url == null){
			url = LocalUrl;
			if(url.contentEquals("")){
				return;
			}
		}
		Intent intent1 = new Intent(mActivity, NotifyWebDialogActivity.class);
		intent1.putExtra("URL", url);
		mActivity.startActivity(intent1);	
		
		bNochk = false;
	}
	
	/**
	 * Scans the preference entries key0, key1 and so on until it finds an empty one or one equal
	 * to Val. An empty slot receives Val and the method returns true; a match returns false. With
	 * notifyid0="5" and notifyid1="7", Val "9" is written to notifyid2 and returns true, while Val
	 * "7" stops at index 1 and returns false.
	 */
	@SuppressWarnings("null")
	private boolean chkConfirmRegister(String key, String Val){
		
		boolean bRet = false;

		//情報確認用
		SharedPreferences save = mActivity.getSharedPreferences(mAppName, Activity.MODE_PRIVATE);
		int Cnt = 0;
		boolean bFinish = false;
		while(!bFinish){
			
			//String型のpreferenceデータがなければ-1(暫定でint型でデータを読み込み)を返すようになっている。
			String PreDataInd = null;
			try {
				PreDataInd = save.getString(key + Integer.valueOf(Cnt).toString(), ""); 
			} catch (ClassCastException cce) {
                // An entry stored as an int is read back as its decimal string, and -1 counts as
                // empty.
                int PreDataIndInt = save.getInt(key + Integer.valueOf(Cnt).toString(), -1);
                //String型のデータがintで入っている可能性がある。
                if (PreDataIndInt != -1) {
                    PreDataInd = Integer.toString(PreDataIndInt);
                } else {
                    PreDataInd = "";
                }
            }
			if(PreDataInd.contentEquals("")){
				
				SharedPreferences.Editor edit = save.edit();

				edit.putString(key + Cnt, Val);
				edit.commit();
				
				//一度も表示されたことのない通知ダイアログの場合はダイアログ表示
				bRet = true;
				bFinish = true;
			
			}else{

				if(PreDataInd.contentEquals(Val)){
					bFinish = true;
				}
			}

			Cnt++;
		}
			
		return bRet;	
	}
	
	/**
	 * Returns the installed package's version name, or an empty string if the package lookup
	 * fails.
	 */
	private String getAppVersion(Activity act){
		
		PackageManager pm = act.getPackageManager();
		String version = null;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(act.getPackageName(),PackageManager.GET_ACTIVITIES);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = "";
		}
		
		return version;
	}
	
	/**
	 * pushが表示されるか否か
	 * @param flag true:表示する false:表示しない
	 */
	public void setDisplayFlag(boolean flag){
		bDisplay = flag;
	}
	
	/**
	 * 表示済みかの確認を行わずに、通知アドレスのpushを表示させる
	 */
	public void setNochkFlag(){
		bNochk = true;
	}
	
	//初期化
	public void setInitialize(){ 
		
	}
		
}
