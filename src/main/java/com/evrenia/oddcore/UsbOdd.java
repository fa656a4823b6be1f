/*
 * Wraps one optical drive reached over one of three transports (a direct USB connection, a
 * UsbMassRUsb link or a UsbMassNet link) and turns each disc operation into a SCSI/MMC command
 * block passed to the shared UsbMass object's scsi method. open picks the transport and checks the
 * device with INQUIRY. UpdateDiscInfo then builds mDiscInfo, which readcds, getISRC, sendOPC and
 * the DVD branch of setWriteParam read. Every command method needs a successful open first, and
 * close releases the transport. setPidAndVid must be called before open for its ID lists to be
 * passed to the transport.
 */
package com.evrenia.oddcore;

import android.content.Context;
import android.util.Log;

import com.evrenia.oddcore.OddException.OddReason;

import java.util.regex.Pattern;

public class UsbOdd {
	//////////////////////////////////////////////////////////////////////
	public UsbOdd(Context ctx)
	{
		// The context is only kept here; open passes it to whichever transport it creates.
		mContext = ctx;
	}
	
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	private UsbMass mUsbmass = null;
	private Context mContext = null;
	/**
	 * Null until UpdateDiscInfo runs; every later call replaces it with a new DiscInfo built from
	 * the current transport.
	 */
	public DiscInfo mDiscInfo = null;
	
	//////////////////////////////////////////////////////////////////////
	public void open( String caDirectDevicePath, String _caNetDeviceDescription) throws OddException
	{
		// Set when the direct path reports NotSupportDrive. If no other transport opens, that
		// reason is reported in place of NoDrive.
		boolean isUnsupportedDevice = false;
		
		////
		if (caDirectDevicePath != null) {
			// Direct USB is tried first. A NoDrive or NotSupportDrive failure lets the network
			// transports be tried, and any other reason ends open at once. A half-opened transport
			// is closed in every failure case so mUsbmass is null again.
			try {
				mUsbmass = new UsbMassDirect(mContext);
				mUsbmass.open(caDirectDevicePath, mDrivePids, mDriveVids);
			}
			catch(OddException e) {
				if (mUsbmass != null) {
					mUsbmass.close();
					mUsbmass = null;
				}
				if (e.reason == OddReason.NotSupportDrive) {
					isUnsupportedDevice = true;
				}
				if (e.reason != OddReason.NoDrive && !isUnsupportedDevice) {
					throw e;
				}
			}
		}

		//////////////////////////////////////////////////////////////////////
		//UsbRemoteを優先
		if (mUsbmass == null && _caNetDeviceDescription != null) {
			// Tried only when the direct path left nothing open. Only AlreadyUsed is passed on;
			// any other failure falls through to the UsbMassNet attempt using the same description
			// string.
			try {
				mUsbmass = new UsbMassRUsb(mContext);
				mUsbmass.open(_caNetDeviceDescription, mDrivePids, mDriveVids);
			}
			catch(OddException e) {
				if (mUsbmass != null) {
					mUsbmass.close();
					mUsbmass = null;
				}
				if (e.reason == OddReason.AlreadyUsed)
					throw e;
			}
		}
		
		//////////////////////////////////////////////////////////////////////
		if (mUsbmass == null && _caNetDeviceDescription != null) {
			try {
				// Last transport tried. Here any reason other than NoDrive is thrown to the
				// caller.
				mUsbmass = new UsbMassNet(mContext);
				mUsbmass.open(_caNetDeviceDescription, mDrivePids, mDriveVids);
			}
			catch(OddException e) {
				if (mUsbmass != null) {
					mUsbmass.close();
					mUsbmass = null;
				}
				if (e.reason != OddReason.NoDrive )
					throw e;
			}
		}
		
		// Reached with null only when no transport opened, for example a null device path together
		// with a null network description.
		if (mUsbmass == null) {	//ここでnullだったらエラー..
			if (isUnsupportedDevice) { throw new OddException(OddReason.NotSupportDrive); }
			throw new OddException(OddReason.NoDrive);
		}
		
		//////////////////////////////////////////////////////////////////////
		//////////////////////////////////////////////////////////////////////
		//リモートドライブも、とりあえずODDかどうか調べる
		if (true) {
			// Six-byte INQUIRY asking for 96 bytes. A short reply, a non-CD/DVD device type or any
			// exception, including an OddException thrown by scsi, leaves open with NotODD and the
			// transport already closed.
			byte[] p = new byte[SCSI_INQUIRY_SIZE];
			byte[] cdb = new byte[12];
			try {
				cdb[0] = (byte)0x12;	// INQUIRY
				cdb[1] = 0;
				cdb[2] = 0;
				cdb[3] = 0;
				cdb[4] = (byte)p.length;
				cdb[5] = 0;
				int len = mUsbmass.scsi(cdb, 6, true, p, p.length);
				// A short answer counts as failure. A drive that returns only, say, 36 of the 96
				// bytes is rejected even though the type byte arrived.
				if (len < 0 || len < p.length) {
					Log.e(TAG, "Inquiry failed");
					throw new OddException(OddReason.NotODD);
				}
				// Only the low four bits of byte 0 are compared with the CD/DVD device type
				// constant.
				if ((p[0] & 0x0f) != UsbMass.SCSI_INQUIRY_TYPE_CDROM) {	// CD/DVD device
					Log.w(TAG, "This is not ODD");
					throw new OddException(OddReason.NotODD);
				}
			}
			catch(Exception e){
				// Every exception in this block, including the NotODD thrown just above, ends up
				// here and is rethrown as a fresh NotODD after closing.
				Log.e(TAG, "Inquiry failed");
				if (mUsbmass != null) {
					mUsbmass.close();
					mUsbmass = null;
				}
			throw new OddException(OddReason.NotODD);
			}
		}
	}

