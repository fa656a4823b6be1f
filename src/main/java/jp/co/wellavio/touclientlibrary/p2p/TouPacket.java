/*
 * Builds, serializes and parses the packets of a TCP-over-UDP link between two peers, each with a
 * fixed 34-byte header. Static factories fill the header fields for each packet kind: punching,
 * open, data, close, unbundle and keep-alive. When given a 16-byte key and a non-zero encryption
 * type, they pad and XOR the payload through encryption, which also rewrites _length.
 * createPacketData turns the fields into a big-endian byte buffer for sending, and setPacketData
 * does the reverse on a received datagram, leaving the payload as received until decryption is
 * called. Result and command payloads are two-byte big-endian values.
 */
package jp.co.wellavio.touclientlibrary.p2p;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * TCP Over UDP パケット基底クラス.
 * <P>
 * UDP パケットを TCP Over UDP使って通信を行う際に使用するパケットデータを負担するクラス.<br>
 */

public class TouPacket {
	/** パケット制御コマンド応答. */
	protected static final short TOU_PACKET_TYPE_CONTROL_RES = -1;
	/** パケット制御コマンド要求. */
	protected static final short TOU_PACKET_TYPE_CONTROL_REQ = -2;

	/** P2P接続パケット種別:ホールパンチング要求. */
	protected static final short TOU_PACKET_TYPE_PUNCHING_REQ = 1;
	/** P2P接続パケット種別:ホールパンチング応答. */
	protected static final short TOU_PACKET_TYPE_PUNCHING_RES = 2;
	/** P2P接続パケット種別:接続要求. */
	protected static final short TOU_PACKET_TYPE_OPEN_REQ = 3;
	/** P2P接続パケット種別:接続要求応答. */
	protected static final short TOU_PACKET_TYPE_OPEN_RES = 4;

	/** P2P接続パケット種別:データ要求. */
	protected static final short TOU_PACKET_TYPE_DATA_REQ = 5;
	/** P2P接続パケット種別:データ応答. */
	protected static final short TOU_PACKET_TYPE_DATA_RES = 6;

	/** P2P接続パケット種別:切断要求. */
	protected static final short TOU_PACKET_TYPE_CLOSE_REQ = 7;
	/** P2P接続パケット種別:切断応答. */
	protected static final short TOU_PACKET_TYPE_CLOSE_RES = 8;
	/** P2P接続パケット種別:接続解除要求. */
	protected static final short TOU_PACKET_TYPE_UNBUNDLE_REQ = 9;
	/** P2P接続パケット種別:接続解除応答. */
	protected static final short TOU_PACKET_TYPE_UNBUNDLE_RES = 10;

	/** パケットヘッダーサイズ. */
	protected static final int TOU_PACKET_HEADER_SIZE = 34;
	/** １パケットあたりの最大データ長. */
	protected static final int TOU_PACKET_DATA_MAX = 1024;

	/** OPEN要求パケットのデータ長（IPv4） */
	protected static final int TOU_PACKET_OPNE_REQ_IPv4DATA_LEN = 8;

	/** OPEN要求パケットのデータ長（IPv6） */
	protected static final int TOU_PACKET_OPNE_REQ_IPv6DATA_LEN = 20;

	/** 暗号化種別：無し */
	protected static final short TOU_PACKET_ENCRYPTION_TYPE_NONE = 0;
	/** 暗号化種別：XOR */
	protected static final short TOU_PACKET_ENCRYPTION_TYPE_XOR = 1;

	/** 接続種別：P2P */
	protected static final byte TOU_PACKET_CONNECT_TYPE_P2P = 0;

	/** 接続パラメータ種別：IPv4 */
	protected static final short TOU_PACKET_PARAM_TYPE_IPV4 = 0;
	/** 接続パラメータ種別：IPv6 */
	protected static final short TOU_PACKET_PARAM_TYPE_IPV6 = 1;

