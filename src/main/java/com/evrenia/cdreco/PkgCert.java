/*
 * Compares the signing certificate of another installed package with an expected SHA-256
 * fingerprint. test strips spaces from the expected value and compares it with hash. hash asks
 * PackageManager for the package's signatures, hashes the single signature with computeSha256 and
 * turns the digest into upper-case hex with byte2hex, while hashList does the same for every
 * signature. Failures such as an unknown package, several signatures or a missing algorithm come
 * back as null, which test turns into false.
 */
package com.evrenia.cdreco;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
* パッケージ(パートナー)証明書チェック
*/
public class PkgCert
{
	/**
	* 証明書の照合
	* @param context context
	* @param pkg 証明書を確認するパートナー(他のアプリ)のパッケージ名
	* @param hash 期待する証明書(SHA-256 32byte)の16進文字列
	* @return 期待する証明書か？ true or false
	*/
	public static boolean test(Context context, String pkg, String hash)
	{
		if(hash == null) {
			return false;
		}

		// hash は空白ありでも可(先に空白は除去)
		String str = hash.replaceAll(" ", "");

		String hashAct = hash(context, pkg);

		// The comparison is exact and case-sensitive: byte2hex writes upper case, so a lower-case
		// expected value never matches, and a null actual hash gives false.
		return str.equals(hashAct);
	}

	/**
	* パートナーの証明書のフィンガープリント(SHA256)の取得
	* @param context context
	* @param pkg パートナーのパッケージ名
	* @return フィンガープリント(upper case hexadecimal 64 characters)
	*/
	public static String hash(Context context, String pkg)
	{
		if(pkg == null) {
			return null;
		}

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			// A package signed with zero or several certificates yields null, so test fails for
			// it.
			if(packageInfo.signatures.length != 1) {
				return null;
			}

			byte[] byteArray = packageInfo.signatures[0].toByteArray();
			byte[] ds = computeSha256(byteArray);
			if(ds == null) {
				return null;
			}

			String sDigest = byte2hex(ds);
			return sDigest;
		}
		catch(PackageManager.NameNotFoundException ex) {
		}

		return null;
	}

	public static List<String> hashList(Context context, String pkg)
	{
		if(pkg == null) {
			return null;
		}

		List<String> rtnList = new ArrayList<String>();

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
			// One entry per signature, in the order PackageManager returns them.
			for(int i = 0; i < packageInfo.signatures.length; ++i) {
				byte[] byteArray = packageInfo.signatures[i].toByteArray();
				byte[] ds = computeSha256(byteArray);
				String sDigest = byte2hex(ds);
				rtnList.add(sDigest);
				Log.i("hashList", "rtn =" + sDigest);
			}
			return rtnList;
		}
		catch(PackageManager.NameNotFoundException ex) {
		}

		return null;
	}

	private static byte[] computeSha256(byte[] bytes)
	{
		byte[] digest = null;
		try {
			MessageDigest digester;
			digester = MessageDigest.getInstance("SHA-256");
			digest = digester.digest(bytes);
			return digest;
		}
		catch(NoSuchAlgorithmException ex) {
		}

		return null;
	}

	private static String byte2hex(byte[] bytes)
	{
		if(bytes == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		for(byte b : bytes) {
			// %02X writes two upper-case digits per byte, so a 32-byte digest becomes 64
			// characters; e.g. byte 0x0A becomes 0A and byte -1 becomes FF.
			String str = String.format("%02X", b);
			sb.append(str);
		}

		return sb.toString();
	}
}
