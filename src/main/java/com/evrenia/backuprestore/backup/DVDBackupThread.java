/*
 * Runs a background loop that finds a USB optical drive, waits for a usable blank or erasable
 * single-layer DVD, and burns the supplied disc image to it, reporting each step through the
 * callback listener. The UI side drives the loop through three calls: updateDiscSource supplies
 * the data, ConfirmResult answers prompts, and abort stops the thread. These calls set flags that
 * the loop polls about once a second, and the interrupt they send cuts a sleep short. Each outer
 * pass checks or reopens the drive, then an inner loop waits for a disc, validates it and
 * optionally erases it, before the confirm, write and result sequence runs. On exit the drive is
 * closed on a pool thread and onBurnThreadExit is called.
 */
package com.evrenia.backuprestore.backup;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.evrenia.cdreco.Consts;
import com.evrenia.discburner.BurnException;
import com.evrenia.discburner.BurnThread.BurnDiscError;
import com.evrenia.discburner.BurnThread.BurnState;
import com.evrenia.discburner.BurnThread.BurningState;
import com.evrenia.discburner.BurnThread.IBurnTaskCallbackListener;
import com.evrenia.iofwup.FwupUtil;
import com.evrenia.oddcore.DiscInfo;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;

public class DVDBackupThread extends Thread {
  private static final String TAG = "DVDBackupThread";
  private Activity mActivity = null;
  private PendingIntent mPermissionIntent = null;
  /**
   * Set by abort and checked by every loop as its exit condition.
   */
  private boolean mAbortReq = false;
  private UsbOdd  mUsbOdd = null;
  private DiscInfo mDiscInfo = null;
  private DVDDiscSource mSource = null;
  /**
   * Both answer flags are reset when each wait loop starts, so an answer given before the prompt
   * appears is discarded.
   */
  private boolean mConfirmOK = false;
  private boolean mConfirmCancel = false;
  private boolean mEraseMode = false;
  /**
   * Whether OPC has been sent for the current disc; it is cleared when a drive is found or the
   * disc goes missing, so erase and write share a single OPC per disc.
   */
  private boolean mOPCExec = false;
  private static final String DVD = "DVD";
  /**
   * While false, every poll that sees a disc with sectors reports ON_PREPARE; it becomes true when
   * a source is supplied and false again after a successful write.
   */
  private boolean mDiskPrepared = false;
  private String mTargetIDs_Direct = null;
  private String mTargetIDs_Net = null;

  private IBurnTaskCallbackListener mCallbackListener = null;

  private String mHardwareId = "";
  private int mConnectionType = -1;
  /**
   * Sector count of the disc last seen while no source was prepared; 0 until then.
   */
  private long currentDiskCapacity;

  public DVDBackupThread(Activity parent, IBurnTaskCallbackListener cb, String targets_Direct, String targets_Net) {
    mActivity = parent;
    // The user's answer to the USB permission request is broadcast to this intent elsewhere; this
    // thread simply retries the open on the next pass.
    mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
    mCallbackListener = cb;
    mTargetIDs_Direct = targets_Direct;
    mTargetIDs_Net = targets_Net;
  }

  public void updateDiscSource(DVDDiscSource source) throws BurnException {
    // A null source is rejected, and the previous source and prepared flag are kept.
    if (source == null)
      throw new BurnException(BurnException.BurnReason.FileNotFound);
    mSource = source;
    mDiskPrepared = true;
    Log.d("BACKUP", "updateDiscSource:  " + mDiskPrepared);
  }

  public UsbOdd getUsbCd() {
    return mUsbOdd;
  }

  public String getHardwareId(){return  mHardwareId;}

  public int getConnectionType(){return  mConnectionType;}

