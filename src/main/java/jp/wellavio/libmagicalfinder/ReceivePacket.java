/*
 * Listens for UDP discovery replies on one port from a background thread, for at most about nine
 * seconds. Only datagrams with a known reply code in byte 0 and the signature in bytes 115 to 121
 * are kept. From each accepted reply the thread decodes fixed byte offsets into ten strings,
 * appended to a list that getData exposes. receivePacket starts the thread, which opens the
 * socket, polls it in 500 ms slices and closes it on exit; stop sets a synchronized flag, joins
 * the thread and closes the socket. The outer object and the thread share recvSocket, which either
 * side may close.
 */
package jp.wellavio.libmagicalfinder;

import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

public class ReceivePacket {
	/**
	 * Longer datagrams are truncated to this size by DatagramPacket, and any reply shorter than
	 * 122 bytes is skipped, because the signature sits at offsets 115 to 121.
	 */
	static final int BUFSIZE = 132;
	static final int DEFAULT_PORT = 51065;
	/**
	 * The receive loop actually stops at WAIT_TIME - 1000, which is 9000 ms after the thread
	 * starts.
	 */
	static final int WAIT_TIME = 10000; // 10sec
	/**
	 * Of these codes, checkReply accepts only APF_REPLY and the ones ending in _REPLY;
	 * APF_DISCOVER, APF_SETUP, APF_AUTH and APF_UNLOCK are rejected.
	 */
	static final int APF_DISCOVER = 0;
	static final int APF_REPLY = 1;
	static final int APF_SETUP = 2;
	static final int APF_AUTH = 3;
	static final int APF_UNLOCK = 4;
	static final int APF_RR_REPLY = 5;
	static final int APF_RA_REPLY = 6;
	static final int APF_LANDISK_REPLY = 7;
	static final int APF_WAP_REPLY = 16;
	static final int APF_WRT_REPLY = 17;
	static final int APF_WCB_REPLY = 18;
	static final int APF_WRP_REPLY = 19;
	static final int APF_RT_REPLY = 20;
	static final int APF_NAS_REPLY = 21;
	static final int APF_IPCAM_REPLY = 22;
	static final int APF_STB_REPLY = 23;
	static final int APF_IPTUNER_REPLY = 24;
	static final int APF_VPNBOX_REPLY = 25;
	static final int APF_WIRED_DEVICE_REPLY = 26;
	static final int APF_WIFIODD_REPLY = 27;
	int port;
	DatagramSocket recvSocket;
	ServerThread thread = null;
	boolean isStop = false;

	/**
	 * The thread is only created here; no socket exists until openSocket or the thread's run is
	 * called.
	 */
	public ReceivePacket()
	{
		this.thread = new ServerThread(DEFAULT_PORT);
	}

	public ReceivePacket(final int port)
	{
		this.thread = new ServerThread(port);
	}

	@Override
	public void finalize() // Destructor
	{
		_closeSocket();
	}

	public boolean openSocket(final int port) {
		// If a socket is already open, port is ignored and true is returned. For example, after
		// openSocket(5000), a thread built for 51065 reuses the port-5000 socket.
		return _openSocket(port);
	}

	public void closeSocket() {
		_closeSocket();
	}

	public void receivePacket() {
		// Thread.start may be called only once, so a second call on the same object throws
		// IllegalThreadStateException; a new ReceivePacket is needed to listen again.
		this.thread.start();
	}

	public void stop() {
		// Blocks the caller until the thread ends, which usually takes no longer than one 500 ms
		// receive timeout after the flag is set.
		_threadInterrupt();
	}

	public ArrayList<String> getData() {
		// Returns the thread's own list, not a copy; the thread keeps appending to it while it
		// runs. Each accepted reply adds ten entries, so two replies give twenty.
		return this.thread.strList;
	}

	public boolean receiveStatus() {
		// Becomes true after the first accepted reply and is never reset.
		return this.thread.receiveFlag;
	}

	public boolean isThreadAlive() {
		return this.thread.isAlive();
	}

