/*
 * A polling worker thread that finds a USB optical drive, waits until a disc fits the DiscSource,
 * erases the disc if needed and asks first, then writes the source to it. It reports every stage
 * through IBurnTaskCallbackListener. run holds the main loop, and EraseLoop, WriteLoop and the two
 * wait loops handle each stage. Other threads steer it only through abort() and ConfirmResult(),
 * which set shared flags that the loops read once per second; interrupt() wakes PollingSleep early
 * so these flags are seen at once.
 */
package com.evrenia.discburner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;

import com.evrenia.cdreco.Consts;
import com.evrenia.discburner.Source.DiscSource;
import com.evrenia.iofwup.FwupUtil;
import com.evrenia.oddcore.DiscInfo;
import com.evrenia.oddcore.OddException;
import com.evrenia.oddcore.UsbOdd;
import com.evrenia.util.UtilFunc;

import jp.wellavio.ioutils.DvdCtrl;

public class BurnThread extends Thread {
	private static final String TAG = "BurnThread";
	
    private Activity mActivity = null;
    private PendingIntent mPermissionIntent = null;
	
	/**
	 * Set only by abort(); every loop checks it, and once it is true run leaves its main loop,
	 * closes the drive and calls onBurnThreadExit.
	 */
	private boolean mAbortReq = false;
	
	private UsbOdd mUsbOdd = null;
    public enum BurnState {
        NONE,
        NO_DRIVE,
        OPEN_FAIL,
        DEVICE_ERROR,
        UNSUPPORT_DRIVE,
        PERMISSION_CHECK,
        USED,
        NO_DISC,
        LOADING,
        ERASE,
        ERASING,
        ERASEFAIL,
        BATTERY,
        READY,
        WRITING,
        FINISH,
        ERROR,
        ON_PREPARE
    }
	/**
	 * Snapshot from the latest UpdateDiscInfo; the validity checks and WriteLoop's CD/DVD choices
	 * both read it.
	 */
	private DiscInfo mDiscInfo = null;
    private DiscSource mSource = null;
    /**
     * These two flags are cleared at the start of each wait loop and set by ConfirmResult, so an
     * answer given before a prompt is shown is dropped.
     */
    private boolean mConfirmOK = false;
    private boolean mConfirmCancel = false;
    private boolean mEraseMode = false;
    /**
     * Makes sendOPC run only once per disc; it is cleared when the drive is reopened and when no
     * disc is found, and EraseLoop sets it so the following WriteLoop skips a second OPC.
     */
    private boolean mOPCExec = false;
    private boolean mMustCD = false;
    private boolean mMustDVD = false;
    private String mTargetIDs_Direct = null;
    private String mTargetIDs_Net = null;
    private DvdCtrl mDvdCtrl = null;
    
    public enum BurnDiscError {
    	NOERR,
    	INVALID,
    	READONLY,
    	DISCTYPE,
    	WRITTEN,
    	DVDONLY,
    	CDONLY,
    	NOTFORAUDIO,
    	SHORTAGE,
		MULTILAYER
    }
	
	private IBurnTaskCallbackListener mCallbackListener = null;
	public interface IBurnTaskCallbackListener {
        void onNotifyState(BurnState state);
        void onDiscError(BurnDiscError error);
        void onSetResult(int fileCount);
        void onProgressUpdate(BurningState state, int current, int total);
        void onBurnOK();
		void onBurnThreadExit();
        boolean isActive();
		boolean isBatteryLow();
    }
	
    public enum BurningState {
    	ERASE,
    	PREPARE,
    	TRANSFER,
    	FINALIZE
    }

    /**
     * The PendingIntent built here is what run passes to UsbManager.requestPermission when the
     * drive reports a permission error.
     */
    public BurnThread(Activity activity, DiscSource source, IBurnTaskCallbackListener listener, String targetIDs_Direct, String targetIDs_Net, boolean mustcd, boolean mustdvd) {
        super();
        mActivity = activity;
        mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        mSource = source;
        mCallbackListener = listener;
        mTargetIDs_Direct = targetIDs_Direct;
        mTargetIDs_Net = targetIDs_Net;
        mMustCD = mustcd;
        mMustDVD = mustdvd;
        mDvdCtrl = new DvdCtrl(mActivity);
    }
    
