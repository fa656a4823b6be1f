/*
 * Handles a VIEW intent whose URI carries an encoded "dev" query parameter, decodes it with
 * ShareUrlEncDec and asks the user to confirm saving the remote-link PIN and user it holds. If the
 * action, URI, parameter or decoding is unusable, it closes at once. On OK it refuses when NAS is
 * not enabled in preferences; otherwise it saves the PIN, user and password and keeps the current
 * remote-link enable setting.
 */
package jp.wellavio.pinregister;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import com.evrenia.cdreco.MyPreferences;

import jp.wellavio.cdreco.R;

/**
 * Activity for Remote Link Pin Register When QR read
 */
public class PinRegisterActivity extends Activity {

    private Context mContext = null;
    private Resources mResources = null;
    private MyPreferences mMyPreferences = null;

    /** share cdr data */
    private ShareUrlEncDec.ShareQRData mData = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mResources = getResources();

        mMyPreferences = new MyPreferences(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        // The do/while(false) lets each check break out to the single null test below, so any
        // failed step ends in finish().
        do {
            if (!action.equals(Intent.ACTION_VIEW)) {
                break;
            }
            Uri uri = intent.getData();
            if (uri == null) {
                break;
            }
            String paraValue = uri.getQueryParameter("dev");
            if (paraValue != null) {
                //簡単設定設定データ復号化
                mData = ShareUrlEncDec.parseData(paraValue);
            }
        } while (false);

        if (mData == null) {
            finish();
            return;
        }

        final String messageFormatStr = mResources
                .getString(R.string.pinregister_message);
        final AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.pinregister_title);
        // The format string receives the PIN first and the user second.
        build.setMessage(String.format(messageFormatStr, mData.pin, mData.user));
        build.setPositiveButton(android.R.string.ok, mSaveClickListener);
        build.setNegativeButton(android.R.string.no, mExitClickListener);
        // Not cancelable, so the dialog closes only through one of its buttons.
        build.setCancelable(false);
        build.show();
    }


    /**
     * OK button pressed
     */
    private DialogInterface.OnClickListener mSaveClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            boolean isEnabled = mMyPreferences.GetIsNasEnabled();

            if (!isEnabled) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        mContext);
                alertDialog.setTitle(R.string.pinregister_title);
                alertDialog.setMessage(R.string.pinregister_no_nas_setting);
                // OK on this notice reuses the exit listener, so the activity closes without
                // saving.
                alertDialog.setPositiveButton(android.R.string.ok,
                        mExitClickListener);
                alertDialog.setCancelable(false);
                alertDialog.show();
                return;
            }

            // The enable flag is read back and passed unchanged, so only the PIN, user and
            // password change.
            mMyPreferences.setRemoteLink(
                    mMyPreferences.GetRemoteLinkEnable(),
                    mData.pin, mData.user, mData.pass);

            finish();
        }
    };

    /**
     * exit button pressed
     */
    private DialogInterface.OnClickListener mExitClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            finish();
        }
    };
}
