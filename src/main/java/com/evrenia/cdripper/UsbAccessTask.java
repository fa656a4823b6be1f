package com.evrenia.cdripper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.evrenia.cdreco.Consts;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.iofwup.FwupUtil;
import com.evrenia.oddcore.CddaInfo;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;

import jp.wellavio.ioutils.DvdCtrl;

public class UsbAccessTask extends Thread {
	private static final String TAG = "UsbAccessTask";
	//
	private Context mContext = null;
	private Activity mActivity = null;
	private UsbOdd mUsbOdd = null;
	/**
	 * Set by halt() from another thread; checked after every sleep and just before disc info is
	 * published.
	 */
	private boolean mAbort = false;

	/**
	 * Null until a disc with audio tracks is read; cleared on any disc-stage error so that the
	 * next pass reads the disc again.
	 */
	private CddaInfo mCddaInfo = null;
	private String mHardwareId = "";
	/**
	 * Stays -1 when getConnectionType throws.
	 */
	private int mConnectionType = -1;	// -1: unknown
	
	private IUsbAccessTaskCallbackListener mCallbackListener = null;

	private DvdCtrl mDvdCtrl;
	/**
	 * States passed to onNotifyState: FINISH once a disc is ready, NONE after a lost connection,
	 * the others from the failure that was caught.
	 */
	public static enum WaitState {
		NONE,
		NO_DRIVE,
		OPEN_FAIL,
		DEVICE_ERROR,
		UNSUPPORT_DRIVE,
		PERMISSION_CHECK,
		USED,
		NO_DISC,
		NO_CDDA,
		LOADING,
		FINISH,
	}
	
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
	private PendingIntent mPermissionIntent;
	
	public interface IUsbAccessTaskCallbackListener {
		void onNoDisc();
		void onDiscReady();
		void onNotifyState(WaitState state);
		/**
		 * A listener that is not active keeps the loop from opening the drive; a null listener
		 * does not.
		 */
		boolean isActive();
	}
	
	public UsbAccessTask(Activity activity, IUsbAccessTaskCallbackListener listener) {
		mActivity = activity;
		mContext = mActivity;
		mCallbackListener = listener;
	
		// Handed to requestPermission when opening fails for lack of USB permission.
		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
		mDvdCtrl = new DvdCtrl(mContext);
	}

	/**
	 * Dropping the listener stops later callbacks, and the interrupt cuts the one-second sleep
	 * short so the abort takes effect at once.
	 */
	public void halt() {
		mAbort = true;
		mCallbackListener = null;
		interrupt();
	}
	public CddaInfo getCddaInfo() {
		return mCddaInfo;
	}
	public UsbOdd getUsbCd() {
		return mUsbOdd;
	}
	public String getHardwareId() {
		return mHardwareId;
	}
	public int getConnectionType() {
		return mConnectionType;
	}
	