	/**
	 * Safe to call repeatedly; afterwards numFrameMaxTransfer and numFrameAudioPlayback report 0,
	 * and isNetUsb reports false.
	 */
	public void close() {
		if (mUsbmass != null) {
			mUsbmass.close();
			mUsbmass = null;
		}
	}
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	public void UpdateDiscInfo() throws OddException
	{
		// Must follow a successful open, since DiscInfo is built by querying the current
		// transport.
		mDiscInfo = new DiscInfo(mUsbmass);
	}
	
	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	public interface IOddCallback {
		/**
		 * readcds calls these per track. Open comes at the track's first sector, Read comes once
		 * or more with slices of the audio buffer, and Close comes at the last sector. A negative
		 * return from any of them makes readcds return -1, and Abort is called only when Read
		 * fails.
		 */
		int UsbcdOpen(CddaTrackInfo tracks);
		int UsbcdRead(CddaTrackInfo tracks, byte[] data, int offset, int len);
		int UsbcdClose(CddaTrackInfo tracks);
		int UsbcdAbort(CddaTrackInfo tracks);
	}

	
	/** Disk Sector名 **/
	public static final int CDDA_FRAMESIZE = 2352;
	public static final int CDDA_FRAMESIZE_Q = 2368;
	public static final int CD_FRAMESIZE = 2048;
	public static final int CD_MAXTRK = 100;

	/////
	private	static final String TAG = "UsbOdd";
	/**
	 * Allocation length placed in the INQUIRY command; open requires the full count back.
	 */
	private static final int SCSI_INQUIRY_SIZE = 96;	//default-length

