/*
 * Wizard step 3, where the user chooses whether device media is included. Next saves the checkbox
 * to preferences, then opens the Tair integration step when that setting is on; otherwise it
 * checks storage permission before opening the notice screen, or the playlist on OEM builds.
 * onPermissionResult resumes that path once permission is granted. Back opens a question screen
 * whose mode depends on an intent extra, and does nothing on OEM builds.
 */
package com.evrenia.wizard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.network.NasContentsDB;
import com.evrenia.permission.BaseActivity;
import com.evrenia.playlist.PlayListActivity;
import com.evrenia.util.UtilFunc;

import java.util.ArrayList;
import java.util.HashMap;

import jp.wellavio.cdreco.R;

public class SettingSynchonizationMusicActivity extends BaseWizardActivity implements View.OnClickListener, BaseActivity.PermissionResultListener {
    private MyApplication mApplication;
    private static Handler mHandler;

    private Button mButtonNext;
    private Button mButtonPrevious;
    private CheckBox mCheckboxAcceptSyncMusic;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_sync_music_wizard);	
		
		// init must run before setupView, which reads mMyPreferences, and both must precede
		// updateProgressBar, which returns early while the progress views are still null.
		init();
	    setupView();
	    registerEvent();
	    		
		setCenterActionBar(getResources().getString(R.string.initial_setting));
		updateProgressBar(3);
		// Stores 3, the same step number passed to the progress bar above.
		saveCurrentStepInWizardScreen();
		
		
		// OEM version hides the progress bar and the back button
        if (UtilFunc.isOEMVersion())
        {
            final RelativeLayout relative_proBar = (RelativeLayout) findViewById(R.id.progressbar_in_app_license);
            relative_proBar.setVisibility(View.GONE);
            mButtonPrevious.setVisibility(View.INVISIBLE);
        }
	}
	
	  private void init() {
          // Replaces the instance that BaseWizardActivity.onCreate already created, using the same
          // constructor argument.
          mMyPreferences = new MyPreferences(this);
	      mHandler = new Handler(this.getMainLooper());
          mApplication = MyApplication.class.cast(getApplication());

	  }
	  
	  private void setupView() {
	      mCheckboxAcceptSyncMusic = (CheckBox) findViewById(R.id.checkbox_accept_sync_music);
	      mButtonNext = (Button) findViewById(R.id.button_sync_music_next);
	      mButtonPrevious= (Button) findViewById(R.id.button_sync_music_back);
	      mProgressBarCompleteStep = (ProgressBar) findViewById(R.id.progress_bar_wizard);
	      mTextviewCompleteStep = (TextView) findViewById(R.id.textview_progress_complete);
	      
	      // The initial state comes from GetMediaVisible; onClick saves the chosen state with
	      // setAndroidDataInclude.
	      if(mMyPreferences.GetMediaVisible()) {
	    	  mCheckboxAcceptSyncMusic.setChecked(true);
	      } else {
	    	  mCheckboxAcceptSyncMusic.setChecked(false);
	      }
	      
	      //focus button next
	      mButtonNext.requestFocus();
	  }
	  
	  private void registerEvent() {
	      mButtonNext.setOnClickListener(this);
	      mButtonPrevious.setOnClickListener(this);
	  }
	  	  
	  private void saveCurrentStepInWizardScreen() {
		  mMyPreferences.putStepInWizardScreen(3);	
	  }

	  //======================================
      //CALLBACK
      //======================================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_sync_music_next:
				if(mCheckboxAcceptSyncMusic.isChecked()) {
					mMyPreferences.setAndroidDataInclude(true);
				} else {
					mMyPreferences.setAndroidDataInclude(false);
				}

				// With the Tair setting on, the next screen opens directly; the notice path first
				// checks storage permission.
				if(mMyPreferences.getTairIntegration()) {
					openSyncMusicTairActivity();
				} else {
					openNoticeActivity();
				}

				break;
			case R.id.button_sync_music_back:
				onBackPressed();
				break;

			default:
				break;
		}
	}
	
	private void recordAnalytics(){
		// Counts are doubles because they go into a map of Double values for the analytics log.
		double cd_num = 0;
		double itune_num = 0;
		double android_num = 0;
		double nas_num = 0;
		double cd_size = 0;
		double sd_size = 0;
		double free_size = 0;
		long cdreco_for_sd = 0;
		
		NasContentsDB nasDB= new NasContentsDB(SettingSynchonizationMusicActivity.this);
		ArrayList<TrackData> songList = nasDB.getTrackList(null);
		
		// A track with several source flags is counted under each of them, so the counts can add
		// up to more than the list size; itune_num stays 0.
		for(TrackData track: songList){			
			if(track.sources.get(TrackData.SOURCE_MEDIA)){
				android_num++;
			}
			if(track.sources.get(TrackData.SOURCE_LOCAL)){
				cd_num++;
			}
			if(track.sources.get(TrackData.SOURCE_NAS)){
				nas_num++;
			}
		}

        NasContentsDB.MusicCount2 musicInfo = nasDB.getMusicSizeForCDRECO(null);
        cd_size = musicInfo.useSize;        
    	sd_size = musicInfo.useSizeForSD;
    	cdreco_for_sd = musicInfo.cdrecoForSD;
        
		// Free space is measured under the cdreco folder of the music root path.
		free_size = UtilFunc.getFreeSize(new MyPreferences(MyApplication.getAppContext()).GetMusicRootPath() + "/cdreco");
		
        HashMap<String, Double> extra = new HashMap<String, Double>();
        extra.put("cd_num", cd_num);
        extra.put("itune_num", itune_num);
        extra.put("android_num", android_num);
        extra.put("nas_num", nas_num);
        extra.put("cd_size", cd_size);
        extra.put("sd_size", sd_size);
        extra.put("free_size", free_size);
        mApplication.analyticsManager.recordLog("list_update",null,extra);
    
        mApplication.analyticsManager.submitLog();
	}
		
	private void openSyncMusicTairActivity() {
		Intent intent = new Intent(this, TairIntegrationActivity.class);
		startNextActivityWithAnimation(intent);
	}
	
	private void openNoticeActivity() {
        // Below Jelly Bean the write permission is checked; from Jelly Bean on, the read
        // permission is checked.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ? Manifest.permission.WRITE_EXTERNAL_STORAGE : Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Without permission, the request is made and onPermissionResult calls this method
            // again on a grant; a denial leaves the user on this screen.
            requestPermission(PermissionType.EXTERNAL_STORAGE, this);
           return;
        }
        Intent intent = null;
	    if (!UtilFunc.isOEMVersion()) {
            intent = new Intent(this, WizardNoticeActivity.class);
        } else {
			// On OEM builds the room number is cleared and the playlist opens in place of the
			// notice screen.
			mMyPreferences.putRoomNumber("");
			intent = new Intent(this, PlayListActivity.class);
        }
		startNextActivityWithAnimation(intent);
	}

	

	

	
	private void openUserQ4Activity() {
		Intent intent = new Intent(this, UserQSimpleActivity.class);
		// The mode extra is true here, while openUserQ1Activity sends false to the same screen.
		intent.putExtra("UserQSimpleActivity.mode", true);
		startPreviousActivityWithAnimation(intent);
	}

	private void openUserQ1Activity() {
		Intent intent = new Intent(this, UserQSimpleActivity.class);
		intent.putExtra("UserQSimpleActivity.mode", false);
		startPreviousActivityWithAnimation(intent);
	}

	private boolean isSkipFillInfo() {
		if(getIntent() != null) {
			return getIntent().getBooleanExtra("KEY_SKIP_INFORMATION", false);
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Because super is not called, back never finishes this screen by default; on OEM builds
		// it does nothing, which matches the hidden back button.
		if (!UtilFunc.isOEMVersion()) {
			// KEY_SKIP_INFORMATION set to true leads to mode false; a missing or false extra leads
			// to mode true.
			if(isSkipFillInfo()) {
				openUserQ1Activity();
			} else {
				openUserQ4Activity();
			}
		}
	}

    @Override
    public void onPermissionResult(int result, PermissionType permissionType) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            openNoticeActivity();
        }
    }
}
