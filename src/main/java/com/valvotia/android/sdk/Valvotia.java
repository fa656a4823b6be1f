/*
 * Sets up the lyrics service for one app and holds its shared state. Builder reads the app's
 * meta-data for the service address and pairs the licence key with the package name, and each
 * request builder takes this object to reach those values. The current lyrics live in an
 * observable, and Settings combines them with the type set on AnimationControl to decide how each
 * script animates. Once started and given a player, AnimationControl polls it on the main thread
 * and pushes each position through the Settings position observable until stopped.
 */
package com.valvotia.android.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.MediaController;

import com.valvotia.android.sdk.playback.PositionEvent;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lyrics service for one app: its requests, the lyrics they found, and the animation that
 * follows the player. Every request carries the licence key given to the builder and the app's
 * signature; without a key the service refuses the request with its licence status.
 * The service's address is the app's meta-data com.valvotia.android.sdk.BaseUrl (TestBaseUrl in
 * test mode, which the meta-data jp.welmerex.sdk.TestMode turns on).
 */
public final class Valvotia {
    /**
     * Keys that Builder.build reads from the app's meta-data: the test-mode key as a boolean, the
     * two URL keys as strings.
     */
    static final String META_BASE_URL = "com.valvotia.android.sdk.BaseUrl";
    static final String META_TEST_BASE_URL = "com.valvotia.android.sdk.TestBaseUrl";
    static final String META_TEST_MODE = "jp.welmerex.sdk.TestMode";

    public interface Observer<T> {
        void onChanged(T value);
    }

    /** A value that tells its observers when it changes; a new observer gets the current value at once. */
    public static final class Observable<T> {
        /**
         * Copy-on-write lets an observer register or unregister from inside onChanged, while the
         * loop in change goes on over the list as it stood when the loop began.
         */
        private final List<Observer<T>> observers = new CopyOnWriteArrayList<>();
        private T value;

        public void change(T value) {
            this.value = value;
            for (Observer<T> observer : observers) {
                observer.onChanged(value);
            }
        }

        public void registerObserver(Observer<T> observer) {
            // contains uses equals, so adding the same observer twice still gives one call per
            // change; an observer added before the first change receives null.
            if (!observers.contains(observer)) {
                observers.add(observer);
                observer.onChanged(value);
            }
        }

        public void unregisterObserver(Observer<T> observer) {
            observers.remove(observer);
        }
    }

    public final class Settings {
        private final Observable<PositionEvent> positionObservable = new Observable<>();

        /** How often the animation moves, by how the lyrics animate; -1 when they do not. */
        public int getStepMillis() {
            // Reads stepMillis of the type set on AnimationControl, not the per-script result of
            // getAnimateAs, so one rate serves every script.
            return (int) animationControl.animateAs.stepMillis;
        }

        /** How a script animates: as asked, but no finer than its lyrics are timed. */
        public Lyrics.Type getAnimateAs(Lyrics.Script script) {
            // The type with the lower value wins. With no lyrics set, or a script whose type is
            // UNSPECIFIED, the asked type comes back unchanged; otherwise a timed type whose value
            // is below the asked type's value replaces it.
            Lyrics lyrics = lyricsObservable.value;
            Lyrics.Type timed = lyrics == null ? Lyrics.Type.UNSPECIFIED : lyrics.getType(script);
            Lyrics.Type asked = animationControl.animateAs;
            return timed != Lyrics.Type.UNSPECIFIED && timed.value < asked.value ? timed : asked;
        }

        public Observable<PositionEvent> getPositionObservable() {
            return positionObservable;
        }
    }

