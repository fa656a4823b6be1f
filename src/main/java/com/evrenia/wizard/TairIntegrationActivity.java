/*
 * Wizard step 4, which runs a ReloadTask in Tair-update mode. Before the reload succeeds, the
 * single action button checks storage permission and starts it. On success the callback saves a
 * success flag, sends an explicit broadcast to another package and switches the layout. After that
 * the button opens the notice screen, or the playlist on OEM builds. isDoneIntegrationTair,
 * restored from preferences in onCreate, decides which of these the button does. Back always
 * returns to the sync-music step.
 */
package com.evrenia.wizard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseActivity;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.util.UtilFunc;

import jp.wellavio.cdreco.R;

public class TairIntegrationActivity extends BaseWizardActivity implements View.OnClickListener, BaseActivity.PermissionResultListener {
	private Button mButtonIntegration;
	private Button mButtonPrevious;
	private TextView mTextviewIntegrationStatus;
	private Handler mHandler;
	private boolean isDoneIntegrationTair = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tair_integration_setting);	
		
		init();
		setupView();
		registerEvent();
		
		setCenterActionBar(getResources().getString(R.string.initial_setting));
		// With the Tair setting on, the total in updateProgressBar is 4, so this shows 4/4.
		updateProgressBar(4);
		saveCurrentStepInWizardScreen();	
		
		// Check tair has been integrated
		if(mMyPreferences.getTairIntegrationSuccess()) {
			// A success saved on an earlier visit shows the completed layout right away, so the
			// button moves on instead of reloading again.
			isDoneIntegrationTair = true;
			changeLayoutAfterIntegrationCompleted();
		}
	}
			
	private void init() {
		// The reload callback is posted through this handler so that its view and dialog work runs
		// on the main thread.
		mHandler = new Handler(this.getMainLooper());
		mMyPreferences = new MyPreferences(this);
	}
	
	private void setupView() {
		mButtonPrevious = (Button) findViewById(R.id.tair_setting_prev_button);
		mButtonIntegration = (Button) findViewById(R.id.tair_integration_button);
		mProgressBarCompleteStep = (ProgressBar) findViewById(R.id.progress_bar_wizard);
		mTextviewCompleteStep = (TextView) findViewById(R.id.textview_progress_complete);
		mTextviewIntegrationStatus = (TextView) findViewById(R.id.textview_integration_status);
	}

	//======================================
	//CALLBACK
	//======================================
	private void registerEvent() {
		mButtonIntegration.setOnClickListener(this);
		mButtonPrevious.setOnClickListener(this);
	}
	
	private void saveCurrentStepInWizardScreen() {
		mMyPreferences.putStepInWizardScreen(4);	
	  }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tair_integration_button:
				// Before a successful reload the button starts integration; after one, it moves to
				// the next screen.
				if(isDoneIntegrationTair) {
					nextToNoticeActivity();
				} else {
					integrateTairData();
				}
				break;
			case R.id.tair_setting_prev_button:
				backToSynchonizationMusicActivity();
				break;
	
			default:
				break;
		}
	}
	

	
	private void nextToNoticeActivity() {
	    Intent intent = null;
	    if (!UtilFunc.isOEMVersion()) {
            intent = new Intent(this, WizardNoticeActivity.class);
        } else {
			mMyPreferences.putRoomNumber("");
			intent = new Intent(this, PlayListActivity.class);
        }
		startNextActivityWithAnimation(intent);
	}
	
	private void backToSynchonizationMusicActivity() {
		Intent intent = new Intent(this, SettingSynchonizationMusicActivity.class);
		startPreviousActivityWithAnimation(intent);
	}
	
	private void integrateTairData() {
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // On a grant, onPermissionResult starts the same reload itself instead of calling back
            // into this method.
            requestPermission(PermissionType.EXTERNAL_STORAGE, this);
            return;
        }
		ReloadTask reloadTask = new ReloadTask(this, new ReloadTask.ReloadCallback() {

			@Override
			public void onFinish(final boolean success, final boolean cancelled) {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The error dialog appears only for a failure that was not cancelled. The
						// success flag, the broadcast and the layout change below run only after
						// a successful reload.
						if (!success && !cancelled) {
							AlertDialog.Builder builder = new AlertDialog.Builder(TairIntegrationActivity.this);
							builder.setTitle(R.string.dialog_error);
							builder.setMessage(R.string.dialog_db_faild);
							builder.setPositiveButton(R.string.dialog_ok, null);
							builder.show();
						}

						if (!success) return;
						mMyPreferences.setKeyTairIntegrationSuccess(true);
						isDoneIntegrationTair = true;
						sendBroadcastIntent();
						changeLayoutAfterIntegrationCompleted();
					}
				});
			}
		});

		// Tair-update mode is set before execution; the thread pool executor runs the task
		// alongside other AsyncTasks instead of queuing it on the serial executor.
		reloadTask.setTairUpadte(true);
		reloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private void changeLayoutAfterIntegrationCompleted() {
		mTextviewIntegrationStatus.setText(R.string.tair_complete_integration_message);
		// Hiding the Back button after success removes the on-screen way back to step 3; the
		// system back key still returns there through onBackPressed.
		mButtonPrevious.setVisibility(View.INVISIBLE);
		mButtonIntegration.setText(R.string.done_integration_tair_button);
	}
	
	private void sendBroadcastIntent(){
	 	Intent intent = new Intent();
		// The action and the extra carry the same string.
		intent.setAction("jp.wellavio.cdreco.action.integratedtocdreco");
		intent.putExtra("integrationkey", "jp.wellavio.cdreco.action.integratedtocdreco");
		// FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the receiver even when its app is
		// in the stopped state, and the explicit component targets one receiver class in another
		// package.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);	
		intent.setComponent(new ComponentName("ltd.co.tsutaya.tair", "com.evrenia.util.IntegratedCDRecoReceiver"));
		sendBroadcast(intent);
	}
	
	@Override
	public void onBackPressed() {
		backToSynchonizationMusicActivity();
	}

    @Override
    public void onPermissionResult(int result, PermissionType permissionType) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Permission was requested from integrateTairData, so a grant starts the reload here
            // with the same callback behaviour; a denial does nothing.
            ReloadTask reloadTask = new ReloadTask(this, new ReloadTask.ReloadCallback() {

            @Override
            public void onFinish(final boolean success, final boolean cancelled) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (!success && !cancelled) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(TairIntegrationActivity.this);
                            builder.setTitle(R.string.dialog_error);
                            builder.setMessage(R.string.dialog_db_faild);
                            builder.setPositiveButton(R.string.dialog_ok, null);
                            builder.show();
                        }
                        if (!success) return;
                        mMyPreferences.setKeyTairIntegrationSuccess(true);
                        isDoneIntegrationTair = true;
                        sendBroadcastIntent();
                        changeLayoutAfterIntegrationCompleted();
                    }
                });
            }
        });

        reloadTask.setTairUpadte(true);
        reloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
