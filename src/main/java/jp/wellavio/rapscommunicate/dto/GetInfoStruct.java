/*
 * Holds server information as a result code, a version, a fixed two-slot array of connection
 * entries and one product entry. The fields are package-private, so ServerInfoDto fills and reads
 * them directly.
 */
package jp.wellavio.rapscommunicate.dto;

public class GetInfoStruct {
	
	int result;
	String version;
	Connectinfo[] connectinfo = new Connectinfo[2];
	Productinfo product = new Productinfo();
	
	public class Connectinfo {
		public String protocol;
        public boolean fqdn;
        public String hostname;
        public int port;
	}
	
	public Connectinfo initConnectinfo() {
		return new Connectinfo();
	}
	
	public class Productinfo {
		public String name;
		public String series;
		public String firmversion;
	}
}
