package jp.wellavio.rapscommunicate;

/**
 * Getfileのdisconnect処理用ResponseData
 * 
 * セッションを切断
 * 
 */
public class DisconnectResponseData extends CommonResponseData {
}
