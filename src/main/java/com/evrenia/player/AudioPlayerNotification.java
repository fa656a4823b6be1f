/*
 * Keeps one process-wide ongoing notification with play/pause, previous, next and close buttons,
 * and forwards button taps to the bound playback service. Callers use initialize() first to store
 * the context, create the channel and bind the service, then register() to listen for the button
 * broadcasts. After that, they call the setters followed by update() whenever track or play state
 * changes. Taps call IAudioPlayService through mService, which the ServiceConnection sets and
 * clears, so taps made while unbound do nothing.
 */
package com.evrenia.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import jp.wellavio.cdreco.R;

/*
 * 通知バーで音楽プレイヤーを動作させるためのクラス。 実現にはシングルトンパターンを使用する。
 */
public class AudioPlayerNotification {

	private Context mContext = null;
	private int mNotificationId = 1;
	private RemoteViews mRemoteViews;
	private Bitmap mArtwork = null;
	private boolean mPlayStatus = false;
	private String mTrackTitle = "";
	private String mTrackDetail = "";
	private int mMusicNo = -1;
	private boolean isRegistered = false;
	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private IAudioPlayService mService = null;
    /**
     * Custom broadcast actions shared by the PendingIntents built in update() and the
     * IntentFilters in register(). Both sides must use the same string for a tap to arrive.
     */
    private String NEXT_ACTION = "BtNextReceiver";
    private String BACK_ACTION = "BtBackReceiver";
    private String PLAY_ACTION = "BtPlayReceiver";
    private String CLOSE_ACTION = "BtCloseReceiver";
    private String CHANNEL_ID = "cdreco_channel_01";
    /**
     * Set by the close receiver and cleared by the next update(), which then posts nothing, so one
     * refresh after closing does not bring the notification back.
     */
    private boolean isClose = false;

	public static AudioPlayerNotification getInstance() {
		return singleton;
	}

