/*
 * Holds app-wide state in a single instance, created eagerly and reached through getInstance. The
 * state covers the server connection details and session id, the protocol and TLS switches, the
 * current and previous screen and folder, pending copy or move selections, and the upload
 * notification and progress widgets. Callers read and write the fields through plain accessors
 * that add no checks, so whatever one screen stores is what the next caller sees.
 * initLoginShareData resets only the login fields and leaves paths, flags and the copy selection
 * in place.
 */
package jp.wellavio.rapscommunicate;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.widget.ProgressBar;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.TreeMap;

import jp.wellavio.rapscommunicate.dto.ContentInfoDto;

public class ShareData {
	/**
	 * Created when the class loads, so getInstance never returns null and every caller shares this
	 * one object.
	 */
	private static ShareData mShareData = new ShareData();
	
	private String sessionid = null;
	private String ipAddress;
	private String httpPort;
	private String httpsPort;
	private String server;
	private String version;
	private String shareName;
	private String currentPath;
	/**
	 * screenId and prevScreenId stay -1 until a screen id is stored.
	 */
	private int screenId = -1;
	private int prevScreenId = -1;
	private int ulNotifyId;
	/**
	 * Stays -1 until setListSizeLimit is called; no bound is checked when it is stored.
	 */
	private int listSizeLimit = -1;
	/**
	 * Ordered by its Integer keys, so iteration runs in ascending key order. setCopyInfo replaces
	 * it wholesale, and clearCopyInfo empties it in place.
	 */
	private TreeMap<Integer, ContentInfoDto> copyInfo = new TreeMap<Integer, ContentInfoDto>();
	private boolean isMove;
	private boolean isRaps = true;	// 通信方法(HLC or RAPS) default raps
	private boolean isSSL = true;	// default ssl
	private boolean isUseLib = true;	// default true
	private boolean isSort = true;
	private int ulTotalFile;
	/**
	 * Grows through setMoveDirList, which appends; no method here removes entries.
	 */
	private ArrayList<String> MoveDirList = new ArrayList<String>();

	private Notification ulNotification;
	private NotificationManager  ulNotificationManager;
 	private RemoteViews ulRemoteViews;	
	private ProgressDialog ulProgressDialog;
	private ProgressBar progressBar;
	private int nIdIcon;
	private String strShareTitle;
	
	/**
	 * Private, so mShareData stays the only instance.
	 */
	private ShareData(){
	}

	/**
	 * @return the ulNotification
	 */
	public Notification getUlNotification() {
		return ulNotification;
	}

	/**
	 * @param ulNotification the ulNotification to set
	 */
	public void setUlNotification(Notification ulNotification) {
		this.ulNotification = ulNotification;
	}

	/**
	 * @return the ulNotificationManager
	 */
	public NotificationManager getUlNotificationManager() {
		return ulNotificationManager;
	}

	/**
	 * @param ulNotificationManager the ulNotificationManager to set
	 */
	public void setUlNotificationManager(NotificationManager ulNotificationManager) {
		this.ulNotificationManager = ulNotificationManager;
	}

	/**
	 * @return ulRemoteViews
	 */
	public RemoteViews getUlRemoteViews() {
		return ulRemoteViews;
	}

	/**
	 * @param ulRemoteViews
	 */
	public void setUlRemoteViews(RemoteViews ulRemoteViews) {
		this.ulRemoteViews = ulRemoteViews;
	}

	/**
	 * @return ulProgressDialog
	 */
	public ProgressDialog getUlProgressDialog() {
		return ulProgressDialog;
	}

	/**
	 * @param ulProgressDialog
	 */
	public void setUlProgressDialog(ProgressDialog ulProgressDialog) {
		this.ulProgressDialog = ulProgressDialog;
	}


	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
	/**
	 * @return ipAddress
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * @param ipAddress
	 */
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * @return httpPort
	 */
	public String getHttpPort() {
		return httpPort;
	}

	/**
	 * @param httpPort
	 */
	public void setHttpPort(String httpPort) {
		this.httpPort = httpPort;
	}

	/**
	 * @return httpsPort
	 */
	public String getHttpsPort() {
		return httpsPort;
	}

	/**
	 * @param httpsPort
	 */
	public void setHttpsPort(String httpsPort) {
		this.httpsPort = httpsPort;
	}

	/**
	 * @return instance
	 */
	public static ShareData getInstance(){
		return mShareData;
	}

	/**
	 * @return server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @param server
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * @return sessionId
	 */
	public String getSessionid() {
		return sessionid;
	}

	/**
	 * @param id
	 */
	public void setSessionid(String id){
		this.sessionid = id;
	}

	/**
	 * @return version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return shareName
	 */
	public String getShareName() {
		return shareName;
	}