    /** Polls the player while started and sends its position to the lyrics views. */
    public final class AnimationControl {
        /**
         * Bound to the main looper, so ticks and every position observer run on the main thread,
         * whatever thread calls start.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private Lyrics.Type animateAs = Lyrics.Type.WORD;
        private MediaController.MediaPlayerControl player;
        private int positionOffset;
        private boolean playing;
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // A tick that runs after stop has cleared the flag neither sends a position nor
                // posts itself again.
                if (!playing) {
                    return;
                }
                // With no player no event is sent, but the tick still reposts itself, so a player
                // set later is picked up on the next tick.
                MediaController.MediaPlayerControl control = player;
                if (control != null) {
                    Map<Lyrics.Script, Lyrics.Type> values = new EnumMap<>(Lyrics.Script.class);
                    for (Lyrics.Script script : Lyrics.Script.values()) {
                        values.put(script, settings.getAnimateAs(script));
                    }
                    // Position is the player's position plus the offset, e.g. 12000 ms with an
                    // offset of -500 gives 11500.
                    settings.positionObservable.change(
                            new PositionEvent(control.getCurrentPosition() + positionOffset, -1L, values));
                }
                int step = getSettings().getStepMillis();
                // A step of 0 or less, as when the lyrics do not animate, falls back to polling
                // every 100 ms.
                handler.postDelayed(this, step > 0 ? step : 100);
            }
        };

        public void setAnimateAs(Lyrics.Type type) {
            animateAs = type;
        }

        public Lyrics.Type getAnimateAs() {
            return animateAs;
        }

        public void start() {
            // The guard keeps a second start from posting a second chain of ticks, which would
            // double the polling rate.
            if (!playing) {
                playing = true;
                handler.post(tick);
            }
        }

        public void stop() {
            playing = false;
            handler.removeCallbacks(tick);
        }

        public boolean isPlaying() {
            return playing;
        }

        public void setMediaPlayerControl(MediaController.MediaPlayerControl player) {
            this.player = player;
        }

        public MediaController.MediaPlayerControl getMediaPlayerControl() {
            return player;
        }

        public void setPositionOffset(int offset) {
            positionOffset = offset;
        }

        public int getPositionOffset() {
            return positionOffset;
        }
    }

    public static final class Builder {
        private final Context context;
        private String license;
        /**
         * Boolean so that an unset flag (null) defers to the meta-data, while setTest(false)
         * overrides a true meta-data value.
         */
        private Boolean test;

        Builder(Context context) {
            // Keeps the application context when there is one and falls back to the given context
            // when it is null.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setLicense(String license) {
            this.license = license;
            return this;
        }

        public Builder setTest(boolean test) {
            this.test = test;
            return this;
        }

        public Valvotia build() {
            Bundle meta = null;
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                meta = info.metaData;
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged; build goes on with empty meta-data, so
                // testMode is false unless setTest says otherwise, and baseUrl ends up null.
                SdkLog.debug("no application info: " + e);
            }
            if (meta == null) {
                meta = new Bundle();
            }
            boolean testMode = test != null ? test : meta.getBoolean(META_TEST_MODE, false);
            // In test mode only the test key is read; if it is absent the URL is null, with no
            // fallback to the normal key.
            String baseUrl = meta.getString(testMode ? META_TEST_BASE_URL : META_BASE_URL);
            // The package name is passed as the signature only when a licence key was given, so
            // the two are null together.
            return new Valvotia(license, license == null ? null : context.getPackageName(), baseUrl);
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    final String licenseKey;
    final String licenseSignature;
    final String baseUrl;
    String preferredLyricsId;

    private final Observable<Lyrics> lyricsObservable = new Observable<>();
    private final Settings settings = new Settings();
    private final AnimationControl animationControl = new AnimationControl();

    private Valvotia(String licenseKey, String licenseSignature, String baseUrl) {
        this.licenseKey = licenseKey;
        this.licenseSignature = licenseSignature;
        this.baseUrl = baseUrl;
    }

    public SearchRequest.Builder search() {
        return new SearchRequest.Builder(this);
    }

    public RankingRequest.Builder ranking() {
        return new RankingRequest.Builder(this);
    }

    public RecentRequest.Builder recent() {
        return new RecentRequest.Builder(this);
    }

    public PrereleaseRequest.Builder prerelease() {
        return new PrereleaseRequest.Builder(this);
    }

    public WishRequest.Builder wish() {
        return new WishRequest.Builder(this);
    }

    public ArtistSearchRequest.Builder artistSearch() {
        return new ArtistSearchRequest.Builder(this);
    }

    public Observable<Lyrics> getLyricsObservable() {
        return lyricsObservable;
    }

    public Settings getSettings() {
        return settings;
    }

    public AnimationControl getAnimationControl() {
        return animationControl;
    }
}
