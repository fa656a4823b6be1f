/*
 * Shows a screen for choosing DVD or USB media, for either backup or restore, with the mode read
 * from a boolean intent extra. Setup waits for external storage permission. If the permission is
 * already held, setup runs at once; otherwise the permission callback runs it, or closes the
 * screen if the permission is denied. The DVD button starts the matching DVD activity and closes
 * this screen. The USB button starts the USB activity for a result, and this screen closes only
 * when that activity returns OK under the shared request code.
 */
package com.evrenia.backuprestore;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evrenia.backuprestore.backup.BackupActivity;
import com.evrenia.backuprestore.backup.USBBackupActivity;
import com.evrenia.backuprestore.restore.RestoreActivity;
import com.evrenia.backuprestore.restore.USBRestoreActivity;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.permission.BaseActivity;
import com.evrenia.util.BrowserActivity;
import com.evrenia.util.MyUncaughtExceptionHandler;

import jp.wellavio.cdreco.R;

public class SelectActivity extends BaseActivity implements BaseActivity.PermissionResultListener {
  private static final String TAG = SelectActivity.class.getSimpleName();

  public static final String RESTORE_MODE = "RESTORE_MODE";

  private LinearLayout mLayoutButton;
  private TextView mTvMessage;
  private TextView mTvMessageDvd;
  private TextView mTvMessageUsb;
  private ImageButton mDVD;
  private ImageButton mUSB;
  private Button mBtnHelp;
  private boolean mRestoreMode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Installs a process-wide handler for uncaught exceptions, built from the application object;
    // the cast requires the application to be a MyApplication.
    Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)getApplication()));
    setContentView(R.layout.activity_backup_select);
    // A missing extra means backup mode.
    mRestoreMode = getIntent().getBooleanExtra(RESTORE_MODE, false);

    // READ_EXTERNAL_STORAGE exists only from API 16, so older releases check the write permission
    // instead.
    String permission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? "android.permission.WRITE_EXTERNAL_STORAGE" : "android.permission.READ_EXTERNAL_STORAGE";
    if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      // パーミッションなし
      requestPermission(PermissionType.EXTERNAL_STORAGE, this);
    } else {
      // パーミッションあり
      initSelectActivity();
    }
  }

  @Override
  public void onPermissionResult(int result, PermissionType type) {
    // Any result other than granted closes the screen without building the views.
    if(PackageManager.PERMISSION_GRANTED == result) {
      // パーミッション許可
      initSelectActivity();
    } else {
      // パーミッション拒否
      finish();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only an OK result under the USB request code closes this screen; a cancelled USB activity
    // leaves the user on the selection.
    if (resultCode == RESULT_OK) {
      if(requestCode == USBDataGenerator.REQUEST_GET_BACKUPRESTORE) {
        finish();
      }
    }
  }

  /**
   * Every listener is attached here, so the buttons do nothing until permission has been granted
   * and this has run.
   */
  private void initSelectActivity() {
    mTvMessage = (TextView)findViewById(R.id.tv_message);
    mBtnHelp   = (Button)findViewById(R.id.btn_about_backup);
    mTvMessageDvd = (TextView)findViewById(R.id.tv_message_dvd);
    mTvMessageUsb = (TextView)findViewById(R.id.tv_message_usb);
    mLayoutButton = (LinearLayout)findViewById(R.id.layout_button);
    mDVD       = (ImageButton)findViewById(R.id.dvd_button);
    mUSB       = (ImageButton)findViewById(R.id.usb_button);

    mTvMessage.setText(mRestoreMode ? R.string.str_restore_select : R.string.str_backup_select);
    // Adds the underline bit to the existing paint flags so the help button reads like a link.
    mBtnHelp.setPaintFlags(mBtnHelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

    if (mRestoreMode) {
      // Restoreの場合
      int topMargin = (int)(128 * getResources().getDisplayMetrics().density);

      // Moves the message down by 128 dp converted to pixels (density 2.0 gives 256 px) and keeps
      // the other margins; the cast requires the parent to supply margin parameters.
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mTvMessage.getLayoutParams();
      lp.setMargins(lp.leftMargin, topMargin, lp.rightMargin, lp.bottomMargin);
      mTvMessage.setLayoutParams(lp);

      // Restore mode hides the help link and both per-medium explanations.
      mBtnHelp.setVisibility(View.GONE);
      mTvMessageDvd.setVisibility(View.GONE);
      mTvMessageUsb.setVisibility(View.GONE);
    }

    mBtnHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(SelectActivity.this, BrowserActivity.class);
        // Opens the bundled help page at this section's anchor.
        intent.putExtra("URL",    "file:///android_asset/help/index.html#p8_1");
        intent.putExtra("BACK", false);
        startActivity(intent);
      }
    });

    mDVD.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = mRestoreMode ? new Intent(SelectActivity.this, RestoreActivity.class)
                                     : new Intent(SelectActivity.this, BackupActivity.class);
        startActivity(intent);
        // The DVD activity replaces this screen, so pressing back does not return here.
        finish();
      }
    });
    mDVD.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Tints the button with translucent black while it is pressed and clears the tint on
        // release; returning false lets the click listener still receive the touch.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          ((ImageButton) v).setColorFilter(Color.argb(30, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          ((ImageButton) v).setColorFilter(null);
        }
        return false;
      }
    });
    mUSB.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = mRestoreMode ? new Intent(SelectActivity.this, USBRestoreActivity.class)
                                     : new Intent(SelectActivity.this, USBBackupActivity.class);
        // Started for a result so onActivityResult can close this screen once the USB work
        // succeeds.
        startActivityForResult(intent, USBDataGenerator.REQUEST_GET_BACKUPRESTORE);
      }
    });

    // Same pressed-state tint as the DVD button.
    mUSB.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          ((ImageButton) v).setColorFilter(Color.argb(30, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
          ((ImageButton) v).setColorFilter(null);
        }
        return false;
      }
    });
  }
}
