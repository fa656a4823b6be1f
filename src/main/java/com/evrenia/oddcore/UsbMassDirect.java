/*
 * Talks to a USB mass-storage drive directly through Android's USB host API, wrapping command
 * blocks in bulk-only transport wrappers. open() picks a device by matching the caller's
 * hardware-id string, claims its bulk-only interface and endpoints under a DriveExclusion lock,
 * and reads the max LUN. When the device matches a target list, open() also queries the drive's
 * model and firmware strings. Every command then passes through scsi_cds, which sends the command
 * wrapper, moves the data and checks the status wrapper, calling reset() to recover the pipe. The
 * firmware helpers build checksummed vendor commands on scsi_cds, and firmwareUpdate chains them;
 * all of this needs a successful open() first, and close() releases the connection and lock.
 */
package com.evrenia.oddcore;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evrenia.oddcore.OddException.OddReason;

import java.util.Arrays;

public class UsbMassDirect extends UsbMass {
	private static final String TAG = "UsbMassDirect";
	
	/**
	 * Obtained once in the constructor and used for enumeration, permission checks and opening the
	 * device.
	 */
	private UsbManager mManager;
	/**
	 * Non-null only between a successful open() and close(); isvalid() reports exactly this.
	 */
	private UsbDeviceConnection mConnection = null; 
	private UsbInterface mIntf = null;
	/**
	 * First IN and first OUT bulk endpoints of the claimed interface, chosen in open() by the
	 * direction bit of each endpoint address.
	 */
	private UsbEndpoint mInEp;
	private UsbEndpoint mOutEp;
	/**
	 * Held from open() until close(); decides whether open() may force-claim an interface that
	 * another claim already holds.
	 */
	private DriveExclusion mExclusion;
	
	private static final int USB_TIMEOUT 	= 10000;// 10 sec
	/**
	 * Longer limits picked per opcode in scsi_cds: 50 s for the data-heavy commands and 60 s for
	 * opcode 0x54.
	 */
	private static final int USB_TIMEOUT_DATA   = USB_TIMEOUT * 5;
	private static final int USB_TIMEOUT_OPC   = USB_TIMEOUT * 6;
	
	/**
	 * Set by open() to "USB\VID_xxxx&PID_xxxx" of the chosen device, even when it was matched by
	 * interface class.
	 */
	private String mHardwareId = null;
	/**
	 * Filled only by getDriveProperty; both must be non-empty for isEnableFirmwareUpdate to return
	 * true.
	 */
	private String mModelName = null;
	private String mFirmwareVersion = null;
	
	/**
	 * Guards firmwareUpdate against a second concurrent or nested call.
	 */
	private boolean mFirmwareUpdating = false;

	public UsbMassDirect(Context context) {
		mManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		mExclusion = new DriveExclusion(context,"USB");
	}

