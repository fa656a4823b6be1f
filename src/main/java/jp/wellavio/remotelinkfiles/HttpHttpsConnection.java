/*
 * Sends a POST body to a server over HTTPS or plain HTTP and returns the response body as a
 * string, or null when no body was read. HttpsConnection calls httpsConnection_internal. When the
 * TLS handshake fails, it deletes the certificate stored for the pincode, fetches and saves a new
 * one from the URL's host, and tries once more. Each HTTPS connection uses the socket factory that
 * UtilCRT builds for that pincode. HttpConnection is a separate plain-HTTP path with its own fixed
 * timeouts.
 */
package jp.wellavio.remotelinkfiles;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import jp.wellavio.rapscommunicate.ShareData;
import jp.wellavio.rapscommunicate.UtilCRT;

public class HttpHttpsConnection {

	public static String HttpsConnection(String strUrl, String strPost, String Timeout, String Pincde, Context con)
	{
		URL url= null;
		String rtn = null;
		// There are two attempts in all. If the first handshake fails, count drops to 1, the
		// certificate is deleted and fetched again, and the request is retried. If the second also
		// fails, count drops to 0, the certificate is deleted without a new fetch, and the loop
		// ends with rtn still null.
		int count=2;
		// SSLハンドシェイク失敗時は証明書を取り直して再試行する
		while(count>0)
		{
			try
			{
				// The URL is parsed here so that the catch block can read its host when it fetches
				// the certificate again.
				url = new URL(strUrl);
				rtn = httpsConnection_internal(strUrl,strPost,Timeout,Pincde, con);
			}
			catch (SSLHandshakeException e)
			{
				e.printStackTrace();
				count=count-1;
				UtilCRT.deleteCrt(con, Pincde);
				if(count>=1)
				{
					// The new certificate is fetched from the host of strUrl, using the HTTP port
					// stored in ShareData rather than the port in strUrl.
					String port = ShareData.getInstance().getHttpPort();
					UtilCRT.getCrtAndSave(con, url.getHost(), port, Pincde);
				}
				Log.i("RemoteLink", "========= httpsConnection retryCount:"+count);
				continue;
			} catch(Exception e)
			{
				e.printStackTrace();
			}
			// Success, or any exception other than a handshake failure, ends the loop with no
			// retry; after such an exception rtn is still null.
			count=0;
		}
		return rtn;
	}
	


