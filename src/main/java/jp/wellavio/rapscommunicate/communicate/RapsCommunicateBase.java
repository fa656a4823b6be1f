/*
 * Sends an XML request built by a subclass to a server over plain HTTP or HTTPS, stores the reply
 * text in mResponse and turns the outcome into a RapsRequestResultType. A subclass supplies
 * getRequest and getRequestUrl. requestPost calls SendHttpRapsRequest and requestPostSSL calls
 * SendHttpsRapsRequest. Each helper opens a connection, writes the request body and hands the
 * connection back in a SendRequestResParam so the caller can read the reply. Both request methods
 * lock on one static string, so only one exchange runs at a time across all instances, and the
 * process-wide default timeout properties are changed inside that lock. resultCheck then judges
 * the transport flag, the reply text and the parser's result code in that order.
 */
package jp.wellavio.rapscommunicate.communicate;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import jp.wellavio.rapscommunicate.LogUtil;
import jp.wellavio.rapscommunicate.ShareData;
import jp.wellavio.rapscommunicate.UtilCRT;
import jp.wellavio.rapscommunicate.xml.ResponseRapsParser;

/**
 * RAPS通信用基底クラス
 */
public abstract class RapsCommunicateBase {
    /**
     * Result code from the parser that resultCheck treats as success; any other code gives
     * RESULT_ERROR.
     */
    public static final int RESULT_NORMAL = 0;
    /**
     * Lock for requestPost and requestPostSSL; being static it is shared by every instance and
     * subclass, so their exchanges never overlap.
     */
    private static final String Raps = "raps";
    /**
     * Four-value end marker: requestPostSSL stops reading once a single read ends with these
     * values, each byte masked to 0..255 and compared as a char.
     */
    public static final byte KUGIRIMOJI[] = {(byte)0xfe, (byte)0xff, '\r', '\n'};

    public void setCancelFlg(boolean flg) {
        cancelFlg = flg;
    }

    public String getResponse() {
        return mResponse;
    }

    /**
     * Called on every HTTPS attempt, so a certificate fetched again after a handshake failure is
     * used by the next attempt.
     */
    private SSLSocketFactory getSSLSocketFactory( Context context, String key){
        SSLSocketFactory factory = null;
        factory = UtilCRT.getSSLSocketFactory(context, key);
        return factory;
    }
    /**
     * COM_ERROR means no usable connection or read, RESPONSE_ERROR an empty reply, RARSE_ERROR a
     * failed parse, RESULT_ERROR a non-normal result code (requestPost also returns it when the
     * send fails), and RESULT_P2P_DISCONNECT_ERROR a connection closed by the peer.
     */
    public enum RapsRequestResultType {
        NORMAL,
        COM_ERROR,
        RESPONSE_ERROR,
        RARSE_ERROR,
        RESULT_ERROR,
        RESULT_P2P_DISCONNECT_ERROR
    }
    /**
     * Checks run in a fixed order: a false flag gives COM_ERROR, a null or empty mResponse gives
     * RESPONSE_ERROR, a failed parse gives RARSE_ERROR, and only then is the result code read. For
     * example, a reply that parses with result code 3 gives RESULT_ERROR.
     */
    private RapsRequestResultType resultCheck(ResponseRapsParser parser, boolean resultFlag) {
        if (resultFlag) {
            if ((mResponse != null) && (mResponse.length()!=0)) {

               if (parser.parse(mResponse)) {


                   if (parser.getResultCode() == RESULT_NORMAL) {
                       return RapsRequestResultType.NORMAL;
                   } else {
                       return RapsRequestResultType.RESULT_ERROR;
                   }
               } else {
                   return RapsRequestResultType.RARSE_ERROR;
               }
            } else {
                return RapsRequestResultType.RESPONSE_ERROR;
            }
        } else {
            return RapsRequestResultType.COM_ERROR;
        }
    }

