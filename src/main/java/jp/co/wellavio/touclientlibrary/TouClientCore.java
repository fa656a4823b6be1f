/*
 * Runs one connection attempt for a single PIN code and reports every outcome through the status
 * and error callbacks in _initParam and through the listener's touDisconnect. start() launches a
 * thread that runs the STUN test and UPnP collection, polls two volatile flags until both are
 * done, and then asks the broker for a route. The broker's reply comes back to the same thread
 * object. It either starts local relay servers (DDNS or DIRECT) and reports their ports as
 * standby, or sends a second P2P request whose reply creates and starts a P2pBundle.
 * startLocalConnect skips collection and the broker and starts relay servers directly. stop() sets
 * _stopped so that broker replies arriving later are ignored, then shuts down every relay server
 * and the bundle.
 */
package jp.co.wellavio.touclientlibrary;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.wellavio.touclientlibrary.broker.BrokerCommunication;
import jp.co.wellavio.touclientlibrary.broker.BrokerConnectP2pInfo;
import jp.co.wellavio.touclientlibrary.broker.BrokerNotesNotificationInfo;
import jp.co.wellavio.touclientlibrary.broker.BrokerRouteInfo;
import jp.co.wellavio.touclientlibrary.ddns.DdnsServer;
import jp.co.wellavio.touclientlibrary.p2p.P2pBundle;
import jp.co.wellavio.touclientlibrary.p2p.P2pCommonDataManager;
import jp.co.wellavio.touclientlibrary.stun.StunClientLogic;
import jp.co.wellavio.touclientlibrary.stun.StunClientLogicConfig;
import jp.co.wellavio.touclientlibrary.stun.StunInfo;
import jp.co.wellavio.touclientlibrary.upnp.UPnPInfo;
import jp.co.wellavio.touclientlibrary.upnp.UpnpClient;

/**
 * 接続管理クラス
 *
 * 一つのPINコード（接続先）ごとにインスタンスを生成する
 */
public class TouClientCore implements P2pBundle.P2pBundleEventListener {

    /* 接続管理クラスのイベントリスナ */
    protected TouClientCoreEventListener _listener = null;

    /** CLibInitParam (外部より取得するオブジェクト） */
    protected CLibInitParam _initParam = null;

    /* PINコード */
    protected String _pinCode = null;

    /* 本体側の接続情報 */
    protected BrokerRouteInfo _brokerRouteInfo = null;
    /**
     * Reply to the P2P connect request, kept only when its result code is zero. Its address is
     * overwritten with the relay host name built from the PIN code before it is passed to
     * P2pBundle.createBundle.
     */
    protected BrokerConnectP2pInfo _brokerP2pInfo = null;

    /** STUNサーバとの通信が完了したかどうか */
    protected volatile boolean _stunDidFinished = false;

    /** UPnPでのネットワーク機器の調査が完了したかどうか */
    protected volatile boolean _upnpDidFinished = false;

    /* STUNサーバ接続情報 */
    protected StunInfo _stunInfo = null;

    /* UPnPネットワーク機器情報 */
    protected UPnPInfo _upnpInfo = null;

    /* DDNSサーバリスト */
    protected ArrayList<DdnsServer> _ddnsServerList = new ArrayList<>();

    /* P2P接続管理インスタンス */
    protected P2pBundle _bundle = null;

    /* ログデータ */
    protected HashMap<String, String> _noteInfoMap = null;

    /* ローカル接続モードかどうか（ローカル接続モードではログを出力しない） */
    protected boolean _localMode = false;

    /* 停止済みかどうか（停止後に届いたBrokerの応答では何も起動しない） */
    protected volatile boolean _stopped = false;

    /**
     * インスタンス生成処理
     *
     * @param param                CLibInitParamクラスを管理オブジェクト
     * @param pinCode              PINコード
     * @param touClientCoreEventListener
     */
    private TouClientCore(CLibInitParam param, String pinCode, TouClientCoreEventListener touClientCoreEventListener) {
        /* 受け取ったオブジェクトを保持する */
        this._initParam = param;
        // The factory has already rejected a null param and a null or empty PIN code, so the rest
        // of the class uses _initParam and _pinCode without null checks.
        this._pinCode = pinCode;
        // The listener may be null; every touDisconnect call below is guarded, so a null listener
        // only means disconnect events are dropped.
        this._listener = touClientCoreEventListener;
    }

    /**
     * インスタンス生成処理（ファクトリーメソッド）
     *
     * @param param                CLibInitParamクラスを管理オブジェクト
     * @param pinCode              PINコード
     * @param touClientCoreEventListener
     * @return 本クラスのインスタンス（nullの場合、失敗）
     */
    public static TouClientCore createTouClientCore(
            CLibInitParam param,
            String pinCode,
            TouClientCoreEventListener touClientCoreEventListener) {
        /* 引数チェック */
        if (param == null
                || pinCode == null || pinCode.isEmpty() == true) {
            /* 異常をリターン */
            return null;
        }
        /* インスタンス生成 */
        return new TouClientCore(param, pinCode, touClientCoreEventListener);
    }