	@SuppressWarnings("deprecation")
	private static String httpsConnection_internal(String strUrl, String strPost, String Timeout, String Pincode, Context context) throws Exception
	{
		// Timeout is a millisecond count held as a string. It is set as process-wide system
		// properties and also parsed to int below. A non-numeric value makes parseInt throw, and
		// HttpsConnection then returns null.
		System.setProperty("sun.net.client.defaultReadTimeout", Timeout);
        System.setProperty("sun.net.client.defaultConnectTimeout", Timeout);
        
		HttpsURLConnection http = null;
		String rtn = null;
		try {	
			URL url= new URL(strUrl);
			LogUtil.d("httpsPost", strUrl);
			if (strPost != null)	
				LogUtil.d("httpsPost", strPost);

			// A host is accepted only when the platform's default hostname verifier accepts it; a
			// mismatch is logged with both the requested host and the peer host.
			final HostnameVerifier verifier = new HostnameVerifier(){
			    @Override
			    public boolean verify(final String hostname, final SSLSession session) {
			    	// ホスト名が一致するか確認 =================
			    	if(!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)){
			    		Log.i("RemoteLink", "(1)host="+hostname+", "+session.getPeerHost());
			    		return false;
			    	}
			        return true;
			    }
			};
			
			http = (HttpsURLConnection)url.openConnection();
			http.setHostnameVerifier(verifier);
			
			// ssl socket factory（自分で作成した証明書用）
			http.setSSLSocketFactory(getSSLSocketFactory(context, Pincode));
			
			http.setDoInput(true);
			http.setDoOutput(true);
			http.setUseCaches(false);
			http.setReadTimeout(Integer.parseInt(Timeout));
			http.setConnectTimeout(Integer.parseInt(Timeout));
			
			
			// 接続
			http.connect();
			
			// ここから先はSSL上のHTTP
			if (strPost != null) {
				// The body is sent as bytes in the platform default charset.
				BufferedOutputStream mbos = new BufferedOutputStream(http.getOutputStream());
				mbos.write(strPost.getBytes());
				mbos.flush();
				mbos.close();
			}
			int status = http.getResponseCode();
			LogUtil.d("httpsGet", "responseCode = " + Integer.valueOf(status).toString());
			// Only status 200 yields a body; any other status returns null without reading the
			// error stream.
			if (status == HTTP_RESULT_200_OK)
			{
				BufferedInputStream bis = new BufferedInputStream(http.getInputStream());
				
				// The buffer's 50 KB backing array is used as the read chunk. All bytes are
				// collected first and decoded once at the end, so a multibyte character split
				// across two reads still decodes correctly.
				ByteBuffer buffer = ByteBuffer.allocate(1024*50);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            int len;
				while ((len = bis.read(buffer.array())) != -1) {
					baos.write(buffer.array(), 0, len);
				}
				rtn = new String(baos.toByteArray());
				LogUtil.d("httpsGet", rtn);
				bis.close();

			}
		} finally {
			// The connection is released on every path, including when an exception passes on to
			// the caller.
			if (null != http) {
				http.disconnect();
				http = null;
			}
		}
		return rtn;
	}
	/**
	 * 自己証明書のSocketFactoryを返す。
	 * 
	 * @param context コンテキスト
	 * @return 自己証明書用のSocketFactory
	 */
	public static SSLSocketFactory getSSLSocketFactory(Context context, String Pincode) {
	
		return UtilCRT.getSSLSocketFactory(context, Pincode);
	}
	
	private static final int HTTP_RESULT_200_OK = 200;
    // HTTP POST 接続
    public static String HttpConnection(String strUrl,String strPost, String Timeout){
    	LogUtil.d("HttpConnection", strUrl);
    	LogUtil.d("HttpConnection", strPost);
		String rtn = null;
		// 接続インスタンス
		HttpURLConnection con = null;
		BufferedReader bufReader = null;
		try {
			//URLオブジェクトを生成する
			URL url = new URL(strUrl);
			// 接続
			con = (HttpURLConnection)url.openConnection();
			// Read and connect timeouts are fixed at 5000 ms each here.
			con.setReadTimeout(5000);
			con.setConnectTimeout(5000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.connect();
			if (strPost != null) {
				OutputStreamWriter mbos = new OutputStreamWriter(con.getOutputStream());
				mbos.write(strPost);
				mbos.flush();
				mbos.close();
			}
	            // テキストを取得する
	            final InputStream in = con.getInputStream();
	            //文字列に変換する
	            final String encoding = "UTF-8";
	            InputStreamReader inReader = new InputStreamReader(in, encoding);
	            bufReader = new BufferedReader(inReader);
	            StringBuffer result = new StringBuffer();
	            String line = null;
	            // 1行ずつテキストを読み込む
				while((line = bufReader.readLine()) != null) {
					result.append(line);
					if (!line.isEmpty()) {
						char a=line.charAt(0);
						System.err.print(Integer.toHexString(a & 0xff));
					}
					result.append("\n");
				}
				rtn=result.toString();
				inReader.close();
				bufReader.close();
				LogUtil.d("HttpConnection", rtn);
	        
	    } catch(Exception e)
	    {
	    } finally {
			// Exceptions above are swallowed by the empty catch, so a failure before the result is
			// built returns null. This block closes the reader (closing it twice has no effect)
			// and disconnects either way.
			if (bufReader != null) {
				try {
					bufReader.close();
				} catch (IOException ignored) {
				}
			}
			if (con != null) {
				con.disconnect();
			}
	    }
		return rtn;
    }
}