	/** Keep Aliveコマンド */
	protected static final short TOU_COMMAND_CODE_KEEP_ALIVE = 100;

	protected short _packetType;         // パケット種別
	/**
	 * Payload length in bytes; the factories, encryption and decryption keep it equal to the
	 * payload array length, and createPacketData refuses to serialize when the array is shorter.
	 */
	protected volatile short _length;    // データ長
	/**
	 * Only the low 8 bits reach the wire: createPacketData writes it as one byte and setPacketData
	 * reads it back sign-extended, so 200 comes back as -56.
	 */
	protected short _bundleNo;           // バンドル番号
	protected short _connectionNo;       // コネクション番号
	protected int _packetNo;             // パケットＮｏ
	protected int _sequenceNo;           // ストリームシーケンスＮｏ
	/**
	 * 16-byte MD5 of the payload; set only by createDataRequestPacket and setPacketData, otherwise
	 * null and sent as 16 zero bytes.
	 */
	protected volatile byte[] _checkSum; // チェックサム
	protected byte _encryptionType;      // 暗号種別
	protected byte _connectType;         // 接続種別

	/**
	 * Payload after the header; a factory may store the caller's array itself rather than a copy,
	 * until encryption replaces it with a new padded array.
	 */
	protected volatile byte[] _packetData;// データ

	/**
	 * ホールパンチング要求パケット生成処理、
	 * バンドル番号、パケット番号、データの指定のみ有効.
	 * @param bundleNo バンドル番号
	 * @param packetNo パケット番号
	 * @param data データ
	 * @return 生成されたパケット
	 */
	public static TouPacket createPunchingRequestPacket(short bundleNo, int packetNo, byte[] data) {
		// Encryption type stays 0 (none), so the punching payload goes out exactly as given and
		// the checksum field is zero.
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_PUNCHING_REQ;
		packet._length = (short)(data == null ? 0 : data.length);        // データ長
		packet._bundleNo = bundleNo;
		packet._connectionNo = 0;
		packet._packetNo = packetNo;
		packet._sequenceNo = 0;
		packet._packetData = data;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;
		return packet;
	}

	/**
	 * ホールパンチング要求パケット生成処理、
	 * バンドル番号、パケット番号の指定のみ有効.
	 * @param bundleNo バンドル番号
	 * @param packetNo パケット番号
	 * @return 生成されたパケット
	 */
	public static TouPacket createPunchingRequestPacket(short bundleNo, int packetNo) {
		// Null data gives a zero-length packet whose payload section createPacketData leaves
		// empty.
		return createPunchingRequestPacket(bundleNo, packetNo, null);
	}