	//
	@Override
	public void run() {
		UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		WaitState ws = WaitState.NONE;
		// Set once a disc is ready, so that onNoDisc fires once when a disc-stage error follows.
		boolean isNotifyNoDisc = false;
		// Device for which permission was last requested, so that the dialog is not shown again
		// every second for the same device.
		String retryUsbDeviceName= "";
		// Counts OpenFail errors in a row; any other failure or a good open resets it.
		int openFailRetry = 0;
		FwupUtil fwup = new FwupUtil(mActivity);
		while(true) {
			try {
				// An interrupt only ends the sleep early; the abort check below decides whether to
				// stop.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
			}
			if (mAbort) {
				break;
			}

				WaitState tmp = WaitState.NONE;
				if (mUsbOdd == null) {
					// drive is not connect.
					try {
						//
						IUsbAccessTaskCallbackListener listener = mCallbackListener;
						if (listener != null && listener.isActive() == false) {
							continue;
						}
						if(new MyPreferences(mContext).isCopyrightConfirm() == false) {						
							continue;
						}
						mDvdCtrl.setCdRecoMode(false);
						mUsbOdd = new UsbOdd(mContext);
						// add device 
						mUsbOdd.setPidAndVid(Consts.Device_Pids, Consts.Device_Vids);
						// A failed open throws OddException, whose reason picks the wait state in
						// the handler below.
						mUsbOdd.open("USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421",
								"NET\\ID_WLAN ODD\\,NET\\ID_HDL-A*,NET\\ID_HDL2-A*,USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421");
						
						try {
							mHardwareId = mUsbOdd.getHardwareId();
						} catch (OddException e1) {
							mHardwareId = "";
						}
						int nType;
						try {
							nType = mUsbOdd.getConnectionType();
						} catch (OddException e1) {
							nType = -1;
						}
						mConnectionType = nType;

						// the drive opened, so the open failure count restarts
						openFailRetry = 0;
						fwup.FwupCheck(mUsbOdd);
						if (fwup.isUpdating()) {
							// While firmware is updating the drive stays open, but the disc stage
							// is skipped on this pass and later ones.
							continue;
						}
					}catch(OddException e) {
						// Any reason not matched below is reported as NO_DRIVE.
						tmp = WaitState.NO_DRIVE;

						if (e.reason == OddException.OddReason.NoDrive) {
							tmp = WaitState.NO_DRIVE;
						}
						if (e.reason == OddException.OddReason.AlreadyUsed) {
							tmp = WaitState.USED;
						}
						if (e.reason == OddException.OddReason.DevicePermission) {
							tmp = WaitState.PERMISSION_CHECK;
							UsbDevice device = e.device;

							if(device.getDeviceName().equals(retryUsbDeviceName) == false) {
								// show permissions dialog 
								usbManager.requestPermission(device, mPermissionIntent);
								retryUsbDeviceName = device.getDeviceName();
							}
						}
						if (e.reason == OddException.OddReason.NotSupportDrive) {
							tmp = WaitState.UNSUPPORT_DRIVE;
						}
						
						if (e.reason == OddException.OddReason.OpenFail) {
							// report only after the second failure in a row
							openFailRetry++;
							if(openFailRetry >= 2) {
								tmp = WaitState.OPEN_FAIL;
							}
						} else {
							openFailRetry = 0;
						}
						
						if (e.reason == OddException.OddReason.DeviceError) {
							tmp = WaitState.DEVICE_ERROR;
						}
						if (e.reason == OddException.OddReason.NotODD) {
							tmp = WaitState.UNSUPPORT_DRIVE;
						}
						if(e.reason != OddException.OddReason.DevicePermission){
							retryUsbDeviceName = "";
						}
						// The half-opened drive is closed and cleared only while a listener
						// exists; otherwise it stays until the loop exits and closes it.
						if (mCallbackListener != null) {
							mCallbackListener.onNotifyState(tmp);

							if(mUsbOdd != null) {
								mUsbOdd.close();
								mUsbOdd = null;
							}
						}
						continue;
					}
				}
				try {
					if(fwup.isUpdating() == false) {
						mUsbOdd.status();
						// Disc info is read only once per disc, as long as mCddaInfo stays set.
						if(mCddaInfo == null) {
							mUsbOdd.UpdateDiscInfo();
							// Check the disc exists and has audio tracks
							if (mUsbOdd.mDiscInfo.isExist == false) {
								throw new OddException(OddException.OddReason.NoDisc);
							}
							if (mUsbOdd.mDiscInfo.hasCDDA() == false) {
								throw new OddException(OddException.OddReason.NoCDDA);
							}
							// Stops before publishing a disc that was found during halt().
							if(mAbort) break;
							mCddaInfo = mUsbOdd.mDiscInfo.cddaInfo;
							// A local copy, so that halt() clearing the field cannot null it
							// between the check and the calls.
							IUsbAccessTaskCallbackListener listener = mCallbackListener;
							if(listener != null) {
								ws = WaitState.FINISH;
								listener.onNotifyState(ws);
								Log.d(TAG, "DiscReady");
								listener.onDiscReady();
							}
							retryUsbDeviceName = "";
							isNotifyNoDisc = true;
						}
					}
				}catch(OddException e) {
					ws = WaitState.DEVICE_ERROR;
					if (e.reason == OddException.OddReason.NoDisc) {
						ws = WaitState.NO_DISC;
					}
					if (e.reason == OddException.OddReason.NoCDDA) {
						ws = WaitState.NO_CDDA;
					}
					if (e.reason == OddException.OddReason.Loading) {
						ws = WaitState.LOADING;
					}
					// A lost connection closes the drive so that the next pass reopens it from
					// scratch.
					if (e.reason == OddException.OddReason.Communication) {
						ws = WaitState.NONE;
						mUsbOdd.close();
						mUsbOdd = null;
					}
					mCddaInfo = null;
					if(mCallbackListener != null) mCallbackListener.onNotifyState(ws);
					
					// no disc and once call
					if (isNotifyNoDisc) {
						Log.d(TAG, "NoDisc");
						if(mCallbackListener != null) mCallbackListener.onNoDisc();
						isNotifyNoDisc = false;
					}
				}
				// A pass that reached the disc stage clears the remembered device, so a later
				// permission failure asks again.
				retryUsbDeviceName = "";
		}
		// Runs after an abort, so the drive is released whichever stage the loop stopped in.
		if(mUsbOdd != null) {
			mUsbOdd.close();
			mUsbOdd = null;
		}
	}
}
