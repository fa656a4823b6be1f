/*
 * Finds UPnP internet gateway devices on the local network, asks them for the external IP address,
 * and reports the result to a listener from a background thread. initialize records the listener
 * and the local IPv4 address and clears earlier results. collect will not start until that has
 * happened, and then launches UpnpInfoCollectThread. The thread runs mSearch for SSDP multicast
 * discovery, fetches each responder's description via getDeviceDescription, and queries its WAN
 * connection services through getExternalIpAddr and postExternalIpAddr. It stores the first
 * accepted router in _routerInfo and _externalIpAddr, and collectCancel clears the listener so no
 * callback follows.
 */
package jp.co.wellavio.touclientlibrary.upnp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import jp.co.wellavio.touclientlibrary.utlility.TouClientUtility;

/**
 * UPnPクラス
 */
public class UpnpClient {

	// 定数
	protected final String MAPPING_COMMENT = "TouClient";

	/**
	 * UPnP情報収集イベントリスナ
	 */
	public interface UpnpClientListener {

		/**
		 * 収集終了通知
		 *
		 * @param externalIpAddr 外部IPアドレス
		 */
		void didUpnpInfoCollectFinish(String externalIpAddr);
	}

	// メンバ変数
	protected UpnpClientListener _listener = null; // イベントリスナ
	/**
	 * The collect thread cuts this down to a subnet prefix; when it is null, collect returns
	 * false.
	 */
	protected String _localIpAddr = null;          // 内部IPアドレス
	/**
	 * Set by the collect thread once a router is accepted; once it is non-null, the thread
	 * contacts no further routers.
	 */
	protected String _externalIpAddr = null;       // 外部IPアドレス
	protected RouterInfo _routerInfo = null;       // ルータ情報
	/**
	 * Until initialize sets this, collect returns false and starts nothing.
	 */
	protected boolean _initialized = false;        // 初期化処理実行済フラグ
	protected boolean _cancel = false;             // キャンセルフラグ

	/**
	 * ルータ情報を取得する
	 *
	 * @return ルータ情報
	 */
	public RouterInfo getRouterInfo() {
		return _routerInfo;
	}

	/**
	 * 初期化処理
	 *
	 * @param listener UPnP情報収集イベントリスナ
	 */
	public void initialize(UpnpClientListener listener) {
		_listener = listener;
		_localIpAddr = TouClientUtility.getLocalIpAddress();
		// Results from an earlier collection are cleared so that each run starts empty.
		_externalIpAddr = null;
		_routerInfo = null;
		_cancel = false;
		_initialized = true;
	}

	/**
	 * UPnP情報を収集する（非同期メソッド）
	 */
	public boolean collect() {
		// When this returns false, no thread was started and the listener is never called.
		if (_initialized == false || _localIpAddr == null) {
			return false;
		}

		// Returns at once; the result arrives later through didUpnpInfoCollectFinish on the worker
		// thread, not on the caller's thread.
		UpnpInfoCollectThread collectThread = new UpnpInfoCollectThread();
		collectThread.start();

		return true;
	}

	/**
	 * UPnP情報を収集キャンセルする
	 */
	public void collectCancel() {

		// キャンセルフラグを設定する。
		_cancel = true;

		// このメソッド呼び出し後はUPnP情報収集イベントリスナのイベントを受け取らないようにする。
		_listener = null;
	}