	//////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////
	public int readcds(int f1st, int flast, IOddCallback callback, boolean isDryread) throws OddException
	{	
		// Reads audio tracks f1st..flast with READ CD (0xBE) and streams them to the callback. It
		// needs UpdateDiscInfo first, because mDiscInfo is read without a null check. It returns 0
		// when all tracks are delivered and -1 when a callback stops it.
		byte[] cdb = new byte[12];		

		if (mDiscInfo.hasCDDA() == false) {
			throw new OddException(OddReason.NoCDDA);
		}

		CddaInfo p = mDiscInfo.cddaInfo;
		// Indexes are zero-based into cddaInfo.tracks and must fall inside the first session;
		// anything else is a programming error, not a drive error.
		if (	(f1st < 0) || 
				(f1st > flast) ||
				( flast >= p.numSession1Track())) {
			throw new IllegalArgumentException();
		}
		
		//////
		int fsize = CDDA_FRAMESIZE;		
		// The whole range is read as one run of sectors from the first track's start to the last
		// track's end, so any gap between tracks is read too.
		int first = p.tracks[f1st].start;
		int last = p.tracks[flast].end;
		for ( ; first <= last; ) {
			int nframes = (last - first + 1);
			// Each pass reads at most the transport's transfer limit. With a limit of 27 frames
			// and a 100-sector range, the passes read 27, 27, 27 and 19 sectors.
			int readsize = Math.min(nframes, mUsbmass.numFrameMaxTransfer());
			
			///////
			byte[] audiobuf = new byte[ readsize * fsize ];
			// The starting sector is big-endian in bytes 2..5 and the sector count in bytes 6..8,
			// so counts above 24 bits would be truncated.
			cdb[0] = (byte)0xbe;
			cdb[1] = 0x00;
			cdb[2] = (byte)((first >> 24) & 0xff);
			cdb[3] = (byte)((first >> 16) & 0xff);
			cdb[4] = (byte)((first >> 8) & 0xff);
			cdb[5] = (byte)((first >> 0) & 0xff);
			cdb[6] = (byte)((readsize >> 16) & 0xff);
			cdb[7] = (byte)((readsize >> 8) & 0xff);
			cdb[8] = (byte)((readsize >> 0) & 0xff);
			cdb[9] = (byte)0x10;
			cdb[10] = (byte)0;
			cdb[11] = (byte)0;
			
			int len = 0; 
			try {
				len = mUsbmass.scsi(cdb, 12, true, audiobuf, audiobuf.length);
			}
			catch(OddException e){
				Log.e(TAG, "READCD err(" + e.reason + ")");
				// A rejected READ CD is reported as NoCDDA so callers treat it like a disc without
				// audio; transport errors keep their own reason.
				if (e.reason == OddReason.CommandFail) {
					throw new OddException(OddReason.NoCDDA);
				}
				throw e;
			}
			// Partial transfers are not retried; the whole read fails with DeviceError.
			if (len != audiobuf.length) {
				Log.d(TAG, String.format("READCD Shortage ... %d / %d", len, audiobuf.length));
				throw new OddException(OddReason.DeviceError);
			}

			////
			int prev_startlba = 0;
			// prev_startlba marks the first buffer sector not yet handed to the callback, so each
			// chunk is split at track boundaries. For example, if the current track ends at buffer
			// index 9 of a 27-sector buffer, the callback gets 10 sectors of it, then the next
			// track starts at index 10.
			for (int k = 0; k < readsize; k++ ) {
				int abslba = first + k;
				
				//////
				if (abslba == p.tracks[f1st].start) {
					// Open fires only when the sector is the current track's start, so a track
					// that began in an earlier chunk is not reopened.
					if (callback.UsbcdOpen(p.tracks[f1st]) < 0) {
						return -1;
					}	
				}
				// Data is flushed at the end of a track and at the end of each chunk, because the
				// buffer is reallocated on the next pass.
				if (abslba == p.tracks[f1st].end || k == (readsize-1)) {
					int ret = callback.UsbcdRead(
							p.tracks[f1st], 
							audiobuf,
							prev_startlba * fsize, 
							((k - prev_startlba + 1) * fsize) );
					if (ret < 0) {
						callback.UsbcdAbort(p.tracks[f1st]);
						return -1;
					}	
					prev_startlba = k + 1;
				}
				if (abslba == p.tracks[f1st].end) {
					if (callback.UsbcdClose(p.tracks[f1st]) < 0) {
						return -1;
					}
					// Advancing f1st makes the following sectors belong to the next track. Once
					// the last track closes, first passes last and the outer loop ends.
					f1st++;
				}
			}
			// The next pass starts right after the sectors just delivered.
			first += readsize;
		}
		////
		return 0;
	}
	////////////////////////////
	
	public void readcd(int sLba, int nFrames, byte[] buf) throws OddException
	{
		// Raw audio read into a caller buffer without callbacks. buf must hold nFrames × 2352
		// bytes; for example, 10 frames need 23520 bytes.
		byte[] cdb = new byte[12];
		int fsize = CDDA_FRAMESIZE;
		// Expected byte count; any other length returned by the transport is turned into
		// DeviceError.
		int size = nFrames * fsize;
		
		///////
		cdb[0] = (byte)0xbe;
		cdb[1] = 0x00;
		cdb[2] = (byte)((sLba >> 24) & 0xff);
		cdb[3] = (byte)((sLba >> 16) & 0xff);
		cdb[4] = (byte)((sLba >> 8) & 0xff);
		cdb[5] = (byte)((sLba >> 0) & 0xff);
		cdb[6] = (byte)((nFrames >> 16) & 0xff);
		cdb[7] = (byte)((nFrames >> 8) & 0xff);
		cdb[8] = (byte)((nFrames >> 0) & 0xff);
		cdb[9] = (byte)0x10;
		cdb[10] = (byte)0;
		cdb[11] = (byte)0;
		
		int len = 0; 
		try {
			len = mUsbmass.scsi(cdb, 12, true, buf, size);
		}
		catch(OddException e){
			Log.e(TAG, "READCD err(" + e.reason + ")");
			throw e;
		}

		if (len != size) {
			Log.d(TAG, String.format("READ Shortage ... %d / %d", len, size));
			throw new OddException(OddReason.DeviceError);
		}
	}