	/**
	 * 接続要求パケット生成処理.
	 * @param bundleNo バンドル番号
	 * @param connectionNo コネクション番号
	 * @param packetNo パケット番号
	 * @param port TCP ポート番号
	 */
	public static TouPacket createOpenRequestPacket(short bundleNo, short connectionNo, int packetNo,
			short port, short paramType, byte[] address, byte encryptionType, byte[] encryptionKey)
	{
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_OPEN_REQ;
		// Any paramType other than IPv4 takes the 20-byte IPv6 layout.
		if (paramType == TOU_PACKET_PARAM_TYPE_IPV4) {
			// Length is provisional: encryption below grows it to 16 for IPv4 or 32 for IPv6 when
			// a key and type are given.
			packet._length = (short)TOU_PACKET_OPNE_REQ_IPv4DATA_LEN;        // データ長
		} else {
			packet._length = (short)TOU_PACKET_OPNE_REQ_IPv6DATA_LEN;        // データ長
		}
		packet._bundleNo = bundleNo;
		packet._connectionNo = connectionNo;
		packet._packetNo = packetNo;
		packet._encryptionType = encryptionType;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;

		if (paramType == TOU_PACKET_PARAM_TYPE_IPV4) {
			// Payload layout is parameter type (2 bytes), TCP port (2 bytes), then the address,
			// with numbers big-endian.
			packet._packetData = new byte[TOU_PACKET_OPNE_REQ_IPv4DATA_LEN];
			Arrays.fill(packet._packetData, (byte)0);
			// 接続パラメータ種別
			packet._packetData[0] = (byte)((paramType >> 8) & 0xFF);
			packet._packetData[1] = (byte)((paramType >> 0) & 0xFF);

			// ＴＣＰ接続先ポート
			packet._packetData[2] = (byte)((port >> 8) & 0xFF);
			packet._packetData[3] = (byte)((port >> 0) & 0xFF);

			// ＴＣＰ接続先アドレス（ 4 バイト）
			if (address.length == 4) {
				// Reached only for an address of exactly 4 bytes; any other length leaves bytes 4
				// to 7 zero and the packet is still built.
				packet._packetData[4] = address[0];
				packet._packetData[5] = address[1];
				packet._packetData[6] = address[2];
				packet._packetData[7] = address[3];
			}
		} else {
			packet._packetData = new byte[TOU_PACKET_OPNE_REQ_IPv6DATA_LEN];
			Arrays.fill(packet._packetData, (byte)0);
			// 接続パラメータ種別
			packet._packetData[0] = (byte)((paramType >> 8) & 0xFF);
			packet._packetData[1] = (byte)((paramType >> 0) & 0xFF);

			// ＴＣＰ接続先ポート
			packet._packetData[2] = (byte)((port >> 8) & 0xFF);
			packet._packetData[3] = (byte)((port >> 0) & 0xFF);

			// ＴＣＰ接続先アドレス（ 16 バイト）
			if (address.length == 16) {
				// Same rule for IPv6: only a 16-byte address is copied, otherwise bytes 4 to 19
				// stay zero.
				int index = 4;
				packet._packetData[index++] = address[0];
				packet._packetData[index++] = address[1];
				packet._packetData[index++] = address[2];
				packet._packetData[index++] = address[3];
				packet._packetData[index++] = address[4];
				packet._packetData[index++] = address[5];
				packet._packetData[index++] = address[6];
				packet._packetData[index++] = address[7];
				packet._packetData[index++] = address[8];
				packet._packetData[index++] = address[9];
				packet._packetData[index++] = address[10];
				packet._packetData[index++] = address[11];
				packet._packetData[index++] = address[12];
				packet._packetData[index++] = address[13];
				packet._packetData[index++] = address[14];
				packet._packetData[index++] = address[15];
			}
		}

		// Runs after the payload is complete so the padding covers the whole block; the 8-byte
		// IPv4 payload gets 8 pad bytes of value 8, then all 16 bytes are XORed with the key.
		packet.encryption(encryptionKey);

		return packet;
	}

	/**
	 * データパケット生成処理.
	 * @param bundleNo バンドル番号
	 * @param connectionNo コネクション番号
	 * @param packetNo パケット番号
	 * @param sequenceNo シーケンス番号
	 * @param data データ格納バッファ
	 */
	public static TouPacket createDataRequestPacket(short bundleNo, short connectionNo, int packetNo,
		int sequenceNo, byte[] data, byte encryptionType, byte[] encryptionKey)
	{
		// Empty or null data yields null, the same result a missing MD5 implementation gives
		// below.
		if(null==data || data.length==0){
			return null;// データなしは送れない
		}
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_DATA_REQ;
		packet._bundleNo = bundleNo;
		packet._connectionNo = connectionNo;
		packet._packetNo = packetNo;
		packet._sequenceNo = sequenceNo;
		packet._encryptionType = encryptionType;
		// Cast to short, so a correct length field holds only for payloads up to 32767 bytes.
		packet._length = (short)data.length;
		packet._packetData = data;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;

		// Encryption comes before the digest, so the checksum covers the padded, XORed bytes
		// exactly as they are serialized.
		packet.encryption(encryptionKey);

		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			packet._checkSum = md5.digest(packet._packetData);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// If MD5 is unavailable _checkSum stays null and the whole factory returns null.
		if(packet._checkSum==null){
			return null;
		}

		return packet;
	}