	/**
	 * M-SEARCHを要求する
	 *
	 */
	protected HashMap<String, RouterInfo> mSearch() {
		// Maps each responder's host address to a RouterInfo with its address and LOCATION URL. If
		// a socket error ends the method early, the entries gathered so far are returned, possibly
		// none.
		HashMap<String, RouterInfo> results = new HashMap<String, RouterInfo>();
		DatagramSocket socket = null;

		try {
			// 送信時必要パラメータ
			InetAddress sendAddress;

			// 受信時必要パラメータ
			byte[] data = new byte[1024];
			DatagramPacket packet;

			// コマンド条件
			final String MulticastAddress = "239.255.255.250";
			final int sendPort = 1900;  // 送信先ポート番号
			// Fixed local port; if another socket already holds it, the constructor throws
			// SocketException and an empty map is returned.
			final int receivePort = 21557; // 受信先（自分）ポート番号
			final int serviceDelay = 5;     // 応答までの最大待ち時間
			final String serviceTarget = "urn:schemas-upnp-org:device:InternetGatewayDevice:1"; // IGDのみ
			final String searchPath = "*";  // M-SEARCH要求のデバイス

			// M-SEARCHコマンドを作成
			String msearch = "M-SEARCH " + searchPath + " HTTP/1.1\r\n" +
					"Host: " + MulticastAddress + ":" + sendPort + "\r\n" +
					"Man: \"ssdp:discover\"\r\n" +
					"MX: " + serviceDelay + "\r\n" +
					"ST: " + serviceTarget + "\r\n" +
					"\r\n";
			byte[] sendmsg = msearch.getBytes();

			//-----------------------------
			// ソケットを作成してデータ送信
			//-----------------------------
			socket = new DatagramSocket(receivePort);
			sendAddress = InetAddress.getByName(MulticastAddress);

			DatagramPacket dp =
					new DatagramPacket(sendmsg, sendmsg.length, sendAddress, sendPort);
			socket.send(dp);

			//------------------------------------------
			// 3秒間、送信先から返答があるかを確認する
			//------------------------------------------
			socket.setSoTimeout(1000); // タイムアウトは1秒

			// Each receive blocks at most 1 s, and the loop ends at the first check that finds 3 s
			// elapsed. For example, timeouts at about 1000, 2000 and 3000 ms end it at the third
			// check.
			long startTime = System.currentTimeMillis();
			long currentTime = startTime;

			String targetAddress = null;

			while (true) {
				// 3秒間確認
				if (currentTime - startTime >= 3000) {
					break;
				}

				packet = new DatagramPacket(data, data.length);

				try {
					// 応答を受信する。無ければsocket.receive(packet)でタイムアウトエラーが発生
					socket.receive(packet);
				} catch (java.net.SocketTimeoutException ste) {
					currentTime = System.currentTimeMillis();
					continue;
				}

				// 送り先情報の取得
				targetAddress = packet.getAddress().getHostAddress();										// 相手のアドレス

				// 既に存在するなら除外する
				if (results.containsKey(targetAddress)) {
					currentTime = System.currentTimeMillis();
					continue;
				}

				// 文字列をバイト配列にしたものからさらにString配列にして、分析
				String[] array = new String(packet.getData(), "UTF-8").split("\r\n");
				for (int i = 0; i < array.length; i++) {
					if (array[i].toUpperCase(Locale.getDefault()).contains("LOCATION:")) {
						// 文字列に"LOCATION:"が含まれていたら
						String url = array[i].substring(9).trim(); // 先頭文字"LOCATION:"の9文字と空白を取り除く

						RouterInfo info = new RouterInfo();
						info._internalAddress = targetAddress;
						info._location = url;
						// A response without a LOCATION line adds no entry, so a later response
						// from the same host can still be recorded.
						results.put(targetAddress, info);
						break;
					}
				}

				currentTime = System.currentTimeMillis();
			}

			// ソケットを閉じる
			socket.close();
			// Nulling it stops the finally block from closing the socket a second time.
			socket = null;
		} catch (SocketException se) {
			// ソケットエラーの場合
			se.printStackTrace();
		} catch (UnknownHostException uhe) {
			// 存在しないホストに接続しようとした場合
			uhe.printStackTrace();
		} catch (IOException ioe) {
			// 入出力エラーの場合
			ioe.printStackTrace();
		} finally {
			if (socket != null) {
				socket.close();
				socket = null;
			}
		}

		return results;
	}