    /**
     * Reads the body only when the status is 200. For any other status the buffer stays empty but
     * ret still becomes true, so mResponse becomes "" and resultCheck reports RESPONSE_ERROR.
     */
    public RapsRequestResultType requestPostSSL(ResponseRapsParser parser, String adrKey, Context context){
        boolean ret = false;
        synchronized(Raps) {

            // Baseline value only; SendHttpsRapsRequest sets it again for the detected request
            // type.
            System.setProperty("sun.net.client.defaultReadTimeout", "10000");

            SendRequestResParam sendRequestResParam = SendHttpsRapsRequest(context,adrKey);

            // SendHttpsRapsRequest clears errorResult on entry, so a 1 here comes from this call
            // only.
            if(errorResult==1){
                return RapsRequestResultType.RESULT_P2P_DISCONNECT_ERROR;
            }

            HttpsURLConnection conn = null;
            if(sendRequestResParam != null) {
                conn = sendRequestResParam.https;
            }
            // The helper returns null when getRequest gives null, when both attempts fail the
            // handshake, or on any other exception; all of these end as COM_ERROR.
            if (conn == null || sendRequestResParam == null) {
                ret = false;
                return resultCheck(parser, ret);
            }
            try {
                StringBuffer resBuf = new StringBuffer();

                InputStreamReader inStrm;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    //通信
                    inStrm = new InputStreamReader(conn.getInputStream());
                    // The marker test looks only at the tail of each single read, so a marker
                    // split across two reads is not seen and reading goes on until end of stream.
                    char[] wbuf = new char[51200];   //受信バッファ
                    mResponse = new String();
                    int readSize = inStrm.read(wbuf);//読み込みサイズを数える
                    while (readSize >= 0) {
                        resBuf.append(wbuf, 0, readSize);
                        // For example, a 10-char read whose last four chars match the marker is
                        // appended and ends the loop without waiting for end of stream.
                        if (
                                (readSize >= 4)
                                        && (wbuf[readSize - 4] == (char)(KUGIRIMOJI[0] & 0xff))
                                        && (wbuf[readSize - 3] == (char)(KUGIRIMOJI[1] & 0xff))
                                        && (wbuf[readSize - 2] == (char)(KUGIRIMOJI[2] & 0xff))
                                        && (wbuf[readSize - 1] == (char)(KUGIRIMOJI[3] & 0xff))
                               ){
                            break;
                        } else {
                            readSize = inStrm.read(wbuf);//読み込みサイズを数える
                        }
                    }
                    inStrm.close();
                }

                try {
                    // resBuf is empty when the status was not 200, which gives an empty mResponse.
                    mResponse = new String(resBuf);
                    ret = true;

                    LogUtil.d("requestGet", mResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path out of the try, so the connection is released even when
                // reading fails.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return resultCheck(parser, ret);
    }

    /*********************************************
     * 通常POST
     * @param parser レスポンス解析用パーサー
     * @return 通信結果
     *********************************************/
    public RapsRequestResultType requestPost(ResponseRapsParser parser) {
        // Unlike requestPostSSL, a null result from the send helper returns RESULT_ERROR directly
        // instead of going through resultCheck.
        boolean ret = false;
        synchronized (Raps) {
            //デフォルトのソケットタイムアウトを10秒に設定
            System.setProperty("sun.net.client.defaultReadTimeout", "10000");

            // ① HTTP URL connection を生成
            SendRequestResParam SendRequestResParam = SendHttpRapsRequest();

            if(errorResult==1){
                return RapsRequestResultType.RESULT_P2P_DISCONNECT_ERROR;
            }

            if(SendRequestResParam==null){
                return RapsRequestResultType.RESULT_ERROR;
            }
            HttpURLConnection http = SendRequestResParam.http;
            if(http == null){
                ret = false;
                return resultCheck(parser, ret);
            }


            InputStream in = null;

            StringBuffer sb = null;
            try {

                in = new BufferedInputStream(http.getInputStream());
                // Used only for its backing array, 51200 bytes per read.
                ByteBuffer buf = ByteBuffer.allocate(51200);
                sb = new StringBuffer();


                int len = 0;
                // Bytes are gathered raw and decoded once at the end in the platform default
                // charset, so a multibyte character split across reads still decodes whole in
                // mResponse; only the per-chunk log strings may break at chunk edges.
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                //通信
                while((len = in.read(buf.array())) > 0){
                    raw.write(buf.array(), 0, len);
                    String chunk = new String(buf.array(), 0, len);
                    LogUtil.d("requestGet", chunk );

                }
                sb.append( raw.toString() );

                mResponse = sb.toString();

                in.close();
                // ret becomes true only after the stream is read to its end; any IOException
                // leaves it false, which gives COM_ERROR.
                ret = true;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                LogUtil.e("requestPost timeout");
                 ret = false;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(http != null){
                    http.disconnect();
                    LogUtil.d("requestPost", "disconnect" );
                }

            }
        }
        return resultCheck(parser, ret);
    }


    /*********************
     * HTTPS通信 RAPSリクエスト
     * @param context コンテキスト
     * @param adrKey 証明書のキー
     * @return //SendRequestResParam
     *********************/
    private SendRequestResParam SendHttpsRapsRequest(Context context, String adrKey){
        // The type is found by exact substring match, so the request must contain the text
        // <request type="..." with that exact spacing and double quotes for a type to be detected.
        // A request matching no type gets the 10000 ms timeouts.
        boolean result = true;
        errorResult = 0;
        String request = getRequest();

        if (request == null) {
            return null;
        }

        LogUtil.d("requestPost", request );

        boolean flgUpload = false;
        boolean flgDownload = false;
        boolean flgGetMMInfo = false;
        boolean flgGetDir = false;
        boolean flgGetInfo = false;
        if (request.contains("<request type=\"upload\"")) {
            flgUpload = true;
        }
        if (request.contains("<request type=\"download\"")) {
            flgDownload = true;
        }
        if(request.contains("<request type=\"getmminfo\"")){
            flgGetMMInfo = true;
        }
        if (request.contains("<request type=\"getdir\"")){
            flgGetDir = true;
        }
        if(request.contains("<request type=\"getinfo\"")){
            flgGetInfo = true;
        }
        // getmminfo is checked first and wins even if another type string is also present.
        if (flgGetMMInfo){
            // デフォルトのソケットタイムアウトを15秒に設定
            System.setProperty("sun.net.client.defaultReadTimeout", "15000");
            System.setProperty("sun.net.client.defaultConnectTimeout", "15000");
        }else {
            if (flgUpload ||flgDownload) {
                // デフォルトのソケットタイムアウトを180秒に設定
                System.setProperty("sun.net.client.defaultReadTimeout", "180000");
                System.setProperty("sun.net.client.defaultConnectTimeout", "180000");
            } else if(flgGetInfo){
                // デフォルトのソケットタイムアウトを60秒に設定
                System.setProperty("sun.net.client.defaultReadTimeout", "60000");
                System.setProperty("sun.net.client.defaultConnectTimeout", "60000");
            }else if(flgGetDir){
                // デフォルトのソケットタイムアウトを3秒に設定
                System.setProperty("sun.net.client.defaultReadTimeout", "3000");
                System.setProperty("sun.net.client.defaultConnectTimeout", "3000");
            } else {
                //デフォルトのソケットタイムアウトを10秒に設定
                System.setProperty("sun.net.client.defaultReadTimeout", "10000");
                System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
            }
        }

        HttpsURLConnection conn = null;
        URL url = null;
        BufferedOutputStream bos = null;

        int i;
        // At most two attempts. Success and any exception other than SSLHandshakeException end the
        // loop; only a handshake failure leads to another attempt.
        for ( i = 0; i < 2; i++ ) {
            Log.i("RemoteLink", "==== Retry:" + i );
            try {
                String requestUrl = getRequestUrl();
                url = new URL(requestUrl);
                // Accepts a host only if the platform's default verifier accepts it, and logs both
                // host names when it rejects one.
                final HostnameVerifier verifier =
                        new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                                    Log.i("RemoteLink", "(2)host=" + hostname + ", " + session.getPeerHost());
                                    return false;
                                }
                                return true;
                            }
                        };

                // A new connection is opened on each attempt, so the second attempt also gets a
                // new socket factory.
                conn = (HttpsURLConnection) url.openConnection();
                conn.setHostnameVerifier(verifier);
                //POST
                conn.setRequestMethod("POST");

                //SSL
                SSLSocketFactory sslSocketFactory = getSSLSocketFactory(context, adrKey);
                conn.setSSLSocketFactory(sslSocketFactory);

                //request-data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                //キャッシュしない
                conn.setUseCaches(false);


                if (flgGetMMInfo){
                    conn.setReadTimeout( Integer.parseInt("15000"));
                    conn.setConnectTimeout( Integer.parseInt("15000"));

                }else{
                    if (flgUpload ||flgDownload) {
                        conn.setReadTimeout(Integer.parseInt("180000"));
                        conn.setConnectTimeout(Integer.parseInt("180000"));
                        // A chunk length of 0 asks HttpURLConnection for its default chunk size,
                        // so the body is streamed instead of buffered whole to find its length.
                        conn.setChunkedStreamingMode(0);
                    }else if(flgGetDir){
                        conn.setReadTimeout(Integer.parseInt("60000"));
                        conn.setConnectTimeout(Integer.parseInt("60000"));
                    } else if (flgGetInfo){
                        conn.setReadTimeout(Integer.parseInt("3000"));
                        conn.setConnectTimeout(Integer.parseInt("3000"));
                    } else {
                        conn.setReadTimeout(Integer.parseInt("10000"));
                        conn.setConnectTimeout(Integer.parseInt("10000"));
                    }
                }

                // 接続
                conn.connect();


                bos = new BufferedOutputStream(conn.getOutputStream());

                //送信
                bos.write(request.getBytes("UTF-8"));

                //送信
                bos.flush();

                // Closing the request stream ends the body; the reply is read later from the same
                // connection.
                bos.close();

                break;
            } catch (SSLHandshakeException e){
                e.printStackTrace();

                // 証明書を取得し直して再試行する
                UtilCRT.deleteCrt(context, adrKey);
                // The stored certificate is deleted on every handshake failure but fetched again
                // only after the first; a second failure leaves i at 2 and the method returns
                // null.
                if ( i == 0){
                    // The certificate port comes from ShareData, not from the request URL.
                    String crtPort = ShareData.getInstance().getHttpPort();
                    UtilCRT.getCrtAndSave(context, url.getHost(), crtPort, adrKey);
                }
                Log.i("RemoteLink", "========= SendHttpsRapsRequest Retry:" + i );
            } catch (Exception e) {
                e.printStackTrace();
                if (conn != null) {
                    conn.disconnect();
                }
                // The exception message is the only test for a peer disconnect; the caller turns
                // errorResult 1 into RESULT_P2P_DISCONNECT_ERROR.
                if("Connection closed by peer".equals(e.getMessage())){
                    errorResult = 1;
                }
                result = false;
                break;
            }
        }
        // i equals 2 only when both attempts ended in a handshake failure.
        if (i == 2 || result == false) {
            return null;
        }
        // The stream is passed on only for uploads, and it is already closed by this point.
        if (!flgUpload) {
            return new SendRequestResParam(null,conn,null);
        } else {
            return new SendRequestResParam(null,conn,bos);
        }
    }

