/*
 * Holds one shared instance that keeps the connected TouClientLibrary and the registered device's
 * pincode so different parts of the app reach the same connection, and it builds the library's
 * init parameters. Callers store the library with setTouClientLibrary and the pincode with
 * setPincode. disconnectTouClientLibrary then passes whatever pincode was stored earlier to
 * disconnect and drops the library reference.
 */
package jp.wellavio.remotelinkfiles.rl3;

import android.content.Context;

import jp.co.wellavio.touclientlibrary.CLibEnum;
import jp.co.wellavio.touclientlibrary.CLibInitParam;
import jp.co.wellavio.touclientlibrary.TouClientLibrary;
import jp.co.wellavio.touclientlibrary.stun.StunTypes;
import jp.wellavio.remotelinkfiles.LogUtil;
import jp.wellavio.cdreco.R;

/**
 * RemoteLinkアプリ間で共有するためのデータ管理クラス。<br>
 * <p>
 * <UL>
 * <LI>変数mTouClientLib：RemoteLink3ライブラリ
 * <LI>変数mPincode：登録されたデバイスのピンコード
 * </UL>
 */
public class TouClientLibData {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    static private TouClientLibData mTouClientLibData = new TouClientLibData();

    private TouClientLibrary mTouClientLib = null;
    private String mPincode = null;

    private TouClientLibData() {
    }

    public static TouClientLibData getInstance() {
        return mTouClientLibData;
    }

    public TouClientLibrary getTouClientLibrary() {
        return mTouClientLib;
    }

    public void setPincode(String pincode) {
        mPincode = pincode;
    }

    public String getPincode() {
        return mPincode;
    }

    public void setTouClientLibrary(TouClientLibrary lib) {
        mTouClientLib = lib;
    }

    public void disconnectTouClientLibrary() {
        if (mTouClientLib == null) {
            return;
        }

        // A result of 0 is logged as success and any other value as failure. The reference is
        // cleared below in both cases, so after a failed disconnect a later call returns early.
        int result = mTouClientLib.disconnect(mPincode);
        if (result == 0) {
            LogUtil.d("TouClientLibData disconnect ok");
        } else {
            LogUtil.d("TouClientLibData disconnect fail");
        }
        mTouClientLib = null;
    }

    /**
     * 初期化情報の生成
     *
     * @param context アプリケーションコンテキスト
     * @return 生成結果
     */
    public CLibInitParam initParam(Context context) {
        // A new parameter object is built on each call and is not stored on the singleton.
        CLibInitParam param = new CLibInitParam();
        // stunサーバーアドレス設定
        param.setStunServerAddr("stun.server.example");
        // stunサーバーポート設定
        param.setStunServerPort(StunTypes.DEFAULT_STUN_PORT);
        // centerサーバーアドレス設定
        param.setCenterServerAddr("center.server.example");
        // The center port is read from an integer resource, so the Context passed in must resolve
        // this app's resources.
        param.setCenterServerPort(context.getResources().getInteger(R.integer.center_server_port));
        // 通信タイプ設定
        param.setCommunicationType(CLibEnum.CommunicationType.HTTPS);
        // 暗号化方式設定
        param.setEncryptionScheme(CLibEnum.EncryptionScheme.NONE);
        // プライオリティ設定
        param.setPriority(1);
        return param;
    }
}
