/*
 * Carries SCSI command blocks to a USB drive using the USB mass storage Bulk-Only protocol over
 * the IodRUSBControlUtil library. open scans for the drive with SearchDrive, opens it and builds a
 * hardware id from the device descriptor, retrying the open once, then reads the highest LUN,
 * resets the transport and sets mOpenFlag. scsi_cds sends the 31-byte command wrapper, runs the
 * data phase, then reads and checks the 13-byte status wrapper, asking the library for a timeout
 * for each phase from the command bytes. close clears the flag, closes the device and ends RUSB,
 * which the constructor started.
 */
package com.evrenia.oddcore;

import android.content.Context;

import java.util.Arrays;

import jp.wellavio.lib.IodRUSBControl;
import jp.wellavio.lib.IodRUSBControlUtil;

//-------------------------------------------------------
// USB mass storage (Bulk-Only) transport over RUSB
//-------------------------------------------------------

public class UsbMassRUsb extends UsbMass {

	/**
	 * Phase selectors passed to GetRecommendedTimeout, not durations.
	 */
	private static final int CBW_TIMEOUT = 0;
	private static final int CSW_TIMEOUT = 2;
	private static final int DATA_TIMEOUT = 1;
	private static final String TAG = "CUsbMassRUsb";

	/**
	 * Used only by clear_halt; the bulk reads and writes address the device with 0 instead.
	 */
	private int IN_PIPE = 0x81;
	private int OUT_PIPE = 0x02;
	private IodRUSBControlUtil rusb = null;
	private Context mContext;
	
	//------------------------------------
	// Constructor
	//------------------------------------
	public UsbMassRUsb(Context context) {
		// RUSB setting
		IodRUSBControl.rusb_init();
		rusb = new IodRUSBControlUtil();
		mContext = context;
	}

	//------------------------------------
	// member
	//------------------------------------
	private boolean mOpenFlag = false;
	/**
	 * Filled by setHardwareId during open; it stays null when the descriptor read fails, and
	 * getHardwareId returns it unchanged.
	 */
	private String mHardwareId = null;

	//------------------------------------
	// open device
	//------------------------------------
	@Override
	public void open(String drive, String [] listSupDev, String [] listSuppFwDev) throws OddException {
		int ret = 0;
		boolean retryFlag = false;

		// The target comes from SearchDrive's scan; an empty id throws NoDrive.
		String target_id = new SearchDrive(mContext).scan();
		
		if (target_id.isEmpty()) {
			// Not found
			android.util.Log.e(TAG, "Target not found");
			throw new OddException(OddException.OddReason.NoDrive);
		}

		// open loop (one retry when the hardware id can't be read)
		do{
			// close dev
			rusb.close();
			
			// open dev
			ret = rusb.open(target_id);
			
			// failed?
			if(ret == 0) {
				// A return of 0 from rusb.open is treated as failure.
				android.util.Log.e(TAG, "openDevice failed");
				throw new OddException(OddException.OddReason.OpenFail);
			}

			// Clearing the id first lets the null test below detect a failed descriptor read on
			// this pass.
			mHardwareId = null;
			setHardwareId();

			// retry or not
			if(mHardwareId == null){
				// First missing id: CheckConnection(2, 10000) runs, -4 throws AlreadyUsed,
				// otherwise the loop closes and reopens once. Second missing id:
				// CheckConnection(3, 10000) runs and OpenFail is thrown.
				if(retryFlag == false){
					// retry flow
					retryFlag = true;

					// check connection
					int retCheck = rusb.CheckConnection(2, 10000);
					if(retCheck == -4){
						// device busy
						throw new OddException(OddException.OddReason.AlreadyUsed);
					}
					continue;
				} else {
					// check connection
					rusb.CheckConnection(3, 10000);
					throw new OddException(OddException.OddReason.OpenFail);
				}
			}
			// Reached only once a hardware id has been read.
			break;
		}while(true);

		// Get Max LUN (assume zero)
		mMaxLUN = 0;
		
		byte[] data = new byte[1];
		// Same one-byte LUN query, with a 1000 timeout; a negative return or a byte outside 0-15
		// leaves mMaxLUN at 0.
		ret = rusb.control_msg( 0xa1,
            0xfe,
            0,
            0,
			data, data.length,
			 1000);

		if((ret >= 0) && (data[0] >= 0) && (data[0] <= 15)){
			mMaxLUN = data[0];
		}

		// reset
		reset();
		
		// Reached only when every step above succeeded.
		mOpenFlag = true;

	}

