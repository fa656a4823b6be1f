/*
 * Full-screen activity that scans a QR code for one of two targets chosen by the "mode" intent
 * extra: Wi-Fi credentials, or pincode/user/password data for RemoteLink. A QRMode state picks
 * which panel is visible. SetMode animates the panels and starts or stops DetectThread and
 * FocusThread whenever Capture is entered or left. Decoded text comes in on the detect thread
 * through onDetect, which moves to the main thread, parses the text, and switches to Result or
 * Error. Camera and coarse-location permissions must both be granted before the preview views are
 * built and Capture can start.
 */
package com.evrenia.ioqr;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evrenia.cdreco.MyApplication;
import com.evrenia.permission.BaseActivity;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.google.zxing.Result;

import jp.wellavio.QRRev4C.QRcodeCRev4;
import jp.wellavio.cdreco.R;

public class QRConnectActivity extends BaseActivity
implements View.OnClickListener, DetectThread.IDetectThreadCallbackListener {
    /**
     * The same code is used for every permission request; onRequestPermissionsResult does not
     * check it.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA_WIFI = 111;
	private FrameLayout mPreviewBase;

    private Button mStartButton;
    private Button mManualButton;
    private Button mSettingButton;
    private Button mRetryButton;
    private View mGuidanceView;
	private View mResultView;
	private View mErrorView;

	private QRPreviewView mQRPreviewView;
    private QRFinderView mQRFinderView;
    private TextView mErrorText;
    private DetectThread mDetectThread = null;
    private FocusThread mFocusThread = null;
    private WifiSettingTask mSettingTask;
    private Handler mHandler;

	enum QRMode{
		Guidance,
		Capture,
		Result,
		Error,
		/**
		 * Only RemoteLink uses Error2, when the scanned text equals HEADS_URL; it shows a
		 * different error message and, unlike Error, Back finishes the activity.
		 */
		Error2
	}
	private QRMode mMode = QRMode.Guidance;

	enum QRTarget{
		WiFi,
		RemoteLink
	}
	/**
	 * Changed only in onCreate from the "mode" extra; every branch that depends on the target
	 * reads it.
	 */
	private QRTarget mTarget = QRTarget.WiFi;

    ///WiFi QRコードのフォーマット
    ///TYPE B  "WI:" の行に続き "SS:<SSID>" "EN:<WEP|WPA|NONE>" "PA:<パスワード>" の各行

    ///RemoteLinkではこのURLが読み取られた場合はエラー
    private final String HEADS_URL = "http://www.vendor.example/product/app/lanhdd/remotelinkfiles/";
    /**
     * Filled by IOQRParseSQRtypeB for Wi-Fi. mPassword is also set from the RemoteLink decode, so
     * it holds whichever scan came last.
     */
    private String mSSID = null;
    private String mPassword = null;
    private String mEncrypt = null;

    private String mPincode = null;
    private String mUser = null;

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		///未捕捉例外ハンドラ
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)getApplication()));

		///パラメータ取得
		mTarget = QRTarget.WiFi;
		Intent intent = getIntent();
		if(intent!=null){
			String str = intent.getStringExtra("mode");
			if(str!=null){
				// A missing or unrecognised value leaves the default WiFi target.
				if (str.equals("WiFi")) mTarget = QRTarget.WiFi;
				if (str.equals("RemoteLink")) mTarget = QRTarget.RemoteLink;
			}
		}

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Android requires window features to be requested before setContentView; calling it later
		// throws.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.ioqr);
		int version = Build.VERSION.SDK_INT;
		if(version >= 18) {///API Level18以上(Android4.3以降)のみ
			WindowManager.LayoutParams params = window.getAttributes();
			params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
			window.setAttributes(params);
		}

        // Bound to the main looper, so posted work can touch views safely when it comes from the
        // detect thread or runs after a click.
        mHandler = new Handler(getMainLooper());
		mPreviewBase = (FrameLayout)findViewById(R.id.preview_base);
		mStartButton = (Button)findViewById(R.id.button_qrstart);
		mManualButton = (Button)findViewById(R.id.button_qrmanual);
		mSettingButton = (Button)findViewById(R.id.button_qrsetting);
		mRetryButton = (Button)findViewById(R.id.button_qrretry);
		mGuidanceView = findViewById(R.id.qrguidance_view);
		mResultView = findViewById(R.id.qrresult_view);
		mErrorView = findViewById(R.id.qrerror_view);
		mErrorText = (TextView)findViewById(R.id.qrerror_text);

        ///パーミッションがあればプレビューを準備
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupQRView();
        }


		mStartButton.setOnClickListener(this);
		mManualButton.setOnClickListener(this);
		mSettingButton.setOnClickListener(this);
		mRetryButton.setOnClickListener(this);

		mGuidanceView.setVisibility(View.VISIBLE);
		mResultView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);
		
		///画像、文字列の設定
		ImageView image = (ImageView) findViewById(R.id.qrguidance_image);
		TextView text = (TextView) findViewById(R.id.qrguidance_text);
		if(mTarget==QRTarget.WiFi){
			text.setText(R.string.qrguidance);
			image.setImageResource(R.drawable.qrguidance);
			mManualButton.setVisibility(View.VISIBLE);
		}
		if(mTarget==QRTarget.RemoteLink){
			text.setText(R.string.qrrlguidance);
			image.setImageResource(R.drawable.qrrlguidance);
			mManualButton.setVisibility(View.INVISIBLE);///GONEだとヘッダをオーバーする
		}
	}
    private void  setupQRView(){
        // The guard keeps the method idempotent, because it is reached from onCreate, the
        // permission result and the settings return.
        if(mQRPreviewView == null && mQRFinderView == null) {
            mQRPreviewView = new QRPreviewView(this);
            mPreviewBase.addView(mQRPreviewView);
            mQRFinderView = new QRFinderView(this);
            mPreviewBase.addView(mQRFinderView);
        }
    }
	protected void onPause() {
		super.onPause();
		// Threads are stopped, but mMode stays Capture, so onResume knows to restart them.
		if(mMode == QRMode.Capture) DetectStop();
	}
	
	protected void onResume() {
		super.onResume();
		if(mMode == QRMode.Capture){
            ///パーミッションチェックしてカメラ動作を開始
            if( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                DetectStart();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_CAMERA_WIFI );
            }
        } }

	public void onBackPressed() {
		// Back from Result or Error rescans. Back from Capture returns to the guidance panel. Back
		// from Guidance or Error2 closes the activity.
		if(mMode == QRMode.Result){
			SetMode(QRMode.Capture);
		}else if(mMode == QRMode.Capture){
			SetMode(QRMode.Guidance);
		}else if(mMode == QRMode.Error){
			SetMode(QRMode.Capture);
		}else{
			super.onBackPressed();
		}
	}

    public void onClick(View clickedView) {
		if(clickedView==mStartButton){
            ///パーミッションチェックしてカメラ動作を開始
            if( ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                SetMode(QRMode.Capture);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_CAMERA_WIFI );
            }
		}

		if(clickedView == mManualButton){
			// The user configures Wi-Fi in the system settings screen, and this screen closes.
			startActivity(new Intent("android.settings.WIFI_SETTINGS"));
			finish();
		}
		if(clickedView == mRetryButton){
			SetMode(QRMode.Capture);
		}
		if(clickedView == mSettingButton){
			if(mTarget==QRTarget.WiFi) {
				///Wi-Fi 設定処理を実行
                mSettingTask = new WifiSettingTask(this, mSSID, mEncrypt, mPassword,
                            new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    setResult(RESULT_OK);
                                    mPreviewBase.removeAllViews();
                                    finish();
                                }
                            }
                        );
                    mSettingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

			if(mTarget==QRTarget.RemoteLink) {
				///元の画面に戻る
				Intent data = new Intent();
				data.putExtra("pincode", mPincode);
				data.putExtra("user", mUser);
				data.putExtra("password", mPassword);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
            // Posted for both targets, so it runs after this click handler returns, and also after
            // finish() for RemoteLink.
            mHandler.post(new Runnable() {
                public void run() {
                    try{
                        ///プレビュー画面を削除
                        mPreviewBase.removeAllViews();
                        ///ガイダンスを非表示
                        mGuidanceView.setVisibility(View.GONE);
                    }catch (Exception e){
                        ///エラーハンドリングは未整備
                    }
                }
            });
		}
    }

	private void SetMode(QRMode mode){
		// Re-entering the current mode would replay animations and restart threads, so it is
		// ignored.
		if(mMode == mode){
			return;
		}

		if(mode==QRMode.Capture){///アニメーション(表示開始)
            View animView = null;
            
			// The panel currently on screen, chosen by the old mode, is animated out to reveal the
			// camera preview.
			switch (mMode){
			case Guidance: animView = mGuidanceView; break;
			case Result: animView = mResultView; break;
			case Error: animView = mErrorView; break;
			case Error2: animView = mErrorView; break;
			default: return;
			}
			
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.qrstart);
            final View finalAnimView = animView;
			anim.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationEnd(Animation animation) {
                    // The panel is hidden only when the animation ends, so it stays visible while
                    // it animates away.
                    finalAnimView.setVisibility(View.GONE);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationStart(Animation animation) {
				}
			});

            animView.startAnimation(anim);
			DetectStart();
		}

		// Runs only when leaving Capture; because the two modes differ, at most one of the two
		// animation blocks runs.
		if(mMode==QRMode.Capture){///アニメーション(終了) ＋　モードに応じた画面表示
			View animView = null;
			switch (mode){
			case Guidance: animView = mGuidanceView; break;
			case Result: animView = mResultView; break;
			case Error: animView = mErrorView; break;
			case Error2: animView = mErrorView; break;
			default: return;
			}
			if(animView==mErrorView){
				// Wi-Fi shows one message for every error. RemoteLink tells an unreadable code
				// (Error) apart from the HEADS_URL code (Error2).
				if(mTarget==QRTarget.WiFi) mErrorText.setText(R.string.qrresulterror);
				if(mTarget==QRTarget.RemoteLink){
                    if(mode==QRMode.Error){
                        mErrorText.setText(R.string.qrrlresulterror);
                    }
                    if(mode==QRMode.Error2){
                        mErrorText.setText(R.string.qrrlresulterror_reverse);
                    }
				}
			}
			
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.qrend);
            animView.setVisibility(View.VISIBLE);
            animView.startAnimation(anim);
			// Joins each worker for up to 10 s on the UI thread.
			DetectStop();
		}

		if(mode==QRMode.Result){///結果画面 の更新
            // Result is only reached for Wi-Fi after IOQRParseSQRtypeB returned true, which
            // guarantees that mEncrypt is non-null here.
            if(mTarget==QRTarget.WiFi){
                findViewById(R.id.qrresult_wifi).setVisibility(View.VISIBLE);
                findViewById(R.id.qrresult_remotelink).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.qrresult_ssid)).setText(mSSID);
                // For NONE the password row is hidden, even if a PA: line was present.
                if(!mEncrypt.equals("NONE")){
                    ((TextView)findViewById(R.id.qrresult_encrypt)).setText(mEncrypt);
                    findViewById(R.id.qrresult_password_row).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.qrresult_password)).setText(mPassword);
                }else{
                    ((TextView)findViewById(R.id.qrresult_encrypt)).setText(R.string.encrypt_none);
                    findViewById(R.id.qrresult_password_row).setVisibility(View.GONE);
                }
            }

            if(mTarget==QRTarget.RemoteLink){
                findViewById(R.id.qrresult_wifi).setVisibility(View.GONE);
                findViewById(R.id.qrresult_remotelink).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.qrresult_pincode)).setText(mPincode);
                ((TextView)findViewById(R.id.qrresult_user)).setText(mUser);
                ((TextView)findViewById(R.id.qrresult_rlpassword)).setText(mPassword);
            }
		}
		// Updated last, so every branch above compares the old mode with the requested one.
		mMode = mode;
	}

	private void DetectStart(){
		// The null checks prevent duplicate workers; DetectStop sets the fields back to null, so
		// each new Capture gets fresh threads.
		if(mDetectThread==null){
			mDetectThread = new DetectThread(mQRPreviewView, this);
			mDetectThread.start();
		}
		if(mFocusThread==null){
			mFocusThread = new FocusThread(mQRPreviewView);
			mFocusThread.start();
		}
	}


	private void DetectStop(){
		if(mDetectThread!=null){
			try {
				mDetectThread.abort();
				mDetectThread.join(10000);
			} catch (InterruptedException e) {
			}
			// Cleared even if the join timed out and the thread is still finishing.
			mDetectThread = null;
		}
		if(mFocusThread!=null){
			try {
				mFocusThread.abort();
				mFocusThread.join(10000);
			} catch (InterruptedException e) {
			}
			mFocusThread = null;
		}
	}

    /**
     * Parses the Wi-Fi text: first line "WI:", then key lines. Example:
     * "WI:\r\nSS:Home\r\nEN:WPA\r\nPA:abc" becomes lines "WI:", "", "SS:Home", "", "EN:WPA", "",
     * "PA:abc"; the empty lines match no prefix, and the result is true with SSID "Home".
     */
    private boolean IOQRParseSQRtypeB(String b){
        String[] sBuf;
        // Cleared first, so values from an earlier scan never survive a failed parse.
        mSSID = null;
        mEncrypt = null;
        mPassword = null;

        // Turning CR into LF lets CRLF, CR and LF line breaks all split the same way.
        b = b.replace("\r", "\n");
        sBuf = b.split("\n");

        // Text made only of line breaks splits into an empty array.
        if(sBuf.length==0) return false;

        if(sBuf[0].startsWith("WI:")){
        }else{///"WI:"で始まらなければエラー
            return false;
        }

        // When a key appears more than once, the later line wins.
        for(int i=1; i<sBuf.length; i++){
            if(sBuf[i].startsWith("SS:")){
                mSSID = sBuf[i].substring(3);
            }
            if(sBuf[i].startsWith("EN:")){
                mEncrypt = sBuf[i].substring(3);
            }
            if(sBuf[i].startsWith("PA:")){
                mPassword = sBuf[i].substring(3);
            }
        }

        if(mSSID == null) return false;///SS:は必須
        if(mEncrypt == null) return false;///EN:は必須

        ///"WEP" "WPA" "NONE" 以外ならエラー
        if(!((mEncrypt.equals("WEP"))||(mEncrypt.equals("WPA"))||(mEncrypt.equals("NONE")))){
            return false;
        }

        // With no encryption the password is optional; any PA: value is kept but not shown.
        if(mEncrypt.equals("NONE")) return true;///暗号化無し

        if(mPassword == null) return false;///暗号化有り&パスワードが無い場合はエラー

        return true;
    }

	@Override
	public void onDetect(final Result result) {
        mHandler.post(new Runnable() {
            public void run() {
                if(mMode != QRMode.Capture) return;
                String resultstr = result.getText();
                if(mTarget==QRTarget.WiFi){
                    if(IOQRParseSQRtypeB(resultstr)){
                        SetMode(QRMode.Result);
                    }else{
                        SetMode(QRMode.Error);
                    }
                }
                if(mTarget==QRTarget.RemoteLink){
                    if(resultstr.equals(HEADS_URL)){
                        SetMode(QRMode.Error2);
                    }else{
                        QRcodeCRev4 qr = new QRcodeCRev4();
                        // A decode that returns false is treated like an unreadable code.
                        if(qr.Decode(resultstr)){
                            mPincode = qr.getPincode();
                            mUser = qr.getUser();
                            mPassword = qr.getPassword();
                            SetMode(QRMode.Result);
                        }else{
                            SetMode(QRMode.Error);
                        }
                    }
                }
            }
        });
	}
    
    ///パーミッションチェックの処理
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = true;
        boolean neverAskAgain = false;

        // An empty result array does nothing. Otherwise all results must be granted; a denial with
        // no rationale to show counts as "never ask again".
        if(grantResults.length>0){
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        neverAskAgain = true;
                        granted = false;
                    } else {
                        granted = false;
                    }
                }
            }
            if(granted) {
                setupQRView();
                SetMode(QRMode.Capture);
            }
            else if(neverAskAgain){
                // After a plain denial the user stays on the current screen and can press start to
                // be asked again.
                showDialogSettingPermission();
            }
        }
    }

    private void showDialogSettingPermission() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setMessage(R.string.msg_open_setting);
        dlg.setPositiveButton(R.string.dialog_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        // Request code 10 is matched in onActivityResult, which re-checks the
                        // permissions when the user returns.
                        startActivityForResult(intent, 10);
                    }
                });
        dlg.setNegativeButton(R.string.dialog_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dlg.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen reports nothing useful, so both permissions are checked again
        // directly.
        if (requestCode == 10) {

            if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                setupQRView();
                SetMode(QRMode.Capture);
            }
        }
    }
}
