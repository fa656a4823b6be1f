/*
 * Gathers the settings the client library needs at initialization into a mutable bean with one
 * getter and setter per field. Unset fields keep sentinel values: null for the strings and the
 * callback, -1 for both ports and the priority. Encryption defaults to NONE and communication to
 * HTTPS. No setter validates its argument, so any range or null check happens wherever the object
 * is read.
 */
package jp.co.wellavio.touclientlibrary;

import jp.co.wellavio.touclientlibrary.CLibEnum.CommunicationType;
import jp.co.wellavio.touclientlibrary.CLibEnum.EncryptionScheme;

/**
 * クライアントライブラリ初期化時に必要なパラメータ群を保持するためのクラスです。
 * 
 */
public class CLibInitParam {

    /**
     * センタサーバアドレス
     */
    protected String centerServerAddr = null;
    
    /**
     * センタサーバポート番号
     */
    protected int centerServerPort = -1;
    
    /**
     * STUNサーバアドレス
     */
    protected String stunServerAddr = null;
    
    /**
     * STUNサーバポート番号
     */
    protected int stunServerPort = -1;
    
    /**
     * コールバックインターフェース
     */
    protected CLibCallback callback = null;
    
    /**
     * 優先度
     */
    protected int priority = -1;
    
    /**
     * 暗号化方式オプション
     */
    protected EncryptionScheme encryptionScheme = EncryptionScheme.NONE;
    
    /**
     * 通信方式オプション
     */
    protected CommunicationType communicationType = CommunicationType.HTTPS;

    /**
     * 端末種別
     */
    protected String termInfoKind = null;

    /**
     * OS種別
     */
    protected String termInfoOs = null;

    /**
     * その他端末情報
     */
    protected String termInfoOther = null;
    
    /**
     * @return センタサーバアドレス
     */
    public String getCenterServerAddr() {
        return centerServerAddr;
    }

    /**
     * centerServerAddrのセッター
     * @param centerServerAddr センタサーバアドレス　例：「center.example」
     */
    public void setCenterServerAddr(String centerServerAddr) {
        // Stored as given; a null or empty address is not rejected here.
        this.centerServerAddr = centerServerAddr;
    }

    /**
     * Returns -1 until setCenterServerPort is called, so a reader can tell an unset port from a
     * real one.
     */
    public int getCenterServerPort() {
        return centerServerPort;
    }

    /**
     * Accepts any int; no 0 to 65535 port range is enforced here.
     */
    public void setCenterServerPort(int centerServerPort) {
        this.centerServerPort = centerServerPort;
    }

    public String getStunServerAddr() {
        return stunServerAddr;
    }

    public void setStunServerAddr(String stunServerAddr) {
        this.stunServerAddr = stunServerAddr;
    }

    /**
     * Like the center server port, this reads -1 while unset.
     */
    public int getStunServerPort() {
        return stunServerPort;
    }

    public void setStunServerPort(int stunServerPort) {
        this.stunServerPort = stunServerPort;
    }

    public CLibCallback getCallback() {
        return callback;
    }

    /**
     * The callback receives both the error and status notifications declared by CLibCallback, and
     * stays null unless set.
     */
    public void setCallback(CLibCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns -1 when no priority has been set.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
    
    public EncryptionScheme getEncryptionScheme() {
        return encryptionScheme;
    }

    /**
     * Passing null replaces the NONE default with null, since nothing guards the argument.
     */
    public void setEncryptionScheme(EncryptionScheme encryptionScheme) {
        this.encryptionScheme = encryptionScheme;
    }
    
    public CommunicationType getCommunicationType() {
        return communicationType;
    }

    /**
     * Passing null likewise replaces the HTTPS default.
     */
    public void setCommunicationType(CommunicationType communicationType) {
        this.communicationType = communicationType;
    }
    

    /**
     * The three terminal info strings are independent and each starts as null.
     */
    public String getTermInfoKind() {
        return termInfoKind;
    }

    public void setTermInfoKind(String termInfoKind) {
        this.termInfoKind = termInfoKind;
    }

    public String getTermInfoOs() {
        return termInfoOs;
    }

    public void setTermInfoOs(String termInfoOs) {
        this.termInfoOs = termInfoOs;
    }

    public String getTermInfoOther() {
        return termInfoOther;
    }

    public void setTermInfoOther(String termInfoOther) {
        this.termInfoOther = termInfoOther;
    }
}