	//////////////////////////////////////////////////////////////////////
	/**
	 * DataTrackからの読み出し
	 */
	public void read(int sLba, int nFrames, byte[] buf) throws OddException
	{
		// READ(10) of 2048-byte data sectors. Only ten command bytes are sent, so the transfer
		// count that is sent comes from bytes 7..8 and is limited to 16 bits.
		byte[] cdb = new byte[12];
		int size = nFrames * CD_FRAMESIZE;

		///////
		cdb[0] = (byte)0x28;
		cdb[1] = 0x00;
		cdb[2] = (byte)((sLba >> 24) & 0xff);
		cdb[3] = (byte)((sLba >> 16) & 0xff);
		cdb[4] = (byte)((sLba >> 8) & 0xff);
		cdb[5] = (byte)((sLba >> 0) & 0xff);
		cdb[6] = (byte)((nFrames >> 16) & 0xff);
		cdb[7] = (byte)((nFrames >> 8) & 0xff);
		cdb[8] = (byte)((nFrames >> 0) & 0xff);
		cdb[9] = (byte)0x00;
		cdb[10] = (byte)0;
		cdb[11] = (byte)0;

		int len = 0; 
		try {
			len = mUsbmass.scsi(cdb, 10, true, buf, size);
		}
		catch(OddException e){
			Log.e(TAG, "READCD err(" + e.reason + ")");
			throw e;
		}

		if (len != size) {
			Log.d(TAG, String.format("READ Shortage ... %d / %d", len, size));
			throw new OddException(OddReason.DeviceError);
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	//	ステータス確認コマンド
	public void status() throws OddException
	{
		// TEST UNIT READY with no data phase; there is no return value, so only an OddException
		// from scsi signals a not-ready drive.
		byte[] cdb = new byte[6];
		cdb[0] = (byte)0x00;
		cdb[1] = 0x00;
		cdb[2] = (byte)0x00;
		cdb[3] = (byte)0x00;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)0x00;
		mUsbmass.scsi(cdb, 6, false, null, 0);
	}
	
	//////////////////////////////////////////////////////////////////////
	public void eject() throws OddException
	{
		// START STOP UNIT with LoEj set and Start clear, which asks the drive to open its tray.
		byte[] cdb = new byte[6];
		cdb[0] = (byte)0x1B;	// START STOP UNIT
		cdb[1] = 0x00;
		cdb[2] = (byte)0x00;
		cdb[3] = (byte)0x00;
		cdb[4] = (byte)0x02;
		cdb[5] = (byte)0x00;
		mUsbmass.scsi(cdb, 6, false, null, 0);
	}

	public void eraseStart( final boolean isFullErase ) throws OddException
	{
		// BLANK command for rewritable media. The flag chooses between the two erase types written
		// into byte 1, and the command is sent without waiting for completion here.
		byte[] cdb = new byte[12];
		cdb[0] = (byte)0xa1;
		cdb[1] = isFullErase ? (byte)0x10 : (byte)0x11;
		cdb[2] = 0x00;
		cdb[3] = 0x00;
		cdb[4] = 0x00;
		cdb[5] = 0x00;
		cdb[6] = 0x00;
		cdb[7] = 0x00;
		cdb[8] = 0x00;
		cdb[9] = 0x00;
		cdb[10] = 0x00;
		cdb[11] = 0x00;
		mUsbmass.scsi(cdb, 12, false, null, 0);
	}
	
	public int busyCheck() throws OddException
	{
		// Probes with a ten-byte command that has no data phase. The drive being ready gives 256,
		// and a Busy reason gives the value carried by the exception, so callers can poll until
		// 256.
		byte[] cdb = new byte[12];
		try {
			cdb[0] = (byte)0x51;
			cdb[1] = (byte)0x00;
			cdb[2] = (byte)0x00;
			cdb[3] = (byte)0x00;
			cdb[4] = (byte)0x00;
			cdb[5] = (byte)0x00;
			cdb[6] = (byte)0x00;
			cdb[7] = (byte)0x00;
			cdb[8] = (byte)0x00;
			cdb[9] = (byte)0x00;
			mUsbmass.scsi(cdb, 10, false, null, 0);
			return 256;
		}
		catch(OddException e) {
			if (e.reason == OddReason.Busy) {
				return e.value;
			}
			// Failures other than Busy propagate unchanged.
			throw e;
		}
	}

	public void ejectLock( boolean islock ) throws OddException
	{
			// PREVENT ALLOW MEDIUM REMOVAL: 1 in byte 4 blocks the eject button, 0 releases it.
			byte[] cdb = new byte[6];
			cdb[0] = (byte)0x1E;
			cdb[1] = (byte)0x00;
			cdb[2] = (byte)0x00;
			cdb[3] = (byte)0x00;
			cdb[4] = (byte)(islock ? 0x01 : 0x00);
			cdb[5] = (byte)0x00;
			mUsbmass.scsi(cdb, 6, false, null, 0);
	}

	public void sendOPC()
	{
		try {
			// Without UpdateDiscInfo nothing is sent; only the four recordable disc types listed
			// get the command.
			if (mDiscInfo == null)		return;
			
			//////////////////////////////////////////////////////////////////////
			switch(mDiscInfo.discType)
			{
			case CDR:
			case CDRW:
			case DVDR:
			case DVDPR:
			{
				byte[] cdb = new byte[10];
	
				// SEND OPC INFORMATION with byte 1 set to 0x01 and no parameter data.
				cdb[0] = (byte)0x54;
				cdb[1] = (byte)0x01;
				cdb[2] = (byte)0x00;
				cdb[3] = (byte)0x00;
				cdb[4] = (byte)0x00;
				cdb[5] = (byte)0x00;
				cdb[6] = (byte)0x00;
				cdb[7] = (byte)0x00;
				cdb[8] = (byte)0x00;
				cdb[9] = (byte)0x00;
				mUsbmass.scsi(cdb, 10, false, null, 0);
			} break;
			default:
				return;
			}
		}
		catch (OddException e) {
			// A failed OPC is only logged, so burning can still proceed with the drive's own
			// calibration.
			Log.w(TAG, "SEND OPC failed");
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public void write(long lba, int nframes, byte[] data, int frmsize) throws OddException
	{
		// WRITE(10): sends nframes × frmsize bytes from data starting at lba. Only the low 32 bits
		// of lba and the low 16 bits of nframes are encoded.
		byte[] cdb = new byte[10];
		int size = nframes * frmsize;
		
		cdb[0] = (byte)0x2a;
		cdb[1] = (byte)0;
		cdb[2] = (byte)((lba >> 24) & 0xff);
		cdb[3] = (byte)((lba >> 16) & 0xff);
		cdb[4] = (byte)((lba >> 8) & 0xff);
		cdb[5] = (byte)((lba >> 0) & 0xff);
		cdb[6] = 0;
		cdb[7] = (byte)((nframes >> 8) & 0xff);
		cdb[8] = (byte)((nframes >> 0) & 0xff);
		cdb[9] = 0;
		mUsbmass.scsi(cdb, 10, false, data, size);
	}

	/////////////////////////////////////////////////////////////////////////
	public void sync() throws OddException
	{
		// SYNCHRONIZE CACHE with byte 1 set to 0x02, which the MMC standard defines as the
		// immediate bit, so the call can return before the flush ends.
		byte[] cdb = new byte[10];
	
		cdb[0] = (byte)0x35;
		cdb[1] = (byte)0x02;
		cdb[2] = (byte)0x00;
		cdb[3] = (byte)0x00;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)0x00;
		cdb[6] = (byte)0x00;
		cdb[7] = (byte)0x00;
		cdb[8] = (byte)0x00;
		cdb[9] = (byte)0x00;
		mUsbmass.scsi(cdb, 10, false, null, 0);
	}

	public void sendCueSheet(byte[] dat) throws OddException
	{
		// SEND CUE SHEET; the 24-bit length in bytes 6..8 must match dat.length, and the whole
		// array is transferred.
		byte[] cdb = new byte[10];
		cdb[0] = (byte)0x5D;
		cdb[1] = (byte)0x00;
		cdb[2] = (byte)0x00;
		cdb[3] = (byte)0x00;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)0x00;
		cdb[6] = (byte)((dat.length >> 16) & 0xff);
		cdb[7] = (byte)((dat.length >> 8) & 0xff);
		cdb[8] = (byte)((dat.length >> 0) & 0xff);
		cdb[9] = (byte)0x00;
		mUsbmass.scsi(cdb, 10, false, dat, dat.length);
	}

	public void ReserveTrack(int framesEach) throws OddException
	{
		// RESERVE TRACK with the size carried big-endian in bytes 5..8.
		byte[] cdb = new byte[10];

		cdb[0] = (byte)0x53;
		cdb[1] = (byte)0x00;
		cdb[2] = (byte)0x00;
		cdb[3] = (byte)0x00;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)((framesEach >> 24) & 0xff);
		cdb[6] = (byte)((framesEach >> 16) & 0xff);
		cdb[7] = (byte)((framesEach >> 8) & 0xff);
		cdb[8] = (byte)((framesEach >> 0) & 0xff);
		cdb[9] = (byte)0x00;
		mUsbmass.scsi(cdb, 10, false, null, 0);
	}