    /**
     * Carries the result of a send. SendHttpRapsRequest fills only http and SendHttpsRapsRequest
     * fills only https; bos is set for uploads.
     */
    class SendRequestResParam{
        HttpURLConnection http;
        HttpsURLConnection https;
        BufferedOutputStream bos;
        public SendRequestResParam(HttpURLConnection http, HttpsURLConnection https, BufferedOutputStream bos) {
            this.http = http;
            this.https = https;
            this.bos = bos;
        }
    }
    /*********************************************
     * 通常POST リクエスト送信
     * @return //SendRequestResParam
     **********************************************/
    private SendRequestResParam SendHttpRapsRequest(){
        // Cleared first so that a disconnect flag from an earlier call is not reported again.
        errorResult = 0;
        HttpURLConnection conn = null;
        BufferedOutputStream bos = null;

        String request = getRequest();

        LogUtil.d("requestPost", request );

        boolean flgUpload = false;
        boolean flgDownload = false;
        boolean flgGetMMInfo = false;
        if (request.contains("<request type=\"upload\"")) {
            flgUpload = true;
        }
        if (request.contains("<request type=\"download\"")) {
            flgDownload = true;
        }
        if(request.contains("<request type=\"getmminfo\"")){
            flgGetMMInfo = true;
        }

        if(flgGetMMInfo){
            // デフォルトのソケットタイムアウトを15秒に設定
            System.setProperty("sun.net.client.defaultReadTimeout", "15000");
            System.setProperty("sun.net.client.defaultConnectTimeout", "15000");
        } else if (flgUpload ||flgDownload) {
            // デフォルトのソケットタイムアウトを180秒に設定
            System.setProperty("sun.net.client.defaultReadTimeout", "180000");
            System.setProperty("sun.net.client.defaultConnectTimeout", "180000");
        } else {
            //デフォルトのソケットタイムアウトを10秒に設定
            System.setProperty("sun.net.client.defaultReadTimeout", "10000");
            System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
        }



        try {
            // Replaces the loopback address with the localhost name before the URL is built.
            String requestUrl = getRequestUrl().replace("/127.0.0.1:", "/localhost:");
            URL url = new URL(requestUrl);
            LogUtil.d("requestPost", requestUrl );
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");

            //request-data
            conn.setDoOutput(true);
            conn.setDoInput(true);

            //キャッシュしない
            conn.setUseCaches(false);
            if(flgGetMMInfo){
                conn.setReadTimeout( Integer.parseInt("15000") );
                conn.setConnectTimeout( Integer.parseInt("15000") );
            }else {
                if (flgUpload ||flgDownload) {
                    conn.setReadTimeout(Integer.parseInt("180000"));
                    conn.setConnectTimeout(Integer.parseInt("180000"));
                } else {
                    conn.setReadTimeout(Integer.parseInt("10000"));
                    conn.setConnectTimeout(Integer.parseInt("10000"));
                }
            }
            // Sends the body in chunks of 1024000 bytes.
            if(flgUpload){
                //データ量の大きいリクエストを1000KByteごとに分けて送信します。
                conn.setChunkedStreamingMode(1024000);
            }

            // 接続
            conn.connect();



            // The body is encoded with the platform default charset here, while the HTTPS path
            // uses UTF-8.
            bos = new BufferedOutputStream(conn.getOutputStream());

            //送信
            bos.write(request.getBytes());

            //送信
            bos.flush();

            bos.close();

            if (!flgUpload) {
                return new SendRequestResParam(conn,null,null);
            }

            return new SendRequestResParam(conn,null,bos);
        } catch(IOException e){
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
        }


        // Reached only after an IOException; other exception types are not caught here and reach
        // the caller.
        return null;
    }

