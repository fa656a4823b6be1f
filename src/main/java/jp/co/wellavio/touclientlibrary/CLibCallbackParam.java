/*
 * Carries one callback's data as public fields with accessors: a code, a routing value, a PIN code
 * and an extra object whose content depends on the code. Each field starts at 0 or null until it
 * is set, and pinCode has a setter but is read through its public field.
 */
package jp.co.wellavio.touclientlibrary;

/**
 * クライアントライブラリからコールバックで通知するパラメータ群を保持するためのクラスです。
 * 
 */
public class CLibCallbackParam {

    /**
     * 通知コード（10001 ポート通知、5xxxx エラーなど）
     */
    public int code = 0;

    /**
     * 経路（1 DIRECT、2 DDNS、3 P2P）
     */
    public int routing = 0;

    /**
     * PINコード
     */
    public String pinCode = null;

    /**
     * 付加情報（ポート一覧、経路一覧、詳細コードなど）
     */
    public Object object = null;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getRouting() {
        return routing;
    }

    public void setRouting(int routing) {
        this.routing = routing;
    }

    public void setPinCode(String pinCode) {
        this.pinCode = pinCode;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