	/**
	 * データレスポンスパケット生成処理.
	 * @param reqPacket 受信データパケット
	 * @return 生成したパケット
	 */
	public static TouPacket createDataResponcePacketWithPacket(TouPacket reqPacket,
		short result, byte encryptionType, byte[] encryptionKey)
	{
		if (null == reqPacket) {
			return null;
		}
		TouPacket resPacket = new TouPacket();
		resPacket._packetType = TOU_PACKET_TYPE_DATA_RES;
		// Bundle, connection, packet and sequence numbers are carried over unchanged, so the
		// response bears the same identifiers as the request it answers.
		resPacket._bundleNo = reqPacket._bundleNo;
		resPacket._connectionNo = reqPacket._connectionNo;
		resPacket._packetNo = reqPacket._packetNo;
		resPacket._sequenceNo = reqPacket._sequenceNo;
		resPacket._encryptionType = encryptionType;
		resPacket._length = 2;
		resPacket._connectType = TOU_PACKET_CONNECT_TYPE_P2P;
		resPacket._packetData = new byte[2];
		// Only the low 16 bits of result are sent, big-endian; result 1 becomes bytes 0x00, 0x01.
		resPacket._packetData[0] = (byte)((result>>8)&0xff);
		resPacket._packetData[1] = (byte)((result>>0)&0xff);
		resPacket._length = 2;

		// With a non-zero type and a 16-byte key the 2-byte payload pads to 16 bytes (14 pad bytes
		// of value 14) and _length becomes 16.
		resPacket.encryption(encryptionKey);

		return resPacket;
	}

	/**
	 * クローズ要求パケット生成処理.
	 * データ長０
	 * @param bundleNo バンドル番号
	 * @param connectionNo コネクション番号
	 * @param packetNo パケット番号
	 * @return 生成したパケット
	 */
	public static TouPacket createCloseRequestPacket(short bundleNo, short connectionNo, int packetNo) {
		// Header-only packet: length, sequence number, encryption type and connect type keep their
		// zero defaults (0 equals the P2P connect type), and nothing is encrypted.
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_CLOSE_REQ;
		packet._bundleNo = bundleNo;
		packet._connectionNo = connectionNo;
		packet._packetNo = packetNo;

		return packet;
	}

	/**
	 * クローズ要求パケット生成処理.
	 * データ長０
	 * @param bundleNo
	 * @param connectionNo
	 * @param packetNo
	 * @param streamSeqNo ストリームシーケンス番号
	 * @return 生成したパケット
	 */
	public static TouPacket createCloseRequestPacket(short bundleNo, short connectionNo, int packetNo,
			int streamSeqNo) {
		// Same as the three-argument overload except that the stream sequence number goes into the
		// sequence header field.
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_CLOSE_REQ;
		packet._bundleNo = bundleNo;
		packet._connectionNo = connectionNo;
		packet._packetNo = packetNo;
		packet._sequenceNo = streamSeqNo;
		return packet;
	}

	/**
	 * クローズ応答パケット生成処理.
	 * @param bundleNo
	 * @param connectionNo
	 * @param packetNo
	 * @param result
	 * @param encryptionType
	 * @param encryptionKey
	 * @return 生成したパケット
	 */
	public static TouPacket createCloseResponsePacket(short bundleNo, short connectionNo, int packetNo, int result,
			byte encryptionType, byte[] encryptionKey) {
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_CLOSE_RES;
		packet._bundleNo = bundleNo;
		packet._connectionNo = connectionNo;
		packet._packetNo = packetNo;
		packet._encryptionType = encryptionType;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;

		packet._packetData = new byte[2];
		// Only the low 16 bits of the int result fit in the two payload bytes.
		packet._packetData[0] = (byte)((result>>8)&0xff);
		packet._packetData[1] = (byte)((result>>0)&0xff);
		packet._length = 2;

		packet.encryption(encryptionKey);

		return packet;
	}