	/**
	 * Resets the track text and artwork, but not mPlayStatus or mMusicNo. The bind uses flags 0,
	 * so it does not start the service; mService stays null until the service runs and
	 * onServiceConnected fires.
	 */
	public void initialize(Context applicationContext, int id) {
		mContext = applicationContext;
		mNotificationId = id;

		mArtwork = null;
		mTrackTitle = "";
		mTrackDetail = "";
		isRegistered = false;
		mService = null;

		mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Low importance means no sound, and
        // setShowBadge(false) hides the launcher badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
            		CHANNEL_ID,
                    "CDReco playback",
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }
		Intent intent = new Intent(mContext, AudioPlayService.class);
		mContext.bindService(intent, mServiceConnection, 0);
	}

	/**
	 * Does nothing once registered. On failure isRegistered stays false, so the next call tries
	 * all four receivers again.
	 */
	public void register() {
		if (!isRegistered) {
			try {
				mContext.registerReceiver(BtNextReceiver, new IntentFilter(NEXT_ACTION));
				mContext.registerReceiver(BtBackReceiver, new IntentFilter(BACK_ACTION));
				mContext.registerReceiver(BtPlayReceiver, new IntentFilter(PLAY_ACTION));
				mContext.registerReceiver(BtCloseReceiver, new IntentFilter(CLOSE_ACTION));
				isRegistered = true;
			} catch (Exception e) {
				Log.e("AudioPlayerNotification", "registerReceiver failed", e);
				// Drop any receivers already registered so a later register() can retry cleanly.
				for (BroadcastReceiver receiver : new BroadcastReceiver[] {
						BtNextReceiver, BtBackReceiver, BtPlayReceiver, BtCloseReceiver }) {
					try {
						mContext.unregisterReceiver(receiver);
					} catch (IllegalArgumentException ignored) {
					}
				}
			}
		}
	}

	/**
	 * Also cancels the notification. isRegistered is cleared whether or not every call succeeded.
	 */
	public void unregister() {
		if (isRegistered) {
			try {
				mContext.unregisterReceiver(BtBackReceiver);
				mContext.unregisterReceiver(BtNextReceiver);
				mContext.unregisterReceiver(BtPlayReceiver);
				mContext.unregisterReceiver(BtCloseReceiver);
				mNotificationManager.cancel(mNotificationId);
			} catch (Exception e) {

			}
		}
		isRegistered = false;
	}

	public void uninitialize() {
		try {
			mContext.unbindService(mServiceConnection);
		} catch (Exception e) {
		}
	}

	/**
	 * Rebuilds the whole notification from the current setter values each time, then posts it
	 * under mNotificationId unless a close is pending.
	 */
	public void update() {
		Intent notificationIntent = new Intent(mContext, AudioPlayerActivity.class);
		notificationIntent.putExtra("fromNotification", true);
		notificationIntent.putExtra("playingNo", mMusicNo);
		notificationIntent.putExtra("launchActivity", "launchFromNotification");
		// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent. A tap
		// therefore carries the latest mMusicNo, for example 3 after the player moves from track 2
		// to 3.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.notification_music_player);

		final int playPauseIcon = mPlayStatus ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
		mRemoteViews.setInt(R.id.bt_play, "setBackgroundResource", playPauseIcon);

		// MEMO: 色んなエクセプションやエラーが発生する可能性があるので全部拾う。
		try {
			if (mArtwork != null) {
				mRemoteViews.setImageViewBitmap(R.id.iv_artwork, mArtwork);
			} else {
				// Without artwork, the default jacket is decoded downsampled toward 64x64. If
				// decoding throws or runs out of memory, the artwork view is left unset and the
				// notification is still posted.
				final Bitmap defaultArtworkImage = Utils.decodeSampledBitmapFromResource(mContext.getResources(), R.drawable.nojacket, 64, 64);

				mRemoteViews.setImageViewBitmap(R.id.iv_artwork, defaultArtworkImage);
			}
		} catch (Exception e) {
		} catch (OutOfMemoryError e) {
		}

		mRemoteViews.setTextViewText(R.id.tv_title, mTrackTitle);
		mRemoteViews.setTextViewText(R.id.tv_detail, mTrackDetail);

        Intent PlayCfmIntent = new Intent(PLAY_ACTION);
        // All four share request code 12345, but each has a different action. They are therefore
        // distinct PendingIntents, and FLAG_UPDATE_CURRENT does not merge one button into another.
        PendingIntent PlayIntent = PendingIntent.getBroadcast(this.mContext,
        		12345, PlayCfmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent NextCfmIntent = new Intent(NEXT_ACTION);
        PendingIntent NextIntent = PendingIntent.getBroadcast(this.mContext,
        		12345, NextCfmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent BackCfmIntent = new Intent(BACK_ACTION);
        PendingIntent BackIntent = PendingIntent.getBroadcast(this.mContext,
        		12345, BackCfmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent CloseCfmIntent = new Intent(CLOSE_ACTION);
        PendingIntent CloseIntent = PendingIntent.getBroadcast(this.mContext,
        		12345, CloseCfmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteViews.setOnClickPendingIntent(R.id.bt_next, NextIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.bt_previous, BackIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.bt_play, PlayIntent);
        mRemoteViews.setOnClickPendingIntent(R.id.bt_close, CloseIntent);

		Notification.Builder builder;
		// With an empty or null title the notification is plain text, with no button layout and no
		// tap action. The custom layout appears only once a title is set.
		if (TextUtils.isEmpty(mTrackTitle)) {
			builder = new Notification.Builder(mContext)
					.setContentTitle("cdreco").setContentText("MusicPlayer")
					.setSmallIcon(R.drawable.ic_action_play);
		} else {
			builder = new Notification.Builder(mContext)
					.setContentTitle("cdreco").setContentText("MusicPlayer")
					.setContent(mRemoteViews)
					.setContentIntent(pendingNotificationIntent)
					.setSmallIcon(R.drawable.ic_action_play);
		}
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        	builder.setChannelId(CHANNEL_ID);
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mNotification = builder.build();
		} else {
			mNotification = builder.getNotification();
		}
		// Ongoing, so the user cannot swipe it away; in this class it is removed only by dismiss()
		// and unregister().
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;

		if (!isClose) {
			mNotificationManager.notify(mNotificationId, mNotification);
		} else {
			isClose = false;
		}
	}

	public void dismiss() {
		mNotificationManager.cancel(mNotificationId);
	}

	public Notification getNotification() {
		return mNotification;
	}

	public void setPlayStatus(boolean isPlaying) {
		mPlayStatus = isPlaying;
	}

	public void setArtwork(Bitmap value) {
		mArtwork = value;
	}

	public void setTrackTitle(String value) {
		mTrackTitle = value;
	}

	public void setTrackDetail(String value) {
		mTrackDetail = value;
	}

	public void setMusicNo(int value) {
		mMusicNo = value;
	}

	public boolean isRegistered() {
		return isRegistered;
	}

    /**
     * Each button receiver ignores taps while mService is null and drops any RemoteException from
     * the service call.
     */
    private BroadcastReceiver BtNextReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		try {
                if (mService != null) {
                	mService.Next();
                }
    		}
    		catch (RemoteException e){
    		}
    	}
    };

    private BroadcastReceiver BtBackReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		try {
                if (mService != null) {
                	mService.Prev();
                }
    		}
    		catch (RemoteException e){
    		}
    	}
    };

    private BroadcastReceiver BtCloseReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		try {
                if (mService != null) {
                	// Set before the service calls, so the first update() after this tap, whatever
                	// triggers it, skips posting.
                	isClose = true;
    				mService.Pause();
    				mService.Close();
                }
    		}
    		catch (RemoteException e){
    		}
    	}
    };

    private BroadcastReceiver BtPlayReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		try {
                if (mService != null) {
                	mService.TogglePlay();
                }
    		}
    		catch (RemoteException e){
    		}
    	}
    };

	/**
	 * Created when the class loads; getInstance() always returns this one instance, so every
	 * caller shares its fields.
	 */
	private static final AudioPlayerNotification singleton = new AudioPlayerNotification();

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder obj) {
			mService = IAudioPlayService.Stub.asInterface(obj);
		}

		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};
}