	@Override
	public String getHardwareId() {
		return mHardwareId;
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
		byte[] cbwdata = new byte[31];
		byte[] cswdata = new byte[13];
		int ret;
		// Top three bits of the second command byte, e.g. cds[1] = 0x40 gives LUN 2.
		int lun = cds[1] >> 5;
		int timeout;

		// clear cbwdata
		Arrays.fill(cbwdata, (byte) 0x00);

		// setup CBW
		cbwdata[0] = 0x55;
		cbwdata[1] = 0x53;
		cbwdata[2] = 0x42;
		cbwdata[3] = 0x43;
		// Bytes 4-7 form the tag the status wrapper must echo.
		cbwdata[4] = 0x11;
		cbwdata[5] = 0x22;
		cbwdata[6] = 0x33;
		cbwdata[7] = 0x44;
		// Little-endian length: 0x00010000 is written as 00 00 01 00.
		cbwdata[8] = (byte) ((sdata_len >> 0) & 0xff);
		cbwdata[9] = (byte) ((sdata_len >> 8) & 0xff);
		cbwdata[10] = (byte) ((sdata_len >> 16) & 0xff);
		cbwdata[11] = (byte) ((sdata_len >>24) & 0xff);
		cbwdata[12] = (byte) (iodir ? 0x80: 0x00);
		cbwdata[13] = (byte) lun;
		cbwdata[14] = (byte) cds_len;
		System.arraycopy(cds, 0, cbwdata, 15, cds_len);

		// send CBW
		timeout = rusb.GetRecommendedTimeout(CBW_TIMEOUT, cds);
		
		// A short write gets one reset and resend with the same timeout; a second failure throws
		// Communication.
		ret = rusb.bulk_write(0, cbwdata, cbwdata.length, timeout);
		if (ret != cbwdata.length) {
			android.util.Log.e(TAG, "CBW err 1(" + ret + ")");
			reset();
			ret = rusb.bulk_write(0, cbwdata, cbwdata.length, timeout);
		}
		if (ret != cbwdata.length) {
			android.util.Log.e(TAG, "CBW err 2(" + ret + ")");
			throw new OddException(OddException.OddReason.Communication);
		}

		// send or receive data
		int data_len = 0;
		if (sdata_len != 0) {
			// Recomputed for the data phase from the same command bytes.
			timeout = rusb.GetRecommendedTimeout(DATA_TIMEOUT, cds);

			if (iodir) {
				// read data
				ret = rusb.bulk_read(0, sdata, sdata_len, timeout);
				// On a negative read the IN halt is cleared and the status phase still runs.
				if (ret < 0) {
					android.util.Log.e(TAG, "DATA IN err 1(" + ret + ")");
					/* clear pipeerror */
					rusb.clear_halt(IN_PIPE);
					
					if (ret < 0) {
						android.util.Log.e(TAG, "DATA IN err 2(" + ret + ")");
					}
				}
				data_len = ret;
			} else {
				// write data
				ret = rusb.bulk_write(0, sdata, sdata_len, timeout);
				if (ret < 0) {
					android.util.Log.e(TAG, "DATA OUT err 1(" + ret + ")");
					/* clear pipeerror */
					rusb.clear_halt(OUT_PIPE);
					if (ret < 0) {
						android.util.Log.e(TAG, "DATA OUT err 2(" + ret + ")");
					}
				}
				data_len = ret;
			}
		}

		// receive CSW
		timeout = rusb.GetRecommendedTimeout(CSW_TIMEOUT, cds);

		// A failed status read clears the IN halt and retries once with the same timeout.
		ret = rusb.bulk_read(0, cswdata, cswdata.length, timeout);
		if (ret < 0) {
			android.util.Log.e(TAG, "[" + cds[0] + "] CSW err 1(" + ret + ")");
			/* clear pipeerror */
			rusb.clear_halt(IN_PIPE);
			ret = rusb.bulk_read(0, cswdata, cswdata.length, timeout);
		}
		// Anything but exactly 13 bytes resets and throws Communication.
		if (ret != cswdata.length) {
			android.util.Log.e(TAG, "CSW length error(" + ret + ")");
			reset();
			throw new OddException(OddException.OddReason.Communication);
		}

		// check signature
		if ((cswdata[0] != 0x55) || (cswdata[1] != 0x53) || (cswdata[2] != 0x42) || 
	   		(cswdata[3] != 0x53) || (cswdata[4] != cbwdata[4]) || (cswdata[5] != cbwdata[5]) ||
	   		(cswdata[6] != cbwdata[6]) || (cswdata[7] != cbwdata[7])){
			// The signature and the echoed tag must both match what was sent.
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

			// Statuses other than OK or NG count as phase errors and need a reset.
			reset();
			throw new OddException(OddException.OddReason.Communication);
		}
		// check residue
		int residue = ((((int) cswdata[11]) & 0xff) << 24) |
				((((int) cswdata[10]) & 0xff) << 16) |
				((((int) cswdata[9]) & 0xff) << 8) |
				((((int) cswdata[8]) & 0xff) << 0);
		// Bytes moved plus residue must equal the requested length; e.g. 4096 requested, 4000
		// moved, residue 96 passes.
		if (sdata_len != (data_len + residue)) {
			throw new OddException(OddException.OddReason.CommandFail);
		}

		// success
		return data_len;

	}

