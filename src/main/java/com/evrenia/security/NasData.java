package com.evrenia.security;

import java.io.Serializable;

/**
 * The NAS ("Box") the app saves to: its name and addresses and the login to it. Kept serialized
 * and encrypted in nassetting.dat (NasEncryptedWrapper).
 */
public class NasData implements Serializable {
	private static final long serialVersionUID = 1L;

	public String nasName;
	public String nasIp;
	public String macAddress;
	public String loginId;
	public String loginPw;
}
