/*
 * An exception that carries an SDK-specific numeric error code along with the usual message and
 * cause. Constructors that take no code use UNKNOWN (-1), and getMessage appends the code in
 * brackets.
 */
package jp.welmerex.sdk;

/**
 * エラー情報<br>
 * <br>
 * マイナスエラーのエラーコードが含まれる(SDK独自のエラーコード)
 */
public class SpError extends Exception {
	/** Error Code for Unknown Error. */
	public static final int UNKNOWN = -1;

	private static final long serialVersionUID = -1447063197869514155L;
	
	/** Error Code */
	public int code = UNKNOWN;

	/**
	 * コンストラクタ
	 */
	public SpError() {
		super();
	}
	
	/**
	 * Error Code をセットするコンストラクタ
	 * @param code エラーコード
	 */
	public SpError(int code) {
		super();
		this.code = code;
	}
	
	public SpError(String message, int code) {
		super(message);
		this.code = code;
	}
	
	public SpError(String message, Throwable throwable, int code) {
		super(message, throwable);
		this.code = code;
	}
	
	public SpError(Throwable throwable, int code) {
		super(throwable);
		this.code = code;
	}
	
	public SpError(String message) {
		this(message, UNKNOWN);
	}
	
	public SpError(Throwable throwable) {
		this(throwable, UNKNOWN);
	}
	
	public SpError(String message, Throwable throwable) {
		this(message, throwable, UNKNOWN);
	}
	
	public String getMessage() {
		// Example: new SpError("timeout", -5).getMessage() gives "timeout[-5]". With no message,
		// as from new SpError(), it gives "null[-1]".
		return super.getMessage() + "[" + code + "]";
	}
}
