/*
 * Short-lived entry activity that sends the user to the right screen and then always finishes. On
 * a TV device it opens CDRecoLauncher; otherwise it opens AppLicenseActivity when the app is not
 * marked alive, or restarts the last stopped activity reported by MyApplication unless that was
 * AppLicenseActivity. MyApplication's lifecycle callbacks skip this class, so starting it does not
 * replace the stopped activity it looks up.
 */
package com.evrenia.cdreco;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;

import com.evrenia.applicense.AppLicenseActivity;

import jp.wellavio.cdreco.R;

public class UsbAttachActivity extends Activity {
    public UsbAttachActivity() {
        super();
    }

    private boolean isAndroidTV() {
        final UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // TV detection compares the current UI mode type with the television mode.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyApplication myApp = (MyApplication)getApplication();

        if (isAndroidTV()) {
            setTheme(R.style.TVAppTheme);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (getActionBar() != null) {
                getActionBar().hide();
            }
            Intent intent = new Intent(this, CDRecoLauncher.class);
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
        }
        else {
            setTheme(R.style.AppTheme);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // 現在終了しているActivityがAppLicenseなら起動しない。
            // そうでなければ、終了時のActivityへ移動する。
            if (myApp.getAlive() == false) {
                // AppLicenseへ移動
                Intent intent = new Intent(this, AppLicenseActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }else {
                Activity activity = myApp.getStopActivity();
                if (activity != null && activity.getClass() != AppLicenseActivity.class) {
                    // Only the class is reused: a new intent for the same class is started, with
                    // none of the stopped activity's extras.
                    startActivity(new Intent(this, activity.getClass()));
                }
            }
        }
        // Finishing in every branch keeps this activity off the back stack.
        finish();
    }
}
