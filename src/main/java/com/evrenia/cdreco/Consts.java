package com.evrenia.cdreco;

/**
 * The USB drives whose model and firmware are read when opened (UsbMassDirect), which makes a
 * direct firmware update possible. Entry i of Device_Vids and entry i of Device_Pids name one drive.
 */
public final class Consts {
	public static final String[] Device_Vids = {
		"0x04BB", "0x04BB", "0x04BB", "0x04BB", "0x04BB", "0x04BB", "0x04BB",
		"0x04BB", "0x04BB", "0x04BB", "0x04BB", "0x04BB", "0x04BB", "0x18A5",
	};
	public static final String[] Device_Pids = {
		"0x022D", "0x022E", "0x0231", "0x0232", "0x0233", "0x0237", "0x0230",
		"0x0235", "0x0236", "0x0239", "0x023B", "0x023C", "0x0241", "0x0421",
	};

	private Consts() {
	}
}
