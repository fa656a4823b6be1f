/*
 * Performs MD5 digest authentication by probing first. The given connection is sent once to read
 * its status and WWW-Authenticate header, then closed. A new connection with the same URL and
 * method is opened, and on a 401 Digest challenge authorization parses the challenge into the
 * Authorization header of that connection. The caller gets this unconnected connection back and
 * sends the real request on it.
 */
package jp.co.wellavio.touclientlibrary.broker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import jp.co.wellavio.touclientlibrary.utlility.EncryptionUtility;

/**
 * HTTPダイジェスト認証（RFC 2617、MD5）を行うクラスです。
 * 渡された接続でサーバに問い合わせ、401 のチャレンジから Authorization を作り、
 * 同じURL・メソッドの未接続の接続に設定して返します。
 */
public class DigestAuthenticator {

	/**
	 * A name=value pair whose value is either in double quotes (group 2, possibly empty) or bare
	 * up to a comma or space (group 3).
	 */
	private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

	public HttpsURLConnection httpsDigestAuth(HttpsURLConnection connection, String user, String password) throws IOException {
		HttpsURLConnection authorized = (HttpsURLConnection) digestAuth(connection, user, password);
		// A connection opened from the URL starts with default TLS settings, so the probe's
		// verifier and socket factory are copied onto it.
		authorized.setHostnameVerifier(connection.getHostnameVerifier());
		authorized.setSSLSocketFactory(connection.getSSLSocketFactory());
		return authorized;
	}

	public HttpURLConnection httpDigestAuth(HttpURLConnection connection, String user, String password) throws IOException {
		return digestAuth(connection, user, password);
	}

	private HttpURLConnection digestAuth(HttpURLConnection probe, String user, String password) throws IOException {
		URL url = probe.getURL();
		String method = probe.getRequestMethod();
		int code;
		String challenge;
		try {
			// getResponseCode sends the probe; disconnect sits in finally so the probe is closed
			// even when this throws.
			code = probe.getResponseCode();
			challenge = probe.getHeaderField("WWW-Authenticate");
		} finally {
			probe.disconnect();
		}
		// Only the URL and method carry over; any other request property set on the probe must be
		// set again by the caller.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod(method);
		// Any other reply, such as 200 or a Basic challenge, returns the new connection without
		// the header; substring(6) drops the case-insensitively matched word Digest.
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED && challenge != null
				&& challenge.regionMatches(true, 0, "Digest", 0, 6)) {
			connection.setRequestProperty("Authorization",
					authorization(challenge.substring(6), method, url.getFile(), user, password));
		}
		return connection;
	}

	/**
	 * チャレンジのパラメータから Authorization ヘッダの値を作成します。
	 */
	static String authorization(String challenge, String method, String uri, String user, String password) {
		Map<String, String> params = new HashMap<String, String>();
		Matcher matcher = PARAM.matcher(challenge);
		while (matcher.find()) {
			// Names are lower-cased, and a repeated name keeps its last value.
			params.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		}
		String realm = params.get("realm");
		String nonce = params.get("nonce");
		String qop = params.get("qop");
		String ha1 = md5(user + ":" + realm + ":" + password);
		String ha2 = md5(method + ":" + uri);

		StringBuilder header = new StringBuilder("Digest username=\"").append(user)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		String response;
		// Matches auth alone or in a list such as auth-int, auth; auth-int on its own does not
		// match and falls through to the form without qop.
		if (qop != null && qop.matches("(?:.*,\\s*)?auth(?:\\s*,.*)?")) {
			// Each header serves one new request with a fresh cnonce, so the nonce count is always
			// 1.
			String nc = "00000001";
			String cnonce = cnonce();
			response = md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2);
			header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		} else {
			response = md5(ha1 + ":" + nonce + ":" + ha2);
		}
		header.append(", response=\"").append(response).append('"');
		if (params.containsKey("opaque")) {
			header.append(", opaque=\"").append(params.get("opaque")).append('"');
		}
		// The algorithm is echoed as received, but the hashes are MD5 whatever it names.
		if (params.containsKey("algorithm")) {
			header.append(", algorithm=").append(params.get("algorithm"));
		}
		return header.toString();
	}

	private static String cnonce() {
		// 8 random bytes give a 16-character hex cnonce.
		byte[] bytes = new byte[8];
		new SecureRandom().nextBytes(bytes);
		return hex(bytes);
	}

	private static String md5(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		return EncryptionUtility.bytesToHexString(bytes).toLowerCase(Locale.ROOT);
	}
}
