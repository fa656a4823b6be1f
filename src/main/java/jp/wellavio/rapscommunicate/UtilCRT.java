/*
 * Manages a server certificate cached in app-private storage under a file named from the
 * upper-cased client key plus .crt. getCrtAndSave fetches the certificate over HTTP, decrypts it
 * with that key and writes it, but only when the file is absent. getSSLSocketFactory later loads
 * the file to build a TLS socket factory that trusts just that certificate. deleteCrt removes the
 * file, so the next save fetches it again; the save and delete methods are synchronized on the
 * class, so they do not interleave with each other.
 */
package jp.wellavio.rapscommunicate;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UtilCRT {

	public static final String TAG = UtilCRT.class.getSimpleName();

	/*
	 * 	CRT Delete Method
	 *		cliPrivKey : Private Key to use CRT issue
	 */
	public static synchronized void deleteCrt(Context context, String cliPrivKey){
		// Upper-casing keeps the file name identical to the one getCrtAndSave and
		// getSSLSocketFactory build from the same key.
		cliPrivKey = cliPrivKey.toUpperCase();
		context.deleteFile(cliPrivKey + ".crt");
	}

	/*
	 * 	CRT Certificate Acquisition and Save Method
	 *		host       : Host name of the RAPS server to communicate with
	 *		port       : Port number of RAPS server to communicate with
	 *		cliPrivKey : Private Key to use CRT issue
	 */
	public static synchronized void getCrtAndSave(Context context, String host, String port, String cliPrivKey){
		cliPrivKey = cliPrivKey.toUpperCase();
		FileOutputStream os = null;
		String filePath = cliPrivKey + ".crt";
		File file = new File(context.getFilesDir(), filePath);
		try {
			// An existing file skips the download entirely, so a cached certificate is reused
			// until deleteCrt removes it.
			if( file.exists() == false ){
				OkHttpClient httpClient = new OkHttpClient();
				String url = "http://" + host + ":" + port + "/rl3/public/key.cgi";

				Request request = new Request.Builder().url(url).get().build();
				Log.i(TAG, "==== The app will communicate with NAS for the first time ==== ");

				Response response = httpClient.newCall(request).execute();
				// Closes the body before throwing so the connection is released; the exception is
				// caught below and only printed.
				if( !response.isSuccessful() ){
					response.body().close();
					throw new IOException("Unexpected response code: " + response.code());
				}
				ResponseBody responseBody = response.body();
				byte[] buf = responseBody.bytes();

				// The bytes of the upper-cased key, in the platform default charset, serve
				// directly as the AES key. Their length must therefore be 16, 24 or 32, or
				// cipher.init throws.
				byte[] key = cliPrivKey.getBytes();

				SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
				// With NoPadding, doFinal throws unless the response length is a multiple of 16
				// bytes, and the cipher removes no bytes itself.
				Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
				byte[] decryptedBytes = cipher.doFinal(buf);

				/**
				 * It must be removed the number of bytes specified in the beginning of decrypted data.
				 */
				int startIndex = (decryptedBytes[0]-1&0xf) + 1;
				// If the data is shorter than the prefix length, it is written unchanged.
				if(decryptedBytes.length >= startIndex) decryptedBytes = Arrays.copyOfRange(decryptedBytes, startIndex, decryptedBytes.length);
				os = context.openFileOutput(filePath, Context.MODE_PRIVATE);
				os.write(decryptedBytes);
			}else{
				Log.i(TAG, "===== The app communicates with NAS. =====");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if( os != null ){
				try {
					os.close();
				} catch (Exception e2) {}
			}
		}
	}

	/**
	 * To get SSLSocketFactory from cert file.
	 * @param context
	 * @param clientPrivateKey
	 * @return SSLSocketFactory
	 */
	public static SSLSocketFactory getSSLSocketFactory(Context context, String clientPrivateKey){
		clientPrivateKey = clientPrivateKey.toUpperCase();
		String filePath = clientPrivateKey + ".crt";
		InputStream is = null;
        try {
        	is = new BufferedInputStream( context.openFileInput(filePath) );
            CertificateFactory cf = null;
            cf = CertificateFactory.getInstance("X.509");
            // Reads one X.509 certificate from the cached file; a missing file makes openFileInput
            // throw, which leads to the null return.
            Certificate ca = cf.generateCertificate(is);

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // An in-memory key store with this certificate as its only trusted entry, so the
            // factory accepts only servers whose chain verifies against it.
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
        	e.printStackTrace();
        	// Callers must handle null, which any failure from the file read through the TLS setup
        	// produces.
        	return null;
        } finally{
        	if( is != null ){
        		try {
					is.close();
				} catch (Exception e2) {}
        	}
        }
	}
}