  @Override
  public void run() {
  	Log.d(DVD, "begin run");
    boolean usbPortOpen, initProgress, confirmOk, result;

    UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
    FwupUtil fwup = new FwupUtil(mActivity);
    String permittedDevice = "";

    // init
    initProgress = true;
    mCallbackListener.onNotifyState(BurnState.NONE);

    while (!mAbortReq) {
      // While the listener reports it is inactive, the thread idles without touching the drive.
      if (!mCallbackListener.isActive()) {
        PollingSleep();
        continue;
      }

      // check device connection
      if (mUsbOdd != null) {
        try {
          // Only a communication failure drops the handle so the block below reopens the drive;
          // other errors keep it.
          mUsbOdd.status();  /* force to check USB communication */
        } catch (OddException e) {
          if (e.reason == OddException.OddReason.Communication) {
            mUsbOdd.close();
            mUsbOdd = null;
          }
        }
      }

      // try to find burner
      if (mUsbOdd == null) {
        try {
          mUsbOdd = new UsbOdd(mActivity);
          mUsbOdd.setPidAndVid(Consts.Device_Pids, Consts.Device_Vids);
          mUsbOdd.open(mTargetIDs_Direct, mTargetIDs_Net);
          try{
            // The hardware id and connection type are optional; if reading them fails they fall
            // back to "" and -1 and the drive stays in use.
            mHardwareId = mUsbOdd.getHardwareId();
          }catch (OddException e){
            mHardwareId = "";
          }
          try{
            mConnectionType = mUsbOdd.getConnectionType();
          }catch (OddException e){
            mConnectionType = -1;
          }

          fwup.FwupCheck(mUsbOdd);
          // While a firmware update is running, the pass restarts before any disc work.
          if (fwup.isUpdating()) {
            continue;
          }
        } catch (OddException e) {
          // Each known failure reason maps to one UI state; every failure closes the handle and
          // retries after a second.
          if (e.reason == OddException.OddReason.NoDrive) {
            mCallbackListener.onNotifyState(BurnState.NO_DRIVE);
            permittedDevice = "";
          }
          if (e.reason == OddException.OddReason.DevicePermission) {
            UsbDevice usbDevice = e.device;
            // The last device asked is remembered so the system permission prompt is raised once
            // per device rather than every second; the record is cleared on NoDrive and after each
            // burn cycle.
            if (!usbDevice.getDeviceName().equals(permittedDevice)) {
              usbManager.requestPermission(usbDevice, mPermissionIntent);
              permittedDevice = usbDevice.getDeviceName();
            }
            mCallbackListener.onNotifyState(BurnState.PERMISSION_CHECK);
          }
          if (e.reason == OddException.OddReason.NotSupportDrive) {
            mCallbackListener.onNotifyState(BurnState.UNSUPPORT_DRIVE);
          }
          if (e.reason == OddException.OddReason.AlreadyUsed) {
            mCallbackListener.onNotifyState(BurnState.USED);
          }
          if (e.reason == OddException.OddReason.OpenFail) {
            mCallbackListener.onNotifyState(BurnState.OPEN_FAIL);
          }
          if (e.reason == OddException.OddReason.DeviceError) {
            mCallbackListener.onNotifyState(BurnState.DEVICE_ERROR);
          }

          mUsbOdd.close();
          mUsbOdd = null;
          PollingSleep();
          continue;
        }
      }

      // burner exist
      usbPortOpen = true;
      mOPCExec = false;
      while (!mAbortReq) {
        // check disc exist
        while (!mAbortReq) {
          try {
            mUsbOdd.UpdateDiscInfo();
            mDiscInfo = mUsbOdd.mDiscInfo;

            // Records the capacity that getCurrentDiskCapacity returns.
            if (mDiscInfo != null && mDiscInfo.cdrInfo != null && mDiscInfo.cdrInfo.numSector > 0 && mDiskPrepared == false) {
              currentDiskCapacity = mDiscInfo.cdrInfo.numSector;
              mCallbackListener.onNotifyState(BurnState.ON_PREPARE);
            }

            if (mDiscInfo.isExist == false) {
              mCallbackListener.onNotifyState(BurnState.NO_DISC);

              // Only the first check after start ejects an empty drive; initProgress is cleared
              // after the first check in every branch.
              if(initProgress) {
                // eject
                try {
                  mUsbOdd.ejectLock(false);
                  mUsbOdd.eject();
                } catch (OddException e) {
                }
                initProgress = false;
              }
              mOPCExec = false;
              PollingSleep();
              continue;
            }
          } catch (OddException e) {
            // Loading keeps waiting. A communication error leaves with usbPortOpen false, so the
            // outer pass reopens the drive. Any other error reports DEVICE_ERROR and checks again.
            if (e.reason == OddException.OddReason.Loading) {
              mCallbackListener.onNotifyState(BurnState.LOADING);
              PollingSleep();
              initProgress = false;
              continue;
            } else if (e.reason == OddException.OddReason.Communication) {
              /* USB communication error */
              usbPortOpen = false;
            } else {
              mCallbackListener.onNotifyState(BurnState.DEVICE_ERROR);
              Log.e(TAG, "ETC error " + e.reason);
              initProgress = false;
              continue;
            }
          }
          initProgress = false;
          break;
        }
        if (!usbPortOpen || mAbortReq) {
          break;
        }

        // disc exist
        result = true;
        // The do-while(false) lets the checks stop at the first failure, in this order: valid,
        // recordable, not DVD-RAM or unknown, blank or erasable, DVD, not DVD+R or DVD+RW, single
        // layer; each failure reports exactly one disc error.
        do {
          if (!mDiscInfo.isValid) {
            mCallbackListener.onDiscError(BurnDiscError.INVALID);
            result = false;
            break;
          }
          if (!mDiscInfo.isRecordable()) {
            mCallbackListener.onDiscError(BurnDiscError.READONLY);
            result = false;
            break;
          }
          if (mDiscInfo.discType == DiscInfo.DiscType.DVDRAM || mDiscInfo.discType == DiscInfo.DiscType.Unknown) {
            mCallbackListener.onDiscError(BurnDiscError.DISCTYPE);       /* not support */
            result = false;
            break;
          }

          if (!mDiscInfo.isEmpty && !mDiscInfo.isErasable()) {
            mCallbackListener.onDiscError(BurnDiscError.WRITTEN);
            result = false;
            break;
          }

          if (!mDiscInfo.isDVD()) {
            mCallbackListener.onDiscError(BurnDiscError.DVDONLY);
            result = false;
            break;
          }
          if (mDiscInfo.discType == DiscInfo.DiscType.DVDPR || mDiscInfo.discType == DiscInfo.DiscType.DVDPRW) {
            mCallbackListener.onDiscError(BurnDiscError.DISCTYPE);         /* not support */
            result = false;
            break;
          }
          if (mDiscInfo.numLayer != 1) {
            mCallbackListener.onDiscError(BurnDiscError.MULTILAYER);       /* not support */
            result = false;
            break;
          }

          /* checked disc */

        } while (false);

        // unusable disc
        if (!result) {
          // A rejected disc is ejected and the wait starts again for the next one.
          try {
            mUsbOdd.ejectLock(false);
            mUsbOdd.eject();
          } catch (OddException e) {
          }
          continue;
        }

        // blank disc is ready to write
        if (mDiscInfo.isEmpty) {
          break;
        }

        // prepare disc
        if (!ConfirmWaitLoop(BurnState.ERASE) || EraseLoop()) {
          continue;
        }
        ResultWaitLoop(BurnState.ERASEFAIL);
        try {
          mUsbOdd.ejectLock(false);
          mUsbOdd.eject();
        } catch (OddException e) {
        }
      }

      if (mAbortReq) {
        break;
      }

      // A blank disc is written only after READY is confirmed. On success onSetResult(-1) is sent
      // and the source must be supplied again. A cancel on the result screen ends the thread; OK
      // resets to NONE and waits for the next disc.
      if (usbPortOpen && ConfirmWaitLoop(BurnState.READY)) {
        mCallbackListener.onNotifyState(BurnState.WRITING);
        confirmOk = WriteLoop();
        if (confirmOk) {
          mCallbackListener.onSetResult(-1);
          mDiskPrepared = false;
        }
        if (!ResultWaitLoop(confirmOk ? BurnState.FINISH : BurnState.ERROR)) {
          break;
        }
        mCallbackListener.onNotifyState(BurnState.NONE);
        mCallbackListener.onSetResult(0);
      }
      permittedDevice = "";
    }

    if (mUsbOdd != null) {
      // Closing runs on the AsyncTask pool, so onBurnThreadExit is called without waiting for the
      // close to finish.
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... voids) {
          mUsbOdd.close();
          mUsbOdd = null;
          Log.d(DVD, "mUsbOdd.close();");
          return null;
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    mCallbackListener.onBurnThreadExit();
    Log.d(DVD, "onBurnThreadExit");
  }

  /**
   * Returns false only on a drive error; a finished or aborted erase returns true. Progress is
   * reported out of 256, and a busyCheck value of 256 or more means the erase is done. The tray is
   * unlocked afterwards whatever the outcome.
   */
  private boolean EraseLoop() {
    mCallbackListener.onNotifyState(BurnState.ERASING);
    mCallbackListener.onProgressUpdate(BurningState.ERASE, 0, 256);

    boolean result = true;
    try {
      mUsbOdd.ejectLock(true);

      if (!mAbortReq) {
        if (!mOPCExec) {
          mUsbOdd.sendOPC();
          mOPCExec = true;
        }

        if (!mAbortReq) {
          mUsbOdd.eraseStart(mEraseMode);

          while (!mAbortReq) {
            int res = mUsbOdd.busyCheck();
            mCallbackListener.onProgressUpdate(BurningState.ERASE, res, 256);
            if (res >= 256) {
              break;
            }

            PollingSleep();
          }
        }
      }
    } catch (OddException e) {
      result = false;
    }

    try {
      mUsbOdd.ejectLock(false);
    } catch (OddException e) {
    }
    return result;
  }

  /**
   * Returns true only when every sector has been written and the sync has completed; the tray is
   * unlocked and the disc ejected either way.
   */
  private boolean WriteLoop() {
    Log.d(DVD, "begin WriteLoop");
    boolean result = true;
  	try {
      mCallbackListener.onProgressUpdate(BurningState.PREPARE, 0, mSource.numSector());

      mUsbOdd.ejectLock(true);

      if (!mOPCExec) {
        mUsbOdd.sendOPC();
        mOPCExec = true;
      }

      boolean isCdda = mSource.isCdda();
      mUsbOdd.setWriteParam(isCdda);

      Log.d(DVD, "Sector: - Disk sector: " + mDiscInfo.cdrInfo.numSector + "  | - iso file sector: " + mSource.numSector());

      // capacity
      mUsbOdd.ReserveTrack(mSource.numSector());

        Log.d(TAG, "Write sectors");
        int written = 0;
        int remain = mSource.numSector();
        int counter = 0;
        while (remain > 0) {
          counter++;
          // Progress is reported every 512/maxTransfer passes; for example, a maximum of 32 frames
          // reports every 16th pass, about every 512 sectors. Busy retries also count as passes.
          if((counter % (512/mUsbOdd.numFrameMaxTransfer())) == 0){
            mCallbackListener.onProgressUpdate(BurningState.TRANSFER, written, mSource.numSector());
          }

          // transfer at most 64 sectors at a time
          int toWrite = Math.min(Math.min(remain, mUsbOdd.numFrameMaxTransfer()), 64);
          // The chunk buffer holds sectorSize times toWrite bytes; for example, 2048 × 64 =
          // 131072.
          byte[] buffer = new byte[mSource.sectorSize() * toWrite];
          mSource.getData(written, toWrite, buffer);
          try {
              mUsbOdd.write(written, toWrite, buffer, mSource.sectorSize());
              // Offsets advance only after a successful write. Busy retries the same chunk after a
              // second; any other error ends the write with a failure.
              written += toWrite;
              remain -= toWrite;
          } catch (OddException e) {
            if (e.reason == OddException.OddReason.Busy) {
              PollingSleep();
            } else {
              throw e;
            }
          }
        }
        mCallbackListener.onProgressUpdate(BurningState.FINALIZE, mSource.numSector(), mSource.numSector());
        Log.d(TAG, "sync");
        // After the sync, busyCheck is polled until it reports 256 or more.
        mUsbOdd.sync();
        while (true) {
          int res = mUsbOdd.busyCheck();
          if (res >= 256) {
            break;
          }
          PollingSleep();
        }
    } catch (OddException e) {
  	  e.printStackTrace();
  	  result = false;
    }

    try {
  	  mUsbOdd.ejectLock(false);
  	  mUsbOdd.eject();
    } catch (OddException e) {
    }

    if (result) {
      mCallbackListener.onBurnOK();
    }
    return result;
  }

  /**
   * Shows the given state and waits for ConfirmResult, returning true on confirm. Drive status is
   * polled every second, so losing the drive ends the wait with false. On cancel, the BATTERY
   * state still returns true; any other state shows NO_DISC, ejects the disc and returns false. An
   * abort also returns false.
   */
  private boolean ConfirmWaitLoop(BurnState state) {
    mConfirmOK = false;
    mConfirmCancel = false;
    boolean result = false;
    mCallbackListener.onNotifyState(state);
    do {
      if (mAbortReq) {
        break;
      }
      try {
        mUsbOdd.status();
      } catch (OddException e) {
        result = false;
        break;
      }
      if (mConfirmOK) {
        result = true;
        break;
      }
      if (mConfirmCancel) {
        if (state == BurnState.BATTERY) {
          result = true;
          break;
        }

        mCallbackListener.onNotifyState(BurnState.NO_DISC);
        try {
          mUsbOdd.ejectLock(false);
          mUsbOdd.eject();
        } catch (OddException e) {
        }
        result = false;
        break;
      }
      PollingSleep();
    } while (true);
    return result;
  }

  /**
   * Like ConfirmWaitLoop but with no drive polling and no eject; returns true only on confirm.
   */
  private boolean ResultWaitLoop(BurnState state) {
    mConfirmOK = false;
    mConfirmCancel = false;
    boolean result = false;
    mCallbackListener.onNotifyState(state);
    do {
      if (mAbortReq) {
        break;
      }
      if (mConfirmOK) {
        result = true;
        break;
      }
      if (mConfirmCancel) {
        result = false;
        break;
      }
      PollingSleep();
    } while (true);
    return result;
  }

  public void abort() {
    mAbortReq = true;
    // The interrupt cuts short a PollingSleep so the flag is seen straight away.
    this.interrupt();
  }

  public void ConfirmResult(boolean confirm, boolean isEraseMode) {
  	Log.d(DVD, "begin ConfirmResult");
    if (confirm) {
      // The erase mode is taken only together with a confirm.
      mEraseMode = isEraseMode;
      mConfirmOK = true;
    } else {
      mConfirmCancel = true;
    }
    this.interrupt();
  }

  private void PollingSleep() {
    try {
      // The interrupt is swallowed and the caller rechecks its flags.
      Thread.sleep(1000);
    } catch (InterruptedException e) {
    }
  }

  public long getCurrentDiskCapacity() {
    return currentDiskCapacity;
  }
}