    /**
     * 通信処理開始
     */
    public void start() {
        /* ローカルモードでない */
        _localMode = false;
        // Cleared so that a core started again after stop() acts on broker replies once more;
        // onBrokerConnectFinish returns at once while this is true.
        _stopped = false;
        /* 収集完了フラグを初期化する */
        _stunDidFinished = false;
        // Both flags must be false before the thread starts, because NetworkInfoCollectThread
        // waits until each has been set true by its listener callback or by the UPnP skip path.
        _upnpDidFinished = false;
        /* 接続準備スレッド実行 */
        NetworkInfoCollectThread networkInfoCollectThread = new NetworkInfoCollectThread();
        // Collection runs on its own thread, so start() returns before STUN, UPnP or the broker
        // have answered; every result arrives later through _initParam.callback or the listener.
        networkInfoCollectThread.start();
    }

    /**
     * ローカルでの通信処理開始
     *
     * ローカルアドレス向けでDDNS処理をたてる
     *
     * @param relayAddress 接続先アドレス
     * @param ports        接続先ポートリスト
     */
    public void startLocalConnect(String relayAddress, ArrayList<Integer> ports) {
        /* ローカルでのポートリスト */
        ArrayList<Integer> localPorts = new ArrayList<>();

        /* ローカルDDNS処理を渡されたポート数実施 */
        for (int i = 0; i < ports.size(); i++) {
            /* ポート取得 */
            int port = ports.get(i);
            /* 新規サーバ作成 */
            DdnsServer server = DdnsServer.createServer(
                    51200,
                    this._initParam,
                    this._pinCode,
                    1);
            /* リレーサーバ情報をセットする */
            server.setRelayInfo(relayAddress, port);
            /* サーバ起動する */
            server.startServer();
            /* ポートを保存する */
            localPorts.add(server.getPortNo());
            /* 管理リストに追加する */
            this._ddnsServerList.add(server);
        }
        /* コールバック取得出来たなら */
        if ((_initParam.callback != null)) {
            /* コールバックパラメータを取得 */
            CLibCallbackParam callbackParam = new CLibCallbackParam();
            // By this point one DdnsServer has been created, started and added to _ddnsServerList
            // for each entry in ports, so a later stop() shuts them all down.
            callbackParam.code = CLibConstats.CLIB_ST_STANDBY;
            callbackParam.pinCode = this._pinCode;
            // The local path reports routing 1, the same value the broker DIRECT path uses; the
            // DDNS path reports 2 and P2P reports 3.
            callbackParam.routing = 1;
            // The port list follows the order of the ports argument: the entry at index i is the
            // port of the server set up for ports.get(i).
            callbackParam.object = localPorts;
            /* ローカルモードをtrue */
            _localMode = true;
            // _localMode is set only inside the callback check, so with no callback it stays false
            // and TouClientLibrary.log does not reject notes for this core.
            _initParam.callback.callbackCLibStatus(callbackParam);
        }
    }

    /**
     * 通信処理停止
     */
    public void stop() {
        // Set before anything is torn down, so a broker reply that arrives during or after stop()
        // cannot start new relay servers or a bundle. The flag is read only in
        // onBrokerConnectFinish.
        _stopped = true;
        /* 作成したDDNSサーバ全止めする */
        for (DdnsServer server : this._ddnsServerList) {
            // This covers relay servers started by startLocalConnect and by the DDNS and DIRECT
            // routes. The list is cleared afterwards, so calling stop() again does not stop them a
            // second time.
            server.stopServer();
        }

        /* 管理リストクリア */
        this._ddnsServerList.clear();

        /* P2P接続管理インスタンスが存在する場合 */
        if (_bundle != null) {
            /* 接続停止処理 */
            _bundle.stop();
            /* インスタンス破棄 */
            _bundle = null;
        }
    }

    /**
     * ログ出力処理
     *
     * @param noteKey    キー
     * @param noteValue データ
     */
    public synchronized void outputLog(String noteKey, String noteValue) {
        /* ログデータ　マップ生成 */
        _noteInfoMap = new HashMap<>();
        /* 引数のキー・値を入れる */
        _noteInfoMap.put(noteKey, noteValue);
        /* 通知スレッド生成・実行 */
        LogOutputThread logOutputThread = new LogOutputThread();
        // Each call replaces _noteInfoMap with a one-entry map, which LogOutputThread captures when
        // it is created. The send happens on that thread, so this method returns at once.
        logOutputThread.start();
    }

    /* P2P接続管理からコネクト失敗を通知 */
    @Override
    public void bundleDisconnect() {
        /* インスタンス破棄 */
        _bundle = null;
        /* イベントListenerからDisconnectを呼ぶ */
        if (this._listener != null) {
            // A failed bundle is reported by PIN code. TouClientLibrary handles this by calling
            // disconnect, which stops this core and removes it from its map.
            this._listener.touDisconnect(this._pinCode);
        }
    }

