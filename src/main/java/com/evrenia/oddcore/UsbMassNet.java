/*
 * Carries SCSI command blocks to a USB drive using the USB mass storage Bulk-Only protocol, with
 * SXSDK doing the device search, control and bulk transfers. open must succeed before scsi_cds is
 * used: it finds and opens the drive, reads the highest LUN into mMaxLUN, runs a bulk reset and
 * only then sets mOpenFlag, which isvalid reports. Each scsi_cds call sends a 31-byte command
 * wrapper, runs the optional data phase, then reads and checks a 13-byte status wrapper, calling
 * reset on several transport failures. close clears the flag and releases SXSDK.
 */
package com.evrenia.oddcore;

import android.content.Context;

import java.util.Arrays;

//-------------------------------------------------------
// USB mass storage (Bulk-Only) transport over SXSDK
//-------------------------------------------------------

public class UsbMassNet extends UsbMass {

	private static final String TAG = "CUsbMassNet";
	/**
	 * USB_TIMEOUT covers the command wrapper and ordinary commands; the two longer values are
	 * picked per opcode in scsi_cds.
	 */
	private static final int USB_TIMEOUT = 10000;
	private static final int USB_TIMEOUT_DATA = 50000;
	private static final int USB_TIMEOUT_OPC = 60000;

	/**
	 * Endpoint addresses for BulkTransfer and ClearFeature; 0x81 has the direction bit set, so it
	 * is the device-to-host pipe.
	 */
	private int IN_PIPE = 0x81;
	private int OUT_PIPE = 0x02;
	private SXSDK sxsdk = null;
	
	//------------------------------------
	// Constructor
	//------------------------------------
	public UsbMassNet(Context context) {
		sxsdk = new SXSDK();
		// SDK initialization
		try{
			// Any exception from Initialize is ignored, so the object is built even when SXSDK
			// setup fails.
			sxsdk.Initialize();
		}
		catch(Exception e){
			// NOP
		}

	}

	/**
	 * Set only at the end of open, after the LUN query and reset, and cleared by close.
	 */
	private boolean mOpenFlag = false;

	//------------------------------------
	// open device
	//------------------------------------
	@Override
	public void open(String drive, String [] listSupDev, String [] listSuppFwDev) throws OddException {
		int ret = 0;

		// A non-zero Search result means the named drive was not found.
		ret = sxsdk.Search(drive);
		if (ret != 0) {
			// Not found Target 
			throw new OddException(OddException.OddReason.NoDrive);
		}

		ret = sxsdk.Open();
		if (ret != 0) {
			// -2 from Open is reported as AlreadyUsed; any other non-zero code becomes OpenFail.
			if (ret == -2) {
				android.util.Log.w(TAG, "Device is used");
				throw new OddException(OddException.OddReason.AlreadyUsed);
			} else {
				// Open Error
				android.util.Log.e(TAG, "openDevice failed");
				throw new OddException(OddException.OddReason.OpenFail);
			}
		}
		
		// Get Max LUN (assume zero)
		mMaxLUN = 0;
		
		// The class request fills one byte; mMaxLUN stays 0 unless the call returns 0 and the byte
		// lies in 0-15, the range a 4-bit LUN allows.
		byte[] data = new byte[1];
		ret = sxsdk.ControlTransfer( data, 0xa1, 
			0xfe,
			0,
            0);

		if(ret == 0 && (data[0] >= 0) && (data[0] <= 15)){
			mMaxLUN = data[0];
		}

		// reset
		reset();
		
		// Reached only when every step above succeeded, so any exception leaves the flag false.
		mOpenFlag = true;

	}
    // Get Hardware ID
    @Override
    public String getHardwareId(){
        return sxsdk.GetHardwareId();
    }
	
	// check flag
	@Override
	protected boolean isvalid(){
		return mOpenFlag;
	}

