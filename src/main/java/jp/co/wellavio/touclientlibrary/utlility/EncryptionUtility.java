/*
 * Hashes strings with MD5 and derives a 16-byte key by XORing a 16-byte password hash with a
 * 16-byte token. It XORs data with that key repeated every 16 bytes. Before the XOR, data is
 * padded to a multiple of 16 bytes, and each pad byte holds the pad length. Decryption XORs again
 * and drops as many trailing bytes as the last byte gives. Hex helpers convert between byte arrays
 * and uppercase two-digit hex text.
 */
package jp.co.wellavio.touclientlibrary.utlility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

/**
 * 
 * 暗号化ユーティリティクラス
 *
 */
public class EncryptionUtility {

	private EncryptionUtility() {

	}

	/**
	 * 文字列をMD5暗号する
	 * 
	 * @param source　文字列
	 * @return　暗号したバイト列
	 */
	public static byte[] encryptMd5Hash(String source) {
		MessageDigest messageDigest;
		byte[] hashBytes;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the same string can hash
			// differently where that default differs.
			messageDigest.update(source.getBytes());
			hashBytes = messageDigest.digest();

		} catch (NoSuchAlgorithmException e) {
			// Callers get null instead of an exception when MD5 is unavailable and must check for
			// it.
			hashBytes = null;
			e.printStackTrace();
		}
		return hashBytes;
	}

	/**
	 * 共有鍵を生成する
	 * 
	 * @param pass　パスワードのMD5ハッシュバイト配列（16バイト）
	 * @param token　トークン（16バイト）
	 * @return　共有鍵のバイト配列(16バイト)
	 */
	public static byte[] createSymmetricKey(byte[] pass, byte[] token) {
		// Null inputs, or inputs that are not exactly 16 bytes, yield null rather than an
		// exception.
		if (pass == null || pass.length != 16 || token == null || token.length != 16) {
			return null;
		}

		byte[] symmetricKey = new byte[16];
		for (int i = 0; i < pass.length; i++) {
			symmetricKey[i] = (byte)(pass[i] ^ token[i]);
		}
		return symmetricKey;
	}

	/**
	 * XOR暗号をする
	 * 
	 * @param key　共有鍵(16バイト)
	 * @param plain　暗号対象データ
	 * @return　暗号したバイト列
	 */
	public static byte[] encryption(byte[] key, byte[] plain) {
		if (key == null || key.length != 16 || plain == null || plain.length == 0) {
			return null;
		}

		// padSize is always 1 to 16; for 20 bytes it is 16 - 4 = 12, giving 32 bytes. For 16 bytes
		// it is 16, which adds a whole extra block.
		int padSize = 16 - (plain.length % 16);
		if (padSize == 0) {
			padSize = 16;
		}

		byte[] encrypted = new byte[plain.length + padSize];
		// The whole array is filled with the pad value first, and the plain part is then
		// overwritten, so only the tail keeps that value.
		Arrays.fill(encrypted, (byte)padSize);
		for (int i = 0; i < plain.length; i++) {
			encrypted[i] = (byte)(plain[i] ^ key[i % 16]);
		}

		// Pad bytes are XORed with the key byte at the same position, so decryption can treat
		// every byte alike.
		for (int i = plain.length; i < encrypted.length; i++) {
			encrypted[i] ^= key[i % 16];
		}

		return encrypted;
	}

	/**
	 * 復号化する
	 * 
	 * @param key　共有鍵(16バイト)
	 * @param encrypted　復号化対象データ
	 * @return　復号化したバイト列
	 */
	public static byte[] decryption(byte[] key, byte[] encrypted) {
		if (key == null || key.length != 16 || encrypted == null || encrypted.length == 0) {
			return null;
		}

		int plainSize;
		byte[] plain = new byte[encrypted.length];
		for (int i = 0; i < encrypted.length; i++) {
			plain[i] = (byte)(encrypted[i] ^ key[i % 16]);
		}

		// A byte is signed, so a last byte of 128 or more gives a negative padSize. That makes
		// plainSize exceed the length, and the check below rejects it.
		int padSize = plain[plain.length - 1];
		plainSize = plain.length - padSize;

		// This rejects a pad length that covers the whole array and a negative pad length. For 32
		// bytes whose last byte decrypts to 12, it returns 20 bytes.
		if (plainSize <= 0 || plain.length < plainSize) {
			return null;
		}

		byte[] decryptData = new byte[plainSize];
		for (int i = 0; i < plainSize; i++) {
			decryptData[i] = plain[i];
		}

		return decryptData;
	}

	/**
	 * バイト配列を文字列に変換する
	 * 
	 * @param bytes　バイト配列
	 * @return　文字列
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuffer strBuffer = new StringBuffer(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			int data = bytes[i] & 0xFF; // 頭にfが付くので下位ビットのみを表示する
			if (data < 0x10) {
				strBuffer.append("0");
			}
			strBuffer.append(Integer.toHexString(data).toUpperCase(Locale.getDefault()));
		}
		return strBuffer.toString();
	}

	/**
	 * 16進数データ文字列を、バイト配列に変換
	 * 
	 * @param string　16進数データ文字列
	 * @return　バイト配列の結果
	 */
	public static byte[] HexStringtoByteArray(String string) {
		// With odd-length input the last character is ignored. Non-hex pairs throw
		// NumberFormatException.
		int bytesCount = string.length() / 2;
		byte[] buffer = new byte[bytesCount];
		for (int i = 0; i < bytesCount; i++) {
			String hexString = string.substring(i * 2, (i + 1) * 2);
			buffer[i] = (byte)Integer.parseInt(hexString, 16);
		}
		return buffer;
	}
}