	/**
	 * デバイス情報を取得する
	 *
	 * @param location
	 */
	protected UpnpDeviceInfo getDeviceDescription(String location) {
		// Fetches the description XML with 3 s connect and read timeouts and no redirects, then
		// parses it into an UpnpDeviceInfo. Any failure returns null, including an HTTP error
		// status that makes getInputStream throw.
		HttpURLConnection uc = null;
		try {
			URL url = new URL(location);
			uc = (HttpURLConnection) url.openConnection();
			uc.setRequestMethod("GET");
			uc.setUseCaches(false);
			uc.setDoInput(true);
			uc.setInstanceFollowRedirects(false);
			uc.setDoOutput(false);
			uc.setConnectTimeout(3000);
			uc.setReadTimeout(3000);
			InputStream is = uc.getInputStream();

			// デバイス情報のデータを受信します。
			BufferedReader receivedDate = new BufferedReader(new InputStreamReader(is));

			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = receivedDate.readLine()) != null) {
				sb.append(line);
				// Lines are rejoined with CR, and the whole text is trimmed before parsing.
				sb.append('\r');
			}

			receivedDate.close();

			// XMLデータをパースする
			SAXParserFactory sf = SAXParserFactory.newInstance();
			SAXParser parser = sf.newSAXParser();
			// 外部エンティティを解決しない（未対応のパーサではそのまま続行する）
			try {
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
			}
			DeviceDescriptionParser ddp = new DeviceDescriptionParser(location);

			String xml = sb.toString().trim();
			// The text was read with the platform default charset and is re-encoded as UTF-8 for
			// the parser.
			InputStream isx = new ByteArrayInputStream(xml.getBytes("utf-8"));
			parser.parse(isx, ddp);