    @Override    
    public void run() {
    	// Only true until the first disc read, so the tray is ejected only if the very first poll
    	// finds no disc.
    	boolean need_eject = true;
    	UsbManager usbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
    	FwupUtil fwup = new FwupUtil(mActivity);
        
        // Name of the device for which permission was last requested; it is cleared after each
        // disc cycle and when no drive is found, so the request is sent again.
        String DeviceName = "";
        // Never reset, so the BATTERY prompt appears at most once in this thread's life.
        boolean PerBatteryLow = false;  //バッテリー残量低下アラート回避
        
        mCallbackListener.onNotifyState(BurnState.NONE);
    	while (!mAbortReq) {
    		if (!mCallbackListener.isActive()) {
    			//UIへの整理・再起処理中は動作しない(クラッシュすることがある)
    			PollingSleep();
    			continue;
    		}
            
    		// Probes an open drive; only a Communication failure drops it so that it is reopened
    		// below, while other errors keep the connection.
    		if (mUsbOdd != null) {
	    		try {
	    			mUsbOdd.status();
	    		} catch (OddException error) {
	    			if (error.reason == OddException.OddReason.Communication) {
	    				mUsbOdd.close();
	    				mUsbOdd = null;
	    			}
	    		}
    		}
    		
    		if (mUsbOdd == null) {

				try {
					mDvdCtrl.setCdRecoMode(false);
					mUsbOdd = new UsbOdd(mActivity);
					mUsbOdd.setPidAndVid(Consts.Device_Pids, Consts.Device_Vids);
					mUsbOdd.open(mTargetIDs_Direct, mTargetIDs_Net);

					// 送信後にファームアップが必要な場合はファームアップ実行。
					fwup.FwupCheck(mUsbOdd);
					// While firmware is updating, the disc logic is skipped; because mUsbOdd stays
					// set, the next pass only probes status.
					if (fwup.isUpdating()) {
						continue;
					}
				} catch (OddException error) {
					if (error.reason == OddException.OddReason.NoDrive) {
						mCallbackListener.onNotifyState(BurnState.NO_DRIVE);
						mDvdCtrl.setCdRecoMode(false);
						DeviceName = "";
					}
					if (error.reason == OddException.OddReason.DevicePermission) {
						UsbDevice dev = error.device;

						// 該当デバイスが初回または、異なるデバイスの場合のみ、
						// DevicePermissionをユーザに要求する。
						if (!dev.getDeviceName().equals(DeviceName)) {
							usbManager.requestPermission(dev, mPermissionIntent);
							DeviceName = dev.getDeviceName();
						}
						mCallbackListener.onNotifyState(BurnState.PERMISSION_CHECK);
					}
					if (error.reason == OddException.OddReason.NotSupportDrive) {
						mCallbackListener.onNotifyState(BurnState.UNSUPPORT_DRIVE);
					}
					if (error.reason == OddException.OddReason.AlreadyUsed) {
						mCallbackListener.onNotifyState(BurnState.USED);
					}
					if (error.reason == OddException.OddReason.OpenFail) {
						mCallbackListener.onNotifyState(BurnState.OPEN_FAIL);
					}
					if (error.reason == OddException.OddReason.DeviceError) {
						mCallbackListener.onNotifyState(BurnState.DEVICE_ERROR);
					}
					// mUsbOdd was assigned before open(), so the failed object is closed and
					// discarded, and the retry waits one poll interval.
					mUsbOdd.close();
					mUsbOdd = null;
					PollingSleep();
					continue;
				}
    		}
    		// A newly opened drive needs its OPC sent again.
    		mOPCExec = false;
            
            boolean commerror = false;
            // Repeats disc detection and validation after a disc is rejected or erased, and breaks
            // out only for a blank usable disc, a communication error or abort.
            while (!mAbortReq) {
	    		// Loading keeps polling; other errors besides Communication report DEVICE_ERROR
	    		// and retry at once, with no sleep.
	    		while (!mAbortReq) {
	    			try {
						mUsbOdd.UpdateDiscInfo();
						mDiscInfo = mUsbOdd.mDiscInfo;

		                if (!mDiscInfo.isExist) {
		                    mCallbackListener.onNotifyState(BurnState.NO_DISC);
		                    if (need_eject) {
		                    	try {
		                    		mUsbOdd.ejectLock(false);
		                    		mUsbOdd.eject();
		                    	} catch (OddException error) {}
		                    	need_eject = false;
		                    }
		                    mOPCExec = false;
		                    PollingSleep();
		                    continue;
		                }
		                need_eject = false;
		                break;
	    			} catch (OddException error) {
	    				if (error.reason == OddException.OddReason.Loading) {
	                        mCallbackListener.onNotifyState(BurnState.LOADING);
	                        PollingSleep();
	                        need_eject = false;
	                        continue;
	                    }
	                    if (error.reason == OddException.OddReason.Communication) {
	                        commerror = true;
	                        need_eject = false;
	                        break;
	                    }
	                    mCallbackListener.onNotifyState(BurnState.DEVICE_ERROR);
	                    Log.e(TAG, "ETC error "+error.reason);
	                    need_eject = false;
	                    continue;
	    			}
	    		}
	            if (commerror || mAbortReq) {
	                break;
	            }

	    		// The checks run in order and the first failure reports its error and skips the
	    		// rest; for example, a written, non-erasable CD-R with mMustDVD set reports only
	    		// WRITTEN.
	    		boolean noerr = true;
	    		boolean erase = false; 

	    		if (noerr) {
		    		if (!mDiscInfo.isValid) {
		    			noerr = false;
		    			mCallbackListener.onDiscError(BurnDiscError.INVALID);
		    		}
	    		}
	    		if (noerr) {
		    		if (!mDiscInfo.isRecordable()) {
		    			noerr = false;
		    			mCallbackListener.onDiscError(BurnDiscError.READONLY);
		    		}
	    		}
	    		if (noerr) {
		    		if ((mDiscInfo.discType == DiscInfo.DiscType.DVDRAM) || (mDiscInfo.discType == DiscInfo.DiscType.Unknown)) {
		    			noerr = false;
		    			mCallbackListener.onDiscError(BurnDiscError.DISCTYPE);
		    		}
	    		}
	    		if (noerr) {
		    		// A written but erasable disc passes with erase set, and that skips the
		    		// capacity check below.
		    		if (!mDiscInfo.isEmpty) {
		    			if (mDiscInfo.isErasable()) {
		        			erase = true;
		    			} else {
			    			noerr = false;
			    			mCallbackListener.onDiscError(BurnDiscError.WRITTEN);
		    			}    			
		    		}
	    		}
	    		if (noerr) {
	    			if (mMustDVD && !mDiscInfo.isDVD()) {
		    			noerr = false;
		    			mCallbackListener.onDiscError(BurnDiscError.DVDONLY);
	    			}
	    		}
	    		if (noerr) {
	    			if (mMustCD && !mDiscInfo.isCD()) {
		    			noerr = false;
		    			mCallbackListener.onDiscError(BurnDiscError.CDONLY);
	    			}
	    		}
	    		if (noerr) {
	    			if (mSource.isCdda() && !mDiscInfo.cdrInfo.isForAudio) {
	                    if (!isAllowDataDisc()) {
	                        // OEM盤はどちらでも利用できるようにする
	                        noerr = false;
	                        mCallbackListener.onDiscError(BurnDiscError.NOTFORAUDIO);
	                    }
	    			}
	    		}
	    		if (noerr && !erase) {
		    		// For example, a source of 300000 sectors on a disc reporting 270000 gives
		    		// SHORTAGE.
		    		if (mDiscInfo.cdrInfo.numSector < mSource.numSector()) {
		    			noerr = false;
		    			mCallbackListener.onDiscError(BurnDiscError.SHORTAGE);
		    		}
	    		}
	    		// A rejected disc is unlocked and ejected, then detection starts again and waits
	    		// for the next disc.
	    		if (!noerr) {
	    	        try {
	        			mUsbOdd.ejectLock(false);
						mUsbOdd.eject();
	                } catch (OddException error) {
	                }
	                continue;
	    		}
	    		// After an erase the loop goes round again, so the erased disc is read and checked
	    		// again, now as empty, before any writing.
	    		if (!erase) {
	    			break;
	    		}
	    		// No battery prompt is shown for network drives; in ConfirmWaitLoop a cancel on
	    		// BATTERY still returns true, so only a status error or abort leads to the
	    		// continue here.
	    		if (mCallbackListener.isBatteryLow() && !mUsbOdd.isNetUsb() && !PerBatteryLow) {
	                PerBatteryLow = true;
	    			noerr = ConfirmWaitLoop(BurnState.BATTERY);
	                if (!noerr) {
	                    continue;
	                }
	            }
	    		// A cancelled ERASE prompt ejects the disc inside ConfirmWaitLoop and returns
	    		// false, so detection simply starts again.
	    		noerr = ConfirmWaitLoop(BurnState.ERASE);
	            if (noerr) {
	            	noerr = EraseLoop();
	                if (!noerr) {
	                    ResultWaitLoop(BurnState.ERASEFAIL);
	                    try {
	                        mUsbOdd.ejectLock(false);
	                        mUsbOdd.eject();
	                    } catch (OddException error) {
	                    }
	                }
	            }
            }

            if (mAbortReq) {
                break;
            }

            // After a communication error the write is skipped and the next pass probes the drive
            // again.
            if (!commerror) {
                boolean noerr = true;
                if (mCallbackListener.isBatteryLow() && !mUsbOdd.isNetUsb() && !PerBatteryLow) {
                    PerBatteryLow = true;
                    noerr = ConfirmWaitLoop(BurnState.BATTERY);
                    if (!noerr) {
                        DeviceName = "";    //念のためPermissionリクエストをブロードキャストさせるようにする
                        continue;
                    }
                }
                noerr = ConfirmWaitLoop(BurnState.READY);
                if (noerr) {
                    mCallbackListener.onNotifyState(BurnState.WRITING);
                    noerr = WriteLoop();
                    if (noerr) {
                        // -1 is reported right after a successful write, and 0 only after the user
                        // answers the result prompt.
                        mCallbackListener.onSetResult(-1);
                    }
                    // Cancelling the FINISH/ERROR prompt, or aborting, makes ResultWaitLoop return
                    // false and ends the thread.
                    boolean loop = ResultWaitLoop(noerr ? BurnState.FINISH : BurnState.ERROR);
                    if (!loop) {
                        break;
                    }
                    mCallbackListener.onNotifyState(BurnState.NONE);
                    mCallbackListener.onSetResult(0);
                }
            }
            DeviceName = "";
		}

        if (mUsbOdd != null) {
            // close runs on a pool thread, so onBurnThreadExit below can be called before the
            // drive is actually closed.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    mUsbOdd.close();
                    mUsbOdd = null;
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
		mCallbackListener.onBurnThreadExit();
		return ;
    }

    /**
     * Locks the tray, sends OPC if not yet sent, starts the erase in the mode chosen by
     * ConfirmResult, and polls busyCheck on a 0 to 256 scale, where 256 means done. It returns
     * false only on OddException; abort stops the loop but still returns true. The tray is
     * unlocked in every case.
     */
    private boolean EraseLoop() {
    	boolean noerr = true;
    	mCallbackListener.onNotifyState(BurnState.ERASING);
        mCallbackListener.onProgressUpdate(BurningState.ERASE, 0, 256);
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
		                int curSect = mUsbOdd.busyCheck();
		                mCallbackListener.onProgressUpdate(BurningState.ERASE, curSect, 256);
		                if (curSect >= 256) {
		                    break;
		                }
			            PollingSleep();
		            }
        		}
			}
        } catch (OddException error) {
        	noerr = false;
        }
        try {
        	mUsbOdd.ejectLock(false);
        } catch (OddException error) {
        }
    	return noerr;
    }

    /**
     * Writes one chunk at a time through a buffer of numFrameMaxTransfer sectors; for example, a
     * sector size of 2352 with 27 frames gives a buffer of 63504 bytes. The tray is unlocked and
     * ejected whether or not the write succeeds.
     */
    private boolean WriteLoop() {
    	boolean noerr = true;
        try {
            int sectSize = mSource.sectorSize();
            int sectNum = mUsbOdd.numFrameMaxTransfer();
            byte data[] = new byte [sectNum * sectSize];
            mCallbackListener.onProgressUpdate(BurningState.PREPARE, 0, mSource.numSector());

            mUsbOdd.ejectLock(true);
            if (!mOPCExec) {
                mUsbOdd.sendOPC();
                mOPCExec = true;
            }

            mUsbOdd.setWriteParam(mSource.isCdda());
            // CDs get the source's cue sheet and DVDs reserve a track of the full sector count;
            // both are done before any data is written.
            if (mDiscInfo.isCD()) {
                byte[] sheet = mSource.getCueSheet();
                mUsbOdd.sendCueSheet(sheet);
            }
            if (mDiscInfo.isDVD()) {
                mUsbOdd.ReserveTrack(mSource.numSector());
            }

            if (mDiscInfo.isCD()) {
                Log.d(TAG, "Write Lead-in");
                // For CDs, sectors -150 to -1 are written one at a time from the still-zeroed
                // buffer; on Busy the same sector is sent again after a sleep, and any other error
                // ends the write.
                int secStart = -150;
                int secEnd = 0;
                int i = secStart;
                while (i < secEnd) {
                    try {
                        mUsbOdd.write(i, 1, data, sectSize);
                        i++;
                    } catch (OddException error) {
                        if (error.reason == OddException.OddReason.Busy) {
                            // ビジー時は同じセクタを再送する
                            PollingSleep();
                            continue;
                        }
                        throw error;
                    }
                }
            }
            Log.d(TAG, "Write sectors");
            {
                int totalSect = mSource.numSector();
                int secStart = 0;
                while (totalSect > 0)
                {
                    mCallbackListener.onProgressUpdate(BurningState.TRANSFER, secStart, mSource.numSector());
                    // For example, 100000 sectors with 27 per transfer gives 3703 full chunks and
                    // then a last chunk of 19.
                    int sectWrite = Math.min(totalSect, mUsbOdd.numFrameMaxTransfer());
                    mSource.getData(secStart, sectWrite, data);
                    mUsbOdd.write(secStart, sectWrite, data, sectSize);
                    totalSect -= sectWrite;
                    secStart += sectWrite;
                }
            }

            mCallbackListener.onProgressUpdate(BurningState.FINALIZE, mSource.numSector(), mSource.numSector());

            Log.d(TAG, "sync");
            mUsbOdd.sync();
            
            // Waits for sync to finish with no abort check, so this ends only when busyCheck
            // reaches 256 or throws.
            while (true) {
	            int curSect = mUsbOdd.busyCheck();
	            if (curSect >= 256) {
	                break;
	            }
	            PollingSleep();
            }

        } catch (OddException error) {
            noerr = false;
        }
    	try {
    		mUsbOdd.ejectLock(false);
    		mUsbOdd.eject();
    	} catch (OddException error) {}

        if (noerr) {
            mCallbackListener.onBurnOK();
        }

        return noerr;
    }

    /**
     * Shows the prompt and polls the drive once a second, so a status error ends the wait with
     * false. OK returns true. Cancel returns true for BATTERY; for any other prompt it reports
     * NO_DISC, ejects the disc and returns false. Abort returns false.
     */
    private boolean ConfirmWaitLoop(BurnState waitType) {
    	boolean noerr = false;
    	mConfirmOK = false;
    	mConfirmCancel = false;
    	
    	mCallbackListener.onNotifyState(waitType);

    	while (!mAbortReq) {
    		try {
    			mUsbOdd.status();
			} catch (OddException e) {
				noerr = false;
				break;
			}
    		if (mConfirmOK) {
    			noerr = true;
    			break;
    		}
    		if (mConfirmCancel) {
    			if (waitType == BurnState.BATTERY) {
    				noerr = true;
    				break;
                }
                mCallbackListener.onNotifyState(BurnState.NO_DISC);
    			noerr = false;
    	    	try {
        			mUsbOdd.ejectLock(false);
					mUsbOdd.eject();
                } catch (OddException error) {
                }
    			break;
    		}
    		PollingSleep();
    	}
    	
    	return noerr;
    }

    /**
     * Unlike ConfirmWaitLoop, this does not poll the drive: OK returns true, and cancel or abort
     * returns false.
     */
    private boolean ResultWaitLoop(BurnState waitType) {
    	boolean noerr = false;
    	mConfirmOK = false;
    	mConfirmCancel = false;
    	
    	mCallbackListener.onNotifyState(waitType);

    	while (!mAbortReq) {
    		if (mConfirmOK) {
    			noerr = true;
    			break;
    		}
            if (mConfirmCancel) {
                noerr = false;
                break;
            }
            PollingSleep();
    	}
    	
    	return noerr;
    }
    
	public void abort() {
    	mAbortReq = true;
    	// Interrupting cuts a PollingSleep short, so the flag is seen without waiting up to a
    	// second.
    	interrupt();
    }

    /**
     * Called from another thread; the erase mode is stored only with an OK answer and is read by
     * the next EraseLoop.
     */
    public void ConfirmResult(boolean bool, boolean erase) {
		if (bool) {
			mEraseMode = erase;
        	mConfirmOK = true;
        } else {
        	mConfirmCancel = true;
        }
        interrupt();
    }
    
    /**
     * Sleeps one second; an interrupt ends the sleep early and is swallowed, so the loop simply
     * goes on to check the flags again.
     */
    private void PollingSleep() {
        try
        {
            Thread.sleep(1000L);
        }
        catch (InterruptedException error) {
        }
    }

    /**
     * Returns the live drive object, which is null whenever no drive is open.
     */
    public UsbOdd getmUsbOdd(){
        return mUsbOdd;
    }

    private boolean isAllowDataDisc() {
        // OEM盤はデータディスクでも利用可能とする
        return UtilFunc.isOEMVersion();
    }
}
