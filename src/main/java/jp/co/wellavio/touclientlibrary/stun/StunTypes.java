package jp.co.wellavio.touclientlibrary.stun;

/**
 * rfc5389で定義されたSTUNで扱う値定義をまとめたクラス.
 */
public abstract class StunTypes {

	/**
	 * The constructor is private on an abstract class, so this type only holds constants and is
	 * never instantiated.
	 */
	private StunTypes() {
	}

	/** Default STUN port for Binding Requests */
	public static final int DEFAULT_STUN_PORT = 3478;

	/** Default STUN port for Binding Requests over TLS */
	public static final int DEFAULT_STUN_TLS_PORT = 5349;

	/** Maximum packet size for UDP transport */
	public static final int MAX_STUN_MESSAGE_SIZE = 800;

	/** STUN Cookie - Fixed value */
	public static final int STUN_COOKIE = 0x2112A442;

	/**
	 * STUN Cookie - the bytes making up the fixed cookie value.  The first byte
	 * should be represented by the most significant byte of the cookie.
	 */
	public static final byte STUN_COOKIE_B1 = (byte)((STUN_COOKIE >> 24) & 0xFF);
	/**
	 * 0x2112A442 splits into B1 0x21, B2 0x12, B3 0xA4 and B4 0x42. Each value is shifted, masked
	 * to its low byte and then cast.
	 */
	public static final byte STUN_COOKIE_B2 = (byte)((STUN_COOKIE >> 16) & 0xFF);
	/**
	 * After the cast, 0xA4 is the negative byte -92, so compare these values with raw bytes from
	 * the wire and not with ints.
	 */
	public static final byte STUN_COOKIE_B3 = (byte)((STUN_COOKIE >> 8) & 0xFF);
	/**
	 * Taking the most significant byte first gives network byte order, so B1 to B4 match the
	 * cookie bytes in a received header in that order. Types 0x8000 and above are
	 * comprehension-optional in RFC 5389.
	 */
	public static final byte STUN_COOKIE_B4 = (byte)(STUN_COOKIE & 0xFF);

	/** MAPPED-ADDRESSアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_MAPPEDADDRESS = 0x0001;

	/** RESPONSE-ADDRESSアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_RESPONSEADDRESS = 0x0002;

	/** CHANGE-REQUESTアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_CHANGEREQUEST = 0x0003;

	/** SOURCE-ADDRESSアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_SOURCEADDRESS = 0x0004;

	/** CHANGED-ADDRESSアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_CHANGEDADDRESS = 0x0005;

	/** USERNAMEアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_USERNAME = 0x0006;

	/** PASSWORD(old)アトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_LEGACY_PASSWORD = 0x0007;

	/** MESSAGE-INTEGRITYアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_MESSAGEINTEGRITY = 0x0008;

	/** ERROR-CODEアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_ERRORCODE = 0x0009;

	/** UNKNOWN-ATTRIBUTESアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_UNKNOWNATTRIBUTES = 0x000A;

	/** REFLECTED-FROMアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_REFLECTEDFROM = 0x000B;

	/** REALMアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_REALM = 0x0014;

	/** NONCEアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_NONCE = 0x0015;

	/** XOR-MAPPED-ADDRESSアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_XORMAPPEDADDRESS = 0x0020;

	/** XOR-MAPPED-ADDRESS-OPTIONALアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_XORMAPPEDADDRESS_OPTIONAL = 0x8020;

	/** SOFTWAREアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_SOFTWARE = 0x8022;

	/** ALTERNATE-SERVERアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_ALTERNATESERVER = 0x8023;

	/** FINGERPRINTアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_FINGERPRINT = 0x8028;

	/** RESPONSE-ORIGINアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_RESPONSE_ORIGIN = 0x802B;

	/** OTHER-ADDRESSアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_OTHER_ADDRESS = 0x802C;

	/** RESPONSE-PORTアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_RESPONSE_PORT = 0x0027;

	/** PADDINGアトリビュートタイプ */
	public static final int STUN_ATTRIBUTE_PADDING = 0x0026;
	
/*
+------------------------+-------------------------------+
| Attribute              | Attribute Type                |
+------------------------+-------------------------------+
| MAPPED-ADDRESS         | 0x0001 (short attribute)      |
|                        |                               |
| RESPONSE-ADDRESS       | 0x0002 (short attribute)      |
|                        |                               |
| CHANGE-REQUEST         | 0x0003 (short attribute)      |
|                        |                               |
| SOURCE-ADDRESS         | 0x0004 (short attribute)      |
|                        |                               |
| CHANGED-ADDRESS        | 0x0005 (short attribute)      |
|                        |                               |
| USERNAME               | 0x0006 (short attribute)      |
|                        |                               |
| PASSWORD               | 0x0007 (short attribute)      |
|                        |                               |
| MESSAGE-INTEGRITY      | 0x0008 (variable up to 763    |
|                        | bytes)                        |
|                        |                               |
| ERROR-CODE             | 0x0009 (variable up to 763    |
|                        | bytes)                        |
|                        |                               |
| UNKNOWN-ATTRIBUTES     | 0x000a (variable up to 763    |
|                        | bytes)                        |
|                        |                               |
| REFLECTED-FROM         | 0x000b (short attribute)      |
|                        |                               |
| REALM                  | 0x0014 (variable up to 763    |
|                        | bytes)                        |
|                        |                               |
| NONCE                  | 0x0015 (variable up to 763    |
|                        | bytes)                        |
|                        |                               |
| XOR-MAPPED-ADDRESS     | 0x0020 (short attribute)      |
|                        |                               |
| XOR-MAPPED-ADDRESS-    | 0x8020 (short attribute)      |
| OPTIONAL               |                               |
|                        |                               |
| SOFTWARE               | 0x8022 (variable)             |
|                        |                               |
| ALTERNATE-SERVER       | 0x8023 (variable up to 763    |
|                        | bytes)                        |
|                        |                               |
| FINGERPRINT            | 0x8028 (short attribute)      |
|                        |                               |
| RESPONSE-ORIGIN        | 0x802b (short attribute)      |
|                        |                               |
| OTHER-ADDRESS          | 0x802c (short attribute)      |
|                        |                               |
| RESPONSE-PORT          | 0x0027 (short attribute)      |
|                        |                               |
| PADDING                | 0x0026 (variable)             |
|                        |                               |
+------------------------+-------------------------------+
*/
}
