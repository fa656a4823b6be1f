/*
 * Builds a 132-byte request datagram and sends it three times over UDP. The default target is the
 * broadcast address on the default port, and the constructors can set both. Every public method
 * fills some fields and funnels into the ten-argument sendPacket, which has makeSendData write the
 * layout and send transmit it. The layout is command at 0, random bytes at 1 to 4, version at 7,
 * own MAC at 8, addresses at 14, 18 and 22, device MAC at 28, name at 34, password at 99 and the
 * signature at 115, the same offsets ReceivePacket decodes.
 */
package jp.wellavio.libmagicalfinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

public class SendPacket {

	static final int BUFSIZE = 132;
	static final int DEFAULT_PORT = 51065;
	/**
	 * Written at offset 115 of every packet; ReceivePacket only accepts replies that carry the
	 * same seven bytes there.
	 */
	static final String APFP_SIGNATURE = "IO-DATA";
	static final String APFP_SEND_DEV_NAME = "FROM-PC";
	static final int APF_DISCOVERY = 0;
	static final int APF_SETUP = 2;
	static final int APF_AUTH = 3;
	static final int APF_UNLOCK = 4;
	static final int APF_QUERY_ADVANCED_DATA = 0x08;
	int port;
	/**
	 * A broadcast target only works because send turns on SO_BROADCAST.
	 */
	String address = "255.255.255.255";

	/** Discovery to an address and port of the settings (the broadcast on a phone's network). */
	public SendPacket(final String _address, final int _port)
	{
		this(_port);
		this.address = _address;
	}

	public SendPacket(final int _port)
	{
		// Ports below 1024 fall back to the default, so 1023 gives 51065 and 1024 is kept.
		if (_port >= 1024) {
			this.port = _port;
		} else {
			this.port = DEFAULT_PORT;
		}

	}

	public SendPacket()
	{
		this.port = DEFAULT_PORT;
	}

	public void sendPacket(final byte command, final byte reserved, final String selfMacAddr,
			final String setupNetwork, final String setupGateway, final String setupNetmask,
			final String devMacAddr, final String encodedPass, final String encodedDevName,
			final boolean locked) {
		// A fresh buffer for each call; makeSendData fills it in place.
		final byte[] sendByteData = new byte[BUFSIZE];

		makeSendData(sendByteData, command, reserved, selfMacAddr, setupNetwork, setupGateway,
				setupNetmask, devMacAddr, encodedPass, encodedDevName, locked);
		send(sendByteData);
	}

	public void sendPacket(final byte command, final String devMacAddr, final String encodedPass,
			final boolean locked) {
			// Every field without a parameter is null, so only the device MAC, password and flag
			// can reach the packet.
			sendPacket(command, (byte) 0, null, null, null, null, devMacAddr,
					encodedPass, null, locked);

	}

	public void sendPacket() // Discovery
	{
		// Command 0 with no MAC; makeSendData substitutes APFP_SEND_DEV_NAME for the name.
		sendPacket((byte) 0, null, null, false);
	}

	public void sendPacketPassword(final String newPass, final String devMac,
			final String selfMacAddr, final String encodedDevName, final boolean locked) { // Auth
		// selfMacAddr must be non-null, because set_Mac runs for APF_AUTH. newPass is written as
		// text only when locked is false, and must then be non-null.
		sendPacket((byte) APF_AUTH, (byte) 0, selfMacAddr, null, null, null, devMac,
				newPass, encodedDevName, locked);
	}

	public void sendPacketUnlock(final String pass, final String DevMac,
			final String selfMacAddr) { // Unlock
		// The name argument is null, but makeSendData forces APFP_SEND_DEV_NAME for unlock.
		sendPacket((byte) APF_UNLOCK, (byte) 0, selfMacAddr, null, null, null, DevMac,
				pass, null, false);
	}

	public void sendPacketQueryAdvancedData(final String pass,
			final String devMacAddr) {
		// Sets byte 27 and the device MAC, but no name or password: makeSendData writes a password
		// only for auth, unlock or setup.
		sendPacket((byte) APF_QUERY_ADVANCED_DATA, devMacAddr, pass, false);
	}

	public void sendPacketSetup(final byte RT_ID, final String addHead,
			final String addr, final String netmask, final String gateway,
			final String devMac, final String encodedPass, final String devName) { // Setup
		// The arguments travel by position, so netmask lands at offset 18 and gateway at 22. RT_ID
		// becomes byte 7, and encodedPass must be 32 hex characters.
		sendPacket((byte) APF_SETUP, RT_ID, addHead, addr, netmask, gateway,
				devMac, encodedPass, devName, false);
	}