			return ddp.getDeviceInfo();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (uc != null) {
				uc.disconnect();
			}
		}

		return null;
	}

	/**
	 * IGDから外部IPアドレスを取得する
	 *
	 * @param location
	 * @param routerinfo
	 */
	protected void getExternalIpAddr(String location, UpnpDeviceInfo routerinfo) {
		// Walks _services and _controlUrl by the same index, so both lists must match in length
		// and order; the loop ends at the first null service entry. A type such as
		// "urn:schemas-upnp-org:service:WANIPConnection:1" has "WANIPConnection" as its fourth
		// colon-separated part, so its control URL is queried, and any returned address is
		// appended to _externalAddress.
		Iterator<String> iterator = routerinfo._services.iterator();
		for (int i = 0; iterator.hasNext() && iterator.next() != null; i++) {
			String[] parts = routerinfo._services.get(i).split(":");
			if (parts[3].equals("WANPPPConnection") || parts[3].equals("WANIPConnection")) {
				String externalIpAddr = postExternalIpAddr(routerinfo._controlUrl.get(i), routerinfo._services.get(i), "GetExternalIPAddress");
				if (externalIpAddr != null) {
					routerinfo._externalAddress.add(externalIpAddr);
				}
			}
		}
	}

	/**
	 * POSTして、外部ＩＰアドレスを取得する
	 *
	 * @param url
	 * @param service
	 * @param command
	 * @return
	 */
	public String postExternalIpAddr(String url, String service, String command) {

		HttpURLConnection con = null;
		try {
			URL url2 = new URL(url);
			con = (HttpURLConnection) url2.openConnection();

			con.setRequestMethod("POST");
			// The header is the quoted service URN, "#", then the action, e.g.
			// "urn:schemas-upnp-org:service:WANIPConnection:1#GetExternalIPAddress".
			con.setRequestProperty("SOAPAction", "\"" + service + "#" + command + "\"");

			//SOAPメッセージを作成します。
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><s:Envelope s:encodingstyle=\""
					+ "http://schemas.xmlsoap.org/soap/encoding/\" xmlns:s=\""
					+ "http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + command + " xmlns:u=\""
					+ service + "\"/></s:Body></s:Envelope>";

			//リクエストメッセージのデータタイプを設定します。
			con.setRequestProperty("content-type", "text/xml; charset=\"utf-8\"");
			// Must be set before getOutputStream so the connection accepts a request body.
			con.setDoOutput(true);
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);

			//ルータにリクエストを送る。
			OutputStreamWriter receivedDate = new OutputStreamWriter(con.getOutputStream());
			receivedDate.write(xml);
			receivedDate.flush();

			receivedDate.close();

			// An HTTP error status makes getInputStream throw, so the method returns null.
			InputStream is = con.getInputStream();

			// ルータから送信された外部アドレスのデータを受信します。
			BufferedReader rcvDate = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = null;
			while ((line = rcvDate.readLine()) != null) {
				sb.append(line);
				sb.append('\r');
			}

			rcvDate.close();

			// XMLデータをパースする
			SAXParserFactory sf = SAXParserFactory.newInstance();
			SAXParser parser = sf.newSAXParser();
			// 外部エンティティを解決しない（未対応のパーサではそのまま続行する）
			try {
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
				parser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
			}
			GetExternalIPAddressParser ddp = new GetExternalIPAddressParser();

			xml = sb.toString().trim();
			InputStream isx = new ByteArrayInputStream(xml.getBytes("utf-8"));
			parser.parse(isx, ddp);

			return ddp.getExternalIPAddress();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return null;

	}


	/**
	 * UPnP情報収集スレッド
	 */
	protected class UpnpInfoCollectThread extends Thread {

		/**
		 * スレッド処理
		 */
		@Override
		public void run() {
			super.run();

			// 自分のIPアドレスからセグメントを抽出
			String localSegment = null;
			if (_localIpAddr != null) {
				int point = _localIpAddr.lastIndexOf(".");
				localSegment = _localIpAddr.substring(0, point + 1);
			}

			// M-SEARCH要求で応答したデバイスの情報を取得する
			HashMap<String, RouterInfo> routerinfos = mSearch();
			if (routerinfos.size() == 0) {
				// M-SEARCHによる応答がない場合は処理終了
				UpnpClientListener listener = _listener;
				// The listener is copied to a local first, so a collectCancel between the check
				// and the call cannot turn the call into one on null.
				if (listener != null) {
					listener.didUpnpInfoCollectFinish(null);
				}
				return;
			}

			// M-SEARCH要求のレスポンスで取得したLOCATIONを解析し、結果を保存する
			for (String key : routerinfos.keySet()) {
				// HashMap order is unspecified, so which router is tried first is not fixed.
				RouterInfo routerinfo = routerinfos.get(key);
				if (routerinfo == null) {
					continue;
				}
				if (_externalIpAddr != null) {
					break;
				}

				routerinfo._deviceInfo = getDeviceDescription(routerinfo._location);
				if (routerinfo._deviceInfo == null) {
					continue;
				}

				getExternalIpAddr(routerinfo._location, routerinfo._deviceInfo);

				for (String uiaddr : routerinfo._deviceInfo._externalAddress) {
					if (uiaddr == null) {
						continue;
					}

					// 自分と同じセグメントならプライベートと判断して対象外とする
					boolean isPrivate = uiaddr.startsWith(localSegment);
					if (isPrivate) {
						break;
					}
					boolean excluded = false;
					for (String uiaddr_i : routerinfo._deviceInfo._externalAddress) {
						// プライベートアドレスと同じセグメントなら対象外
						if (uiaddr_i != null) {
							if (uiaddr_i.startsWith(localSegment)) {
								excluded = true;
								break;
							}
						}
					}
					if (excluded) {
						break;
					}
					_routerInfo = routerinfo;
					// Takes the first non-empty address the device reported.
					_externalIpAddr = _routerInfo._deviceInfo.getExternalAddress();
					break;
				}

			}

			// 外部IPアドレスをイベントリスナに通知する
			UpnpClientListener listener = _listener;
			// The listener receives null when no router was accepted.
			if (listener != null) {
				listener.didUpnpInfoCollectFinish(_externalIpAddr);
			}
		}
	}
}
