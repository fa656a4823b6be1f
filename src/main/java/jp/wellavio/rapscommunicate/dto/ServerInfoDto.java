/*
 * Wraps server address, session ID and version together with a GetInfoStruct. Its setters fill the
 * struct's connection slots and product entry for the parser.
 */
package jp.wellavio.rapscommunicate.dto;

public class ServerInfoDto{
	
	private String server;//サーバーアドレス
	private String sessionid;//セッションID
	private String version;//RAPSバージョン
	private GetInfoStruct info = new GetInfoStruct();
	public String getServer() {
		return server;
	}
	public void setServer(String server) {
		this.server = server;
	}
	public String getSessionid() {
		return sessionid;
	}
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * i must be 0 or 1 because the slot array has length 2; any other value throws
	 * ArrayIndexOutOfBoundsException. Each call replaces the whole entry in that slot.
	 */
	public void setConnectInfo(int i, String protocol, boolean fqdn, String hostname, int port) {
		GetInfoStruct.Connectinfo connectinfo = info.initConnectinfo();
		connectinfo.protocol = protocol;
		connectinfo.fqdn = fqdn;
		connectinfo.hostname = hostname;
		connectinfo.port = port;
		info.connectinfo[i] = connectinfo;
	}
	
	/**
	 * Returns null for a slot that setConnectInfo has not filled yet.
	 */
	public GetInfoStruct.Connectinfo getConnectInfo(int i) {
		return info.connectinfo[i];
	}
	
	/**
	 * Writes into the one existing Productinfo object, so a reference obtained earlier from
	 * getProductInfo sees these values.
	 */
	public void setProductInfo(String name, String series, String firmversion) {
		info.product.name = name;
		info.product.series = series;
		info.product.firmversion = firmversion;
	}
	
	public GetInfoStruct.Productinfo getProductInfo() {
		return info.product;
	}
	
	public GetInfoStruct getGetInfo() {
		return info;
	}
	
}
