/*
 * Public entry point that keeps one TouClientCore per PIN code in a map and returns small integer
 * status codes. initialize resolves the server host names to IP text and stores the parameters
 * that every later core shares. connect creates and starts a core on the broker path or the local
 * path. disconnect stops one core, or all of them, on a helper thread that it joins. Cores report
 * disconnects back through touDisconnect, which runs the same disconnect path.
 */
package jp.co.wellavio.touclientlibrary;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * TOUClientLibraryのクラス
 */
public class TouClientLibrary implements TouClientCore.TouClientCoreEventListener {
    static {
        /* HTTPのKeep-Aliveを無効にする */
        System.setProperty("http.keepAlive", "false");
        // System properties apply to the whole JVM; setting them in a static block turns
        // keep-alive off before any instance of this class exists.
        System.setProperty("https.keepAlive", "false");
    }

    /* 初期化パラメータ */
    protected CLibInitParam _initParam = null;

    /* PINコードをキーとしたTOUCore */
    protected HashMap<String, TouClientCore> _coreMap = new HashMap<String, TouClientCore>();

    /**
     * Performs the stop-and-remove work for disconnect, which joins the thread, so the caller
     * still blocks until it finishes.
     */
    private class DisconnectThread extends Thread {
        protected String _pinCode = null;

        /**
         * @param pinCode 切断するPINコード（nullまたは空の場合は全て切断する）
         */
        public DisconnectThread(String pinCode) {
            this._pinCode = pinCode;
        }

        /***
         * スレッド処理
         */
        @Override
        public void run() {
            super.run();

            /* キー指定が無い場合は保持する全Coreを解放する */
            /* キー指定がある場合は対象のものをdisconnectする */
            if (this._pinCode == null || this._pinCode.isEmpty()) {
                /* 保持する全Coreを解放する（削除しながら回すためキーを複製する） */
                for (String key : new ArrayList<>(_coreMap.keySet())) {
                    // The keys are copied one line above, because removing entries while iterating
                    // the live keySet would throw ConcurrentModificationException.
                    TouClientCore core = _coreMap.get(key);
                    if (core != null) {
                        core.stop();
                    }
                    /* 管理リストから該当データを削除します */
                    _coreMap.remove(key);
                }
            } else {
                /* 該当Coreを取得 */
                TouClientCore core = _coreMap.get(this._pinCode);
                if (core != null) {
                    /* 接続停止処理 */
                    core.stop();
                }
                /* 管理リストから該当データを削除します */
                _coreMap.remove(this._pinCode);
            }
        }
    }

    /**
     * TOU初期化 : CLibInitParamクラスを受け取って、ライブラリが利用するサーバアドレスの設定等をする。
     * @param param
     * @return
     */
    public int initialize(CLibInitParam param) {
        /* アドレスをIPに変換する */
        try {
            if (param == null) {
                // A null param returns 1 before _initParam is assigned, so parameters stored by an
                // earlier successful initialize stay in effect.
                return 1;
            }
            // Both addresses are replaced with resolved IP text. If the center address fails to
            // resolve, the STUN lookup is skipped too, and the parameters are still stored and 0
            // is returned.
            param.setCenterServerAddr(InetAddress.getByName(param.getCenterServerAddr()).getHostAddress());
            param.setStunServerAddr(InetAddress.getByName(param.getStunServerAddr()).getHostAddress());
        }
        catch (UnknownHostException e) {
        }

        /* Broker接続のパラメータ */
        _initParam = param;

        return 0;
    }

    /**
     * 接続開始　本体との接続を開始。
     * @param pinCode
     * @return
     */
    public int connect(String pinCode) {
        /* 引数チェック */
        if (pinCode == null || pinCode.length() == 0) {
            // Return codes: 1 for a bad PIN, 2 for a PIN already connected, 3 for core creation
            // failure (here only a null _initParam, since the PIN was checked), and 0 once
            // started.
            return 1;
        }

        /* 指定PINの接続がすでにある */
        if (_coreMap.containsKey(pinCode) == true) {
            return 2;
        }

        /* 接続実行クラスを生成する */
        TouClientCore core = TouClientCore.createTouClientCore(_initParam, pinCode, this);
        if (core == null) {
            return 3;
        }

        /* 接続実行 */
        core.start();

        /* 実行クラスをMapに保存する */
        _coreMap.put(pinCode,core);

        // 0 means the attempt has started, not that it succeeded; the outcome arrives through the
        // initParam callback.
        return 0;
    }

    /*
        接続開始　指定されたアドレス・ポートを使用したローカル接続
    */
    public int connect(String pinCode, String relayAddress, ArrayList<Integer> ports) {
        /* 引数チェック */
        if (pinCode == null || pinCode.length() == 0
                || relayAddress == null || relayAddress.length() == 0
                || ports == null || ports.size() == 0) {
            // The local connect also requires a relay address and a non-empty port list. It skips
            // STUN, UPnP and the broker, and the standby status is sent before this method
            // returns.
            return 1;
        }

        /* 指定PINの接続がすでにある */
        if (_coreMap.containsKey(pinCode) == true) {
            return 2;
        }

        /* 接続実行クラスを生成する */
        TouClientCore core = TouClientCore.createTouClientCore(_initParam, pinCode, this);
        if (core == null) {
            return 3;
        }

        /* 接続実行 */
        core.startLocalConnect(relayAddress, ports);

        /* 実行クラスをMapに保存する */
        _coreMap.put(pinCode,core);

        return 0;
    }

    /**
     * 接続解除 　現在接続している本体との接続を解除（PINコードがnullまたは空の場合は全て解除）
     * @param pinCode
     * @return
     */
    public int disconnect(String pinCode) {
        /* 引数チェック */
        if ((pinCode != null) && (pinCode.isEmpty() == false)) {
            // An unknown non-empty PIN returns 1; a null or empty PIN is accepted and disconnects
            // every core.
            if (_coreMap.containsKey(pinCode) == false) {
                return 1;
            }
        }

        /* 切断する */
        DisconnectThread disconnectThread = new DisconnectThread(pinCode);
        disconnectThread.start();
        try {
            // join makes disconnect synchronous. If the wait is interrupted, the exception is
            // printed and 0 is still returned.
            disconnectThread.join();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * 接続管理クラスからの切断通知
     *
     * @param pinCode
     */
    @Override
    public void touDisconnect(String pinCode) {
        /* disconnectを呼ぶ */
        disconnect(pinCode);
    }

    /*
        ログ記録 アプリ側で任意データをログ収集する。
    */
    public int log(String pinCode, String key, String value) {
        /* 引数チェック */
        if (pinCode == null || pinCode.length() == 0
                || key == null || key.length() == 0
                || value == null || value.length() == 0) {
            // Return codes: 1 for a missing argument, 2 for an unknown PIN, 3 for a local-mode
            // core, and 0 once the note has been handed to outputLog, whose broker exchange runs
            // asynchronously.
            return 1;
        }

        /* 指定PINに該当するTouClientCoreが無い場合 */
        if (_coreMap.containsKey(pinCode) == false) {
            return 2;
        }

        TouClientCore core = _coreMap.get(pinCode);
        /* ローカルモードはログは出力されない */
        if (core._localMode == true) {
            return 3;
        }

        /* ログ出力を行う */
        core.outputLog(key, value);

        return 0;
    }
}