	/**
	 * @param shareName
	 */
	public void setShareName(String shareName) {
		this.shareName = shareName;
	}

	/**
	 * @return currentPath
	 */
	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * @param currentPath
	 */
	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	/**
	 * Clears the login related data.
	 */
	public void initLoginShareData(){
		// Goes through the singleton rather than this, which is the same object because mShareData
		// is the only instance. It clears the session, address, both ports, server and version,
		// but not shareName, currentPath, the flags or copyInfo.
		ShareData.getInstance().setSessionid(null);
		ShareData.getInstance().setIpAddress(null);
		ShareData.getInstance().setHttpPort(null);
		ShareData.getInstance().setHttpsPort(null);
		ShareData.getInstance().setServer(null);
		ShareData.getInstance().setVersion(null);
	}

	
	/**
	 * ファイルプロトコル通信スレッド用配列ID
	 */
	public void setUlNotifyId(int _ulNotifyId) {
		ulNotifyId = _ulNotifyId;
	}
	
	public int getUlNotifyId() {
		return ulNotifyId;
	}
	
	/**
	 * 画面ID
	 */
	public int getScreenId() {
		return screenId;
	}
	
	public void setScreenId(int _screenId) {
		screenId = _screenId;
	}
	
	public int getPrevScreenId() {
		return prevScreenId;
	}
	
	public void setPrevScreenId(int _screenId) {
		prevScreenId = _screenId;
	}
	
	/**
	 * 共有フォルダリスト画面において読み込んで表示するアイテムの数
	 * @param _listSizeLimit
	 */
	public void setListSizeLimit(int _listSizeLimit) {
		listSizeLimit = _listSizeLimit;
	}
	
	public int getListSizeLimit() {
		return listSizeLimit;
	}
	
	/**
	 * @param _value copied into a new TreeMap
	 */
	public void setCopyInfo(TreeMap<Integer,ContentInfoDto> _value){
		// Copies the entries into a fresh map, so later changes to the caller's map do not reach
		// copyInfo. The ContentInfoDto values themselves are shared, not copied, and a null
		// argument makes the TreeMap constructor throw NullPointerException.
		copyInfo = new TreeMap<Integer,ContentInfoDto>(_value);
	}
	
	public TreeMap<Integer,ContentInfoDto> getCopyInfo(){
		// Returns the live map, so a caller that modifies it changes the shared state directly.
		return copyInfo;
	}
	
	public void clearCopyInfo(){
		if( copyInfo == null ){
			new TreeMap<Integer,ContentInfoDto>();
		}
		else{
			// Empties the existing map in place, so any reference obtained earlier from
			// getCopyInfo sees it empty as well.
			copyInfo.clear();
		}
	}
	
	/**
	 * @return isMove
	 */
	public boolean getIsMove() {
		return isMove;
	}
	
	/**
	 * @param _isMove
	 */
	public void setIsMove(boolean _isMove) {
		isMove = _isMove;
	}
	/**
	 * @return MoveDirList
	 */
	public ArrayList<String> getMoveDirList() {
		return MoveDirList;
	}
	
	/**
	 * @param string
	 */
	public void setMoveDirList(String string) {
		// Despite the name, this appends one entry rather than replacing the list, and duplicates
		// are kept.
		MoveDirList.add(string);
	}
	
	/**
	 * @return isRaps
	 */
	public boolean getIsRaps() {
		return isRaps;
	}
	
	/**
	 * @param _isRaps
	 */
	public void setIsRaps(boolean _isRaps) {
		isRaps = _isRaps;
	}

	/**
	 * @return isSSL
	 */
	public boolean getIsSSL() {
		return isSSL;
	}
	
	/**
	 * @param _isSSL
	 */
	public void setIsSSL(boolean _isSSL) {
		isSSL = _isSSL;
	}
	
	/**
	 * @return isUseLib
	 */
	public boolean getIsUseLib() {
		return isUseLib;
	}
	
	/**
	 * @param _isUseLib
	 */
	public void setIsUseLib(boolean _isUseLib) {
		isUseLib = _isUseLib;
	}
	/**
	 * @return isSort
	 */
	public boolean getIsSort() {
		return isSort;
	}
	
	/**
	 * @param _isSort
	 */
	public void setIsSort(boolean _isSort) {
		isSort = _isSort;
	}
	/**
	 * @param _TotalFile
	 */
	public void setTotalFile(int _TotalFile) {
		ulTotalFile = _TotalFile;
	}
	
	public int getTotalFile() {
		return ulTotalFile;
	}
	public void setIcon(int nIcon) {
		nIdIcon = nIcon;
	}
	
	public int getIcon() {
		return nIdIcon;
	}
	
	public void setShareTitle(String strShare) {
		strShareTitle = strShare;
	}
	
	public String getShareTitle() {
		return strShareTitle;
	}

}
