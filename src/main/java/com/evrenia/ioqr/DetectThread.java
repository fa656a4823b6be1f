/*
 * Runs a background loop that asks the preview view's camera for one preview frame at a time and
 * decodes it as a QR code with ZXing. run() registers this object as a one-shot preview callback,
 * then waits on mWaitLock for at most one second. onPreviewFrame crops the frame to the area under
 * the finder box into mYUV and wakes the waiter. run() clears mYUV before each request, so a null
 * value afterwards means no usable frame arrived. A successful decode goes to the listener on this
 * thread. abort() sets a flag and interrupts the thread so it stops at its next check or sleep.
 */
package com.evrenia.ioqr;

import android.graphics.Rect;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public class DetectThread extends Thread implements Camera.PreviewCallback {
    private QRPreviewView mQRPreviewView;
    /**
     * Built once with a hint that limits decoding to QR_CODE only, and reused for every frame;
     * reset() is called after each attempt.
     */
    private final MultiFormatReader multiFormatReader;
    private boolean mAbort = false;
    private Object mWaitLock = new Object();
    /**
     * Written by the camera callback and read by run(); run() sets it to null before each request
     * so a stale frame is never decoded twice.
     */
    private PlanarYUVLuminanceSource mYUV = null;
    private IDetectThreadCallbackListener mCallbackListener;
    public interface IDetectThreadCallbackListener{
        void onDetect(Result result);
    }

    public DetectThread(QRPreviewView view, IDetectThreadCallbackListener listener){
        mQRPreviewView = view;
        mCallbackListener = listener;
        multiFormatReader = new MultiFormatReader();
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        multiFormatReader.setHints(hints);
    }

    @Override
    public void run(){
        BinaryBitmap bitmap;
        Result result;

        try {
            // Gives the preview time to start before the first frame request; an interrupt here
            // only ends the sleep early, and the mAbort check below still stops the loop.
            Thread.sleep(1000);///初回プレビュー待ち
        } catch (InterruptedException e) {
        }

        while (true) {
            if(mAbort) break;

            // A frame from the previous round must not count as the result of this request.
            mYUV = null;

            synchronized (mWaitLock) {
                try {//カメラにプレビューコールバックを依頼し、完了するまで待つ
                    Camera camera = mQRPreviewView.getCamera();
                    if(camera!=null){
                        // The request is made while holding mWaitLock, and onPreviewFrame has to
                        // take the same lock before it calls notifyAll. The notify therefore
                        // cannot happen before wait() releases the lock, and the wakeup is not
                        // lost.
                        camera.setOneShotPreviewCallback(this);
                        // The one-second bound keeps the loop going when no callback arrives, for
                        // example when the camera is being released; the null check on mYUV below
                        // covers that case.
                        mWaitLock.wait(1000);
                    }
                } catch (Exception e) {
                }
            }

            if(mAbort) break;

            // Reached when there is no camera yet, no callback in time, or onPreviewFrame failed;
            // the loop retries once a second.
            if(mYUV==null){///プレビュー画像が取得できなかった
                try {
                    Thread.sleep(1000);///待つ
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }

            bitmap = new BinaryBitmap(new HybridBinarizer(mYUV));
            try {//解析処理
                result = multiFormatReader.decodeWithState(bitmap);
                // The listener runs on this worker thread, not the UI thread; QRConnectActivity
                // posts the result to its main-thread handler.
                mCallbackListener.onDetect(result);
            } catch (ReaderException re) {///解析失敗はスルー
            }
            // Clears the decoder's per-image state kept by decodeWithState, whether or not the
            // decode succeeded.
            multiFormatReader.reset();

            try {
                Thread.sleep(16);///60FPS相当
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    ///カメラにプレビューコールバックされる前提
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Parameters parameters;
        Rect detectRect, temp1, temp2;
        Rect viewFinderRect;
        Camera.Size size;
        try {
            parameters = camera.getParameters();
            size = parameters.getPreviewSize();
            detectRect = new Rect();
            temp1 = new Rect();
            temp2 = new Rect();
            // Only the shown arithmetic is relied on: the view's rectangle is shrunk to the finder
            // box fractions, and its x/y axes are swapped to match the sensor frame.
            viewFinderRect = mQRPreviewView.getDimension();

            ///コールバックされたプレビュー画像上の解析範囲を計算（縦横反転）
            temp1.left = (viewFinderRect.left*14 + viewFinderRect.right*2)/16;
            temp1.top = (viewFinderRect.top*13 + viewFinderRect.bottom*3)/16;
            temp1.right = (viewFinderRect.left*2 + viewFinderRect.right*14)/16;
            temp1.bottom = (viewFinderRect.top*3 + viewFinderRect.bottom*13)/16;

            // Rotates into frame coordinates: view y becomes frame x, and view x is mirrored
            // against the frame height. With a 1920x1080 preview the example becomes (360,
            // 1080-945=135, 1560, 1080-135=945), a 1200x810 crop.
            temp2.left = temp1.top;
            temp2.top = size.height-temp1.right;
            temp2.right = temp1.bottom;
            temp2.bottom = size.height-temp1.left;

            ///解析範囲のレクトを生成
            detectRect.left = temp2.left;
            detectRect.top = temp2.top;
            detectRect.right = temp2.right;
            detectRect.bottom = temp2.bottom;

            ///YUVデータの変換
            mYUV = new PlanarYUVLuminanceSource(data, size.width, size.height,
                        detectRect.left, detectRect.top, detectRect.width(), detectRect.height(), false);

        } catch (Exception e) {///失敗するとmYUVは更新されない
        }

        // Runs even when the try block failed, so run() wakes immediately instead of waiting out
        // its full one-second timeout.
        synchronized (mWaitLock) {
            mWaitLock.notifyAll();
        }
    }

    /**
     * The flag stops the loop at its next check, and the interrupt ends any sleep or wait in
     * progress; QRConnectActivity then joins the thread.
     */
    public void abort(){
        mAbort = true;
        this.interrupt();
    }
}