    /*********************************************
     * リクエスト生成処理 POST
     * @return //リクエスト
     **********************************************/
    protected String getRequest(){
        // Default when a subclass does not override it; a null request makes SendHttpsRapsRequest
        // return null, which gives COM_ERROR.
        return null;
    }

    /*********************************************
     * リクエスト生成処理 POST
     * @return //リクエストURL
     **********************************************/
    protected abstract String getRequestUrl();

    protected abstract String getRequestHeader();

    protected abstract String getRequestParameter();

    protected File getRequestFile(){
        return null;
    }

    protected long getFileSize(){
        return 0;
    }

    protected String getHost(){
        return null;
    }

    protected int getPort(){
        return 0;
    }

    protected File getLocalFile(){
        return null;
    }

    protected boolean getHasProgress(){
        return false;
    }


    private final int HTTP_RESULT_200_OK = 200;

    protected final String PRM_SEPARATOR = "&";
    protected final String PRM_EQUAL = "=";
    private final String timeout = "10000";
    private final String mmtimeout = "15000";
    private final String GetDirTimeout = "60000";
    private final String GetInfoTimeout = "3000";
    private final String UploadDownloadTimeout = "180000";

    /**
     * 0 normally and 1 after the peer closed the connection; kept per instance and cleared at the
     * start of each send helper.
     */
    private int errorResult = 0;

    private boolean cancelFlg = false;

    /**
     * Reply text of the last request, read by resultCheck and returned by getResponse.
     */
    protected String mResponse = null;
}
