/*
 * Connects the player to system media buttons and lock-screen controls through the legacy
 * RemoteControlClient API. register() binds the playback service, routes ACTION_MEDIA_BUTTON to
 * the nested NotificationBroadcast receiver and registers a client advertising six transport keys.
 * The setters followed by update() push title, album, artist and artwork to that client. Key
 * presses reach NotificationBroadcast, which calls the service through the static mService.
 */
package com.evrenia.player;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.RemoteControlClient.MetadataEditor;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.KeyEvent;

import jp.wellavio.cdreco.R;

/*
 * リモートコントロールクライアントを登録するクラス。
 */
public class AudioRemoteControlClient {

	private Context mContext;
	/**
	 * Set true at the start of register() and false at the start of unregister(), before any call
	 * that might throw.
	 */
	private boolean isRegistered = false;
	private String mTrackTitle;
	private String mTrackAlbum;
	private String mTrackArtist;
	private Bitmap mArtwork;
	private RemoteControlClient mRemoteControlClient;
	private ComponentName remoteComponentName;
    /**
     * Static so the static nested receiver, which has no outer instance, can reach the service.
     * Every instance shares it, and the latest connection event of any instance decides its value.
     */
    private static IAudioPlayService mService = null;

    public static class NotificationBroadcast extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
    		if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
                KeyEvent event = (KeyEvent)intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Each press arrives as a down event and an up event. Acting only on ACTION_DOWN
                // runs a command once per press, for example one Next rather than two.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }

                // Keys outside these seven cases are ignored. Each case skips the call while the
                // service is unbound and drops any RemoteException.
                switch(event.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					try {
						if (mService != null) {
							mService.TogglePlay();
						}
					}
					catch (RemoteException e) {
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					try {
						if (mService != null) {
							mService.Prev();
						}
					}
					catch (RemoteException e) {
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					try {
						if (mService != null) {
							mService.Next();
						}
					}
					catch (RemoteException e) {
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					try {
						if (mService != null) {
							mService.Play();
						}
					}
					catch (RemoteException e) {
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					try {
						if (mService != null) {
							mService.Pause();
						}
					}
					catch (RemoteException e) {
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					try {
						if (mService != null) {
							mService.REW();
						}
					}
					catch (RemoteException e) {
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					try {
						if (mService != null) {
							mService.FF();
						}
					}
					catch (RemoteException e) {
					}
					break;
                }
    		}
    	}

    	/**
    	 * Returns the fully qualified nested class name, which the constructor uses to build the
    	 * ComponentName that media buttons are sent to.
    	 */
    	public String ComponentName()
    	{
    		return getClass().getName();
    	}
    }

	public AudioRemoteControlClient(Context applicationContext) {
		mContext = applicationContext;
		isRegistered = false;
		// A throwaway receiver instance is created only to read its class name.
		remoteComponentName = new ComponentName(mContext, new NotificationBroadcast().ComponentName());
	}

	/**
	 * The bind uses flags 0, so mService stays null until the service is running. The
	 * PendingIntent names remoteComponentName explicitly, so the client's button broadcasts go to
	 * NotificationBroadcast.
	 */
	@SuppressLint("NewApi")
	public void register() {
		isRegistered = true;

		// サービスを取得。
		Intent intent = new Intent(mContext, AudioPlayService.class);
		mContext.bindService(intent, mServiceConnection, 0);

        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(remoteComponentName);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(remoteComponentName);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mContext,
                0, mediaButtonIntent, 0);

        mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);

        // Advertises previous, rewind, play, pause, fast-forward and next. The receiver also
        // handles the combined play/pause key.
        mRemoteControlClient.setTransportControlFlags(
        		RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
        		RemoteControlClient.FLAG_KEY_MEDIA_REWIND |
        		RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
        		RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
        		RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD |
                RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        audioManager.registerRemoteControlClient(mRemoteControlClient);
	}

	public void unregister() {
		isRegistered = false;

        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(remoteComponentName);
        audioManager.unregisterRemoteControlClient(mRemoteControlClient);
        mContext.unbindService(mServiceConnection);
	}

	public boolean isRegistered() {
		return isRegistered;
	}

	public void setTrackTitle(String value) {
		mTrackTitle = value;
	}

	public void setTrackAlbum(String value) {
		mTrackAlbum = value;
	}

	public void setTrackArtist(String value) {
		mTrackArtist = value;
	}

	/**
	 * Must follow register(), which creates mRemoteControlClient; playState is one of
	 * RemoteControlClient's PLAYSTATE constants.
	 */
	@SuppressLint("NewApi")
	public void setPlayStatus(int playState) {
		mRemoteControlClient.setPlaybackState(playState);
	}

	/**
	 * A null value falls back to the bundled no-jacket image at full resolution. If that decode
	 * fails, the previous artwork is kept.
	 */
	public void setArtwork(Bitmap value) {
		if (value != null) {
			mArtwork = value;
		} else {
			try {
				mArtwork = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nojacket);
			} catch (Exception e) {

			} catch (OutOfMemoryError err) {

			}
		}
	}

	@SuppressLint("NewApi")
	public void update() {
		if (mRemoteControlClient == null) {
			return;
		}
		// Passing true clears the previously stored metadata, so every field is replaced by the
		// current values, null included.
		MetadataEditor metaData = mRemoteControlClient.editMetadata(true);
	    metaData.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mTrackAlbum);
	    metaData.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mTrackTitle);
	    metaData.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mTrackArtist);
	    // The album-artist slot is filled with the track artist.
	    metaData.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, mTrackArtist);
	    metaData.putBitmap(MetadataEditor.BITMAP_KEY_ARTWORK, mArtwork);

	    metaData.apply();
	}

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
        	mService = IAudioPlayService.Stub.asInterface(service);
        }
        public void onServiceDisconnected(ComponentName name) {
        	mService = null;
        }
    };
}
