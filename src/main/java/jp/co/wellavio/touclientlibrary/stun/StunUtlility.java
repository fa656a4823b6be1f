/*
 * Shared STUN client helpers: NAT enum names for notifications, with null mapped to the Unknown
 * value, and the bytes of a CHANGE-REQUEST attribute.
 */
package jp.co.wellavio.touclientlibrary.stun;

/**
 * STUNクライアントの共通処理です。
 */
class StunUtlility
{
	/** CHANGE-REQUEST: IPアドレス変更フラグ */
	static final byte CHANGE_IP = 0x04;
	/** CHANGE-REQUEST: ポート変更フラグ */
	static final byte CHANGE_PORT = 0x02;

	private StunUtlility() {}

	/**
	 * NAT Behavior を通知用の文字列にします。
	 */
	static String natBehaviorToString( NatBehavior behavior )
	{
		return ( behavior == null ? NatBehavior.UnknownBehavior : behavior ).name();
	}

	/**
	 * NAT Filtering を通知用の文字列にします。
	 */
	static String natFilteringToString( NatFiltering filtering )
	{
		return ( filtering == null ? NatFiltering.UnknownFiltering : filtering ).name();
	}

	/**
	 * CHANGE-REQUEST アトリビュート（タイプ、長さ4、フラグ）を作成します。フラグは最後のバイトです。
	 */
	static byte[] createChangeRequest( boolean changeIp, boolean changePort )
	{
		// Eight bytes: the type big-endian in 0–1, length 4 in 2–3, then four value bytes; with
		// both flags true the last byte is 0x04 | 0x02 = 0x06.
		byte[] attribute = new byte[8];
		attribute[0] = (byte) ( StunTypes.STUN_ATTRIBUTE_CHANGEREQUEST >> 8 );
		attribute[1] = (byte) StunTypes.STUN_ATTRIBUTE_CHANGEREQUEST;
		attribute[3] = 4;
		attribute[7] = (byte) ( ( changeIp ? CHANGE_IP : 0 ) | ( changePort ? CHANGE_PORT : 0 ) );
		return attribute;
	}
}
