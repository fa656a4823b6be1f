/*
 * Parses a STUN Binding Success Response from a byte stream into header fields and up to four
 * address attributes, then builds socket addresses from those attributes on request. parse reads a
 * 2-byte type, a 2-byte length, the 4-byte magic cookie and the 12-byte transaction ID, then reads
 * StunAttribute records until the stream is empty, keeping the last one seen of each handled type.
 * The XOR-mapped address is unmasked as soon as it is read, so getSocketAddress and toString give
 * meaningful results only after parse.
 */
package jp.co.wellavio.touclientlibrary.stun;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * STUNテストの結果を表すクラス.
 *
 */
public class StunTestResult {

	/** メッセージヘッダのmessage typeフィールド */
	protected int _resultCode = 0;

	/** メッセージヘッダのmessage lengthフィールド */
	protected int _length = 0;

	/** メッセージヘッダのmagic cookieフィールド */
	protected byte[] _magicCookie = new byte[4];

	/** メッセージヘッダのtransaction IDフィールド */
	protected byte[] _transactionId = new byte[12];

	/** mapped addressアトリビュート */
	protected StunAttribute _mappedAddress = null;

	/** response originアトリビュート */
	protected StunAttribute _responseOrigin = null;

	/** other addressアトリビュート */
	protected StunAttribute _otherAddress = null;
	
	/** XOR-mapped addressアトリビュート */
	protected StunAttribute _xorMappedAddress = null;
	
	/**
	 * STUNテストの結果をパースします。
	 * @param msg 受信メッセージ
	 * @param length メッセージ長
	 * @return パースに成功したか
	 */
	public boolean parse(ByteArrayInputStream msg, int length) {
		byte[] work = new byte[2];
		
		boolean result = true;
		try {
			msg.read(work);
			// Big-endian 16-bit value with both bytes masked to unsigned, e.g. bytes 0x01,0x01
			// give 1*256+1 = 257 = 0x0101.
			_resultCode = (work[0] & 0xFF) * 256 + (work[1] & 0xFF);
			
			// 0x0101: Binding Success Response
			if (_resultCode != 0x0101) {
				// Any other type, such as an error response, stops parsing here and leaves the
				// remaining fields at their defaults.
				result = false;
			} else {
				msg.read(work);
				int messageLength = work[0] * 256 + (work[1] & 0xFF);
				_length = messageLength;
				
				// A zero length means the response carries no attributes, so no address can be
				// extracted and the result is treated as a failure.
				if (messageLength == 0) {
					result = false;
				} else {
					// Cookie and transaction ID must be read before the attributes, because the
					// XOR-mapped address is decoded with them.
					msg.read(_magicCookie);
					msg.read(_transactionId);

					// The loop runs until the stream reports no remaining bytes; the declared
					// message length does not bound it.
					while (msg.available() != 0) {
						StunAttribute attribute = new StunAttribute();
						attribute.parse(msg);

						switch (attribute._type) {
						case StunTypes.STUN_ATTRIBUTE_MAPPEDADDRESS:
							_mappedAddress = attribute;
							break;
						case StunTypes.STUN_ATTRIBUTE_RESPONSE_ORIGIN:
							_responseOrigin = attribute;
							break;
						case StunTypes.STUN_ATTRIBUTE_OTHER_ADDRESS:
							_otherAddress = attribute;
							break;
						case StunTypes.STUN_ATTRIBUTE_XORMAPPEDADDRESS:
							_xorMappedAddress = attribute;
							// Unmasking here means the stored attribute already holds the real
							// address when createSocketAddress is called later.
							_xorMappedAddress.xor(_magicCookie, _transactionId);
						default:
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			// Fields read before the exception keep their values even though false is returned.
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * アトリビュート種別に応じた
	 * StunSocketAddressのインスタンスを生成します.<br>
	 * アトリビュート種別に該当するものがない、あるいは
	 * 該当するものがあるもののアトリビュート内のSocketFamilyが不正な場合は
	 * nullを返却します.<br>
	 * @param attrType アトリビュート種別
	 * @return アトリビュート種別に応じたStunSocketAddressのインスタンス
	 */
	public StunSocketAddress getSocketAddress(int attrType) {
		// Stays null for an unhandled attribute type or for an attribute that parse never saw.
		StunSocketAddress socketAddress = null;

		switch (attrType) {
		case StunTypes.STUN_ATTRIBUTE_MAPPEDADDRESS:
			if (_mappedAddress != null) {
				socketAddress = _mappedAddress.createSocketAddress();
			}
			break;
		case StunTypes.STUN_ATTRIBUTE_RESPONSE_ORIGIN:
			if (_responseOrigin != null) {
				socketAddress = _responseOrigin.createSocketAddress();
			}
			break;
		case StunTypes.STUN_ATTRIBUTE_OTHER_ADDRESS:
			if (_otherAddress != null) {
				socketAddress = _otherAddress.createSocketAddress();
			}
			break;
		case StunTypes.STUN_ATTRIBUTE_XORMAPPEDADDRESS:
			if (_xorMappedAddress != null) {
				socketAddress = _xorMappedAddress.createSocketAddress();
			}
			break;
		default :
			break;
		}

		return socketAddress;
	}
	
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		str.append("resultCode:" + _resultCode);
		str.append(" length:" + _length);
		
		StringBuilder mgc = new StringBuilder();
		for (int i=0; i<_magicCookie.length; i++) {
			// Each byte becomes two lowercase hex digits; Formatter treats a negative byte as
			// unsigned, so (byte)0xA4 prints "a4".
			mgc.append(String.format("%02x",_magicCookie[i]));
		}
		str.append(" magicCookie:" + mgc.toString());
		
		StringBuilder tsb= new StringBuilder();
		for (int i=0; i<_transactionId.length; i++) {
			tsb.append(String.format("%02x",_transactionId[i]));
		}
		str.append(" transactionId:" + tsb.toString());
		
		if (_mappedAddress != null) {
			str.append(" mappedAddress:" + _mappedAddress.toString());
		}

		if (_responseOrigin != null) {
			str.append(" responseOrigin:" + _responseOrigin.toString());
		}
		
		if (_otherAddress != null) {
			str.append(" otherAddress:" + _otherAddress.toString());
		}

		if (_xorMappedAddress != null) {
			str.append(" xorMappedAddress:" + _xorMappedAddress.toString());
		}
		
		return str.toString();
	}

}
