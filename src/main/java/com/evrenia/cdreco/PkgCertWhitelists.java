package com.evrenia.cdreco;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
* パッケージ(パートナー)証明書のホワイトリスト
*/
public class PkgCertWhitelists
{
	/**
	* 許可リスト(ホワイトリスト)
	*/
    private Map<String, String> mWhitelists;

    /**
	* コンストラクタ
	*/
    public PkgCertWhitelists()
    {
	    mWhitelists = new HashMap<String, String>();
    }

	/**
	* ホワイトリストの登録
	* @param pkg 証明書を確認するパートナー(他のアプリ)のパッケージ名
	* @param hash 期待する証明書(SHA-256 32byte)の16進文字列
	* @return 成功？ true or false
	*/
	public boolean add(String pkg, String hash)
	{
		if(pkg == null) {
		    return false;
		}

		if(hash == null) {
			return false;
		}

		// hash は空白ありでも可(先に空白は除去)
		String h0 = hash.replaceAll(" ", "");
		// After removing spaces it must be 64 characters, the length of a 32-byte SHA-256 digest
		// in hex.
		if(h0.length() != (32 * 2)) {
			return false;
		}

		// 大文字に統一
		String h1 = h0.toUpperCase();

		// Anything left after removing hex digits is a non-hex character, so the entry is
		// rejected.
		String h2 = h1.replaceAll("[0-9A-F]+", "");
		if(h2.length() != 0) {
			return false;
		}

		// ホワイトリストに追加
		mWhitelists.put(pkg, h1);

		return true;
	}

	/**
	* 証明書の照合
	* @param context context
	* @param pkg 証明書を確認するパートナー(他のアプリ)のパッケージ名
	* @param key パッケージ名の末尾に付加して mWhitelists を参照するための接尾辞
	* @return 照合できた？ true or false
	*/
	public boolean test(Context context, String pkg, String key)
	{
		// Looks up the entry under pkg + key; a combination that was never added gives null, and
		// the test then fails.
		return PkgCert.test(context, pkg, mWhitelists.get(pkg + key));
	}

    private byte[] hex2Bytes(String s)
    {
	    int len = s.length();
	    byte[] data = new byte[len / 2];

	    for(int i = 0; i < len; i+=2) {
	        data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
	    }

	    return data;
	}
}
