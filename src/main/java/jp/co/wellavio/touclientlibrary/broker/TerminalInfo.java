/*
 * Classifies the running platform from JVM system properties into a kind (Windows, Mac, Linux,
 * Android or Other) plus an OS string; each getInstance call builds a new object, so the
 * properties are read again every time.
 */
package jp.co.wellavio.touclientlibrary.broker;

public class TerminalInfo {

	protected String _kind = "";
	protected String _os = "";
	protected String _other = "";

	private TerminalInfo(){
		_os = System.getProperty("os.name");

		if (_os.indexOf("Windows") != -1) {		// Windows
			_kind = "Windows";
		}else if (_os.indexOf("Mac") != -1) {	// Macintosh
			_kind = "Mac";
		}else if(_os.indexOf("Linux") != -1) {	// Linux, Android
			String str = System.getProperty("java.vm.name");
			// On Linux, a Dalvik VM marks Android, and the OS string is then replaced by the
			// http.agent property instead of os.name.
			if(str.indexOf("Dalvik") != -1){
				_kind = "Android";
				_os = System.getProperty("http.agent");
			}else{
				_kind = "Linux";
			}
		}else{
			_kind = "Other";
		}
	}

	/**
	 * 端末種別の取得
	 * @return String
	 */
	public String getKind() {
		return _kind;
	}

	/**
	 * OS種別の取得
	 * @return String
	 */
	public String getOs() {
		return _os;
	}

	/**
	 * 端末種別以外の取得
	 * @return String
	 */
	public String getOther() {
		return _other;
	}

	/**
	 * TerminalInfoを取得する
	 * @return TerminalInfo
	 */
	public static TerminalInfo getInstance() {
		return new TerminalInfo();
	}

}
