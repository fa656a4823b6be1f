/*
 * Runs a background loop that wakes once a second and opens an optical drive over USB whenever
 * none is open. It reports what it finds to a listener as WaitState values. While the drive is
 * open, each pass polls its status. A new disc is classified once: a single-layer DVD-R or DVD-RW
 * is reported ready, and anything else is reported as no disc and ejected. A poll error clears the
 * remembered disc so the next one is classified again, and a communication error drops the drive
 * so it is reopened.
 */
package com.evrenia.backuprestore.restore.task;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evrenia.cdreco.Consts;
import com.evrenia.iofwup.FwupUtil;
import com.evrenia.oddcore.DiscInfo;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;

import jp.wellavio.ioutils.DvdCtrl;

public class CheckUsbTask extends Thread {

    private Context mContext = null;

    private Activity mActivity = null;

    private UsbOdd mUsbOdd = null;

    /**
     * Set by halt from another thread; the loop reads it before and after each sleep.
     */
    private boolean mAbort = false;

    /**
     * Broadcast passed to UsbManager.requestPermission when opening fails for lack of permission.
     */
    private PendingIntent mPermissionIntent;

    /**
     * Refreshed on each successful open; empty when the drive cannot report it.
     */
    private String mHardwareId = "";

    /**
     * Refreshed on each successful open; -1 when the drive cannot report it.
     */
    private int mConnectionType = -1;

    private IUsbAccessTaskCallbackListener mCallbackListener = null;

    private DvdCtrl mDvdCtrl;

    public enum WaitState {
        /**
         * Values passed to onNotifyState: FINISH means a usable disc was found, NO_DVD that a disc
         * was rejected.
         */
        NONE, NO_DRIVE, OPEN_FAIL, DEVICE_ERROR, UNSUPPORT_DRIVE, PERMISSION_CHECK, USED, NO_DISC, NO_DVD, LOADING, FINISH,
    }

    public interface IUsbAccessTaskCallbackListener {

        public void onNotifyState(WaitState waitState);

        public void onDiscReady();

        public void onNoDisc();

        /**
         * When this returns false and no drive is open, the loop skips opening on that pass.
         */
        public boolean isActive();
    }