	/**
	 * クローズ応答パケット生成処理.
	 * （ペイロード共有版）
	 * @param bundleNo
	 * @param connectionNo
	 * @param packetNo
	 * @param result
	 * @param encryptionType
	 * @param encryptionKey
	 * @param payloadSeqNo
	 * @return 生成したパケット
	 */
	public static TouPacket createCloseResponsePacket(short bundleNo, short connectionNo, int packetNo, int result,
			byte encryptionType, byte[] encryptionKey, int payloadSeqNo) {
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_CLOSE_RES;
		packet._bundleNo = bundleNo;
		packet._connectionNo = connectionNo;
		packet._packetNo = packetNo;
		packet._encryptionType = encryptionType;
		// Differs from the other overload only by placing payloadSeqNo in the sequence header
		// field.
		packet._sequenceNo = payloadSeqNo;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;

		packet._packetData = new byte[2];
		packet._packetData[0] = (byte)((result>>8)&0xff);
		packet._packetData[1] = (byte)((result>>0)&0xff);
		packet._length = 2;

		packet.encryption(encryptionKey);

		return packet;
	}

	/**
	 * 接続解除要求パケット生成処理.
	 * データ長０
	 * @param bundleNo バンドル番号
	 * @param packetNo パケット番号
	 * @return 生成したパケット
	 */
	public static TouPacket createUnBundleRequestPacket(short bundleNo, int packetNo) {
		// No payload and no encryption; connection and sequence numbers stay 0.
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_UNBUNDLE_REQ;
		packet._bundleNo = bundleNo;
		packet._packetNo = packetNo;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;

		return packet;
	}

	/**
	 * 接続解除応答パケット生成処理.
	 * @param bundleNo バンドル番号
	 * @param packetNo パケット番号
	 * @param result 結果
	 * @param encryptionType 暗号種別
	 * @param encryptionKey 暗号鍵
	 * @return セットアップ済み応答パケット
	 */
	public static TouPacket createUnBundleResponsePacket(short bundleNo, int packetNo, int result,
			byte encryptionType, byte[] encryptionKey) {
		TouPacket packet = new TouPacket();
		packet._packetType = TOU_PACKET_TYPE_UNBUNDLE_RES;
		packet._bundleNo = bundleNo;
		packet._packetNo = packetNo;
		packet._encryptionType = encryptionType;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;

		packet._packetData = new byte[2];
		packet._packetData[0] = (byte)((result>>8)&0xff);
		packet._packetData[1] = (byte)((result>>0)&0xff);
		packet._length = 2;

		packet.encryption(encryptionKey);

		return packet;
	}

	/**
	 * Keep Aliveパケット生成処理
	 * @param packetNo パケット番号
	 * @param encryptionType 暗号種別
	 * @param encryptionKey 暗号鍵
	 * @return 生成したパケット
	 */
	public static TouPacket createKeepAliveRequestPacket(int packetNo, byte encryptionType, byte[] encryptionKey) {
		TouPacket packet = new TouPacket();
		// Control request (type -2) with bundle and connection numbers 0; the payload is command
		// code 100 as big-endian bytes 0x00, 0x64.
		packet._packetType = TOU_PACKET_TYPE_CONTROL_REQ;
		packet._packetNo = packetNo;
		packet._encryptionType = encryptionType;
		packet._connectType = TOU_PACKET_CONNECT_TYPE_P2P;

		packet._packetData = new byte[2];
		packet._packetData[0] = (byte)((TOU_COMMAND_CODE_KEEP_ALIVE>>8)&0xff);
		packet._packetData[1] = (byte)((TOU_COMMAND_CODE_KEEP_ALIVE>>0)&0xff);
		packet._length = 2;

		packet.encryption(encryptionKey);

		return packet;
	}