	@Override
	public void open(String hardwareId, String[] targetModels, String[] targetFw) throws OddException {
		UsbDevice device = null;
		boolean classStorage = false;
		String hid = "";
		// A device matches if hardwareId contains its formatted id, e.g. VID 0x1234 PID 0x5678
		// gives "USB\VID_1234&PID_5678", or if it contains a class token such as "USB\Class_08"
		// for one of the device's interfaces. The class check applies only to devices that declare
		// their class per interface.
		for (UsbDevice usbDevice : mManager.getDeviceList().values()) {
			hid = String.format("USB\\VID_%04X&PID_%04X", usbDevice.getVendorId(), usbDevice.getProductId());
			if (hardwareId.contains(hid)) {
				device = usbDevice;
				break;
			}
			if (usbDevice.getDeviceClass() == UsbConstants.USB_CLASS_PER_INTERFACE) {
				for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
					if (hardwareId.contains(String.format("USB\\Class_%02X", usbDevice.getInterface(i).getInterfaceClass()))) {
						device = usbDevice;
						break;
					}
					if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE) {
						// Remembers that some unmatched device had a mass-storage interface, so
						// the failure below reports NotSupportDrive instead of NoDrive.
						classStorage = true;
					}
				}
				if (device != null) {
					break;
				}
			}
		}
		if (device == null) {
			if (classStorage) {
				throw new OddException(OddReason.NotSupportDrive);
			} else {
				throw new OddException(OddReason.NoDrive);
			}
		}
		// The exception carries the device so the caller can request permission for it and retry
		// open().
		if (!mManager.hasPermission(device)) {
			OddException exception = new OddException(OddReason.DevicePermission);
			exception.device = device;
			throw exception;
		}

		mConnection = mManager.openDevice(device);
		if (mConnection == null) {
			Log.e(TAG, "openDevice failed");
			throw new OddException(OddReason.OpenFail);
		}

		mHardwareId = hid;
		
		mIntf = null;
		// Only a mass-storage interface using the bulk-only protocol is usable; without one, the
		// just-opened connection is closed and DeviceError is thrown.
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_MASS_STORAGE
					&& device.getInterface(i).getInterfaceProtocol() == USB_MASS_PROTOCOL_BULKONLY) {
				mIntf = device.getInterface(i);
				break;
			}
		}
		if (mIntf == null) {
			mConnection.close();
			mConnection = null;
			throw new OddException(OddReason.DeviceError);
		}
		
		mInEp = null;
		mOutEp = null;
		UsbEndpoint endpoint;
		for (int i = 0; i < mIntf.getEndpointCount(); i++) {
			endpoint = mIntf.getEndpoint(i);
			if ((endpoint.getAddress() & UsbConstants.USB_DIR_IN) == 0) {
				if (mOutEp == null) {
					mOutEp = endpoint;
				}
			} else {
				if (mInEp == null) {
					mInEp = endpoint;
				}
			}
		}
		if (mInEp == null || mOutEp == null) {
			mConnection.close();
			mConnection = null;
			throw new OddException(OddReason.DeviceError);
		}
		// The lock is attempted before claiming. If the normal claim fails, a forced claim is
		// tried only while this process holds the lock. Otherwise the drive counts as in use by
		// someone else.
		mExclusion.lock();
		if (mConnection.claimInterface(mIntf, false) == false) {			
			if (mExclusion.isLocked() && mConnection.claimInterface(mIntf, true) == false) {
				mConnection.close();					
				mConnection.releaseInterface(mIntf);
				mConnection = null;
				mExclusion.unlock();
				throw new OddException(OddReason.OpenFail);
			} else if(!mExclusion.isLocked()){
				mConnection.close();
				mConnection.releaseInterface(mIntf);
				mConnection = null;
				throw new OddException(OddReason.AlreadyUsed);
			}
		} else {
			// The claim succeeded but the first lock attempt did not; one retry is made, and a
			// second failure is only logged so the open still completes.
			if (!mExclusion.isLocked()) {
				if (!mExclusion.lock()) {
					Log.e(TAG, "CExclusion LOCK failed");
				}
			}
		}
		
		// Get Max LUN
		byte[] rary = new byte[1];
		// Class request reading one byte. The value is kept only when exactly one byte arrives and
		// it lies in 0..15; anything else, including a stalled request, leaves mMaxLUN at 0.
		if (mConnection.controlTransfer(USB_RECIP_INTERFACE | UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN, USB_MASS_BULK_GET_MAX_LUN, 0, mIntf.getId(), rary, 1, USB_TIMEOUT) == 1 &&
		    rary[0] >= 0 &&	rary[0] <= 15) {
			mMaxLUN = rary[0];
		} else {
			mMaxLUN = 0;
		}

		// Drive properties are read only for drives listed in the target tables, so mModelName and
		// mFirmwareVersion stay null for other devices.
		if (checkHardwareId(mHardwareId, targetModels, targetFw)) {
			getDriveProperty();
		}
	}
	
	@Override
	public String getHardwareId() {
		return mHardwareId;
	}

	@Override
	public boolean isEnableFirmwareUpdate(String hardwareId, String[] targetFwVersion) { 
    if (hardwareId == null) {
    	return false;
    }        
    if (mFirmwareVersion == null || mModelName == null || 
        mFirmwareVersion.length() == 0 || mModelName.length() == 0) {
      return false;
    }

		for (int i = 0; i < targetFwVersion.length; i++) {
			if (mModelName.equalsIgnoreCase(targetFwVersion[i])) {
				if (VersionCompare(mFirmwareVersion, hardwareId) > 0) {
					return true;
				} else {
					return false;
				}
			}
		}
		
		return false;
	}

	@Override
	protected boolean isvalid() {
		if (mConnection != null) {
			return true;
		}
		return false;
	}
	@Override
	public int numFrameAudioPlayback() {
		return 6;
	}
	@Override
	public int numFrameMaxTransfer() {
		return 6;
	}
	
	@Override
	protected int scsi_cds(byte[] cds, int cds_len, boolean data_in, byte[] data, int data_len) throws OddException {
		byte cbw[] = new byte[31];
		Arrays.fill(cbw, (byte) 0x00);		
		byte csw[] = new byte[13];
		Arrays.fill(csw, (byte) 0x00);

			// The LUN is taken from the top three bits of the second command byte, e.g. 0x40 >> 5
			// = 2.
			int lun = (cds[1] & 0xFF) >> 5;

			cbw[0] = (byte) 0x55; // signature
			cbw[1] = (byte) 0x53;
			cbw[2] = (byte) 0x42;
			cbw[3] = (byte) 0x43;
			
			// Fixed tag; the status wrapper must echo these four bytes or the command fails with
			// Communication.
			cbw[4] = (byte) 0x11; // Tag
			cbw[5] = (byte) 0x22;
			cbw[6] = (byte) 0x33;
			cbw[7] = (byte) 0x44;
			
			// Transfer length stored little-endian, e.g. 64 becomes 40 00 00 00 in bytes 8..11.
			cbw[8] = (byte) ((data_len >> 0) & 0xFF); 
			cbw[9] = (byte) ((data_len >> 8) & 0xFF);
			cbw[10] = (byte) ((data_len >> 16) & 0xFF);
			cbw[11] = (byte) ((data_len >> 24) & 0xFF);
			
			cbw[12] = (byte) ((data_in) ? 0x80 : 0x00);// IN
			cbw[13] = (byte) lun;
			cbw[14] = (byte) cds_len;
			System.arraycopy(cds, 0, cbw, 15, cds_len);
			
			int len;
			len = mConnection.bulkTransfer(mOutEp, cbw, cbw.length, USB_TIMEOUT);
			// A short or failed wrapper write gets one retry after a full reset(); a second
			// failure raises Communication.
			if (len != cbw.length) {
				Log.e(TAG, "CBW err 1(" + len + ")");
				reset();
				len = mConnection.bulkTransfer(mOutEp, cbw, cbw.length, USB_TIMEOUT);
			}
			if (len != cbw.length) {
				Log.e(TAG, "CBW err 2(" + len + ")");
				throw new OddException(OddReason.Communication);
			}

			int tx = 0;
			tx = USB_TIMEOUT;
			if (cds[0] == (byte)0xBE || cds[0] == (byte)0x28) {
				tx = USB_TIMEOUT_DATA;	// Read CD and Read(10)
			}
			if (cds[0] == (byte)0x2A) {
				tx = USB_TIMEOUT_DATA;	// WRITE
			}
			if (cds[0] == (byte)0x54) {
				tx = USB_TIMEOUT_OPC;	// Send OPC
			}			
			if (data_len != 0) {
				if (data_in) {
					len = mConnection.bulkTransfer(mInEp, data, data_len, tx);
					// On a failed IN read the endpoint gets a standard
					// CLEAR_FEATURE(ENDPOINT_HALT) request. len stays negative, so dataIn below
					// records the failure.
					if (len < 0) {
						Log.e(TAG, "DATA IN err 1(" + len + ")");
						int ret = mConnection.controlTransfer(
								0x02 | UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT,
								0x01, 0x0000, mInEp.getAddress(), null, 0, USB_TIMEOUT);
						if (ret < 0) {
							Log.e(TAG, "DATA IN err 2(" + ret + ")");
						}
					}
				} else {
					len = mConnection.bulkTransfer(mOutEp, data, data_len, tx);
					if (len < 0) {
						Log.e(TAG, "DATA OUT err 1(" + len + ")");
						len = mConnection.controlTransfer(0x02 | UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT, 0x01,
								0x0000, mOutEp.getAddress(), null, 0, USB_TIMEOUT);
						if (len < 0) {
							Log.e(TAG, "DATA OUT err 2(" + len + ")");
						}
					}
					// For OUT transfers the byte count is discarded; only the residue in the
					// status wrapper sets the returned length.
					len = 0;
				}
			} else {
				len = 0;
			}
			int dataIn = len;
			// The status uses the same timeout as the data phase, since the drive may still be
			// working on a long command.
			len = mConnection.bulkTransfer(mInEp, csw, csw.length, tx);
			if (len < 0) {
				Log.e(TAG, "[" + cds[0] + "] CSW err 1(" + len + ")");
				mConnection.controlTransfer(0x02 | UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT, 0x01, 0x0000,
						mInEp.getAddress(), null, 0, USB_TIMEOUT);
				// One retry after clearing the IN halt, with 15 s. If it still fails after an IN
				// transfer that delivered bytes, that byte count is returned without any status
				// check.
				len = mConnection.bulkTransfer(mInEp, csw, csw.length, USB_TIMEOUT + USB_TIMEOUT/2);
				if (len < 0) {
					Log.e(TAG, "[" + cds[0] + "] CSW err 2(" + len + ")");
					if (data_len != 0 && data_in == true && dataIn > 0) {
						Log.w(TAG, "force OK");
						return dataIn;
					}
				}
			}
			if (len != csw.length) {
				Log.e(TAG, "CSW length error(" + len + ")");
				reset();
				throw new OddException(OddReason.Communication);
			}

			if (!(csw[0] == (byte) 0x55 && csw[1] == (byte) 0x53 && csw[2] == (byte) 0x42 && csw[3] == (byte) 0x53 && csw[4] == cbw[4] && csw[5] == cbw[5]
					&& csw[6] == cbw[6] && csw[7] == cbw[7])) {
				Log.e(TAG, "CSW signature error");
				reset();
				throw new OddException(OddReason.Communication);
			}
			// A status of NG throws CommandFail without resetting, since the pipe is still in
			// step. Any other non-OK value resets and throws Communication.
			if (csw[12] != USB_MASS_BULK_STATUS_OK) {
				if (csw[12] == USB_MASS_BULK_STATUS_NG) {
					throw new OddException(OddReason.CommandFail);
				} else {
					Log.e(TAG, "[" + cds[0] + "] CSW bulk status : " + csw[12]);
					reset();
					throw new OddException(OddReason.Communication);
				}
			}
			// subtract the residue reported in the CSW
			data_len = data_len -
			((csw[11] & 0x000000FF) << 24 | 
			 (csw[10] & 0x000000FF) << 16 | 
			 (csw[9] & 0x000000FF) << 8 | 
			 (csw[8] & 0x000000FF) << 0);
			return data_len;
	}

	/**
	 * Recovers the pipe with a class-specific reset on the interface and clear-halt requests on
	 * both endpoints. It then drains the IN endpoint with 100 ms reads until one fails. The
	 * results of the control transfers are not checked, and the method returns 0.
	 */
	private int reset() {
		Log.d(TAG, "Bulk Reset");
		int len;
		len = mConnection.controlTransfer(USB_RECIP_INTERFACE | UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT, USB_MASS_BULK_RESET, 0, mIntf.getId(), null, 0,
				USB_TIMEOUT);
		len = mConnection.controlTransfer(0x02 | UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT, 0x01, 0x00, mInEp.getAddress(), null, 0,
				USB_TIMEOUT);
		len = mConnection.controlTransfer(0x02 | UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_OUT, 0x01, 0x00, mOutEp.getAddress(), null, 0,
				USB_TIMEOUT);

		// drain pending data from the IN endpoint
		byte tmp[] = new byte[100];
		while (true) {
			len = mConnection.bulkTransfer(mInEp, tmp, tmp.length, 100);
			if (len < 0) {
				break;
			}
		}
		return 0;
	}

	@Override
	public void close() {
		if (mConnection != null) {
			mConnection.close();
			mConnection.releaseInterface(mIntf);
			mConnection = null;
		}
		mExclusion.unlock();
	}

	@Override
	public boolean firmwareUpdate(byte[] buffer) {
		boolean retval = false;
		try {
			if (buffer == null || buffer.length <= 0) {
				return retval;
			}
			
			if (mFirmwareUpdating) {
				return false;
			}
			mFirmwareUpdating = true;

			long ICache = 0x40000;
			long ICacheLen = 0x20000; // 128KB
			long FlashLen = 0x10000; // 64KB
			long FlashOffset = 0x80000;

			int max_write_size_by_once = 1024 * 16; // 16KB
			int max_read_size_by_once = 1024 * 16; // 16KB
			// Only element 0 is read below, as the running write address that starts at ICache.
			long fw_addrs[] = {ICache,
					ICache + 1024 * 16 * 4, 
					ICache + 1024 * 16 * 8, 
					ICache + 1024 * 16 * 12, 
					ICache + 1024 * 16 * 16, 
					ICache + 1024 * 16 * 20};
			int img_size = buffer.length;
			int readFwLen = 0;
			// Both regions are erased before any write, with 500 ms pauses so the drive can settle
			// between commands.
			firmwareUpdateStart();

			if (firmwareErase(ICache, ICacheLen) < 0) {
				firmwareUpdateFinish();
				mFirmwareUpdating = false;
				return retval;
			}
			Thread.sleep(500);
			if (firmwareErase(FlashOffset, FlashLen) < 0) {
				firmwareUpdateFinish();
				mFirmwareUpdating = false;
				return retval;
			}
			Thread.sleep(500);
			// Writes in pieces of at most 16 KB and advances by the length the drive accepted. For
			// example, a 40000-byte image goes as 16384 bytes at 0x40000, 16384 at 0x44000, and
			// then 7232 at 0x48000.
			while (readFwLen != img_size) {
				if ((img_size - readFwLen) > max_write_size_by_once) {
					byte[] tmp = new byte[max_write_size_by_once];
					System.arraycopy(buffer, readFwLen, tmp, 0,
							tmp.length);
					int writeLen = firmwareWrite(tmp, tmp.length, fw_addrs[0]);
					// scsi_cds returns the requested length minus the residue, so zero or a
					// negative value aborts the update.
					if (writeLen <= 0) {
						firmwareUpdateFinish();
						mFirmwareUpdating = false;
						return retval;
					}
					readFwLen += writeLen;
					fw_addrs[0] += writeLen;
				} else {
					byte[] tmp = new byte[img_size - readFwLen];
					System.arraycopy(buffer, readFwLen, tmp, 0,
							tmp.length);
					int writeLen = firmwareWrite(tmp, tmp.length, fw_addrs[0]);
					if (writeLen <= 0) {
						firmwareUpdateFinish();
						mFirmwareUpdating = false;
						return retval;
					}
					readFwLen += writeLen;
					fw_addrs[0] += writeLen;
				}
				
				Thread.sleep(500);

				// A 16 KB read at the new write address follows each piece; only its success is
				// checked, not its contents.
				byte[] buf = new byte[max_read_size_by_once];
				Arrays.fill(buf, (byte) 0xFF);
				int ret = firmwareRead(buf, buf.length, fw_addrs[0]);
				if (ret < 0) {
					firmwareUpdateFinish();
					mFirmwareUpdating = false;
					return retval;
				}
				Thread.sleep(500);
			}
			
			// 256-byte header of 0xFF with the first four bytes set, written at the start of the
			// erased flash region after the image.
			byte M_FWH_NONVOL_HEAD[] = new byte[256];
			Arrays.fill(M_FWH_NONVOL_HEAD, (byte) 0xFF);
			M_FWH_NONVOL_HEAD[0] = 0x00;
			M_FWH_NONVOL_HEAD[1] = 0x00;
			M_FWH_NONVOL_HEAD[2] = (byte) 10;
			M_FWH_NONVOL_HEAD[3] = (byte) 20;

			if (firmwareWrite(M_FWH_NONVOL_HEAD, M_FWH_NONVOL_HEAD.length, FlashOffset) < 0) {
				firmwareUpdateFinish();
				mFirmwareUpdating = false;
				return retval;
			}
			Thread.sleep(500);
			
			if (firmwareUpdateFinish() < 0) {
				mFirmwareUpdating = false;
				return retval;
			}
			Thread.sleep(1000);
			// The drive is reset after finish, followed by a 10 s wait before reporting success;
			// driveReset's result is not checked.
			driveReset();
			Thread.sleep(10000);
			mFirmwareUpdating = false;
			retval = true;
		} catch (InterruptedException e) {
			mFirmwareUpdating = false;
			return retval;
		} finally {
			mFirmwareUpdating = false;
		}
		return retval;
	}

	/**
	 * Vendor read of 64 bytes. Bytes 0..15 become the model and bytes 16..31 the firmware text,
	 * with zero bytes skipped. Only a full 64-byte result fills them; a shorter one leaves the
	 * model empty and the version "IO_". On an exception both fields keep their old values and -1
	 * is returned.
	 */
	private int getDriveProperty() {
		byte[] cds = new byte[] {
				(byte) 0xD7,
				(byte) 0xA0,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x40,
				(byte) 0x37
			};
		byte[] data_byte = new byte[64];	// PRODUCT INFO[0:15] + FIRMWARE INFO[16:31]
		Arrays.fill(data_byte, (byte) 0x00);
		try {
			int result = scsi_cds(cds, cds.length, true, data_byte, data_byte.length);
			StringBuilder model = new StringBuilder();
			StringBuilder version = new StringBuilder();
			if (result > 0 && result == data_byte.length) {
				for (int i = 0; i <= 15; i++) {
					if (data_byte[i] != (byte) 0x00) {
						model.append((char) data_byte[i]);	// Prod Info
					}
				}
				for (int i = 16; i <= 31; i++) {
					if (data_byte[i] != (byte) 0x00) {
						version.append((char) data_byte[i]);	// Firm Info
					}
				}
			}
			mModelName = model.toString();
			mFirmwareVersion = String.format("IO_%s", version.toString());
			return result;
		} catch (OddException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Fixed vendor command with no data phase; an OddException is turned into -1, as in the other
	 * helpers below.
	 */
	private int firmwareUpdateStart() {
		byte[] cds = new byte[] {
				(byte) 0xD7,
				(byte) 0xAE,
				(byte) 0xFA,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x83
			};
		
		try {
			return scsi_cds(cds, cds.length, false, null, 0);
		} catch (OddException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private int firmwareUpdateFinish() {
		byte[] cds = new byte[] {
				(byte) 0xD7,
				(byte) 0xAE,
				(byte) 0xFB,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x00,
				(byte) 0x82
			};
		
		try {
			return scsi_cds(cds, cds.length, false, null, 0);
		} catch (OddException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Packs the address and length big-endian into bytes 3..10 and XORs bytes 0..10 into byte 11.
	 * For addr 0x40000 and len 0x20000 the XOR of D7 A1 00 00 04 00 00 00 02 00 00 is 0x70.
	 */
	private int firmwareErase(long addr, long len) {
		byte[] cds = new byte[] {
				(byte) 0xD7,
				(byte) 0xA1,
				0x00,
				(byte) ((addr >> 24) & 0xFF),
				(byte) ((addr >> 16) & 0xFF),
				(byte) ((addr >> 8) & 0xFF),
				(byte) (addr & 0xFF),
				(byte) ((len >> 24) & 0xFF),
				(byte) ((len >> 16) & 0xFF),
				(byte) ((len >> 8) & 0xFF),
				(byte) (len & 0xFF),
				0x00
			};
		byte checksum = 0;
		for (int i = 0; i < 11; i++) {
			checksum ^= cds[i];
		}
		cds[11] = checksum;
		
		try {
			return scsi_cds(cds, cds.length, false, null, 0);
		} catch (OddException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Same layout as firmwareErase. writeLen goes into the command block, but the transfer uses
	 * data.length; the caller passes equal values.
	 */
	private int firmwareWrite(byte[] data, int writeLen, long addr) {
		byte[] cds = new byte[] {
				(byte) 0xD7,
				(byte) 0xA2,
				0x00,
				(byte) ((addr >> 24) & 0xFF),
				(byte) ((addr >> 16) & 0xFF),
				(byte) ((addr >> 8) & 0xFF),
				(byte) (addr & 0xFF),
				(byte) ((writeLen >> 24) & 0xFF),
				(byte) ((writeLen >> 16) & 0xFF),
				(byte) ((writeLen >> 8) & 0xFF),
				(byte) (writeLen & 0xFF),
				0x00
			};
		byte checksum = 0;
		for (int i = 0; i < 11; i++) {
			checksum ^= cds[i];
		}
		cds[11] = checksum;
		
		try {
			return scsi_cds(cds, cds.length, false, data, data.length);
		} catch (OddException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Reads readLen bytes into data using the same checksummed address and length layout.
	 */
	private int firmwareRead(byte[] data, int readLen, long addr) {
		byte[] cds = new byte[] {
				(byte) 0xD7,
				(byte) 0xA3,
				0x00,
				(byte) ((addr >> 24) & 0xFF),
				(byte) ((addr >> 16) & 0xFF),
				(byte) ((addr >> 8) & 0xFF),
				(byte) (addr & 0xFF),
				(byte) ((readLen >> 24) & 0xFF),
				(byte) ((readLen >> 16) & 0xFF),
				(byte) ((readLen >> 8) & 0xFF),
				(byte) (readLen & 0xFF),
				0x00
			};
		byte checksum = 0;
		for (int i = 0; i < 11; i++) {
			checksum ^= cds[i];
		}
		cds[11] = checksum;
		
		try {
			return scsi_cds(cds, cds.length, true, data, readLen);
		} catch (OddException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private int driveReset() {
		byte[] cds = new byte[] {
				(byte) 0xD7,
				(byte) 0xAF,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x00,
				0x78
			};

		try {
			return scsi_cds(cds, cds.length, false, null, 0);
		} catch (OddException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Pairs targetModels[i] as pid with targetFw[i] as vid, strips a leading "0x", and compares
	 * case-insensitively. For example, "0x5678" and "0x1234" build "USB\VID_1234&PID_5678". Null
	 * arrays, unequal lengths, or any null entry reached before a match return false.
	 */
	private boolean checkHardwareId(String hardwareId, String[] targetModels, String[] targetFw) {
		String val, vid, pid;
		if (hardwareId == null || targetModels == null || targetFw == null) {
			return false;
		}
		if (targetModels.length != targetFw.length) {
			return false;
		}

		for (int i = 0; i < targetModels.length; ++i) {
			pid = targetModels[i];
			vid = targetFw[i];
			if (vid == null || pid == null) {
				return false;
			}
			if (pid.startsWith("0x")) {
				pid = pid.substring(2);
			}
			if (vid.startsWith("0x")) {
				vid = vid.substring(2);
			}
			val = "USB\\VID_" + vid + "&PID_" + pid;
			if (hardwareId.equalsIgnoreCase(val)) {
				return true;
			}
		}
		return false;
	}

}
