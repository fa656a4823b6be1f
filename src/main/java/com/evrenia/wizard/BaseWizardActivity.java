/*
 * Base for the setup wizard screens. It creates the preferences object, puts a centered custom
 * title in the action bar, shows step progress, and moves between screens with slide animations
 * while finishing the current one. Subclasses must assign both progress views before calling
 * updateProgressBar, which otherwise does nothing.
 */
package com.evrenia.wizard;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrenia.cdreco.MyPreferences;
import com.evrenia.permission.BaseActivity;

import jp.wellavio.cdreco.R;

public class BaseWizardActivity extends BaseActivity {
	public MyPreferences mMyPreferences;
	public TextView mTextviewCompleteStep;
	public ProgressBar mProgressBarCompleteStep;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyPreferences = new MyPreferences(BaseWizardActivity.this);		
	}

	public void setCenterActionBar(String title) {
		final ActionBar actionBar = getActionBar();
		View customNav = getLayoutInflater().inflate(R.layout.action_bar_center, null); // layout which contains the title
		TextView titleTextview = (TextView) customNav.findViewById(R.id.textview_center_toolbar); 
		titleTextview.setText(title);
		actionBar.setCustomView(customNav, new ActionBar.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
		actionBar.setDisplayShowCustomEnabled(true); // show custom title  
		actionBar.setDisplayShowTitleEnabled(false); // hide the default title  
		actionBar.setIcon(R.drawable.ic_launcher);
		actionBar.setHomeButtonEnabled(true);	
	}
	
	public void updateProgressBar(int completeStep) {
		if(mMyPreferences == null || mTextviewCompleteStep == null 
				|| mProgressBarCompleteStep == null)
			return;

	   // Progress shows only on first launch, and the total depends on the Tair setting; for
	   // example, step 3 shows "3/3" without it and "3/4" with it.
	   if(mMyPreferences.isFirstLaunch()) {
		   mProgressBarCompleteStep.setProgress(completeStep);
		   		   
		   int totalStep; 
		   
		   if(mMyPreferences.getTairIntegration()) {
			   totalStep = 4;
		   } else {
			   totalStep = 3;
		   }
		   
		   mProgressBarCompleteStep.setMax(totalStep);
		   mTextviewCompleteStep.setText(completeStep + "/" + totalStep);
	   } else {
		   // hide progressbar
		   mProgressBarCompleteStep.setVisibility(View.INVISIBLE);
		   // INVISIBLE rather than GONE keeps the space that both views take in the layout.
		   mTextviewCompleteStep.setVisibility(View.INVISIBLE);
	   }
	}
	
	public void startNextActivityWithAnimation(Intent intent) {
		this.startActivity(intent);	
		
		overridePendingTransition(R.anim.enter, R.anim.exit);
		// Finishing keeps wizard screens from piling up; going backward also starts a fresh
		// instance of the earlier screen instead of returning to one.
		finish();
	}
	
	public void startPreviousActivityWithAnimation(Intent intent) {
		this.startActivity(intent);	
		
		overridePendingTransition(R.anim.trans_back_in, R.anim.trans_back_out);
		finish();
	}
}