	private boolean _openSocket(final int port) {
		// A SocketException, such as a port already in use, returns false, and run then exits
		// without receiving.
		try {
			if (this.recvSocket == null) {
				this.recvSocket = new DatagramSocket(port);
			}
			return true;

		} catch (final SocketException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void _closeSocket() {
		// Called from both the caller's thread and the receive thread; the null check makes a
		// repeated close do nothing.
		if (this.recvSocket != null) {
			this.recvSocket.close();
			this.recvSocket = null;
		}
	}

	private synchronized boolean isServerThreadStop() {
		return this.isStop;
	}

	private synchronized void setServerThreadStop(final boolean stopFlag) {
		this.isStop = stopFlag;
	}

	private void _threadInterrupt() {
		// The flag is set before join so the loop ends at its next check. Join returns at once on
		// a thread that was never started, and the close afterwards also covers a socket opened
		// only through openSocket.
		setServerThreadStop(true);
		try {
			this.thread.join();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		_closeSocket();
	}

	private long getElapsedTime(final Date start) {
		final Date current = new Date();
		return current.getTime() - start.getTime();
	}

	class ServerThread extends Thread {
		int port;
		boolean receiveFlag = false;
		/**
		 * Entries come in groups of ten per reply: byte 5 as hex, the command in decimal, address,
		 * netmask, gateway, MAC, device name, device mode, password hex and lock flag hex.
		 */
		ArrayList<String> strList = new ArrayList<String>();

		public ServerThread(final int port) {
			this.port = port;
		}

		@Override
		public void run() {
			// One buffer serves every receive, so each field is decoded before the next packet
			// overwrites it.
			final byte[] stream = new byte[BUFSIZE];

			if (!_openSocket(this.port)) {
				return;
			}
			final DatagramPacket dp = new DatagramPacket(stream, BUFSIZE);
			final Date start = new Date();
			// Both exit conditions are checked only between receives, so the loop can run up to
			// one 500 ms timeout past the limit or past a stop request.
			while ((getElapsedTime(start) < WAIT_TIME - 1000) && !isServerThreadStop()) {
				try {
					// stop on the other thread can set recvSocket to null at any moment, hence the
					// checks before each use.
					if (recvSocket == null) {
						return;
					}
					// A short timeout makes receive return often enough for the stop flag to be
					// seen.
					recvSocket.setSoTimeout(500);
					if (recvSocket == null) {
						return;
					}
					recvSocket.receive(dp);
				} catch (final SocketTimeoutException ste) {
					// SocketTimeoutException is a subclass of InterruptedIOException, so this
					// handler must come first or every timeout would end the thread.
					if (isServerThreadStop()) {
						_closeSocket();
						return;
					}
					continue;
				} catch (final InterruptedIOException iioe) {
					iioe.printStackTrace();
					_closeSocket();
					return;
				} catch (final Exception ace) {
					// This also catches the SocketException that receive throws when stop closes
					// the socket from the other thread.
					_closeSocket();
					return;
				}

				// 115 + 7 is the end of the seven-byte signature field.
				if (dp.getLength() < 115 + 7) {
					continue;
				}
				final String signature = new String(stream, 115, 7);
				// Masking keeps codes above 127 positive; for example, byte 0x11 gives 17, which
				// is APF_WRT_REPLY.
				final int command = bytetoint(stream[0]);

				if (checkReply(command, signature)) {

					final String devName = bytetoString(stream[5]);
					this.strList.add(devName);
					final String strVer = String.valueOf(command);
					this.strList.add(strVer);
					// $addr
					final String addr0 = getAddr(stream[14], stream[15], stream[16], stream[17]);
					this.strList.add(addr0);
					// $netmask
					final String netmask = getAddr(stream[18], stream[19], stream[20], stream[21]);
					this.strList.add(netmask);
					// $gateway
					final String gateway = getAddr(stream[22], stream[23], stream[24], stream[25]);
					this.strList.add(gateway);
					// $macAddr
					final String macAddr = bytetoString(stream[28]) + ":" + bytetoString(stream[29]) + ":"
							+ bytetoString(stream[30]) + ":" + bytetoString(stream[31]) + ":" + bytetoString(stream[32])
							+ ":" + bytetoString(stream[33]);
					this.strList.add(macAddr);

					// Bytes 34 to 98 are decoded with the platform charset; String.trim later
					// strips the NUL padding, because it removes characters up to U+0020.
					final String getDevName = new String(stream, 34, 65);
					final ReturnStringValue devStrValue = splitDevName(getDevName, command);

					this.strList.add(devStrValue.strDevName);
					this.strList.add(devStrValue.strDevMode);

					String _pass = "";
					boolean allFF = true;
					// Turns the 16 bytes 99 to 114 into 32 hex characters; -1 is 0xFF as a signed
					// byte.
					for (int i = 99; i < 115; i++) {
						_pass += bytetoString(stream[i]);
						if (stream[i] != -1) {
							allFF = false;
						}
					}
					if (allFF) {
						// A field of all 0xFF bytes is replaced by this literal instead of
						// "FFFF…".
						_pass = "Base64-encorded-password";
					}
					this.strList.add(_pass);

					// lockFlag
					final String lockFlag = bytetoString(stream[7]);
					this.strList.add(lockFlag);

					this.receiveFlag = true;
				}
			}
			// Also runs when the time limit ends the loop normally.
			_closeSocket();
		}

		/**
		 * For APF_LANDISK_REPLY and APF_NAS_REPLY, the name is split at the first '@' or '?'. For
		 * example, "DISK@ABC" plus NUL padding gives name "DISK" and mode "ABC", and "DISK?X"
		 * gives mode "?X". Other commands keep the whole trimmed field as the name with an empty
		 * mode.
		 */
		private ReturnStringValue splitDevName(String strBuff, final int command) {

			final ReturnStringValue strValue = new ReturnStringValue();

			if (command == APF_LANDISK_REPLY || command == APF_NAS_REPLY) {
				if (strBuff.indexOf('@') >= 0 || strBuff.indexOf('?') >= 0) {
					String[] tmpStr;
					if (strBuff.indexOf('@') > -1) {
						tmpStr = strBuff.split("@");
						strValue.strDevMode = "";
					} else {
						tmpStr = strBuff.split("\\?");
						strValue.strDevMode = "?";
					}
					strValue.strDevName = tmpStr[0];
					strValue.strDevMode += tmpStr[1].trim();
				} else {
					strValue.strDevName = strBuff.trim();
					strValue.strDevMode = "";
				}
			} else {
				strValue.strDevName = strBuff.trim();
				strValue.strDevMode = "";
			}
			return strValue;

		}

		private class ReturnStringValue {
			String strDevName;
			String strDevMode;
		}

		private boolean checkReply(final int command, final String buf) {
			boolean commandReply = false;

			switch (command) {
			case APF_WRT_REPLY:
			case APF_WAP_REPLY:
			case APF_WCB_REPLY:
			case APF_WRP_REPLY:
			case APF_RR_REPLY:
			case APF_RA_REPLY:
			case APF_LANDISK_REPLY:
			case APF_RT_REPLY:
			case APF_NAS_REPLY:
			case APF_REPLY:
			case APF_IPCAM_REPLY:
			case APF_STB_REPLY:
			case APF_IPTUNER_REPLY:
			case APF_VPNBOX_REPLY:
			case APF_WIRED_DEVICE_REPLY:
			case APF_WIFIODD_REPLY:
				commandReply = true;
				break;
			default:
				commandReply = false;
				break;
			}
			// The code test and the signature must both pass; a known code with any other seven
			// bytes at 115 is rejected.
			if (commandReply && buf.equals("IO-DATA")) {
				commandReply = true;
			} else {
				commandReply = false;
			}

			return commandReply;
		}

		private String getAddr(final byte addr1, final byte addr2, final byte addr3, final byte addr4) {
			final String addrStr1 = String.valueOf(bytetoint(addr1));
			final String addrStr2 = String.valueOf(bytetoint(addr2));
			final String addrStr3 = String.valueOf(bytetoint(addr3));
			final String addrStr4 = String.valueOf(bytetoint(addr4));
			return addrStr1 + "." + addrStr2 + "." + addrStr3 + "." + addrStr4;
		}

		/**
		 * Always yields two uppercase hex digits, for example 0x0A gives "0A" and -1 gives "FF".
		 */
		private String bytetoString(final byte bByte) {
			final int iByte = bytetoint(bByte);
			final String sByte = Integer.toHexString(iByte).toUpperCase();
			if (sByte.length() == 1) {
				return "0" + sByte;
			}
			return sByte;
		}

		private int bytetoint(final byte byte0) {
			return byte0 & 0xFF;
		}

	}
}