	//------------------------------------
	// Command Data Send
	//------------------------------------
	@Override
	protected int scsi_cds(byte[] cds, int cds_len, boolean iodir, byte[] sdata, int sdata_len) throws OddException {
		// Fixed Bulk-Only sizes: the command wrapper is 31 bytes and the status wrapper 13.
		byte[] cbwdata = new byte[31];
		byte[] cswdata = new byte[13];
		int data_len = 0;
		int ret;
		// The LUN is taken from the top three bits of the second command byte, e.g. cds[1] = 0x20
		// gives LUN 1.
		int lun = cds[1] >> 5;
		int timeout;

		// clear cbwdata
		Arrays.fill(cbwdata, (byte) 0x00);

		// setup CBW
		cbwdata[0] = 0x55;
		cbwdata[1] = 0x53;
		cbwdata[2] = 0x42;
		cbwdata[3] = 0x43;
		// Bytes 4-7 form the tag, which the device must echo in the status wrapper; the signature
		// check below compares it.
		cbwdata[4] = 0x11;
		cbwdata[5] = 0x22;
		cbwdata[6] = 0x33;
		cbwdata[7] = 0x44;
		// Transfer length in little-endian order: 512 is written as 00 02 00 00.
		cbwdata[8] = (byte) ((sdata_len >> 0) & 0xff);
		cbwdata[9] = (byte) ((sdata_len >> 8) & 0xff);
		cbwdata[10] = (byte) ((sdata_len >> 16) & 0xff);
		cbwdata[11] = (byte) ((sdata_len >>24) & 0xff);
		// 0x80 marks data flowing from the device (iodir true); 0 is used otherwise.
		cbwdata[12] = (byte) (iodir ? 0x80: 0x00);
		cbwdata[13] = (byte) lun;
		cbwdata[14] = (byte) cds_len;
		// The command block starts at offset 15, so up to 16 bytes fit the 31-byte buffer.
		System.arraycopy(cds, 0, cbwdata, 15, cds_len);

		// send CBW
		ret = sxsdk.BulkTransfer( cbwdata, cbwdata.length, 
			OUT_PIPE,
            USB_TIMEOUT);

		// A short write triggers one bulk reset and a single resend; a second failure throws
		// Communication.
		if (ret != cbwdata.length) {
			android.util.Log.e(TAG, "CBW err 1(" + ret + ")");
			reset();
			ret = sxsdk.BulkTransfer( cbwdata, cbwdata.length, 
				OUT_PIPE,
                USB_TIMEOUT);
		}
		if (ret != cbwdata.length) {
			android.util.Log.e(TAG, "CBW err 2(" + ret + ")");
			throw new OddException(OddException.OddReason.Communication);
		}

		// The opcodes tested below get USB_TIMEOUT_DATA, and 0x54 gets USB_TIMEOUT_OPC; all others
		// keep USB_TIMEOUT.
		timeout = USB_TIMEOUT;
		if ((cds[0] == (byte) 0xbe) || (cds[0] == (byte) 0x28)) {
			timeout = USB_TIMEOUT_DATA;
		}
		if (cds[0] == (byte) 0x2a) {
			timeout = USB_TIMEOUT_DATA;
		}
		if (cds[0] == (byte) 0x54) {
			timeout = USB_TIMEOUT_OPC;
		}

		// send or receive data
		if (sdata_len != 0) {
			if (iodir) {
				// read data
				ret = sxsdk.BulkTransfer( sdata, sdata_len, 
					IN_PIPE,
                    timeout);
				// On a negative result the halted IN endpoint is cleared and the code goes on to
				// the status phase instead of throwing.
				if (ret < 0) {
					android.util.Log.e(TAG, "DATA IN err 1(" + ret + ")");
					/* clear pipeerror */
					sxsdk.ClearFeature(IN_PIPE);

					if (ret < 0) {
						android.util.Log.e(TAG, "DATA IN err 2(" + ret + ")");
					}
				}
				data_len = ret;
			} else {
				// write data
				ret = sxsdk.BulkTransfer( sdata, sdata_len, 
					OUT_PIPE,
                    timeout);
				if (ret < 0) {
					android.util.Log.e(TAG, "DATA OUT err 1(" + ret + ")");
					/* clear pipeerror */
                    sxsdk.ClearFeature(OUT_PIPE);
					if (ret < 0) {
						android.util.Log.e(TAG, "DATA OUT err 2(" + ret + ")");
					}
				}
				data_len = ret;
			}
		}

		// receive CSW
		ret = sxsdk.BulkTransfer( cswdata, cswdata.length, 
			IN_PIPE,
            timeout);

		// A failed status read clears the IN halt and reads once more; the retry turns a plain
		// USB_TIMEOUT into 15000 and keeps longer timeouts as they were.
		if (ret < 0) {
			android.util.Log.e(TAG, "[" + cds[0] + "] CSW err 1(" + ret + ")");
			/* clear pipeerror */
            sxsdk.ClearFeature(IN_PIPE);
			ret = sxsdk.BulkTransfer( cswdata, cswdata.length, 
				IN_PIPE,
                timeout == USB_TIMEOUT ? 15000 : timeout);
		}
		// Anything but exactly 13 bytes resets the transport and throws Communication.
		if (ret != cswdata.length) {
			android.util.Log.e(TAG, "CSW length error(" + ret + ")");
			reset();
			throw new OddException(OddException.OddReason.Communication);
		}

		// check signature
		if ((cswdata[0] != 0x55) || (cswdata[1] != 0x53) || (cswdata[2] != 0x42) || 
	   		(cswdata[3] != 0x53) || (cswdata[4] != cbwdata[4]) || (cswdata[5] != cbwdata[5]) ||
	   		(cswdata[6] != cbwdata[6]) || (cswdata[7] != cbwdata[7])){
			// A wrong signature or a tag that differs from the one sent means the status does not
			// belong to this command.
			android.util.Log.e(TAG, "CSW signature error");
			reset();
			throw new OddException(OddException.OddReason.Communication);
		}

		// check bulk status
		if (cswdata[12] == USB_MASS_BULK_STATUS_OK) {
			/* success */
		} else if (cswdata[12] == USB_MASS_BULK_STATUS_NG) {
			/* command error */
			throw new OddException(OddException.OddReason.CommandFail);
		} else {
			/* phase error */
			android.util.Log.e(TAG, "[" + cds[0] + "] CSW bulk status : " + cswdata[12]);

			// Any status other than OK or NG is handled as a phase error and needs a reset; a
			// plain NG throws CommandFail without one.
			reset();
			throw new OddException(OddException.OddReason.Communication);
		}
		// check residue
		int residue = ((((int) cswdata[11]) & 0xff) << 24) |
				((((int) cswdata[10]) & 0xff) << 16) |
				((((int) cswdata[9]) & 0xff) << 8) |
				((((int) cswdata[8]) & 0xff) << 0);
		// Bytes moved plus the reported residue must equal the requested length: asking 2048 and
		// getting 2000 passes with residue 48, but throws CommandFail with residue 0.
		if (sdata_len != (data_len + residue)) {
			throw new OddException(OddException.OddReason.CommandFail);
		}

		// success
		return data_len;

	}