    /**
     * ネットワーク情報を収集し、Brokerとの接続を行うスレッド
     */
    protected class NetworkInfoCollectThread extends Thread implements
            StunClientLogic.StunClientLogicListener,
            UpnpClient.UpnpClientListener,
            BrokerCommunication.BrokerResultListener {

        /**
         * バックグラウンドスレッド処理本体
         */
        @Override
        public void run() {
            // The thread was created without a Runnable, so super.run() does nothing and the
            // collection steps below do all the work.
            super.run();
            /* STUNサーバとの通信処理 */
            collectStunInfo();      // STUN情報の収集

            /* UPnPのネットワーク機器調査処理 */
            UpnpClient upnpClient = new UpnpClient();
            // The thread itself is the UPnP listener, so didUpnpInfoCollectFinish sets
            // _upnpDidFinished when collection reports back.
            upnpClient.initialize(this);
            // When collect() returns false, the flag is set here directly. Otherwise the wait
            // below depends on didUpnpInfoCollectFinish being called.
            if (!upnpClient.collect()) {
                _upnpDidFinished = true;       // UPNPの実行をスキップしたのでこれでOK
            }

            /* UPnPおよびSTUNサーバが完了するまでwaitする */
            while (_stunDidFinished == false
                    || _upnpDidFinished == false) {
                // Polls every 100 ms with no time limit, so the loop ends only after
                // didStunTestFinish and the UPnP step have both set their flags.
                try {
                    sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps polling and the thread does not
                    // stop.
                    e.printStackTrace();
                }
            }

            /* STUNサーバとの通信結果が異常の場合 */
            if (_stunInfo == null) {
                /* コールバック取得出来たなら */
                if ((_initParam.callback != null)) {
                    /* コールバックパラメータを取得 */
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    // _stunInfo is still null when didStunTestFinish received null. In that case a
                    // STUN error is reported and no broker request is made.
                    callbackParam.code = CLibConstats.CLIB_ERR_STUN;
                    callbackParam.pinCode = _pinCode;
                    // Unlike the broker failures below, a STUN failure raises no touDisconnect, so
                    // the core stays in TouClientLibrary's map until disconnect is called.
                    _initParam.callback.callbackCLibError(callbackParam);
                }
                /* 抜ける */
                return;
            }

            /* STUNサーバとの通信結果からBrokerサーバとの通信を行う */
            if (_stunInfo != null) {
                /* Brokerサーバとの通信処理 */
                /* 最後に接続した際の接続ルート経路情報取得要求 */
                BrokerCommunication centerCommLib = BrokerCommunication.getInstance(
                        this,
                        _initParam.centerServerAddr,
                        _initParam.centerServerPort,
                        _initParam.encryptionScheme,
                        _initParam.communicationType);

                // This thread object is passed as the listener, so the route reply and any later
                // P2P reply are handled by its onBrokerConnectFinish. _upnpInfo may still be null
                // here when UPnP produced no text or was skipped.
                centerCommLib.getRoute(_pinCode, _upnpInfo, _stunInfo, _initParam);
            }
        }

        /**
         * STUNサーバとの通信処理
         */
        private void collectStunInfo() {
            /* インスタンスを生成 */
            StunClientLogicConfig config = new StunClientLogicConfig();
            /* STUNアドレスをセットする */
            config.setServerAddress(_initParam.stunServerAddr, _initParam.stunServerPort);
            /* STUNサーバ クライアント生成 */
            StunClientLogic stunClientLogic = new StunClientLogic();
            /* 初期化 */
            stunClientLogic.initialize(config, this);
            /* 通信実行 */
            stunClientLogic.binding();
        }

        /* STUNクライアントの終了通知の受け取り */
        @Override
        public void didStunTestFinish(StunInfo info) {
            // The result is stored even when null, because run() checks _stunInfo after the wait
            // to choose between the STUN error and the broker request.
            _stunInfo = info;
            /* STUN情報が取得できたなら */
            if (_stunInfo != null) {
                /* コールバック取得出来たなら */
                if ((_initParam.callback != null)) {
                    /* コールバックパラメータを取得 */
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    // The status is sent only for a non-null result; a null result reaches the
                    // application later as the STUN error from run().
                    callbackParam.code = CLibConstats.CLIB_ST_STUN_TEST_FINISHED;
                    callbackParam.pinCode = _pinCode;
                    /* Mapに詰め替える */
                    HashMap<String, String> map = new HashMap<>();
                    // The STUN result is flattened into string pairs for the callback, with ports
                    // turned into decimal text; for example, a local port of 5000 becomes "5000".
                    map.put("LocalAddress", _stunInfo.getLocalAddress());
                    map.put("LocalPort", String.valueOf(_stunInfo.getLocalPort()));
                    map.put("MappedAddress", _stunInfo.getMappedAddress());
                    map.put("MappedPort", String.valueOf(_stunInfo.getMappedPort()));
                    map.put("NatBehavior", _stunInfo.getNatBehavior());
                    map.put("NatFiltering", _stunInfo.getNatFiltering());
                    callbackParam.object = map;
                    // _stunDidFinished is set only after this callback returns, so the collector
                    // thread does not move on while the status is still being delivered.
                    _initParam.callback.callbackCLibStatus(callbackParam);
                }
            }
            /* 通信完了 */
            _stunDidFinished = true;
        }

        /**
         * UPnPネットワーク機器情報取得完了
         *
         * @param upnpInfoText UPnPネットワーク機器情報
         */
        @Override
        public void didUpnpInfoCollectFinish(String upnpInfoText) {
            /* UPnP情報が取得できたなら */
            if (upnpInfoText != null && upnpInfoText.isEmpty() == false) {
                /* インスタンス生成 */
                _upnpInfo = UPnPInfo.getInstance(upnpInfoText);
                /* コールバック取得出来たなら */
                if ((_initParam.callback != null)) {
                    /* コールバックパラメータを取得 */
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    // Only non-empty text is parsed into _upnpInfo and reported. Null or empty
                    // text leaves _upnpInfo null, yet UPnP is still marked finished below.
                    callbackParam.code = CLibConstats.CLIB_ST_UPNP_COLLECT_EXTERNAL_IP;
                    callbackParam.pinCode = _pinCode;
                    callbackParam.object = upnpInfoText;
                    // The raw text is sent, not the parsed UPnPInfo, so the application sees the
                    // same string that UPnPInfo.getInstance parsed.
                    _initParam.callback.callbackCLibStatus(callbackParam);
                }
            }
            /* 通信完了 */
            _upnpDidFinished = true;
        }

        /**
         *  このメソッドは Broker とのコネクションが終了したタイミングで呼ばれる
         *
         * @param result true（成功） / false (失敗）
         * @param data   通信結果データ　（BrokerRouteInfo / BrokerConnectP2pInfo）
         */
        @Override
        public void onBrokerConnectFinish(boolean result, Object data) {
            // After stop(), every broker reply, whether success or failure, is dropped here
            // without a callback or a disconnect event.
            if (_stopped) {
                return;
            }
            /* 接続失敗時の処理 */
            if (result == false) {
                /* エラーをCallback */
                /* コールバック取得出来たなら */
                if ((_initParam.callback != null)) {
                    /* コールバックパラメータを取得 */
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    // A failed broker exchange reports a broker error and then a disconnect, which
                    // leads TouClientLibrary to stop this core and remove it.
                    callbackParam.code = CLibConstats.CLIB_ERR_BROKER;
                    callbackParam.pinCode = _pinCode;
                    _initParam.callback.callbackCLibError(callbackParam);
                }
                /* Disconnectイベント発行 */
                if (_listener != null) {
                    _listener.touDisconnect(_pinCode);
                }
                // The return keeps a failed exchange from reaching the payload checks below.
                return;
            }

            /* 取得したGateway情報がnullの時の処理 */
            if (data == null) {
                /* エラーをCallback */
                /* コールバック取得出来たなら */
                if ((_initParam.callback != null)) {
                    /* コールバックパラメータを取得 */
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    // A success flag with no payload is treated the same as a failed exchange.
                    callbackParam.code = CLibConstats.CLIB_ERR_BROKER;
                    callbackParam.pinCode = _pinCode;
                    _initParam.callback.callbackCLibError(callbackParam);
                }
                /* Disconnectイベント発行 */
                if (_listener != null) {
                    _listener.touDisconnect(_pinCode);
                }
                return;
            }

            /* 取得した接続情報がGateway情報の時の処理 */
            if (data.getClass() == BrokerRouteInfo.class) {
                /* Gateway情報に変換取得 */
                BrokerRouteInfo info = (BrokerRouteInfo) data;

                /* ネットワーク接続情報取得リクエストでの通信結果が正常時 */
                if (info.getResultCode() == 0) {
                    /* Gateway情報をキャッシュする */
                    _brokerRouteInfo = info;
                    /* 接続に使用するルートを選択する */
                    String route = null;
                    /* 接続優先設定を取得する */
                    int preferedRouting = _initParam.getPriority();
                    // Route choice: a priority equal to the DIRECT, DDNS or P2P constant forces
                    // that route. Any other priority n > 0 picks the n-th method listed by the
                    // broker (1-based), and anything else uses the first listed method. For
                    // example, with methods [P2P, DDNS], an n of 2 selects DDNS and an n of 3
                    // falls back to P2P.
                    if (preferedRouting == CLibConstats.CLIB_ROUTE_DIRECT) {
                        route = "DIRECT";
                    } else if (preferedRouting == CLibConstats.CLIB_ROUTE_DDNS) {
                        route = "DDNS";
                    } else if (preferedRouting == CLibConstats.CLIB_ROUTE_P2P) {
                        route = "P2P";
                    } else if (preferedRouting > 0 && preferedRouting - 1 < info.getMethods().size()) {
                        // The bound check preferedRouting - 1 < size keeps the 1-based index
                        // inside the method list.
                        route = info.getMethods().get(preferedRouting - 1);
                    } else {
                        route = info.getMethods().get(0);
                    }

                    /* 接続処理実行 */
            /* DDNS 接続処理 */
                    if (route.startsWith("DDNS") == true) {
                        /* DDNSポート情報が無い */
                        if (_brokerRouteInfo.getDdnsPorts() == null) {
                            /* エラーをCallback */
                            /* コールバック取得出来たなら */
                            if ((_initParam.callback != null)) {
                                /* コールバックパラメータを取得 */
                                CLibCallbackParam callbackParam = new CLibCallbackParam();
                                // The DDNS route needs the broker's DDNS port list. Without it, a
                                // broker error with routing 2 is reported and the core
                                // disconnects, and no server is started.
                                callbackParam.code = CLibConstats.CLIB_ERR_BROKER;
                                callbackParam.pinCode = _pinCode;
                                callbackParam.routing = 2;
                                _initParam.callback.callbackCLibError(callbackParam);
                            }
                            /* Disconnectイベント発行 */
                            if (_listener != null) {
                                // Route strings are matched by prefix, so a method name such as
                                // "DDNS" followed by extra text still takes this branch.
                                _listener.touDisconnect(_pinCode);
                            }
                        } else {
                            /* コールバック取得出来たなら */
                            if ((_initParam.callback != null)) {
                                /* コールバックパラメータを取得 */
                                CLibCallbackParam callbackParam = new CLibCallbackParam();
                                // The route-finished status carries the broker's full method list,
                                // so the application can see every route offered and not only the
                                // chosen one.
                                callbackParam.code = CLibConstats.CLIB_ST_BROKER_GET_ROUTE_FINISHED;
                                callbackParam.pinCode = _pinCode;
                                callbackParam.routing = 2;
                                callbackParam.object = info.getMethods();
                                _initParam.callback.callbackCLibStatus(callbackParam);
                            }
                            /*
                            * DDNSでの接続処理
                            */
                            /* DDNSドメインをDNSルックアップする */
                            InetAddress address = null;
                            try {
                                // The relay host name is built from the PIN code. A lookup failure
                                // is printed and leaves address null, which the next check handles
                                // as a domain error.
                                address = InetAddress.getByName("rl3-" + _pinCode + ".relay.example");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if ((address == null)
                                    || (address.getHostAddress() == null)
                                    || (address.getHostAddress() == "")) {
                                /* エラーをCallback */
                                /* コールバック取得出来たなら */
                                if ((_initParam.callback != null)) {
                                    /* コールバックパラメータを取得 */
                                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                                    // An unresolved relay host reports a domain error with routing
                                    // 2 and disconnects; no relay server has been started at this
                                    // point.
                                    callbackParam.code = CLibConstats.CLIB_ERR_DOMAIN;
                                    callbackParam.pinCode = _pinCode;
                                    callbackParam.routing = 2;
                                    _initParam.callback.callbackCLibError(callbackParam);
                                }
                                /* Disconnectイベント発行 */
                                if (_listener != null) {
                                    _listener.touDisconnect(_pinCode);
                                }
                            } else {
                                /* ローカルでのポートリスト */
                                ArrayList<Integer> localPorts = new ArrayList<>();

                                /* ローカルDDNS処理を渡されたポート数実施 */
                                for (int i = 0; i < _brokerRouteInfo.getDdnsPorts().size(); i++) {
                                    /* ポート取得 */
                                    int port = _brokerRouteInfo.getDdnsPorts().get(i);
                                    /* 新規サーバ作成 */
                                    DdnsServer server = DdnsServer.createServer(
                                            51200,
                                            _initParam,
                                            _pinCode,
                                            2);
                                    /* リレーサーバ情報をセットする */
                                    server.setRelayInfo("rl3-" + _pinCode + ".relay.example", port);
                                    /* サーバ起動する */
                                    server.startServer();
                                    /* ポートを保存する */
                                    localPorts.add(server.getPortNo());
                                    /* 管理リストに追加する */
                                    _ddnsServerList.add(server);
                                }
                                /* コールバック取得出来たなら */
                                if ((_initParam.callback != null)) {
                                    /* コールバックパラメータを取得 */
                                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                                    // Each relay server started above was given the relay host
                                    // name (not the looked-up address) and one broker DDNS port.
                                    // The entry at index i of localPorts belongs to DDNS port i.
                                    callbackParam.code = CLibConstats.CLIB_ST_STANDBY;
                                    callbackParam.pinCode = _pinCode;
                                    callbackParam.routing = 2;
                                    callbackParam.object = localPorts;
                                    // Standby is the last status on the DDNS path; from here the
                                    // application connects to the listed local ports.
                                    _initParam.callback.callbackCLibStatus(callbackParam);
                                }
                            }
                        }
                    }
                    /* Direct 接続処理 */
                    else if (route.startsWith("DIRECT")) {
                        /* Direct接続ポート情報が無い */
                        if (_brokerRouteInfo.getDirectPorts() == null) {
                            /* エラーをCallback */
                            /* コールバック取得出来たなら */
                            if ((_initParam.callback != null)) {
                                /* コールバックパラメータを取得 */
                                CLibCallbackParam callbackParam = new CLibCallbackParam();
                                // DIRECT needs the broker's direct port list. Without it, a broker
                                // error with routing 1 is reported and the core disconnects.
                                callbackParam.code = CLibConstats.CLIB_ERR_BROKER;
                                callbackParam.pinCode = _pinCode;
                                callbackParam.routing = 1;
                                _initParam.callback.callbackCLibError(callbackParam);
                            }
                            /* Disconnectイベント発行 */
                            if (_listener != null) {
                                _listener.touDisconnect(_pinCode);
                            }
                        } else {
                            /* コールバック取得出来たなら */
                            if ((_initParam.callback != null)) {
                                /* コールバックパラメータを取得 */
                                CLibCallbackParam callbackParam = new CLibCallbackParam();
                                // The DIRECT path does no DNS lookup. Route-finished is reported
                                // here, before any relay server is started.
                                callbackParam.code = CLibConstats.CLIB_ST_BROKER_GET_ROUTE_FINISHED;
                                callbackParam.pinCode = _pinCode;
                                callbackParam.routing = 1;
                                callbackParam.object = info.getMethods();
                                // The status object is the same method list reported on the DDNS
                                // and P2P paths.
                                _initParam.callback.callbackCLibStatus(callbackParam);
                            }
                            /* ローカルでのポートリスト */
                            ArrayList<Integer> localPorts = new ArrayList<>();

                            /* ローカルDDNS処理を渡されたポート数実施 */
                            for (int i = 0; i < _brokerRouteInfo.getDirectPorts().size(); i++) {
                                /* ポート取得 */
                                int port = _brokerRouteInfo.getDirectPorts().get(i);
                                /* 新規サーバ作成 */
                                DdnsServer server = DdnsServer.createServer(
                                        51200,
                                        _initParam,
                                        _pinCode,
                                        1);
                                /* リレーサーバ情報をセットする */
                                server.setRelayInfo(_brokerRouteInfo.getDirectAddress(), port);
                                /* サーバ起動する */
                                server.startServer();
                                /* ポートを保存する */
                                localPorts.add(server.getPortNo());
                                /* 管理リストに追加する */
                                _ddnsServerList.add(server);
                            }
                            /* コールバック取得出来たなら */
                            if ((_initParam.callback != null)) {
                                /* コールバックパラメータを取得 */
                                CLibCallbackParam callbackParam = new CLibCallbackParam();
                                // Each server here was given the broker's direct address and one
                                // direct port; standby reports routing 1 with the local ports in
                                // the order of the broker's list.
                                callbackParam.code = CLibConstats.CLIB_ST_STANDBY;
                                callbackParam.pinCode = _pinCode;
                                callbackParam.routing = 1;
                                callbackParam.object = localPorts;
                                _initParam.callback.callbackCLibStatus(callbackParam);
                            }
                        }
                    }
                    /* p2p 接続処理 */
                    else if (route.startsWith("P2P")) {
                        /* コールバック取得出来たなら */
                        if ((_initParam.callback != null)) {
                            /* コールバックパラメータを取得 */
                            CLibCallbackParam callbackParam = new CLibCallbackParam();
                            // P2P needs a second broker round trip. Route-finished is reported
                            // now, and the connect reply returns to this method as a
                            // BrokerConnectP2pInfo.
                            callbackParam.code = CLibConstats.CLIB_ST_BROKER_GET_ROUTE_FINISHED;
                            callbackParam.pinCode = _pinCode;
                            callbackParam.routing = 3;
                            callbackParam.object = info.getMethods();
                            _initParam.callback.callbackCLibStatus(callbackParam);
                        }
                        /* P2P接続のリクエストを実施する */
                        BrokerCommunication centerCommLib = BrokerCommunication.getInstance(
                                this,
                                _initParam.centerServerAddr,
                                _initParam.centerServerPort,
                                _initParam.encryptionScheme,
                                _initParam.communicationType);

                        // _stunInfo is non-null here, because run() sends the route request only
                        // after a successful STUN result.
                        centerCommLib.connectP2P(_pinCode, _stunInfo);
                    }
                }
                /* 上記以外の場合はエラーとする */
                else {
                    /* エラーをCallbackする */
                    /* コールバック取得出来たなら */
                    if ((_initParam.callback != null)) {
                        /* コールバックパラメータを取得 */
                        CLibCallbackParam callbackParam = new CLibCallbackParam();
                        // A non-zero result code in the route reply is passed to the application
                        // as the error object, followed by a disconnect.
                        callbackParam.code = CLibConstats.CLIB_ERR_BROKER_GET_ROUTE;
                        callbackParam.pinCode = _pinCode;
                        callbackParam.object = info.getResultCode();
                        _initParam.callback.callbackCLibError(callbackParam);
                    }
                    /* Disconnectイベント発行 */
                    if (_listener != null) {
                        // No route is chosen and no server is started on this branch.
                        _listener.touDisconnect(_pinCode);
                    }
                }
            }
            /* 取得した接続情報がP2P確立情報の時の処理 */
            else if (data.getClass() == BrokerConnectP2pInfo.class) {
                /* Gateway情報に変換取得 */
                BrokerConnectP2pInfo info = (BrokerConnectP2pInfo) data;
                /* 結果コードが0以外（異常） */
                if (info.getResultCode() != 0) {
                    /* エラーをCallbackする */
                    /* コールバック取得出来たなら */
                    if ((_initParam.callback != null)) {
                        /* コールバックパラメータを取得 */
                        CLibCallbackParam callbackParam = new CLibCallbackParam();
                        // A non-zero P2P connect result is reported with routing 3 and the code as
                        // the error object; the core then disconnects without taking a bundle
                        // number.
                        callbackParam.code = CLibConstats.CLIB_ERR_BROKER_CONNECT_P2P;
                        callbackParam.pinCode = _pinCode;
                        callbackParam.routing = 3;
                        callbackParam.object = info.getResultCode();
                        _initParam.callback.callbackCLibError(callbackParam);
                    }
                    /* Disconnectイベント発行 */
                    if (_listener != null) {
                        _listener.touDisconnect(_pinCode);
                    }
                }
                /* 結果コードが0（正常） */
                else {
                    /* 接続情報を保存する */
                    _brokerP2pInfo = info;

                    /* 接続先アドレスをリレーサーバのホスト名で上書きする */
                    _brokerP2pInfo.setAddress("rl3-" + _pinCode + ".relay.example");

                    /* 接続完了を通知する */
                    /* コールバック取得出来たなら */
                    if ((_initParam.callback != null)) {
                        /* コールバックパラメータを取得 */
                        CLibCallbackParam callbackParam = new CLibCallbackParam();
                        // The status object is the port from the P2P reply; by now the reply's
                        // address already holds the relay host name set just above.
                        callbackParam.code = CLibConstats.CLIB_ST_BROKER_CONNECT_P2P_FINISHED;
                        callbackParam.pinCode = _pinCode;
                        callbackParam.routing = 3;
                        callbackParam.object = info.getPort();
                        _initParam.callback.callbackCLibStatus(callbackParam);
                    }

                    /* IPアドレスを取得 */
                    /* DDNSドメインをDNSルックアップする */
                    InetAddress address = null;
                    try {
                        // As on the DDNS path, the relay host name must resolve before a bundle
                        // number is taken. The bundle is then given the local port recorded by the
                        // STUN test.
                        address = InetAddress.getByName("rl3-" + _pinCode + ".relay.example");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    /* IPアドレスの取得は正常 */
                    if ((address != null)
                            && (address.getHostAddress() != null)
                            && (address.getHostAddress() != "")) {
                        /* 空いてる番号を取得 */
                        short freeNo = P2pCommonDataManager.getInstance().getBundleNo();
                        /* 空き番号が無い */
                        if (freeNo == -1) {
                            /* エラーをCallback */
                            /* コールバック取得出来たなら */
                            if (_initParam.getCallback() != null) {
                                /* コールバックパラメータを取得 */
                                CLibCallbackParam callbackParam = new CLibCallbackParam();
                                // getBundleNo returned -1, so no free bundle number is available.
                                // The P2P error carries the value 1 as its object, and the core
                                // disconnects.
                                callbackParam.setCode(CLibConstats.CLIB_ERR_P2P);
                                callbackParam.setPinCode(_pinCode);
                                callbackParam.routing = 3;
                                callbackParam.setObject(1);
                                _initParam.getCallback().callbackCLibError(callbackParam);
                            }
                            /* Disconnectイベント発行 */
                            if (_listener != null) {
                                // _bundle stays null on this path, so stop() has no bundle to shut
                                // down.
                                _listener.touDisconnect(_pinCode);
                            }
                        } else {
                            /* P2P接続管理インスタンス生成 */
                            _bundle = P2pBundle.createBundle(
                                    _initParam,
                                    freeNo,
                                    _pinCode,
                                    _brokerP2pInfo,
                                    _stunInfo.getLocalPort(),
                                    TouClientCore.this);
                            /* P2P接続管理インスタンスの生成が正常 */
                            if (_bundle != null) {
                                /* 接続処理実行 */
                                if (_bundle.start() == false) {
                                    /* 接続処理が失敗したのでインスタンス破棄 */
                                    if (_bundle != null) {
                                        // A bundle whose start() returns false is stopped and
                                        // cleared before the disconnect event, so stop() later
                                        // finds no bundle to stop.
                                        _bundle.stop();
                                    }
                                    _bundle = null;

                                    /* Disconnectイベント発行 */
                                    if (_listener != null) {
                                        // When start() succeeds, later failures of the bundle come
                                        // back through bundleDisconnect.
                                        _listener.touDisconnect(_pinCode);
                                    }
                                }
                            }
                        }
                    }
                    /* IPアドレスの取得が失敗 */
                    else {
                        /* エラーをCallback */
                        /* コールバック取得出来たなら */
                        if ((_initParam.callback != null)) {
                            /* コールバックパラメータを取得 */
                            CLibCallbackParam callbackParam = new CLibCallbackParam();
                            // A relay host that does not resolve gives a domain error with routing
                            // 3 and a disconnect, and no bundle number is taken.
                            callbackParam.code = CLibConstats.CLIB_ERR_DOMAIN;
                            callbackParam.pinCode = _pinCode;
                            callbackParam.routing = 3;
                            _initParam.callback.callbackCLibError(callbackParam);
                        }
                        /* Disconnectイベント発行 */
                        if (_listener != null) {
                            _listener.touDisconnect(_pinCode);
                        }
                    }
                }
            }
        }
    }

    /**
     * アプリログ処理（Broker）のスレッド
     */
    protected class LogOutputThread extends Thread implements BrokerCommunication.BrokerResultListener {

        /* 生成時点のログデータ */
        private final HashMap<String, String> _threadNoteInfoMap = _noteInfoMap;

        /**
         * スレッド処理
         */
        @Override
        public void run() {
            // _threadNoteInfoMap was captured when this thread object was constructed, so a later
            // outputLog call that replaces _noteInfoMap does not change what this thread sends.
            super.run();
            /* ログ保存情報が存在する場合、Broker通信を行う */
            if (_threadNoteInfoMap != null) {
                /* Brokerに通信を行う */
                BrokerCommunication commLib = BrokerCommunication.getInstance(
                        this,
                        _initParam.centerServerAddr,
                        _initParam.centerServerPort,
                        _initParam.encryptionScheme,
                        _initParam.communicationType);

                // The reply comes back to this thread's onBrokerConnectFinish. Only failures reach
                // the application; a successful send produces no callback.
                commLib.notesNotification(_pinCode, _threadNoteInfoMap);
            }
        }

        /**
         * Brokerとの通信完了時のコールバック処理
         *
         * @param result true（成功） / false (失敗）
         * @param data   通信結果データ　（BrokerNotesNotificationInfo）
         */
        @Override
        public void onBrokerConnectFinish(boolean result, Object data) {
            /* ログ送信失敗時、ログ送信失敗のコールバック通知を行う */
            if (result == false) {
                /* コールバック取得出来たなら */
                if ((_initParam.callback != null)) {
                    /* コールバックパラメータを取得 */
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    // Failures of the log exchange report a broker error but raise no disconnect,
                    // so the connection itself is unaffected.
                    callbackParam.code = CLibConstats.CLIB_ERR_BROKER;
                    callbackParam.pinCode = _pinCode;
                    _initParam.callback.callbackCLibError(callbackParam);
                }
            }
            /* 通信結果データが無い場合も失敗として通知する */
            else if (data == null) {
                /* コールバック取得出来たなら */
                if ((_initParam.callback != null)) {
                    /* コールバックパラメータを取得 */
                    CLibCallbackParam callbackParam = new CLibCallbackParam();
                    // Success without a payload is reported as the same broker error.
                    callbackParam.code = CLibConstats.CLIB_ERR_BROKER;
                    callbackParam.pinCode = _pinCode;
                    _initParam.callback.callbackCLibError(callbackParam);
                }
            }
            /* ログ送信に異常があるか確認する */
            else {
                /* Broker通信結果を変換する */
                if (data.getClass() == BrokerNotesNotificationInfo.class) {
                    // A payload of any other class is ignored without a callback.
                    BrokerNotesNotificationInfo info = (BrokerNotesNotificationInfo) data;
                    /* 通知コマンドの結果に異常があるか確認する */
                    if (info.getResultCode() != 0) {
                        /* コールバック取得出来たなら */
                        if ((_initParam.callback != null)) {
                            /* コールバックパラメータを取得 */
                            CLibCallbackParam callbackParam = new CLibCallbackParam();
                            // A non-zero notes result code is passed through as the error object.
                            callbackParam.code = CLibConstats.CLIB_ERR_BROKER_NOTES_NOTIFICATION;
                            callbackParam.pinCode = _pinCode;
                            callbackParam.object = info.getResultCode();
                            _initParam.callback.callbackCLibError(callbackParam);
                        }
                    }
                }
            }
        }
    }

    /**
     * 自クラス用リスナ
     */
    public interface TouClientCoreEventListener {
        /* 切断通知イベント */
        void touDisconnect(String pinCode);
    }
}
