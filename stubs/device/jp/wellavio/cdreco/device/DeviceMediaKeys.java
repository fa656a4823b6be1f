/*
 * The MediaSession and AudioManager shadows below set and clear one shared target, and press()
 * turns a key name into a down and an up event and hands both to that target when the shown
 * activity does not consume the down.
 */
package jp.wellavio.cdreco.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Field;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The stand-in device's media keys: a key goes to the shown activity first; one it leaves goes,
 * as on a phone, to the media session that became active last, or else to the media button
 * receiver registered last.
 */
public final class DeviceMediaKeys {
    private static Object sTarget;

    private DeviceMediaKeys() {
    }

    static int code(String name) {
        switch (name) {
            case "play": return KeyEvent.KEYCODE_MEDIA_PLAY;
            case "pause": return KeyEvent.KEYCODE_MEDIA_PAUSE;
            case "playpause": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case "next": return KeyEvent.KEYCODE_MEDIA_NEXT;
            case "previous": return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            case "stop": return KeyEvent.KEYCODE_MEDIA_STOP;
            case "rewind": return KeyEvent.KEYCODE_MEDIA_REWIND;
            case "forward": return KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
            default: throw new IllegalArgumentException("no media key " + name);
        }
    }

    /** Presses and lets go of a media key. */
    static void press(Activity top, String name) throws Exception {
        int code = code(name);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, code), up = new KeyEvent(KeyEvent.ACTION_UP, code);
        if (top != null && top.dispatchKeyEvent(down)) {
            top.dispatchKeyEvent(up);
            return;
        }
        for (KeyEvent e : new KeyEvent[]{down, up}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, e);
            if (sTarget instanceof MediaSession) {
                Object handler = field(sTarget, MediaSession.class, "mCallback");
                MediaSession.Callback callback = handler == null ? null : (MediaSession.Callback) field(handler, handler.getClass(), "mCallback");
                // The session's callback gets the key here at once, on the pressing thread; on a
                // phone it arrives through the handler the session's callback was set with.
                if (callback != null) callback.onMediaButtonEvent(intent);
            } else if (sTarget instanceof ComponentName) {
                intent.setComponent((ComponentName) sTarget);
                BroadcastReceiver receiver = Class.forName(((ComponentName) sTarget).getClassName()).asSubclass(BroadcastReceiver.class).newInstance();
                receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
            } else {
                throw new IllegalStateException("nothing takes media keys");
            }
        }
    }

    private static Object field(Object o, Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A media session that becomes active takes the media keys. */
    @Implements(MediaSession.class)
    public static class Sessions {
        @RealObject
        private MediaSession mSession;

        @Implementation
        protected void setActive(boolean active) {
            reflector(SessionReflector.class, mSession).setActive(active);
            if (active) sTarget = mSession;
            else if (sTarget == mSession) sTarget = null;
        }

        @Implementation
        protected void release() {
            if (sTarget == mSession) sTarget = null;
            reflector(SessionReflector.class, mSession).release();
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setActive(boolean active);

        @Direct
        void release();
    }

    /** A media button receiver registered the old way takes the media keys. */
    @Implements(AudioManager.class)
    public static class Receivers extends ShadowAudioManager {
        @Implementation
        protected void registerMediaButtonEventReceiver(ComponentName receiver) {
            sTarget = receiver;
        }

        @Implementation
        protected void unregisterMediaButtonEventReceiver(ComponentName receiver) {
            if (receiver.equals(sTarget)) sTarget = null;
        }

        /** The device has no lock screen to show a remote control on. */
        @Implementation
        protected void registerRemoteControlClient(android.media.RemoteControlClient client) {
        }

        @Implementation
        protected void unregisterRemoteControlClient(android.media.RemoteControlClient client) {
        }
    }
}
