/*
 * Shows a music playback screen built from two fragments, chosen by the launching intent's
 * "play_ripping" extra. A nonzero value first adds a drive fragment to the background container;
 * zero puts a playback fragment straight into the music container. Callback methods then swap in a
 * fresh playback fragment, hide it on stop-and-eject, or remove it and have the drive fragment
 * read disc audio. Both fragments are looked up again only by their TAG strings.
 */
package com.evrenia.player.tv;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.wellavio.cdreco.R;

public class SimpleMusicPlaybackActivity extends FragmentActivity
        implements SimpleMusicDriveFragment.DriveCallback, SimpleMusicPlaybackFragment.PlaybackCallback {
    public static final String TAG = SimpleMusicPlaybackActivity.class.getSimpleName();

    /**
     * Copies the intent's "play_ripping" value into the fragment's arguments so the drive fragment
     * sees the same mode the activity was launched with.
     */
    private void createDriveFragment() {
        Intent intent = getIntent();
        int play_ripping = intent.getIntExtra("play_ripping", 0);

        Bundle arguments = new Bundle();
        arguments.putInt("play_ripping", play_ripping);

        SimpleMusicDriveFragment driveFragment = new SimpleMusicDriveFragment();
        driveFragment.setArguments(arguments);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction t = manager.beginTransaction();
        Fragment f = driveFragment;
        t.add(R.id.backgroundFragment, f, SimpleMusicDriveFragment.TAG);
        t.commit();
    }

    /**
     * Builds a new playback fragment from the intent's "play_ripping" and "position" extras, both
     * defaulting to 0, so each call restarts from the launch position. Any fragment already under
     * the tag is removed in the same transaction before the replace.
     */
    private void createMusicFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SimpleMusicPlaybackFragment musicPlaybackFragment = (SimpleMusicPlaybackFragment) getSupportFragmentManager().findFragmentByTag(SimpleMusicPlaybackFragment.TAG);
        if (musicPlaybackFragment != null) {
            transaction.remove(musicPlaybackFragment);
        }
        Intent intent = getIntent();
        int play_ripping = intent.getIntExtra("play_ripping", 0);
        int position = intent.getIntExtra("position", 0);
        Bundle arguments = new Bundle();
        arguments.putInt("play_ripping", play_ripping);
        arguments.putInt("position", position);
        musicPlaybackFragment = new SimpleMusicPlaybackFragment();
        musicPlaybackFragment.setArguments(arguments);
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                android.R.anim.fade_in, android.R.anim.fade_out);
        transaction.replace(R.id.musicFragment, musicPlaybackFragment, SimpleMusicPlaybackFragment.TAG);
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_music_playback);
        // Fragments are created only on a fresh start, because after recreation the fragment
        // manager restores the existing ones and adding more would duplicate them.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            int play_ripping = intent.getIntExtra("play_ripping", 0);
            if (play_ripping != 0) {
                createDriveFragment();
            } else {
                createMusicFragment();
            }
        }
    }

    @Override
    public void onPlayStart() {
        createMusicFragment();
    }

    @Override
    public void onPlayStopAndEjectCD() {
        SimpleMusicPlaybackFragment musicPlaybackFragment = (SimpleMusicPlaybackFragment) getSupportFragmentManager().findFragmentByTag(SimpleMusicPlaybackFragment.TAG);
        if (musicPlaybackFragment != null) {
            musicPlaybackFragment.stopAndEjectCD();
            musicPlaybackFragment.getRootView().setVisibility(View.GONE);
            musicPlaybackFragment.getBackgroundView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onGetCDDA() {
        SimpleMusicPlaybackFragment musicPlaybackFragment = (SimpleMusicPlaybackFragment) getSupportFragmentManager().findFragmentByTag(SimpleMusicPlaybackFragment.TAG);
        if (musicPlaybackFragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(musicPlaybackFragment);
            transaction.commit();
        }
        SimpleMusicDriveFragment simpleMusicDriveFragment = (SimpleMusicDriveFragment) getSupportFragmentManager().findFragmentByTag(SimpleMusicDriveFragment.TAG);
        if (simpleMusicDriveFragment != null) {
            simpleMusicDriveFragment.getCDDA();
        }
    }
}