	/**
	 * パケットデータ生成処理.
	 * 格納済みデータバッファから通信可能なパケットデータを生成する.<br>
	 * @return 生成したパケットデータ
	 */
	public ByteBuffer createPacketData() {
		// データバッファ確認
		if ( 0!=_length && (_packetData==null || _packetData.length<_length)) {
			// Null when a non-zero length is not backed by at least that many payload bytes; a
			// zero length with a null payload is allowed.
			return null;
		}

		// Capacity is header plus payload plus one spare byte, left zero; with a payload as long
		// as _length the position stops before that byte, so a caller can still put one more, as
		// UdpHolePuncher does for its attempt counter.
		ByteBuffer buffer = ByteBuffer.allocate(TOU_PACKET_HEADER_SIZE+1+_length);
		Arrays.fill(buffer.array(), (byte)0);

		// Field order fixes the 34-byte header: 2+2+1+1+2+4+4+16+1+1 bytes, multi-byte fields
		// big-endian as ByteBuffer writes by default.
		buffer.putShort(_packetType);           // パケット種別
		buffer.putShort(_length);               // データ長
		buffer.put((byte)_bundleNo);            // バンドル番号
		buffer.put((byte)0x0);                  // 予約領域
		buffer.putShort(_connectionNo);         // コネクション番号
		buffer.putInt(_packetNo);               // パケット番号
		buffer.putInt(_sequenceNo);             // ストリームシーケンスＮｏ
		// A checksum of any other length is replaced by 16 zeros so the header size never changes.
		if(null!=_checkSum && _checkSum.length==16){
			buffer.put(_checkSum);              // チェックサム
		}
		else{
			byte[] dummyCheckSum = new byte[16];
			Arrays.fill(dummyCheckSum, (byte)0);
			buffer.put(dummyCheckSum);          // ダミーチェックサム
		}
		buffer.put(_encryptionType);            // 暗号種別
		buffer.put(_connectType);               // 接続種別

		if(_packetData!=null){
			buffer.put(_packetData);                // パケットデータ
		}

		// The buffer is not flipped: position sits after the payload, and array() returns the
		// whole backing array including the spare byte.
		return buffer;// パケットデータ（ヘッダ+データ）のバッファ
	}

	/**
	 * パケットデータ受信処理.
	 * 受信した生パケットデータからインスタンスのデータをセットアップする. <br>
     * 可能な限りエラーチェックを行う.<br>
     * ・データサイズがヘッダーサイズより小さい場合<br>
     * ・内部のデータ長フィールドが受信データ長より大きい場合<br>
	 * @param srcData
	 *            受信パケットデータ
	 * @param srcLen
	 *            受信パケット長
	 * @return 成功:true ／ 失敗:false
	 */
	public boolean setPacketData(byte[] srcData, int srcLen) {
		// srcLen must cover at least the header; with srcLen 40 the length field may be at most 6.
		if( null==srcData || srcLen<TOU_PACKET_HEADER_SIZE){
			return false;// データ長ヘッダーサイズ未満の場合、エラー
		}

		// Reads are limited to srcLen bytes even when srcData is a larger reused receive buffer.
		ByteBuffer buffer = ByteBuffer.wrap(srcData, 0, srcLen);

		// ヘッダ情報取得
		_packetType = buffer.getShort();        // パケット種別
		_length = buffer.getShort();            // データ長
		// A length field of 32768 or more reads as negative and is rejected as well; on any false
		// return the fields read so far stay overwritten.
		if( _length < 0 || _length > srcLen - TOU_PACKET_HEADER_SIZE ){
			return false;// 受信パケット長より大きい場合エラー
		}
		_bundleNo = buffer.get();               // バンドル番号
		buffer.get();                           // 予約領域
		_connectionNo = buffer.getShort();      // コネクション番号
		_packetNo = buffer.getInt();            // パケット番号
		_sequenceNo = buffer.getInt();          // ストリームシーケンスＮｏ
		// Always allocated, so every parsed packet has a 16-byte checksum even when the sender
		// wrote zeros.
		_checkSum = new byte[16];// チェックサム
		Arrays.fill(_checkSum, (byte)0);
		buffer.get(_checkSum, 0, _checkSum.length);
		_encryptionType = buffer.get();         // 暗号化種別
		_connectType = buffer.get();            // 接続種別

		// データセットアップ
		_packetData = new byte[_length];
		// The payload is copied out so srcData can be reused; it stays as received, and decryption
		// must be called separately to undo XOR and padding.
		Arrays.fill(_packetData, (byte)0);
		buffer.get(_packetData, 0, _packetData.length);

		return true;
	}

