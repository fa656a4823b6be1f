package jp.wellavio.cdreco.device;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in device's camera: while its preview runs, a preview callback gets frames (NV21, the
 * preview size) of what is in front of it, a QR code of the text `qr TEXT` shows (zxing draws it)
 * or a plain grey scene; and the window's part: the surfaces of the SurfaceViews the shown
 * activity holds are created (and destroyed when it goes), so the callbacks that open the camera
 * run.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    private static volatile String sScene;
    private static final Set<SurfaceView> sSurfaces = Collections.newSetFromMap(new WeakHashMap<>());
    @RealObject
    private Camera mReal;
    private volatile boolean mPreviewing;

    /** Holds a QR code of the text in front of the camera; null takes it away. */
    public static void show(String text) {
        sScene = text;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        mPreviewing = true;
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        mPreviewing = false;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        if (callback == null) return;
        // the next frame, a thirtieth of a second later, on the looper that opened the camera
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!mPreviewing) return;
            Camera.Size size = mReal.getParameters().getPreviewSize();
            callback.onPreviewFrame(frame(size.width, size.height), mReal);
        }, 33);
    }

    /** A frame of the scene: the code in the middle, its side three fifths of the frame's height. */
    private static byte[] frame(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        String text = sScene;
        if (text == null) return nv21;
        int side = Math.min(width, height) * 3 / 5;
        try {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int x0 = (width - side) / 2, y0 = (height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) nv21[(y0 + y) * width + x0 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        return nv21;
    }

    /**
     * The window's surfaces: each SurfaceView shown in the top activity gets its surface (its
     * callbacks' surfaceCreated and surfaceChanged), and one that is no longer shown loses it.
     */
    static void surfaces(Activity top) {
        for (SurfaceView v : sSurfaces.toArray(new SurfaceView[0])) {
            if (top == null || v.getContext() != top || !v.isAttachedToWindow() || !v.isShown()) {
                sSurfaces.remove(v);
                for (SurfaceHolder.Callback c : callbacks(v)) c.surfaceDestroyed(v.getHolder());
            }
        }
        if (top != null) find(top.getWindow().getDecorView());
    }

    private static void find(View v) {
        if (v instanceof SurfaceView && v.isAttachedToWindow() && v.isShown() && sSurfaces.add((SurfaceView) v)) {
            for (SurfaceHolder.Callback c : callbacks((SurfaceView) v)) c.surfaceCreated(((SurfaceView) v).getHolder());
            ((ShadowSurfaceView) shadowOf(v)).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, Math.max(1, v.getWidth()), Math.max(1, v.getHeight()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i));
        }
    }

    private static SurfaceHolder.Callback[] callbacks(SurfaceView v) {
        return shadowOf(v).getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]);
    }
}
