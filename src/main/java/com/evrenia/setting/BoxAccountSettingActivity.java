/*
 * Lets the user register, change or delete the SMB login account and root folder for a network
 * storage device, then rebuild the music database. onCreate reads the device from the intent and
 * the encrypted saved settings, logs in on a background task, and fills the account and root-path
 * views through UpdateBoxInfo. The root folder is picked in a browser dialog that lists shares and
 * subfolders through SmbManager on worker threads, with all view work posted to mHandler. Saving
 * or deleting writes the settings file and preferences, and then updateDB stops playback and
 * reloads the content database. After the reload it either fetches journal data or records
 * analytics, then finishes. SmbManager calls such as getDefaultDirectory and getItemList take no
 * address or account, so each one acts on whatever login ran last.
 */
package com.evrenia.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evrenia.cdcreater.data.TrackData;
import com.evrenia.cdreco.CdrecoUtil;
import com.evrenia.cdreco.MyApplication;
import com.evrenia.cdreco.MyPreferences;
import com.evrenia.explanation.CDJournalRequestManager;
import com.evrenia.network.CDJournalDB;
import com.evrenia.network.NasContentsDB;
import com.evrenia.network.ReloadTask;
import com.evrenia.permission.BaseActivity;
import com.evrenia.player.AudioPlayService;
import com.evrenia.player.IAudioPlayService;
import com.evrenia.samba.SmbItemInfo;
import com.evrenia.samba.SmbManager;
import com.evrenia.security.NasData;
import com.evrenia.security.NasEncryptedWrapper;
import com.evrenia.util.MiscFunc;
import com.evrenia.util.MyUncaughtExceptionHandler;
import com.evrenia.util.UtilFunc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wellavio.cdreco.R;

/**
 * Handles clicks on the root-path row and the login and delete buttons. When storage permission is
 * missing, the button action is deferred and replayed from onPermissionResult.
 */