	/**
	 * パケットダンプ出力処理.
	 * @param prefix プレフィックス.
	 */
	public void dump(String prefix) {
	}

	/** 暗号処理 */
	protected void encryption(byte[] encryptionKey) {
		// Any non-zero type triggers encryption here, while decryption undoes only the XOR type; a
		// missing or wrong-size key leaves the payload plain.
		if (_packetData == null  ||  _encryptionType == TOU_PACKET_ENCRYPTION_TYPE_NONE  ||
			encryptionKey == null  ||  encryptionKey.length != 16) {
			return;
		}

		// Padding always adds 1 to 16 bytes, each holding the pad count, making the length a
		// multiple of 16: 2 bytes gain 14, 16 bytes gain a full 16 for a total of 32.
		int addLen = 16 - _packetData.length % 16;      // 増加する長さ
		if (addLen == 0) addLen = 16;
		byte[] buffer = new byte[_packetData.length + addLen];
		Arrays.fill(buffer, (byte)addLen);

		// データ部分をコピーしつつ暗号化
		for (int i = 0;  i < _packetData.length;  ++i) {
			// The key index wraps every 16 bytes, so key[0] applies to bytes 0, 16, 32 and so on.
			buffer[i] = (byte)(_packetData[i] ^ encryptionKey[i % 16]);
		}
		// 残りのパディング部分も暗号化
		for (int i = _packetData.length;  i < buffer.length;  ++i) {
			buffer[i] = (byte)(buffer[i] ^ encryptionKey[i % 16]);
		}
		// バッファを暗号化された値に変更
		_packetData = buffer;
		// _length follows the padded size so createPacketData writes the encrypted length.
		_length = (short)_packetData.length;
	}

	/** 復号処理 */
	public void decryption(byte[] encryptionKey) {
		// Only XOR-type, non-empty payloads are processed; anything else is left untouched.
		if (_packetData == null  ||  _packetData.length == 0  ||  _encryptionType != TOU_PACKET_ENCRYPTION_TYPE_XOR  ||
				encryptionKey.length != 16) {
			return;
		}

		byte[] buffer = new byte[_packetData.length];
		for (int i = 0;  i < _packetData.length;  ++i) {
			buffer[i] = (byte)(_packetData[i] ^ encryptionKey[i % 16]);
		}
		// The last decrypted byte is the pad count; 16 bytes ending in 14 keep their first 2.
		int reqLen = _packetData.length - buffer[_packetData.length - 1];       // 必要な長さ

		// A negative pad count, or one at least as large as the whole payload, makes the method
		// return with the payload still encrypted.
		if (reqLen <= 0  ||  _packetData.length < reqLen) {
			return;         // パディングがおかしい
		}

		byte[] nBuffer = new byte[reqLen];
		for (int i = 0;  i < nBuffer.length;  ++i) {
			nBuffer[i] = buffer[i];
		}

		_packetData = nBuffer;
		// _length shrinks to the unpadded payload size.
		_length = (short)_packetData.length;
	}
}