	private byte[] makeSendData(final byte[] byttest, final byte command,
			final byte reserved, final String addHead, final String addr, final String netmask, final String gateway, // setting
			final String knownMacAddr, final String encodedPass, String encodedDevName,
			final boolean locked) {

		// the byte to send data
		byte[] sendByteData = byttest;

		// initialization
		for (int i = 0; i < BUFSIZE; i++) {
			// The buffer is zeroed first so every field a command leaves out is sent as zeros.
			sendByteData[i] = (byte) 0;
		}

		sendByteData[0] = command;

		// XID
		sendByteData = set_xid(sendByteData);

		// Set Version field
		sendByteData[7] = reserved;

		if (command == APF_SETUP || command == APF_AUTH || command == APF_UNLOCK) {
			sendByteData = set_Mac(sendByteData, addHead, 8);
		}
		// All three address writes depend on addr alone; a non-null addr with a null netmask or
		// gateway throws NullPointerException in split.
		if (command == APF_SETUP && addr != null) {
			sendByteData = set_addr(sendByteData, addr, 14);
		}
		if (command == APF_SETUP && addr != null) {
			sendByteData = set_addr(sendByteData, netmask, 18);
		}
		if (command == APF_SETUP && addr != null) {
			sendByteData = set_addr(sendByteData, gateway, 22);
		}

		if (command == APF_QUERY_ADVANCED_DATA || command == APF_SETUP) {
			sendByteData[27] = (byte) 0x50;
		}

		// Any command with a device MAC writes it at 28, regardless of the command.
		if (knownMacAddr != null) {
			sendByteData = set_Mac(sendByteData, knownMacAddr, 28);
		}

		// Discovery and unlock always carry APFP_SEND_DEV_NAME, whatever name the caller passed.
		if (command == APF_DISCOVERY || command == APF_UNLOCK) {
			encodedDevName = APFP_SEND_DEV_NAME;
		}

		if ((command == APF_DISCOVERY || command == APF_UNLOCK || command == APF_AUTH || command == APF_SETUP)
				&& encodedDevName != null) {
			sendByteData = setStringToByte(sendByteData, encodedDevName, 34);
		}

		// && binds tighter than ||, so this reads as (auth and not locked) or (unlock with a
		// password); an unlocked auth with a null password throws NullPointerException.
		if (command == APF_AUTH && !locked || command == APF_UNLOCK && encodedPass != null) {
			sendByteData = setStringToByte(sendByteData, encodedPass, 99);
		} else if (command == APF_SETUP && encodedPass != null) {
			sendByteData = set_Password(sendByteData, encodedPass, 99);
		}
		
		// signature
		sendByteData = setStringToByte(sendByteData, APFP_SIGNATURE, 115);

		return sendByteData;
	}

	private byte[] set_xid(final byte[] byteSetXid) {
		for (int i = 1; i < 5; i++) {
			final Random r = new Random();
			// nextInt(256) - 128 spans -128 to 127, so each of bytes 1 to 4 can take any value.
			byteSetXid[i] = (byte) (r.nextInt(256) - 128);
		}
		return byteSetXid;
	}

	private byte[] setStringToByte(final byte[] bytfield, final String strInput, final int field) {
		int i;
		// Copies one byte per character of strInput, in the platform charset, with no length
		// limit. A name longer than 65 characters runs past 98 into the password field, and
		// anything reaching past index 131 throws ArrayIndexOutOfBoundsException.
		final byte[] byttest = new byte[strInput.length()];
		final byte[] strInputByte = strInput.getBytes();

		for (i = 0; i < strInput.length(); i++) {
			bytfield[field + i] = strInputByte[i];
		}

		return bytfield;
	}

	private byte[] set_Mac(final byte[] bytfield, final String strInput, final int field) {
		String[] mac = new String[6];
		int i;

		// Accepts "aa:bb:cc:dd:ee:ff" or dot-separated groups; there must be six groups of two or
		// more hex digits. A string with neither separator leaves nulls and throws
		// NullPointerException.
		if (strInput.indexOf(':') >= 0) {
			mac = strInput.split(":");
		} else if (strInput.indexOf('.') >= 0) {
			mac = strInput.split("\\.");
		}

		for (i = 0; i < 6; i++) {
			bytfield[i + field] = StringtoByte(mac[i]);
		}

		return bytfield;
	}

	private byte[] set_Password(final byte[] bytfield, final String _pass_strInput, final int field) {
		int i = 0;

		// Reads exactly 32 hex characters into bytes 99 to 114, so "0A1B…" gives 0x0A, 0x1B; a
		// shorter string throws StringIndexOutOfBoundsException.
		for (i = 0; i < 16; i++) {
			bytfield[i + field] = StringtoByte(_pass_strInput.substring(i * 2, (i + 1) * 2));
		}

		return bytfield;
	}

	private byte[] set_addr(final byte[] bytfield, final String addrInput, final int field) {
		final String[] addr = addrInput.split("\\.");
		for (int i = 0; i < 4; i++) {
			// Each decimal part is narrowed to a byte, so "192" becomes -64, which is 0xC0 on the
			// wire; parts above 255 wrap.
			bytfield[i + field] = Integer.valueOf(addr[i]).byteValue();
		}
		return bytfield;
	}

	private byte StringtoByte(final String str) {
		// Parses only the first two characters as hex, for example "ff" gives 255, which becomes
		// (byte) -1.
		return (byte) Integer.parseInt(str.substring(0, 2), 16);
	}

	private void send(final byte[] data) {
		final InetSocketAddress isa = new InetSocketAddress(this.address, this.port);
		DatagramSocket ds = null;
		try {
			final DatagramPacket dp = new DatagramPacket(data, 0, data.length, isa);
			// A new socket for every call, always closed in finally; send failures are printed and
			// not passed to the caller.
			ds = new DatagramSocket();
			ds.setBroadcast(true);
			// The same datagram goes out three times back to back.
			ds.send(dp);
			ds.send(dp);
			ds.send(dp);

		} catch (final SocketException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} finally {
			if (ds != null) {
				ds.close();
			}
		}
	}
}