	public void setWriteParam(boolean toAudio) throws OddException
	{
		// Reads the drive's write parameters page with MODE SENSE(10), edits a few bytes, and
		// writes the page back with MODE SELECT(10). Networked drives holding DVDs then also get a
		// write speed set.
		byte[] cdb = new byte[12];
		byte[] p = new byte[60];
		cdb[0] = (byte)0x5A;
		// Byte 2 selects the page and page-control value read into the 60-byte buffer p.
		cdb[1] = (byte)0x08;
		cdb[2] = (byte)0x85;
		cdb[3] = (byte)0x00;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)0x00;
		cdb[6] = (byte)0x00;
		cdb[7] = (byte)((p.length >> 8) & 0xff);
		cdb[8] = (byte)((p.length >> 0) & 0xff);
		cdb[9] = (byte)0x00;
		// Both the read and the write-back must move exactly 60 bytes, or the call fails with
		// DeviceError.
		if (mUsbmass.scsi(cdb, 10, true, p, p.length) != p.length) {
			throw new OddException(OddReason.DeviceError);
		}
		
		/////////////////////////////////////////////////////////////////////////
		p[0] = (byte)0x00;
		p[1] = (byte)0x00;
		// Only bytes 10..12 differ between data and audio writing; the rest of the page is sent
		// back as the drive returned it.
		if (toAudio == false) {
			p[10] = (byte)0x42;
			p[11] = (byte)0x04;
			p[12] = (byte)0x08;
		}
		else {
			p[10] = (byte)0x42;
			p[11] = (byte)0x00;
			p[12] = (byte)0x00;
		}
		cdb[0] = (byte)0x55;
		cdb[1] = (byte)0x10;
		cdb[2] = (byte)0x00;
		cdb[3] = (byte)0x00;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)0x00;
		cdb[6] = (byte)0x00;
		cdb[7] = (byte)((p.length >> 8) & 0xff);
		cdb[8] = (byte)((p.length >> 0) & 0xff);
		cdb[9] = (byte)0x00;
		if (mUsbmass.scsi(cdb, 10, false, p, p.length) != p.length) {
			throw new OddException(OddReason.DeviceError);
		}
		
		// The speed setup runs only for the two network transports and only for DVDs. Any failure
		// in it is swallowed, leaving the drive at whatever speed it already uses.
		if ((mUsbmass.getClass() == UsbMassNet.class  ||
			mUsbmass.getClass() == UsbMassRUsb.class)) {
			if ( mDiscInfo.isDVD()) {
				try {
					//maxspeedをイネーブルにする
					/*
					 * ---- Get Supported-1st
					 * 
					 * リードには対応しているのに、ライト速度を取れないドライブもキットある。
					 * そういうのはFailして、たぶんほどほどのインつめ速度が取れるだろう、とあきらめる。
					 * 
					 * */
					byte[] rr = new byte[8];
					// GET PERFORMANCE with type 0x03 (write speed). This first 8-byte call only
					// learns the total length.
					cdb[0] = (byte)0xac;
					cdb[1] = (byte)0x00;
					cdb[2] = (byte)0x00;
					cdb[3] = (byte)0x00;
					cdb[4] = (byte)0x00;
					cdb[5] = (byte)0x00;
					cdb[6] = (byte)0x00;
					cdb[7] = (byte)0x00;
					cdb[8] = (byte)((rr.length >> 8) & 0xff);
					cdb[9] = (byte)((rr.length >> 0) & 0xff);
					cdb[10] = (byte)0x03;		// FmtNo-3
					cdb[11] = (byte)0x00;
					if (mUsbmass.scsi(cdb, 12, true, rr, rr.length) != rr.length) {
						throw new Exception();
					}
					int rrlen = ((rr[0] & 0xff) << 24) | ((rr[1] & 0xff) << 16) 
							| ((rr[2] & 0xff) << 8) | ((rr[3] & 0xff) << 0);
					// The length field excludes its own four bytes. A reported 36 becomes 40,
					// which is an 8-byte header plus two 16-byte descriptors.
					rrlen += 4;		//レングス自身
					
					/*
					 * ---- Get Supported-2
					 * */
					byte[] supporte = new byte[rrlen];
					cdb[0] = (byte)0xac;
					cdb[1] = (byte)0x00;
					cdb[2] = (byte)0x00;
					cdb[3] = (byte)0x00;
					cdb[4] = (byte)0x00;
					cdb[5] = (byte)0x00;
					cdb[6] = (byte)0x00;
					cdb[7] = (byte)0x00;
					cdb[8] = (byte)((supporte.length >> 8) & 0xff);
					cdb[9] = (byte)((supporte.length >> 0) & 0xff);
					cdb[10] = (byte)0x03;		// FmtNo-3
					cdb[11] = (byte)0x00;
					if (mUsbmass.scsi(cdb, 12, true, supporte, supporte.length) != supporte.length) {
						throw new Exception();
					}
					
					////////////////////////////////////////////////////////////////////////////////
					int n = (rrlen - 8) / 16;	//sizeof(STDVD_WRITESPEED_DESC);
					if (n < 1 ) {
						throw new Exception();		//サポされてない
					}					
					int[] p1 = new int[n];

					for (int i = 0; i < n; i++) {
						// Bytes 12..15 of each descriptor are read as a big-endian int and
						// compared as the speed.
						int pos = i * 16 + 8;
						int a = (((supporte[pos + 12]) & 0xff) << 24) 
								| (((supporte[pos + 13]) & 0xff) << 16) 
								| (((supporte[pos + 14]) & 0xff) << 8) 
								| (((supporte[pos + 15]) & 0xff) << 0);
						p1[i] = a;
					}
					
					int stat_max = 0;
					int stat_wtmax = 0;
					// Remote USB takes the largest speed offered. The net path takes the largest
					// speed not above 11080; if none qualifies, index 0 is used with a logged
					// speed of 0.
					if (mUsbmass.getClass() == UsbMassRUsb.class)
					{
						for (int i =0; i < n; i++) {
							if (p1[i] > stat_wtmax  ) {
								stat_wtmax = p1[i];
								stat_max = i;
							}
						}
					}
					else	//// UsbNet
					{
						for (int i =0; i < n; i++) {
							if (p1[i] > stat_wtmax && 
								p1[i] <= 11080) {
								stat_wtmax = p1[i];
								stat_max = i;
							}
						}
					}
					
					Log.i(TAG, "Set Write speed : " + stat_wtmax + "kb/s (" + stat_max +")");
					int wid = stat_max;
					
					byte[] ppr = new byte[] {
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff,
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
						(byte)0x00, (byte)0x00, (byte)0x03, (byte)0xe8,
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
						(byte)0x00, (byte)0x00, (byte)0x03, (byte)0xe8};
					// The chosen descriptor's bytes 8..11 and 12..15 are copied into the fixed
					// 28-byte template at offsets 12 and 20.
					int pos = wid * 16 + 8;
					ppr[12 + 0] = supporte[pos + 8];
					ppr[12 + 1] = supporte[pos + 9];
					ppr[12 + 2] = supporte[pos + 10];
					ppr[12 + 3] = supporte[pos + 11];
					ppr[16 + 4 + 0] = supporte[pos + 12];
					ppr[16 + 4 + 1] = supporte[pos + 13];
					ppr[16 + 4 + 2] = supporte[pos + 14];
					ppr[16 + 4 + 3] = supporte[pos + 15];
					
					// SET STREAMING with byte 10 set to 0 sends the 28-byte ppr template built
					// above.
					cdb[0] = (byte)0xB6;
					cdb[1] = (byte)0x10;
					cdb[2] = (byte)0x00;
					cdb[3] = (byte)0x00;
					cdb[4] = (byte)0x00;
					cdb[5] = (byte)0x00;
					cdb[6] = (byte)0x00;
					cdb[7] = (byte)0x00;
					cdb[8] = (byte)0x00;
					cdb[9] = (byte)((ppr.length >> 8) & 0xff);
					cdb[10] = (byte)((ppr.length >> 0) & 0xff);
					cdb[11] = (byte)0x00;
					if (mUsbmass.scsi(cdb, 12, false, ppr, ppr.length) != ppr.length) {
						throw new Exception();
					}
				}
				catch (Exception e) {		
				}
			}
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	public int numFrameMaxTransfer()
	{
		// Returns 0 when nothing is open, so callers can size buffers without checking open state.
		if (mUsbmass == null) {
			return 0;
		}
		return mUsbmass.numFrameMaxTransfer();
	}
	public int numFrameAudioPlayback()
	{
		if (mUsbmass == null) {
			return 0;
		}
		return mUsbmass.numFrameAudioPlayback();
	}
	
	/**
	 * Also false when nothing is open, so it cannot tell a closed device from a direct one.
	 */
	public boolean isNetUsb() {
		if (mUsbmass == null)		return false;
		return (mUsbmass.getClass() == UsbMassNet.class || mUsbmass.getClass() == UsbMassRUsb.class);
	}
	
	//////////////////////////////////////////////////////////////////////
	//
	//////////////////////////////////////////////////////////////////////
	private static int CRC16CCITT(byte[] data)
	{
		int crc = 0;
		for (int i = 0; i < data.length; i++) {
			byte b = data[i];
			for (int j = 0; j < 8; j++) {
				crc <<= 1;
				boolean bit16 = (0 != (crc & 0x10000));
				boolean bit7 = (0 != (b & 0x80));
				if (bit16 != bit7) {
					crc ^= 0x1021;
				}
				b <<= 1;
			}
		}

		return 0xffff & (crc ^ 0xffff);
	}
	
	//////////////////////////////////////////////////////////////////////
	/**
	 * ISRCトラックコードを取得
	 * @param track  :get-ISRC
	 * @return  失敗時はnull
	 * @throws OddException 
	 */
	public String getISRC(int track) throws OddException
	{
		// Returns null when the drive reports no valid ISRC or the code fails the format check,
		// and throws when there is no disc info, no audio or a bad track number. Track numbers
		// here are one-based, unlike readcds.
		String r = "";
		byte[] cdb = new byte[10];
		
		if (mDiscInfo == null) {
			throw new OddException(OddReason.NoCDDA);
		}

		if (mDiscInfo.hasCDDA() == false) {
			throw new OddException(OddReason.NoCDDA);
		}
		// Valid track numbers run from 1 through numTrack.
		if (track <= 0 || track > mDiscInfo.cddaInfo.numTrack()) {
			throw new OddException(OddReason.Parameter);
		}

		/*
		 *   Get ISRC-Information 
		 * */
		byte[] p = new byte[4];
		// READ SUB-CHANNEL with SubQ requested and data format 3 (ISRC). The first 4-byte call
		// only checks that the reply's data length is 0x0014.
		cdb[0] = (byte)0x42;
		cdb[1] = (byte)0x00;
		cdb[2] = (byte)0x40;
		cdb[3] = (byte)0x03;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)0x00;
		cdb[6] = (byte)track;
		cdb[7] = (byte)((p.length >> 8) & 0xff);
		cdb[8] = (byte)((p.length >> 0) & 0xff);
		cdb[9] = (byte)0x00;
		// Any other length than 0x0014 means the drive has no usable ISRC data for this track.
		mUsbmass.scsi(cdb, 10, true, p, p.length);
		
		//length
		if (p[2] != 0x00 || p[3] != 0x14) {
			return null;
		}
			
		//data
		p = new byte[0x18];
		// The second call reads the 24-byte reply: the 4-byte header plus the 20 data bytes.
		cdb[0] = (byte)0x42;
		cdb[1] = (byte)0x00;
		cdb[2] = (byte)0x40;
		cdb[3] = (byte)0x03;
		cdb[4] = (byte)0x00;
		cdb[5] = (byte)0x00;
		cdb[6] = (byte)track;
		cdb[7] = (byte)((p.length >> 8) & 0xff);
		cdb[8] = (byte)((p.length >> 0) & 0xff);
		cdb[9] = (byte)0x00;
		mUsbmass.scsi(cdb, 10, true, p, p.length);
		// Byte 5's high nibble must be 3 and byte 8's top bit must be set; otherwise null is
		// returned.
		if ((p[5] & 0xf0) != 0x30) {
			return null;		//ADRがISRCでない
		}
		if ((p[8] & 0x80) == 0x00 ) {	// ISRC無効
			return null;
		}
		// Twelve bytes from offset 9 are taken as characters and must read as two letters, three
		// letters or digits, then seven digits, such as "JPABC0123456".
		for (int i = 0; i < 12; i++) {
			r += String.valueOf((char)p[9 + i]);
		}
		
		//正規表現で綴りがあっているかチェックする
		if (Pattern.matches("^[A-Z]{2}[A-Z\\d]{3}[\\d]{7}$", r)) {
			return r;
		}
		return null;
	}

	//////////////////////////////////////////////////////////////////////
	// UsbMassDirect 	- 1
	// UsbMassSharing	- 0
	public int getConnectionType()  throws OddException {
		// Returns 0 for either network transport and 1 for direct USB. Any other transport class
		// gives Unknown, and a closed device gives NoDrive.
		if (mUsbmass == null) {
			throw new OddException(OddReason.NoDrive);
		}
		if (mUsbmass.getClass() == UsbMassNet.class || 
			mUsbmass.getClass() == UsbMassRUsb.class) {
			return 0;
		}
		else if (mUsbmass.getClass() == UsbMassDirect.class) {
			return 1;
		}
		throw new OddException(OddReason.Unknown);
	}

	public String getHardwareId() throws OddException 
	{
		// Both a closed or invalid transport and a null ID from it are reported as NoDrive.
		if (mUsbmass == null || mUsbmass.isvalid() == false) {
			throw new OddException(OddReason.NoDrive);
		}
		String hdid = mUsbmass.getHardwareId();
		if (hdid == null) {
			throw new OddException(OddReason.NoDrive);
		}
		return hdid;		
	}
	
	public boolean isEnableFirmwareUpdate(String vidpid, String[] calist)
	{
		// False when nothing is open or the transport is not valid; otherwise the transport
		// decides.
		if (mUsbmass == null || mUsbmass.isvalid() == false) {
			return false;
		}
		return mUsbmass.isEnableFirmwareUpdate(vidpid, calist);
	}

	public boolean firmwareUpdate(byte[] fwimage)
	{
		// Only direct connections accept an image. true means the image was passed to the
		// transport, not that the update succeeded, because the transport's result is not read.
		if (mUsbmass.getClass() != UsbMassDirect.class) {
			return false;
		}
		mUsbmass.firmwareUpdate(fwimage);
		return true;
	}

	/**
	 * Passed to every transport's open. They stay null unless setPidAndVid runs before open.
	 */
	private String[] mDrivePids = null;
	private String[] mDriveVids = null;
	
	/**
	 * The arrays are stored as given and take effect only on the next open.
	 */
	public void setPidAndVid(String[] drivepids, String[] drivevids) 
	{
		mDrivePids = drivepids;
		mDriveVids = drivevids;
	}
	
}