    public CheckUsbTask(Activity activity, IUsbAccessTaskCallbackListener listener) {
        super();
        mActivity = activity;
        mContext = activity;
        mCallbackListener = listener;
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                "com.android.example.USB_PERMISSION"), 0);
        mDvdCtrl = new DvdCtrl(mContext);
    }

    /**
     * Clearing the listener stops further callbacks, and interrupt cuts the one-second sleep short
     * so the loop sees mAbort promptly.
     */
    public void halt() {
        mAbort = true;
        mCallbackListener = null;
        interrupt();
    }

    /**
     * Returns the drive the polling thread holds now, or null when none is open; it may be closed
     * and replaced between calls.
     */
    public UsbOdd getUsbCd() {
        return mUsbOdd;
    }

    public String getHardwareId() {
        return mHardwareId;
    }

    public int getConnectionType() {
        return mConnectionType;
    }

    public void run() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        String device = "";
        boolean discLoaded = false;
        DiscInfo lastDiscInfo = null;
        WaitState waitState = WaitState.NONE;
        boolean requireEject = false;
        FwupUtil fwupUtil = new FwupUtil(mActivity);
        int communicationError = 0;

        while (!mAbort) {
            // Thread Sleep 1000msec
            try {
                // An interrupt from halt ends the sleep early; the exception is swallowed and
                // mAbort is checked right after.
                Thread.sleep(1000);
            } catch ( InterruptedException e ) {
            }

            if (mAbort) {
                break;
            }

            if (null == mUsbOdd) {
                try {
                    // An inactive listener defers opening; with no listener set, opening goes
                    // ahead.
                    if ((null != mCallbackListener) && (!mCallbackListener.isActive())) {
                        continue;
                    }
                    mDvdCtrl.setCdRecoMode(false);
                    mUsbOdd = new UsbOdd(mContext);
                    mUsbOdd.setPidAndVid(Consts.Device_Pids, Consts.Device_Vids);

                    mUsbOdd.open("USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421",
                            "NET\\ID_WLAN ODD\\,NET\\ID_HDL-A*,NET\\ID_HDL2-A*,USB\\VID_04BB&PID_022D,USB\\VID_04BB&PID_022E,USB\\VID_04BB&PID_0231,USB\\VID_04BB&PID_0232,USB\\VID_04BB&PID_0233,USB\\VID_04BB&PID_0237,USB\\VID_04BB&PID_0230,USB\\VID_04BB&PID_0235,USB\\VID_04BB&PID_0236,USB\\VID_04BB&PID_0239,USB\\VID_04BB&PID_023B,USB\\VID_04BB&PID_023C,USB\\VID_04BB&PID_0241,USB\\VID_18A5&PID_0421");

                    // A failure to read the id or the connection type doesn't fail the open; the
                    // fallbacks match the field defaults.
                    try {
                        mHardwareId = mUsbOdd.getHardwareId();
                    } catch ( OddException e ) {
                        mHardwareId = "";
                    }
                    try {
                        mConnectionType = mUsbOdd.getConnectionType();
                    } catch ( OddException e ) {
                        mConnectionType = -1;
                    }
                    // A successful open clears the count of consecutive OpenFail errors.
                    communicationError = 0;

                    // Firmware update check
                    fwupUtil.FwupCheck(mUsbOdd);

                    // While firmware is updating, the disc is not polled on this pass; the drive
                    // stays open, so the next pass goes straight to polling.
                    if (fwupUtil.isUpdating()) {
                        continue;
                    }

                } catch ( OddException e ) {
                    // Defaults to NO_DRIVE; the checks below override it by reason, and an
                    // unmatched reason keeps the default.
                    waitState = WaitState.NO_DRIVE;

                    if (e.reason == OddException.OddReason.NoDrive) {
                        waitState = WaitState.NO_DRIVE;
                    }
                    if (e.reason == OddException.OddReason.AlreadyUsed) {
                        waitState = WaitState.USED;
                    }
                    if (e.reason == OddException.OddReason.DevicePermission) {
                        waitState = WaitState.PERMISSION_CHECK;
                        UsbDevice usbDevice = e.device;
                        // Permission is requested once per device name. Repeated permission errors
                        // for the same device don't ask again until another reason clears the
                        // name.
                        if (!usbDevice.getDeviceName().equals(device)) {
                            usbManager.requestPermission(usbDevice, mPermissionIntent);
                            device = usbDevice.getDeviceName();
                        }
                    }
                    if (e.reason == OddException.OddReason.NotSupportDrive) {
                        waitState = WaitState.UNSUPPORT_DRIVE;
                    }
                    if (e.reason == OddException.OddReason.OpenFail) {
                        // Only the second OpenFail in a row reports OPEN_FAIL; the first reports
                        // NO_DRIVE. Any other reason resets the count.
                        if ( 2 <= ++communicationError ) {
                            waitState = WaitState.OPEN_FAIL;
                        }
                    } else {
                        communicationError = 0;
                    }
                    if (e.reason == OddException.OddReason.DeviceError) {
                        waitState = WaitState.DEVICE_ERROR;
                    }
                    if (e.reason == OddException.OddReason.NotODD) {
                        waitState = WaitState.UNSUPPORT_DRIVE;
                    }

                    if (e.reason != OddException.OddReason.DevicePermission) {
                        device = "";
                    }

                    // The UsbOdd built before the failed open is closed and cleared only when a
                    // listener is set, so the next pass builds a new one.
                    if ( null != mCallbackListener ) {
                        mCallbackListener.onNotifyState(waitState);
                        if ( null != mUsbOdd ) {
                            mUsbOdd.close();
                            mUsbOdd = null;
                        }
                    }
                    continue;
                }
                device = "";
            }
            try {
                // Poll the drive so a removed disc or a lost connection is noticed
                mUsbOdd.status();
                // A disc is classified only once per load; lastDiscInfo stays set until a poll
                // error clears it.
                if (null == lastDiscInfo) {
                    mUsbOdd.UpdateDiscInfo();
                    if (mUsbOdd.mDiscInfo.isExist == false) {
                        // An empty drive is sent down the same path as a NoDisc error reported by
                        // the drive.
                        throw new OddException(OddException.OddReason.NoDisc);
                    }

                    if (mAbort) {
                        break;
                    }

                    DiscInfo discInfo = mUsbOdd.mDiscInfo;
                    WaitState waitState2 = WaitState.FINISH;
                    // Marks that a disc has been classified, so a later NoDisc won't trigger the
                    // tray eject in the handler below.
                    requireEject = true;
                    IUsbAccessTaskCallbackListener listener = mCallbackListener;
                    if (null != listener) {
                        // Only a single-layer DVD-R or DVD-RW is accepted; a dual-layer DVD-R
                        // (numLayer 2) or a CD is reported NO_DVD and ejected. The ready path
                        // reports FINISH before onDiscReady, while the reject path calls onNoDisc
                        // first.
                        if ( ( mUsbOdd.mDiscInfo.discType == DiscInfo.DiscType.DVDRW || mUsbOdd.mDiscInfo.discType == DiscInfo.DiscType.DVDR ) &&
                                ( mUsbOdd.mDiscInfo.numLayer == 1 ) ) {
                            waitState2 = WaitState.FINISH;
                            listener.onNotifyState(waitState2);
                            listener.onDiscReady();
                        } else {
                            waitState2 = WaitState.NO_DVD;
                            listener.onNoDisc();
                            listener.onNotifyState(waitState2);
                            mUsbOdd.eject();
                        }
                    }
                    // Set even for a rejected disc or when no listener exists, so the disc is not
                    // examined again until the poll throws.
                    lastDiscInfo = discInfo;
                    discLoaded = true;
                }
            } catch ( OddException e ) {
                // Defaults to DEVICE_ERROR for reasons not matched below.
                waitState = WaitState.DEVICE_ERROR;
                if (e.reason == OddException.OddReason.NoDisc) {
                    // requireEject is false only until the first disc is classified or the first
                    // poll error is handled, so this unlock-and-eject runs at most once per run;
                    // its own errors are ignored.
                    if (requireEject == false) {
                        try {
                            mUsbOdd.ejectLock(false);
                            mUsbOdd.eject();
                        } catch ( OddException e1 ) {
                        }
                    }
                    waitState = WaitState.NO_DISC;
                }
                if (e.reason == OddException.OddReason.Loading) {
                    waitState = WaitState.LOADING;
                }
                if ( e.reason == OddException.OddReason.Communication ) {
                    waitState = WaitState.NONE;
                    // Dropping the drive after a communication error makes the next pass reopen
                    // it.
                    mUsbOdd.close();
                    mUsbOdd = null;
                }
                if (null != mCallbackListener) {
                    mCallbackListener.onNotifyState(waitState);
                }
                // onNoDisc fires once per loaded disc, on the first error after it was loaded.
                if (discLoaded == true) {
                    if (null != mCallbackListener) {
                        mCallbackListener.onNoDisc();
                    }
                    discLoaded = false;
                }
                lastDiscInfo = null;
                requireEject = true;
            }
            device = "";
        }

        // Closes the drive on exit, whether the loop ended through halt or through a break.
        if (null != mUsbOdd) {
            mUsbOdd.close();
            mUsbOdd = null;
        }
    }
}
