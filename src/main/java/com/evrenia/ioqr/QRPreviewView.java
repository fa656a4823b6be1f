/*
 * A camera preview surface that opens a camera when its surface is created and picks the largest
 * supported preview size. It then starts the preview on each surface change and releases the
 * camera when the surface is destroyed. mCamera and mCameraSize are shared across these callbacks,
 * so surfaceCreated must succeed before the other two do any work.
 */
package com.evrenia.ioqr;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QRPreviewView extends SurfaceView implements SurfaceHolder.Callback, PreviewCallback {

	@SuppressWarnings("unused")
	private QRPreviewView mMe = null;
	private Camera mCamera = null;

	private Size mCameraSize;

	public QRPreviewView(Context context) {
        super(context);
		mMe = this;
		getHolder().addCallback(this);
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		try {
    		// Camera.open() returns null when there is no back-facing camera, so the code falls
    		// back to camera index 0.
    		mCamera = Camera.open();		// Back
    		if(mCamera == null) {
    			mCamera = Camera.open(0);
    		}
    		if(mCamera == null) 
    			return;

    		Parameters parameters = mCamera.getParameters();
			List<Size> sizes = parameters.getSupportedPreviewSizes();
			
			// プレビューサイズの大きい順にソート
			Collections.sort(sizes, new Comparator<Size>(){
			    public int compare(Size lhs, Size rhs) {
			        return rhs.width * rhs.height - lhs.width * lhs.height;
			     }
			});
			
			mCameraSize = sizes.get(0);
            
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
		}
		catch(Exception e) {
			Log.e("QRPreviewView", "Camera preview could not be set up", e);
			// The camera is released and set to null so surfaceChanged and surfaceDestroyed return
			// early.
			if(mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if(mCamera == null)
			return;

    	try {
    		// The preview is stopped before the preview size is changed and restarted after it.
    		mCamera.stopPreview();
    		
    		Parameters parameters = mCamera.getParameters();
    		parameters.setPreviewSize( mCameraSize.width , mCameraSize.height );
    		mCamera.setParameters(parameters);

    		mCamera.startPreview();
    		
    		new AsyncTask<Void,Void,Void>() {
    			
    			@Override
    			protected Void doInBackground(Void... param) {
    	    	    	try {
    	    	    		// mMe is the view itself, because inside the anonymous task `this`
    	    	    		// would be the AsyncTask.
    	    	    		mCamera.setOneShotPreviewCallback(mMe);
    	    	    	}
    	    	    	catch(Exception e) {
    	    	    	}
    	    	    	return null;
    			}
    		}.execute();
    	}
    	catch(Exception e) {
    	}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if(mCamera == null) 
			return;

		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
	}

	public Camera getCamera() {
		return this.mCamera;
	}
	
	public Rect getDimension() {
		if(mCameraSize == null)
			return new Rect();
		// Width and height are swapped to match the 90-degree display rotation set in
		// surfaceCreated.
		return new Rect(0,0,mCameraSize.height,mCameraSize.width);
	}
}
