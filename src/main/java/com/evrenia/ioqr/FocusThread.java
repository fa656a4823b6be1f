/*
 * Background loop that asks the camera to autofocus roughly every two seconds, but only while the
 * camera's focus mode is auto or macro. For any other mode, or when there is no camera, it just
 * sleeps. Each request waits on mWaitLock until onAutoFocus calls notifyAll, or until five seconds
 * pass. Exceptions from the camera are swallowed, and the loop carries on. abort() sets a flag and
 * interrupts the thread, and the loop exits at its next check or sleep.
 */
package com.evrenia.ioqr;

import android.hardware.Camera;

///カメラにフォーカシング指示をするスレッド
public class FocusThread extends Thread implements Camera.AutoFocusCallback {
    private QRPreviewView mQRPreviewView;
    private Object mWaitLock = new Object();
    private boolean mAbort = false;

    public FocusThread(QRPreviewView view){
        mQRPreviewView = view;
    }

    public void run(){
        while (true) {
            if(mAbort) break;
            try {
                /// カメラにフォーカシングを依頼し、完了するまで待つ
                Camera camera = mQRPreviewView.getCamera();
                if(camera!=null){
                    String mode = camera.getParameters().getFocusMode();
                    if(mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO)){
                        synchronized (mWaitLock) {
                            // autoFocus is started while holding the lock, so onAutoFocus cannot
                            // deliver its notify before wait() has released the lock.
                            camera.autoFocus(this);
                            mWaitLock.wait(5000);///無限待ちの場合に戻ってくるように
                        }
                    }
                }
            } catch (Exception e) {
            }
            if(mAbort) break;

            try {
                Thread.sleep(2000);///待つ
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Called whether focusing succeeded or not; either way it only releases the waiting loop.
     */
    public void onAutoFocus(boolean success, Camera camera) {
        ///フォーカシング完了
        synchronized (mWaitLock) {
            mWaitLock.notifyAll();
        }
    }

    public void abort(){
        mAbort = true;
        interrupt();
    }
}