	/**
	 * Sends the class reset request (0x21, no data) and clears both endpoint halts only when it
	 * did not fail; it always returns 0.
	 */
	private int reset() {
		int ret;
		android.util.Log.d(TAG, "Bulk Reset");

		// reset to class
        ret = sxsdk.ControlTransfer( (byte [])null, 0x21, 
			USB_MASS_BULK_RESET,
			0,
            0);
		if (ret >= 0) {
			// clear pipe error
			sxsdk.ClearFeature(IN_PIPE);
			sxsdk.ClearFeature(OUT_PIPE);
		}
		return 0;
	}

	//------------------------------------
	// close device
	//------------------------------------
	@Override
	public void close() {
		mOpenFlag = false;
		sxsdk.Close();
		sxsdk.Uninitialize();
		return;
	}

	//------------------------------------
	// firmware update
	//------------------------------------
	@Override
	public boolean firmwareUpdate(byte[] fwImage){
		// No update is performed; this always returns false while isEnableFirmwareUpdate reports
		// true.
		return false;
	}
	@Override
	public boolean isEnableFirmwareUpdate(String outerDir, String [] listSuppFwDev) {
		return true;
	}


	//------------------------------------
	// max transfer of frames
	//------------------------------------
	@Override
	public int numFrameMaxTransfer(){
		// Fixed per-transport limits; the RUSB transport returns a different maximum.
		return 92;
	}
	@Override
	public int numFrameAudioPlayback(){
		return 20;
	}
}