	/**
	 * Class reset with no data and a 1000 timeout; endpoint halts are cleared only when it
	 * succeeds, and it always returns 0.
	 */
	private int reset() {
		int ret;
		android.util.Log.d(TAG, "Bulk Reset");

		// reset to class
		ret = rusb.control_msg( 0x21,
            USB_MASS_BULK_RESET,
            0,
            0,
			(byte [])null, 0,
			1000);
		if (ret >= 0) {
			// clear pipe error
			rusb.clear_halt(IN_PIPE);
			rusb.clear_halt(OUT_PIPE);
		}
		return 0;
	}

	//------------------------------------
	// close device
	//------------------------------------
	@Override
	public void close() {
		// Clears the flag before closing the device and ending RUSB.
		mOpenFlag = false;
		rusb.close();
		IodRUSBControl.rusb_term();
		return;
	}

	// read the device descriptor and build the hardware id from VID/PID
	private void setHardwareId() {
		// Request type 0x80, request 6, value 0x0100 reads the 18-byte device descriptor.
		byte[] data2 = new byte[18];
		int retLen = rusb.control_msg( 0x80, 
			6,
			0x0100,
            0,
			data2, data2.length,
            1000);
        
        // Vendor and product ids are stored little-endian at offsets 8-9 and 10-11, so bytes 0x34,
        // 0x12 give VID 1234 and an id like USB\VID_1234&PID_ABCD.
        if (retLen >= 0) {
            String vid = String.format("%02X", data2[9]) + String.format("%02X", data2[8]);
            String pid = String.format("%02X", data2[11]) + String.format("%02X", data2[10]);
            mHardwareId = "USB\\" + "VID_" + vid + "&PID_" + pid;
        }
        
        return;
    }

	
	//------------------------------------
	// firmware update
	//------------------------------------
	@Override
	public boolean firmwareUpdate(byte[] fwImage){
		// No update is performed; this always returns false.
		return false;
	}
	@Override
	public boolean isEnableFirmwareUpdate(String outDir, String [] listSuppFwDev) {
		return true;
	}


	//------------------------------------
	// max transfer of frames
	//------------------------------------
	@Override
	public int numFrameMaxTransfer(){
		// Fixed limit returned to callers, different from the SXSDK transport's.
		return 0x37;
	}
	@Override
	public int numFrameAudioPlayback(){
		return 20;
	}
}