public class BoxAccountSettingActivity extends BaseActivity implements View.OnClickListener,
        BaseActivity.PermissionResultListener {
	
	/**
	 * Reference to this activity for the anonymous listeners and runnables below, where plain this
	 * would be the inner object.
	 */
	private BoxAccountSettingActivity mMe = null;
	/**
	 * Device passed in the intent. saveAccount writes the chosen account into it and stores it as
	 * the saved device.
	 */
	private NasData mNasData;
	/**
	 * Device decrypted from the settings file, or null when none is stored or after a delete. When
	 * it is non-null, saving first asks to confirm the overwrite.
	 */
	private NasData mSaveNasData;
	/**
	 * Account in effect for this screen. It is shown by UpdateBoxInfo and stored by saveAccount,
	 * and an empty id is displayed with the guest label.
	 */
	private String mBoxLoginId;
	private String mBoxLoginPw;
	
	private Resources mResources = null;
	private MyPreferences mMyPref = null;
	/**
	 * Proxy for the playback service. It stays null until the connection callback runs and is set
	 * back to null on disconnect.
	 */
	private IAudioPlayService mService = null;
	/**
	 * Set as soon as bindService is called, so onDestroy unbinds only when onCreate got past the
	 * intent check.
	 */
	private boolean mServiceBound = false;
	
    /**
     * Root folder to save. It comes from preferences for a saved device, otherwise from the
     * session's default directory with "/" as fallback. It stays null while the login prompt is
     * still open.
     */
    private String mRootPath = null;
    
	/**
	 * Folder currently shown in the browser, in the form "/share/sub/...". A bare "/" means the
	 * list of shares.
	 */
	private File mBoxCurrentDir;
	/**
	 * Account used while browsing. It is copied into mBoxLoginId and mBoxLoginPw only when the
	 * browser is closed with OK, so cancelling keeps the committed account.
	 */
	private String mBoxLoginId_root;
	private String mBoxLoginPw_root;
	/**
	 * Account tried when entering a share, and the values prefilled in the login prompts.
	 */
	private String mBoxLoginId_input;
	private String mBoxLoginPw_input;
	/**
	 * Spinner shared by the browse steps. Each step replaces it with a new dialog before
	 * dismissing it.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Main-thread handler. Worker threads post every dialog and view change through it.
	 */
	private Handler mHandler = null;
	private CDJournalRequestManager mCdJournalRequestManager;
	/**
	 * Spinner shown while journal data is fetched. It is dismissed by its cancel button, by the
	 * broadcast receiver, or in onResume.
	 */
	private ProgressDialog mDialogGetCDJournal;

    /** Defines callbacks for service binding, passed to bindService()  */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	// Wraps the binder so AIDL calls reach the service. Because bindService is called with
        	// flags 0, the service is not created here, and this runs only once it is already
        	// running.
        	mService = IAudioPlayService.Stub.asInterface(service);
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Cleared on disconnect. updateDB calls Stop inside a try, so a null proxy does not
        	// stop the reload.
        	mService = null;
        	
        }
    };
    
    /**
     * Browser dialog and its views. They are created in DispSelectDirDialogForBox and then reused
     * by every UpdateSelectDirDialogForBox refresh posted to the main thread.
     */
    private AlertDialog mNasRootDialog = null;
    private TextView mCurrentDirText = null;
    private ListView mListView = null;
    private DirListAdapter mAdapter = null;
    /**
     * Entries whose full path is longer than this many characters are refused with a message
     * instead of being opened.
     */
    private final int MAX_NAS_DIRNAME_LENGTH = 100;
    
    
	/**
	 * Sets up the views from the passed device, binds to the playback service and starts the first
	 * login. The login decides which account and root path are shown before the user can act.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs the application's handler for uncaught exceptions on all threads that have none
		// of their own.
		Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler((MyApplication)this.getApplication()));
		mMe = this;
		mResources = getResources();
		mMyPref = new MyPreferences(this);
		mHandler = new Handler(getMainLooper());
		mCdJournalRequestManager = new CDJournalRequestManager();
		
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.box_account_setting);
		findViewById(R.id.login_button).setOnClickListener(this);
		findViewById(R.id.delete_button).setOnClickListener(this);
		findViewById(R.id.boxroot_line).setOnClickListener(this);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		
		// The device extra is required. Without it the activity finishes at once, before the
		// service is bound.
		mNasData = (NasData) intent.getSerializableExtra("nasdata");
		if (mNasData == null) {
			finish();
			return;
		}
		// When "alive" is false, the login section is hidden and the delete message is made
		// invisible, which leaves only deletion possible. The default is true.
		boolean isAlive = getIntent().getBooleanExtra("alive", true);
		// Decrypts and deserializes the stored settings. A null result means no device has been
		// saved.
		mSaveNasData = (NasData) CdrecoUtil.ByteToObject(NasEncryptedWrapper.nasReadEncryption(this, "/nassetting.dat"));
		
		// The passed device counts as the saved one only when the MAC addresses match. In that
		// case the saved credentials are loaded and the delete section is shown.
		final boolean isUpdateTarget = (mSaveNasData != null) && mNasData.macAddress.equals(mSaveNasData.macAddress);
		TextView view0 = (TextView) findViewById(R.id.connect_box_name);
		TextView view1 = (TextView) findViewById(R.id.connect_box_ip);
		view0.setText(mNasData.nasName);
		view1.setText(mNasData.nasIp + " / " + mNasData.macAddress);
		
		if (isUpdateTarget) {
			mBoxLoginId = mSaveNasData.loginId;
			mBoxLoginPw = mSaveNasData.loginPw;
			findViewById(R.id.delete_layout).setVisibility(View.VISIBLE);
		} else {
			mBoxLoginId = "";
			mBoxLoginPw = "";
			findViewById(R.id.delete_layout).setVisibility(View.GONE);
		}
		
		if (!isAlive) {
			findViewById(R.id.login_section).setVisibility(View.GONE);
			findViewById(R.id.delete_message).setVisibility(View.INVISIBLE);
		}
		
		// 再生サービスにバインド
		Intent i = new Intent(this, AudioPlayService.class);
		// Flags 0 bind without creating the service, so mService is set only if playback is
		// already running.
		bindService(i, mServiceConnection, 0);
		mServiceBound = true;
		
		// Runs the first login off the main thread behind a spinner that cannot be cancelled.
		// onPostExecute then fills the account and root-path views.
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog mSpinnerDialog;
			@Override
			protected void onPreExecute() {
				mSpinnerDialog = new ProgressDialog(mMe);
				mSpinnerDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mSpinnerDialog.setMessage(getResources().getString(R.string.setting_search_nas));
				mSpinnerDialog.setCancelable(false);
				mSpinnerDialog.show();
			}

            @Override
            protected Void doInBackground(Void... arg0) {
                // A saved device skips the network entirely and reuses the stored root path.
                if (isUpdateTarget) {
                    mRootPath = mMyPref.GetBoxRootPath();
                } else {
                    boolean connectResult;
                    // A device with this exact name is first tried with the fixed admin id and a
                    // blank password, and that account is kept if the login succeeds. Any other
                    // device is tried with an empty id and password.
                    if (mNasData.nasName.equals("WFS-SR03")) {
                        // ベーシックモデルでguest 権限 id:admin pass:ブランク
                        connectResult = relogin("admin", "");
                        if (connectResult) {
                            mBoxLoginId = "admin";
                            mBoxLoginPw = "";
                        } else if (!mBoxLoginId.isEmpty()) {
                            // 入力されたアカウントでのログイン入力されたログイン情報で通信する。
                            connectResult = relogin(mBoxLoginId, mBoxLoginPw);
                        }
                    } else {
                        // NULL ログイン
                        connectResult = relogin("", "");
                    }
                    // On failure the account prompt is posted to the main thread. onPostExecute
                    // still runs right after, dismissing the spinner and showing the current
                    // values while the prompt stays open.
                    if (! connectResult) {
                        // ログインに失敗した場合はアカウント入力ダイアログを表示する。
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                final View layout = getLayoutInflater().inflate(R.layout.dialog_account_input,
                                        (ViewGroup) mMe.findViewById(R.id.layout_dialig_account_input));
                                ((EditText) layout.findViewById(R.id.userid_edit)).setText(mBoxLoginId_input);
                                ((EditText) layout.findViewById(R.id.password_edit)).setText(mBoxLoginPw_input);
                                AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
                                builder.setView(layout);
                                builder.setTitle(R.string.dialog_title_login);
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        mBoxLoginId = ((EditText) layout.findViewById(R.id.userid_edit))
                                                .getText().toString();
                                        mBoxLoginPw = ((EditText) layout.findViewById(R.id.password_edit))
                                                .getText().toString();
                                        // The retry logs in on its own thread. If it fails, it
                                        // waits one second and then finishes the activity, so a
                                        // wrong entry closes the screen.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!relogin(mBoxLoginId, mBoxLoginPw)) {
                                                    try {
                                                        Thread.sleep(1000);
                                                    } catch (InterruptedException e) {
                                                    }
                                                    finish();
                                                    return;
                                                }
                                                // The default directory of the session that just
                                                // logged in, or "/" when the server reports none.
                                                String tmpRootPath = SmbManager.getDefaultDirectory();
                                                if (tmpRootPath == null) {
                                                    tmpRootPath = "/";
                                                }
                                                mRootPath = tmpRootPath;
                                                // UpdateBoxInfo touches views, so it is posted back
                                                // to the main thread.
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        UpdateBoxInfo();
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                });
                                // Cancel, like the back key below, closes the activity, because no
                                // account is known to work.
                                builder.setNegativeButton(android.R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                                builder.setCancelable(true);
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        finish();
                                    }
                                });
                                // Each inserted chunk must match the pattern as a whole, or the
                                // entire chunk is dropped. For example, a paste with one
                                // disallowed character inserts nothing.
                                InputFilter filter = new InputFilter() {
                                        @Override
                                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                                                   int dstart, int dend) {
                                            // 半角英数に入力を制限
                                            if (source.toString().matches("^[0-9a-zA-Z@\u00a5.\u00a5_\u00a5\u00a5-]+$")) {
                                                return source;
                                            }
                                            return "";
                                        }
                                    };

                                ((EditText) layout.findViewById(R.id.userid_edit)).setFilters(new InputFilter[]{
                                        filter,
                                        new InputFilter.LengthFilter(20)});
                                builder.show();
                            }
                        });
                    } else {
                        // A login that works on the first try takes its root path straight from
                        // the session, with the same "/" fallback.
                        String tmpRootPath = SmbManager.getDefaultDirectory();
                        if (tmpRootPath == null) {
                            tmpRootPath = "/";
                        }
                        mRootPath = tmpRootPath;
                    }
                }
                return null;
            }

            @Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread after doInBackground returns, including when a login
				// prompt is still pending.
				UpdateBoxInfo();
				mSpinnerDialog.dismiss();
			}
			
		}.execute();
	}

	/**
	 * Unbinds only if binding was attempted. It also clears the keep-screen-on flag that updateDB
	 * sets.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mServiceBound) {
			unbindService(mServiceConnection);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The home arrow returns RESULT_FIRST_USER. showDialog sets RESULT_OK only after a successful
	 * save or delete.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent();
			setResult(RESULT_FIRST_USER, intent);
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Remembers the last clicked view so onPermissionResult can repeat its action after the
	 * permission is granted.
	 */
	private int clickViewID;
	@Override
	public void onClick(View v) {
	    clickViewID = v.getId();
		switch (v.getId()) {
			case R.id.boxroot_line:
				DispSelectDirDialogForBox();
				break;
            case R.id.login_button:
                // Without storage permission, the save is deferred until the permission result
                // arrives.
                if (!hasPermission()) {
                    requestPermission(PermissionType.EXTERNAL_STORAGE, this);
				} else {
					if (mSaveNasData != null) {
						saveAccountCheck();
					} else {
						saveAccount();
					}
				}
                break;
            case R.id.delete_button:
                if (!hasPermission()) {
                    requestPermission(PermissionType.EXTERNAL_STORAGE, this);
				} else {
					deleteAccountCheck();
				}
                break;
        }
	}
	
	/**
	 * Below API 16 the write permission is checked, and on later versions the read permission.
	 */
	private boolean hasPermission() {
		String permission = Build.VERSION.SDK_INT < 16 ?
				"android.permission.WRITE_EXTERNAL_STORAGE" : "android.permission.READ_EXTERNAL_STORAGE";
		
		return (ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Asks before overwriting an already saved device. Choosing No does nothing.
	 */
	private void saveAccountCheck() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirm);
		builder.setMessage(R.string.box_setting_overwrite_confirm);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveAccount();
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.setCancelable(true);
		builder.create().show();		
	}
	
	/**
	 * Logs in again with the current account before storing anything, and writes nothing if that
	 * fails. On success it stores the device, the root path and NAS visibility, then shows a
	 * dialog whose dismissal starts updateDB.
	 */
	private void saveAccount() {
		int connect = SmbManager.login(mNasData.nasIp, mBoxLoginId, mBoxLoginPw);
		// As in relogin, only a login result of 3 counts as success. Any other value shows the
		// failure messages.
		boolean typeSupport = (connect == 3);
		
		if (!typeSupport) {
			// 設定できない
			String message1 = mResources.getString(R.string.box_setting_failed1);
			String message2 = mResources.getString(R.string.box_setting_failed2);
			showDialog(message1, message2, false);
			return;
		}
		
		mNasData.loginId = mBoxLoginId;
		mNasData.loginPw = mBoxLoginPw;
		// From now on mSaveNasData is non-null, so a second save on this screen asks for overwrite
		// confirmation.
		mSaveNasData = mNasData;
		
		byte[] b = CdrecoUtil.ObjectToByte(mNasData);
		NasEncryptedWrapper.nasWriteEncryption(mMe, b, "/nassetting.dat");
		mMyPref.PutBoxRootPath(mRootPath);
		mMyPref.SetNasVisible(true);
		
		String message1 = mResources.getString(R.string.box_setting_success1);
		String message2 = mResources.getString(R.string.box_setting_success2);
		showDialog(message1, message2, true);
	}
	
	/**
	 * After confirmation, writes null to the settings file and switches the save target to local
	 * storage. It then hides the NAS, clears the remote link and shows a dialog whose dismissal
	 * starts updateDB.
	 */
	private void deleteAccountCheck() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.delete_confirm);
		builder.setMessage(R.string.box_setting_delete_confirm);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSaveNasData = null;
				NasEncryptedWrapper.nasWriteEncryption(mMe, null, "/nassetting.dat");
				mMyPref.PutSaveDevice(MyPreferences.SaveDevice.SaveDevice_Local);
				mMyPref.SetNasVisible(false);
				mMyPref.clearRemoteLink();
				
				String message1 = mResources.getString(R.string.box_setting_delete_success1);
				String message2 = mResources.getString(R.string.box_setting_delete_success2);
				showDialog(message1, message2, true);
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.setCancelable(true);
		builder.create().show();		
	}

	/**
	 * Shows a result dialog. Pressing OK or cancelling it both run the same path: when
	 * finishsetting is true, the result becomes RESULT_OK and the database reload starts, and
	 * otherwise the dialog just closes and the screen stays.
	 */
	private void showDialog(String message1, String message2, final boolean finishsetting) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(message1);
		builder.setMessage(message2);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (finishsetting) {
					BoxAccountSettingActivity.this.setResult(RESULT_OK, new Intent());
					updateDB();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (finishsetting) {
					BoxAccountSettingActivity.this.setResult(RESULT_OK, new Intent());
					updateDB();
				}
			}
		});
		builder.setCancelable(true);
		builder.create().show();
	}

    /**
     * Dismisses a journal spinner left showing, then registers for the broadcast that ends the
     * journal fetch. The matching unregister is in onPause.
     */
    @Override
    protected void onResume() {
        if (mDialogGetCDJournal != null && mDialogGetCDJournal.isShowing()) {
            mDialogGetCDJournal.dismiss();
        }
        LocalBroadcastManager.getInstance(this).registerReceiver((mUpdateProgessReceiver),
                new IntentFilter("UPDATE_ALBUM_INFOR_BROADCAST"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Any exception from unregistering is swallowed, so pausing always reaches super.onPause.
        try {
            Log.e("thoinx", "unregister broadcast");
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateProgessReceiver);
        } catch (Exception e) {
        }
        super.onPause();
    }

	/**
	 * Stops playback and ignores any failure, including a null service. It keeps the screen on and
	 * reloads the databases on the thread pool. Afterwards it either fetches journal data, when
	 * the analytics preference is set, or finishes and records analytics right away.
	 */
	private void updateDB() {
		try {
			mService.Stop();
		} catch (Exception e) {
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		new ReloadTask(mMe, new ReloadTask.ReloadCallback() {
			@Override
			public void onFinish(boolean resultDb, boolean resultCDReco) {
				// The reload counts as failed only when both results are false. One successful
				// part is enough to continue.
				if (!resultDb && !resultCDReco) {
					showDbUpdateFailDialog();
					return;
				}

				if(mMyPref.getAnalyticsEventSubmit()) {
                    getCDjorunalInformation();
                } else {
                    finish();
                    recordAnalytics();
                }

			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Posted through the handler so it can be called from the reload callback on any thread. OK
	 * and cancel both finish the activity.
	 */
	private void showDbUpdateFailDialog() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
				builder.setTitle(R.string.dialog_error);
				builder.setMessage(R.string.dialog_db_faild);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();								
					}
				});
				builder.show();
			}
		});		
	}
	
	/**
	 * Shows the account and root path. An empty id is shown as the guest label, and each password
	 * character becomes a mask character plus a space, so "abc" turns into six characters. An
	 * empty password uses the no-password format.
	 */
	private void UpdateBoxInfo() {
		final TextView accountInfo = (TextView) findViewById(R.id.accountinfo_text);
		// アカウント情報設定
		accountInfo.setText(!mBoxLoginPw.isEmpty() ?
				String.format(mResources.getString(R.string.account_subinfo),
						mBoxLoginId.isEmpty() ? mResources.getString(R.string.guest_text) : mBoxLoginId,
						mBoxLoginPw.replaceAll(".", "\u2022 "))
						: String.format(mResources.getString(R.string.account_subinfo_nopassword),
								mBoxLoginId.isEmpty() ? mResources.getString(R.string.guest_text) : mBoxLoginId));
		
		// ルートパス設定
		((TextView) findViewById(R.id.boxroot_edittext)).setText(mRootPath);
		// 「／」が選択されている場合にはONをできなくする。
		if (mRootPath == null || !mRootPath.equals("/")) {
			// The login button is disabled only when the root path is exactly "/". A null path, as
			// while the login prompt is open, leaves it enabled.
			findViewById(R.id.login_button).setEnabled(true);
		} else {
			findViewById(R.id.login_button).setEnabled(false);
		}
	}
	
    /**
     * ディレクトリ選択ダイアログを表示(Box対応)
     */
    private void DispSelectDirDialogForBox() {
        // ディレクトリ選択ダイアログを表示
        mBoxCurrentDir = new File(mRootPath);

        // Browsing works on a copy of the account, so the committed account changes only when the
        // dialog's OK is pressed.
        mBoxLoginId_root = mBoxLoginId;
        mBoxLoginPw_root = mBoxLoginPw;

        mProgressDialog = new ProgressDialog(mMe);
		mProgressDialog.setMessage(mResources.getString(R.string.setting_search_nas));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

        // 通信処理
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Tries the committed account first, then an empty one. If both fail, the spinner
                // closes, an error dialog is shown and no browser opens.
                if (!relogin(mBoxLoginId_root, mBoxLoginPw_root)) {
                    // 空のアカウントでリトライ
                    mBoxLoginId_root = "";
                    mBoxLoginPw_root = "";
                    if (!relogin(mBoxLoginId_root, mBoxLoginPw_root)) {
                        mProgressDialog.dismiss();
                        smbConnectNgDialog();
                        return;
                    }
                }

                mProgressDialog.dismiss();

                // The dialog is built on the main thread once a login has succeeded.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        final View layout = getLayoutInflater().inflate(R.layout.dialog_select_dir, (ViewGroup) findViewById(R.id.layout_dialog_select_dir));
                        AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
                        builder.setView(layout);
                        builder.setTitle(R.string.setting_dialog_select_dir);
                        // OK commits the browsing account and the current folder. The button is
                        // disabled while the share list is shown, so "/" cannot be chosen here.
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ルートパス情報更新
                                mBoxLoginId = mBoxLoginId_root;
                                mBoxLoginPw = mBoxLoginPw_root;
                                mRootPath = mBoxCurrentDir.getAbsolutePath();
                                UpdateBoxInfo();
                            }
                        });
                        // Cancelling logs in again with the committed account, because browsing
                        // may have left the session on another account.
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                relogin(mBoxLoginId, mBoxLoginPw);
                            }
                        });
                        builder.setCancelable(true);
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                relogin(mBoxLoginId, mBoxLoginPw);
                            }
                        });

                        mNasRootDialog = builder.create();
                        mNasRootDialog.show();

                        mCurrentDirText = (TextView) layout.findViewById(R.id.select_dir_current);
                        mListView = (ListView) layout.findViewById(R.id.select_dir_list);
                        mListView.setOnItemClickListener(mSelectDirForBoxClickListener);

                        // The default button logs in with an empty account, jumps to that
                        // session's default directory and refreshes as a first display, so an
                        // unreadable folder falls back to the share list.
                        Button defaultButton = (Button) layout.findViewById(R.id.select_dir_default_button);
                        defaultButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // GUESTアカウントでログインし直し
                                mBoxLoginId_root = "";
                                mBoxLoginPw_root = "";
                                relogin(mBoxLoginId_root, mBoxLoginPw_root);

                                String tmpRootPath = SmbManager.getDefaultDirectory();
                                if (tmpRootPath == null) {
                                    tmpRootPath = "/";
                                }
                                mBoxCurrentDir = new File(tmpRootPath);
                                UpdateSelectDirDialogForBox(true);
                            }
                        });

                        // アダプタ作成
                        mAdapter = new DirListAdapter(mMe);

                        // The adapter must exist before this first refresh, which fills it from
                        // its own thread.
                        UpdateSelectDirDialogForBox(true);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * ディレクトリ選択ダイアログの更新(Box用)
     *
     * @param bInit
     *            true:初回 or Defaultボタン選択時 / false:通常遷移時
     */
    private void UpdateSelectDirDialogForBox(final boolean bInit) {
        // The refresh runs on a new thread because it connects shares and lists folders over the
        // network. The listing is then handed to the main thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Object> retList = new ArrayList<Object>();
                ArrayList<SmbItemInfo> SmbInfoList = null;
                boolean bFailedFlag = false; // true:通信失敗 or ルート表示
                String CurrentPath = "";
                String shareName = "";

                // 処理中ダイアログを表示
                final Object o = new Object();
                // The spinner is shown on the main thread while this thread waits on the flag.
                // This ensures the dismiss calls below close the spinner just created, and the
                // flag check covers a post that runs before the wait starts.
                final boolean[] shown = {false};
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog = new ProgressDialog(mMe);
						mProgressDialog.setMessage(mResources.getString(R.string.setting_search_nas));
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();
                        synchronized(o) {
                            shown[0] = true;
                            o.notifyAll();
                        }
                    }
                });
                synchronized(o) {
                    try {
                        while (!shown[0]) {
                            o.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                // A path longer than one character lies inside a share. "/" reuses bFailedFlag to
                // mean "show the share list".
                if (mBoxCurrentDir.getPath() != null && mBoxCurrentDir.getPath().length() > 1) {
                } else {
                    // ルートの場合
                    bFailedFlag = true;
                }
                if (!bFailedFlag) {
                    // 現在のツリーをSMBにセット
                    String[] currentPath = mBoxCurrentDir.getPath().split("/");
                    for (int k = 0; k < currentPath.length; k++) {
                        if (k == 0) continue;
                        // 共有を一度切断してから接続し直す
                        if (k == 1) {
                            SmbManager.disconnectShare("");
                            shareName = currentPath[k];
                            // Only a connectShare result of 1 is accepted. Anything else falls
                            // back to the share list.
                            if (SmbManager.connectShare(currentPath[k]) == 1) {
                            } else {
                                bFailedFlag = true;
                                break;
                            }
                        } else {
                            CurrentPath += "/" + currentPath[k];
                        }
                    }
                }

                if (!bFailedFlag) {
                    // 一旦availableなのか試す
                    String testItem = null;
                    String parentDir = null;
                    String path = CurrentPath;
                    // For example, "/jazz/live" gives testItem "live" and parentDir "/jazz/". At
                    // the share root CurrentPath is "", so both are empty and the existence check
                    // is skipped.
                    if (CurrentPath.lastIndexOf("/") != -1) {
                        testItem = CurrentPath.substring(CurrentPath.lastIndexOf("/") + 1);
                        parentDir = CurrentPath.substring(0, CurrentPath.lastIndexOf("/") + 1);
                    } else {
                        testItem = "";
                        parentDir = "";
                    }
                    if (!parentDir.equals("")) {
                        boolean found = false;
                        // Confirms that the folder still exists by listing its parent. A missing
                        // folder falls back to the share list.
                        ArrayList<SmbItemInfo> enumList = SmbManager.getItemList(parentDir, 0);
                        if (enumList != null) {
                            for (final SmbItemInfo enumDir : enumList) {
                                if (enumDir.name.equals(testItem)) {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found) {
                            bFailedFlag = true;
                        }
                    }
                    if (!bFailedFlag) {
                        // Lists the current folder. At the share root the path passed is "/".
                        SmbInfoList = SmbManager.getItemList(path + "/", 0);
                        // An unreadable folder on normal navigation moves mBoxCurrentDir to its
                        // parent and returns without posting a new list. For example,
                        // "/music/jazz/live" becomes the file for "/music/jazz". On a first
                        // display it falls back to the share list instead.
                        if (SmbInfoList == null) {
                            // 現在のディレクトリが表示出来ない場合、通常遷移時は親へ、初回表示時はルートへ戻す
                            if (!bInit) {
                                mBoxCurrentDir = new File("/" + shareName + "/" + parentDir);

                                mProgressDialog.dismiss();
                                return;
                            }
                            bFailedFlag = true;
                        }
                    }
                }

                // Shows the share list at "/". If even that cannot be read, the spinner and the
                // browser are closed and the network error is shown.
                if (bFailedFlag) {
                    // ルートへ戻す
                    mBoxCurrentDir = new File("/");
                    SmbInfoList = SmbManager.getShareList();
                    if (SmbInfoList == null) {
                        mProgressDialog.dismiss();
                        mNasRootDialog.cancel();
                        smbConnectNgDialog();
                        return;
                    }
                }

                mProgressDialog.dismiss();

                // List order is the "Up" marker, then one File per entry under the current folder,
                // then the "NewDir" marker. The share list has neither marker.
                if (!bFailedFlag) {
                    // 戻る
                    retList.add(new String("Up"));
                }

                // ディレクトリリスト
                if (SmbInfoList != null) {
                    for (final SmbItemInfo dir : SmbInfoList) {
                        retList.add(new File(mBoxCurrentDir + "/" + dir.name));
                    }
                }

                if (!bFailedFlag) {
                    retList.add(new String("NewDir"));
                }

                // At the share list the OK button is disabled, which keeps "/" from being
                // committed as the root.
                final boolean bRoot = bFailedFlag;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCurrentDirText.setText(mBoxCurrentDir.getPath());
                        mAdapter.setDirList(retList);
                        mListView.setAdapter(mAdapter);
                        mNasRootDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(!bRoot);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * フォルダに遷移する
     *
     * @param TargetDir
     *            移動先
     */
    private void EnterShareFolder(File TargetDir) {
        // ID/PWはRootのものを初期値にする
        mBoxLoginId_input = mBoxLoginId_root;
        // The first attempt to enter a share reuses the browsing account.
        mBoxLoginPw_input = mBoxLoginPw_root;
        EnterShareFolder_loop(TargetDir);
        return;
    }

    /**
     * Acts only on share entries. A path such as "/music" splits into two parts, while deeper
     * paths return without doing anything.
     */
    private void EnterShareFolder_loop(final File TargetDir) {
        String[] splitParth = TargetDir.getAbsolutePath().split("/");
        if (splitParth.length != 2) { // 共有フォルダ以外
            return;
        }
        final String sharename = splitParth[1];
        Thread thread_share = new Thread(new Runnable() {
            @Override
            public void run() {
                // 処理中ダイアログを表示
                final Object o = new Object();
                final boolean[] shown = {false};
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog = new ProgressDialog(mMe);
						mProgressDialog.setMessage(mResources.getString(R.string.setting_search_nas));
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setCancelable(false);
						mProgressDialog.show();
                        synchronized(o) {
                            shown[0] = true;
                            o.notifyAll();
                        }
                    }
                });
                synchronized(o) {
                    try {
                        while (!shown[0]) {
                            o.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                boolean connect_ng = false;
                // If the input account fails, an empty login is tried only to keep a session
                // alive, and the user is still prompted afterwards. If both fail, the browser
                // closes with an error. A working login whose share connect does not return 1 also
                // leads to the prompt.
                if (!relogin(mBoxLoginId_input, mBoxLoginPw_input)) {
                    if (!relogin("", "")) {
                        mProgressDialog.dismiss();
                        smbConnectNgDialog();
                        mNasRootDialog.cancel();
                        return;
                    }
                    connect_ng = true;
                } else {
                    SmbManager.disconnectShare("");
                    if (SmbManager.connectShare(sharename) != 1) {
                        connect_ng = true;
                    }
                }
                // On success the input account becomes the browsing account and the share is
                // listed as normal navigation.
                if (!connect_ng) {
                    mProgressDialog.dismiss();
                    mBoxLoginId_root = mBoxLoginId_input;
                    mBoxLoginPw_root = mBoxLoginPw_input;
                    mBoxCurrentDir = TargetDir;
                    UpdateSelectDirDialogForBox(false);
                } else {
                    mProgressDialog.dismiss();
                    // Prompts for another account. OK calls this method again with the new values,
                    // with no limit on retries, and cancel restores the browsing account's login.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final View layout = getLayoutInflater().inflate(R.layout.dialog_account_input,
                                    (ViewGroup) mMe.findViewById(R.id.layout_dialig_account_input));
                            ((EditText) layout.findViewById(R.id.userid_edit)).setText(mBoxLoginId_input);
                            ((EditText) layout.findViewById(R.id.password_edit)).setText(mBoxLoginPw_input);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
                            builder.setView(layout);
                            builder.setTitle(R.string.dialog_title_login);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mBoxLoginId_input = ((EditText) layout.findViewById(R.id.userid_edit)).getText()
                                            .toString();
                                    mBoxLoginPw_input = ((EditText) layout.findViewById(R.id.password_edit))
                                            .getText().toString();
                                    EnterShareFolder_loop(TargetDir);
                                }
                            });
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    relogin(mBoxLoginId_root, mBoxLoginPw_root);
                                }
                            });
                            builder.setCancelable(true);
                            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    relogin(mBoxLoginId_root, mBoxLoginPw_root);
                                }
                            });
                            // Same rule as the first login prompt: an inserted chunk is kept only
                            // if it matches the pattern in full.
                            InputFilter filter = new InputFilter() {
                                @Override
                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                                           int dstart, int dend) {
                                    // 半角英数に入力を制限
                                    if (source.toString().matches("^[0-9a-zA-Z@\u00a5.\u00a5_\u00a5\u00a5-]+$")) {
                                        return source;
                                    }
                                    return "";
                                }
                            };
                            ((EditText) layout.findViewById(R.id.userid_edit)).setFilters(new InputFilter[] {
                                    filter,
                                    new InputFilter.LengthFilter(20)});
                            builder.show();
                        }
                    });
                }
            }
        });
        thread_share.start();
    }

	  
		/**
		   * ディレクトリ選択ダイアログリストクリック処理クラス(Box用)
		   */
		  AdapterView.OnItemClickListener mSelectDirForBoxClickListener = new AdapterView.OnItemClickListener() {
		   @Override
		   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    // Items are either the String markers "Up" and "NewDir" or File entries, and each
		    // branch below checks the exact class.
		    Object item = mAdapter.getItem(position);

		    // 「Up」
		    if (item.getClass() == String.class && ((String) item).equalsIgnoreCase("Up")) {
		     // 一つ上がる
		     File ParentDir = mBoxCurrentDir.getParentFile();
		     // getParentFile returns null only at "/". For example, "/music" goes up to "/", which
		     // the refresh shows as the share list.
		     if (ParentDir != null) {
		      mBoxCurrentDir = ParentDir;
		      UpdateSelectDirDialogForBox(false);
		     }
		    }
		    
		    // 「New Directory」
		    if (item.getClass() == String.class && ((String) item).equalsIgnoreCase("NewDir")) {
		    		// Asks for a folder name and creates it inside the current folder.
		    		final View layout = getLayoutInflater().inflate(R.layout.dialog_new_dir,
		   		         (ViewGroup) findViewById(R.id.layout_dialog_new_dir));
		   		        AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
		   		        builder.setTitle(mResources.getText(R.string.select_dir_newdir));
		   		        builder.setView(layout);
		   		        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		   		         public void onClick(DialogInterface dialog, int which) {
		   		          // ディレクトリ作成
		   		          String newdir = ((EditText) layout.findViewById(R.id.dialog_new_dir_edit)).getText().toString();
		
		   		                    //サービスアクセス時のエラーチェック
		   		                    if ((newdir.contains("\\")) || (newdir.contains("/")) || (newdir.contains("\""))
		   		                            || (newdir.contains("*")) || (newdir.contains(":")) || (newdir.contains("?"))
		   		                            || (newdir.contains("<")) || (newdir.contains(">")) || (newdir.contains("|"))){
		
		   		        // Names containing any of nine reserved characters are rejected before the
		   		        // server is contacted.
		   		        AlertDialog.Builder builderError = new AlertDialog.Builder(mMe);
		   		           builderError.setMessage(R.string.nas_contain_invalid_character);
		   		                            builderError.setPositiveButton(android.R.string.ok, null);
		   		                            builderError.show();
		   		                            return;
		   		                        }

		   		          // An empty name is ignored without any message.
		   		          if (!newdir.equalsIgnoreCase("")) {
		   		           int IsOK=1;
		   		                        // Creates the folder under the path inside the share. Only
		   		                        // a result of 1 counts as success, and the list is
		   		                        // refreshed either way.
		   		                        IsOK = SmbManager.makeItem(getDirectryPath(),newdir, 0);
		   		           if (IsOK!=1)
		   		           {
		   		            AlertDialog.Builder builderError = new AlertDialog.Builder(mMe);
		   		            builderError.setMessage(R.string.select_dir_newdir_failed);
		   		            builderError.setPositiveButton(android.R.string.ok, null);
		   		            builderError.show();
		   		           }
		   		           UpdateSelectDirDialogForBox(false);
		   		          }
		   		         }
		   		        });
		   		        builder.setNegativeButton(android.R.string.cancel, null);
		   		        builder.show();
		    }

		    if (item.getClass() == File.class) {
		    	File targetDir = (File)item;
		    	// Overlong paths are refused with a message, while paths containing emoji are
		    	// ignored silently.
		    	if (targetDir.getPath().length() > MAX_NAS_DIRNAME_LENGTH) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
		    		builder.setMessage(R.string.select_dir_long);
		    		builder.setPositiveButton(android.R.string.ok, null);
		    		builder.show();					
		    		return;
		    	} else if (MiscFunc.IsEmojiContain(targetDir.getAbsolutePath())) {
		    		return;
		    	}
		    	// A share entry has two path parts and needs a login through EnterShareFolder.
		    	// Deeper folders are entered directly.
		    	String[] targetPath = targetDir.getAbsolutePath().split("/");
		    	if (targetPath.length == 2) {
		    		EnterShareFolder(targetDir);
		    	} else {
		    		mBoxCurrentDir = targetDir;
		    		UpdateSelectDirDialogForBox(false);
		    	}		    	
		    }
		   }
		  };
		  
		  /**
		   * Drops the share name from the current folder and ends the path with a slash. For
		   * example, "/music/jazz" gives "/jazz/", and "/music" gives "/".
		   */
		  private String getDirectryPath() {
		   String[] currentPath = mBoxCurrentDir.getPath().split("/");
		   String delimiter = "";
		   for (int k = 0; k < currentPath.length; k++) {
		    if (k == 0) {
		     continue;
		    } else if (k == 1) {
		    } else {
		     delimiter += "/" + currentPath[k];
		    }
		   }
		   return delimiter +"/";
		  }
		  
	// smbログインを設定するメソッド。
		private boolean relogin(String id, String pw) {
			// Logs in to the device's IP. Only a login result of 3 counts as success, the same
			// rule saveAccount applies.
			return (SmbManager.login(mNasData.nasIp, id, pw) == 3);
		}

		/**
		 * Posted through the handler so worker threads can call it.
		 */
		private void smbConnectNgDialog() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(mMe);
					builder.setMessage(R.string.setting_smb_network_ng);
					builder.setPositiveButton(mResources.getString(android.R.string.ok), null);
					builder.setCancelable(true);
					builder.show();
				}
			});
		}

        /**
         * Counts tracks by source flag, so a track present in several sources is counted once for
         * each. It adds the stored music sizes and the free space, records one "list_update" event
         * and submits it.
         */
        private void recordAnalytics() {
                MyApplication app = (MyApplication) getApplication();
                NasContentsDB nasContentsDB = new NasContentsDB(this);
                SQLiteDatabase path = null;
                double cdcount =0 ;
                double androidcount = 0;
                double nascount = 0;
                List<TrackData> trackList = nasContentsDB.getTrackList(path);
                
                for (TrackData track : trackList) {
                    if(track.sources.get(TrackData.SOURCE_MEDIA)){
                        androidcount++;
                    }
                    if(track.sources.get(TrackData.SOURCE_LOCAL)){
                        cdcount++;
                    }

                    if(track.sources.get(TrackData.SOURCE_NAS)){
                        nascount++;
                    }
                }
                
                NasContentsDB.MusicCount2 musicCount = nasContentsDB.getMusicSizeForCDRECO(path);
                double cdsize = musicCount.useSize;
                double sdsize = musicCount.useSizeForSD;
                int totalAlbumCount = musicCount.cdrecoForSD;
                MyPreferences mMyPref = new MyPreferences(MyApplication.getAppContext());
                String AppPath = mMyPref.GetMusicRootPath();
                // Free space is measured under the music root path plus "/cdreco".
                double freesize = UtilFunc.getFreeSize(AppPath + "/cdreco");

                HashMap<String, Double> eventParams = new HashMap<String, Double>();
                eventParams.put("cd_num", cdcount);
                // The iTunes count is always reported as 0.
                eventParams.put("itune_num", 0d);
                eventParams.put("android_num", androidcount);
                eventParams.put("nas_num", nascount);
                eventParams.put("cd_size", cdsize);
                eventParams.put("sd_size", sdsize);
                eventParams.put("free_size", freesize);

                app.analyticsManager.recordLog("list_update", null, eventParams);
                app.analyticsManager.submitLog();
        }
        /**
         * Shows a spinner with a cancel button and starts the journal request. Cancelling stops
         * the request, finishes and records analytics. Normal completion arrives through
         * mUpdateProgessReceiver.
         */
        private void getCDjorunalInformation() {
            mDialogGetCDJournal = new ProgressDialog(this);
            mDialogGetCDJournal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mDialogGetCDJournal.setCancelable(false);
            mDialogGetCDJournal.setTitle(R.string.db_update_title);
            mDialogGetCDJournal.setMessage(getString(R.string.db_update_cdjournal));
            mDialogGetCDJournal.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_message), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mDialogGetCDJournal.dismiss();
                    mCdJournalRequestManager.cancelUpdateCDJornalInfor();
                    finish();
                    recordAnalytics();
                }
            });
            mCdJournalRequestManager.updateCDJornalInfor(mMe, new CDJournalDB(getApplicationContext()), null, mDialogGetCDJournal);
        }
        /**
         * On the update broadcast, records analytics only if the journal spinner is still showing,
         * and then always finishes.
         */
        private BroadcastReceiver mUpdateProgessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("thoinx" ,"receiver broadcast ");
                if (mDialogGetCDJournal != null && mDialogGetCDJournal.isShowing()) {
                    mDialogGetCDJournal.dismiss();
                    recordAnalytics();
                }
                finish();
            }
        };
    /**
     * Only request code 0 is handled. It replays the remembered save or delete, and the root-path
     * row is not included because it never asks for permission.
     */
    @Override
    public void onPermissionResult(int requestCode, PermissionType permissionType) {
        if(requestCode == 0) {
            switch (clickViewID){
                case R.id.login_button:
                    if (mSaveNasData != null) {
                        saveAccountCheck();
                    } else {
                        saveAccount();
                    }
                    break;
                case R.id.delete_button:
                    deleteAccountCheck();
                    break;
            }
        }
    }
}
