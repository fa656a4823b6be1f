/*
 * Drives the app the way a scripted user would. main turns its options into system properties and
 * runs run() as a JUnit test. run() mounts the storage and disc, boots, then calls send() and
 * print() for each line read from standard input. Open activities sit in mStack with the top one
 * first. settle() does several jobs: it pumps the main looper and the AsyncTask pool, pushes each
 * started activity, runs startCommand on each started service, answers permission and
 * folder-picker requests, and pops finishing activities, handing a result to the one below when
 * that one asked for it. Commands find views by id name in the topmost showing dialog, else in the
 * top activity, and print() writes toasts, sounds, the latest notification and the view tree as
 * text.
 */
package jp.wellavio.cdreco.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.evrenia.applicense.AppLicenseActivity;
import com.evrenia.cdreco.CDRecoLauncher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the user's phone or TV: boots the app under Robolectric on a device with the
 * music, SD card and USB memory the options give (--music DIR, --sd DIR, --usb DIR; with --tv the
 * television UI mode and CDRecoLauncher), starts its launcher, prints the screen, then reads
 * commands from standard input (README) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
    private static PrintStream out = System.out;
    private static final String[] OPTIONS = {"music", "sd", "usb", "disc"};
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private boolean mTv;
    private int mToastsShown;

    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader: the options go over as properties
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--tv")) System.setProperty("device.tv", "true");
            for (String o : OPTIONS) {
                if (args[i].equals("--" + o) && i + 1 < args.length) System.setProperty("device." + o, new File(args[++i]).getAbsolutePath());
            }
            if (args[i].equals("--blank") && i + 2 < args.length) {
                System.setProperty("device.disc", "blank " + args[++i] + " " + new File(args[++i]).getAbsolutePath());
            }
        }
        // the outside services the app talks to, on this machine
        jp.wellavio.cdreco.services.Services.startAll();
        org.junit.runner.Result result = new JUnitCore().run(Device.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (System.getProperty("device.sd") != null) DeviceStorage.mount(true, new File(System.getProperty("device.sd")));
        if (System.getProperty("device.usb") != null) {
            DeviceStorage.mount(false, new File(System.getProperty("device.usb")));
            DeviceDrive.plugMemory();
        }
        if (System.getProperty("device.disc") != null) DeviceDrive.insert(System.getProperty("device.disc"));
        boot(Boolean.getBoolean("device.tv"), System.getProperty("device.music") == null ? null : new File(System.getProperty("device.music")));
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            out.println("$ " + line);
            try {
                send(line);
            } catch (Exception e) {
                out.println("! " + e);
            }
            print();
        }
    }

    /** Starts the launcher of a phone, or of a TV. */
    public void boot(boolean tv) throws Exception {
        boot(tv, null);
    }

    /** The device booted last, whose app may show a screen. */
    private static Device sDevice;

    /** Whether the app shows no screen (before the boot too). */
    static boolean appClosed() {
        return sDevice == null || sDevice.mStack.isEmpty();
    }

    /** Starts the launcher of a phone or a TV whose shared storage holds the music of a folder. */
    public void boot(boolean tv, File music) throws Exception {
        sDevice = this;
        mTv = tv;
        Application app = RuntimeEnvironment.getApplication();
        // as a phone does, an error no one catches is reported (the app's handlers hand on to it)
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            out.println("! the app stopped: " + e + " (thread " + t.getName() + ")");
            e.printStackTrace(out);
        });
        // the screen draws 60 frames a second: an animation takes time as on a phone
        // a resource the app forgets to close is no error a user sees
        dalvik.system.CloseGuard.setEnabled(false);
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        DeviceMedia.install();
        DeviceDocuments.install();
        battery(80);
        // each device has an id of its own, as a phone's ANDROID_ID
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1f0c3a9b27d468");
        if (music != null) DeviceMedia.addMusic(music);
        if (tv) {
            RuntimeEnvironment.setQualifiers("+television");
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        }
        runServices(app);
        DeviceDrive.serveNetwork();
        // what a drive plugged at boot started comes first; the launcher then brings that task back
        settle();
        if (mStack.isEmpty()) start(launcher(app));
    }

    /** A new user's first start on the phone: the licence, the questionnaire, the music sync and the notice. */
    public void firstStart() throws Exception {
        for (String step : new String[]{"tap applicense_button_agree", "tap UserQ1_Next_button", "pick 30 userq2_spinner",
                "tap userq3_radioButton_female", "pick 13 userq4_prefecture_spinner", "pick 1 userq4_area_spinner",
                "tap UserQSimple_Next_button", "tap checkbox_accept_sync_music", "tap button_sync_music_next", "tap button_ok_notice_screen"}) {
            send(step);
        }
    }

    private Intent launcher(Context app) {
        return new Intent(Intent.ACTION_MAIN).setClass(app, mTv ? CDRecoLauncher.class : AppLicenseActivity.class);
    }

    /** Carries out one command and lets the app settle. */
    public void send(String line) throws Exception {
        try {
            command(line.trim().split("\\s+", 3));
        } finally {
            settle();
        }
    }

    /**
     * Runs the app's services, so that binding them hands out their real binders; a service that
     * binds to itself while it starts gets its binder too.
     */
    private void runServices(Application app) throws Exception {
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES);
        for (android.content.pm.ServiceInfo s : info.services) {
            Class<? extends Service> cls = Class.forName(s.name).asSubclass(Service.class);
            Intent intent = new Intent().setComponent(new ComponentName(app, cls));
            ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
            mServices.put(s.name, controller);
            register(app, intent, controller.get().onBind(intent));
        }
        for (ServiceController<? extends Service> controller : mServices.values()) {
            controller.create();
            Intent intent = controller.getIntent();
            register(app, intent, controller.get().onBind(intent));
        }
    }

    private static void register(Application app, Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
    }

    private void start(Intent intent) throws Exception {
        mStack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        settle();
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /**
     * Runs the main looper, starts what was started, closes what finished; while the app's
     * background tasks are still at work, it lets them run for up to three seconds.
     */
    private void settle() {
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long until = System.currentTimeMillis() + 3000;
        int quiet = 0;
        do {
            settleLooper();
            // quiet twice in a row: no task runs or waits
            quiet = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? quiet + 1 : 0;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        } while (quiet < 2 && System.currentTimeMillis() < until);
        settleLooper();
    }

    private void settleLooper() {
        Application app = RuntimeEnvironment.getApplication();
        int startId = 0;
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                ServiceController<? extends Service> s = service.getComponent() == null ? null : mServices.get(service.getComponent().getClassName());
                if (s != null) s.withIntent(service).startCommand(0, ++startId);
                continue;
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() == null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                ResolveInfo own = app.getPackageManager().resolveActivity(next, 0);
                if (own != null && own.activityInfo != null && own.activityInfo.packageName.equals(app.getPackageName())) {
                    next = new Intent(next).setClassName(app, own.activityInfo.name);
                }
            }
            if (next != null && next.getComponent() != null) {
                if (!mStack.isEmpty()) mStack.peek().pause().stop();
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    mStack.push(Robolectric.buildActivity(cls, next).setup());
                } catch (ClassNotFoundException e) {
                    out.println("! no activity " + next.getComponent());
                }
                continue;
            }
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()) && !mStack.isEmpty()) {
                // the user allows what the app asks
                org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(top()).getLastRequestedPermission();
                // The request is granted with no prompt, whereas on a phone the user is asked and
                // may refuse.
                shadowOf(app).grantPermissions(req.requestedPermissions);
                if (java.util.Arrays.asList(req.requestedPermissions).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // as Android does, the grant covers the storage group
                    shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                // The array stays all zeros, and zero is PackageManager.PERMISSION_GRANTED, so the
                // activity is told that every requested permission was granted.
                int[] granted = new int[req.requestedPermissions.length];
                out.println("> allowed " + java.util.Arrays.toString(req.requestedPermissions));
                top().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
                continue;
            }
            if (next != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.getAction()) && DeviceStorage.sSdCard != null && !mStack.isEmpty()) {
                // the user picks the SD card's root in the folder picker
                out.println("> folder picker: the SD card");
                // The picker is answered at once with the card's root and read, write and
                // persistable grant flags. On a phone the user could choose another folder or
                // cancel, and that never happens here.
                shadowOf(top()).receiveResult(next, Activity.RESULT_OK, new Intent().setData(DeviceDocuments.cardRoot()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
                continue;
            }
            if (next != null) out.println("> outside the app: " + next + (next.getDataString() != null ? " " + next.getDataString() : ""));
            DeviceCamera.surfaces(mStack.isEmpty() || top().isFinishing() ? null : top());
            if (!mStack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = mStack.pop();
                int code = shadowOf(done.get()).getResultCode();
                Intent data = shadowOf(done.get()).getResultIntent();
                done.pause().stop().destroy();
                // a finishing activity below is not resumed: the next turn destroys it, as a phone does
                if (!mStack.isEmpty() && !top().isFinishing()) {
                    Activity below = top();
                    Intent forResult = done.getIntent();
                    Integer request = requestCodeOf(below, forResult);
                    if (request != null) shadowOf(below).receiveResult(forResult, code, data);
                    mStack.peek().restart().start().resume();
                }
                continue;
            }
            break;
        }
    }

    private Integer requestCodeOf(Activity caller, Intent intent) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r;
        while ((r = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            if (r.intent.filterEquals(intent) && r.requestCode >= 0) return r.requestCode;
        }
        return null;
    }

    /** The topmost dialog that is showing. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** The popup menu shown over the top activity. */
    private PopupMenu popup() {
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        if (p == null || !shadowOf(p).isShowing()) return null;
        try {
            java.lang.reflect.Field f = PopupMenu.class.getDeclaredField("mAnchor");
            f.setAccessible(true);
            View anchor = (View) f.get(p);
            return anchor.getContext() == top() || anchor.getRootView() == root() ? p : null;
        } catch (ReflectiveOperationException e) {
            return p;
        }
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String name) {
        return find(root(), name);
    }

    private View find(View in, String name) {
        Resources res = top().getResources();
        int id = res.getIdentifier(name, "id", top().getPackageName());
        if (id == 0) id = res.getIdentifier(name, "id", "android");
        View v = id == 0 ? null : in.findViewById(id);
        if (v == null && id != 0 && in == root() && dialog() != null) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    /** The list a command names, or the first one shown. */
    private View list(String name) {
        View list = name != null ? find(name) : firstList(root());
        if (list == null) throw new IllegalArgumentException("no list");
        return list;
    }

    /** Row n of a list, laid out on the screen. */
    private View row(View list, int n) {
        if (list instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) list;
            if (n < a.getFirstVisiblePosition() || n > a.getLastVisiblePosition()) {
                a.setSelection(n);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View v = a.getChildAt(n - a.getFirstVisiblePosition());
            return v != null ? v : a.getAdapter().getView(n, null, a);
        }
        RecyclerView r = (RecyclerView) list;
        r.scrollToPosition(n);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder h = r.findViewHolderForAdapterPosition(n);
        if (h == null) throw new IllegalArgumentException("no item " + n);
        return h.itemView;
    }

    private void command(String[] c) throws Exception {
        switch (c[0]) {
            case "tap":
                if (c[1].equals("home")) {
                    // the action bar's home (up) button
                    shadowOf(top()).clickMenuItem(android.R.id.home);
                } else if (c.length > 2 && c[2].matches("\\d+")) {
                    // a view inside row N of the list shown
                    tap(find(row(list(null), Integer.parseInt(c[2])), c[1]));
                } else {
                    tap(find(c[1]));
                }
                break;
            case "long": {
                if (c.length > 2 || c[1].matches("\\d+")) {
                    int n = Integer.parseInt(c.length > 2 ? c[2] : c[1]);
                    View list = list(c.length > 2 ? c[1] : null);
                    View row = row(list, n);
                    if (list instanceof AbsListView) {
                        // the list's own long press: its listener, else the row's context menu
                        java.lang.reflect.Method m = AbsListView.class.getDeclaredMethod("performLongPress", View.class, int.class, long.class);
                        m.setAccessible(true);
                        m.invoke(list, row, n, ((AbsListView) list).getAdapter().getItemId(n));
                    } else {
                        row.performLongClick();
                    }
                } else {
                    find(c[1]).performLongClick();
                }
                break;
            }
            case "drag": {
                // drag ID N M: the finger holds row N (near the row's right end, where drag
                // handles are), carries it to row M and lets go
                String[] a = c[2].split("\\s+");
                AbsListView list = (AbsListView) find(c[1]);
                int from = Integer.parseInt(a[0]), to = Integer.parseInt(a[1]);
                View source = row(list, from), target = row(list, to);
                // where row M is seen before the hold (a list may take the held row out)
                float x = list.getWidth() - 60, y = source.getTop() + source.getHeight() / 2f, ty = target.getTop() + target.getHeight() / 2f;
                long down = SystemClock.uptimeMillis();
                touch(list, down, MotionEvent.ACTION_DOWN, x, y);
                // a list sees a tap first, then a long press
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(android.view.ViewConfiguration.getTapTimeout()
                        + android.view.ViewConfiguration.getLongPressTimeout() + 100));
                for (int i = 1; i <= 4; i++) touch(list, down, MotionEvent.ACTION_MOVE, x, y + (ty - y) * i / 4);
                touch(list, down, MotionEvent.ACTION_UP, x, ty);
                break;
            }
            case "seek": {
                // the finger takes the seek bar's thumb to N and lets go
                android.widget.SeekBar bar = (android.widget.SeekBar) find(c[1]);
                java.lang.reflect.Method m = android.widget.SeekBar.class.getDeclaredMethod("onStartTrackingTouch");
                m.setAccessible(true);
                m.invoke(bar);
                m = android.widget.ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
                m.setAccessible(true);
                m.invoke(bar, Integer.parseInt(c[2]), true, false);
                m = android.widget.SeekBar.class.getDeclaredMethod("onStopTrackingTouch");
                m.setAccessible(true);
                m.invoke(bar);
                break;
            }
            case "type":
                ((EditText) find(c[1])).setText(c.length > 2 ? c[2] : "");
                break;
            case "pick": {
                int n = Integer.parseInt(c[1]);
                View list = list(c.length > 2 ? c[2] : null);
                if (list instanceof android.widget.AbsSpinner) {
                    ((android.widget.AbsSpinner) list).setSelection(n);
                } else if (list instanceof AdapterView) {
                    AdapterView<?> a = (AdapterView<?>) list;
                    a.performItemClick(a.getAdapter().getView(n, null, a), n, a.getAdapter().getItemId(n));
                } else if (list instanceof RecyclerView) {
                    View item = row(list, n);
                    item.requestFocus();
                    item.performClick();
                } else {
                    throw new IllegalArgumentException("no list");
                }
                break;
            }
            case "button": {
                Dialog d = dialog();
                if (!(d instanceof AlertDialog)) throw new IllegalStateException("no dialog");
                AlertDialog a = (AlertDialog) d;
                String want = c.length > 2 ? c[1] + " " + c[2] : c[1];
                int[] which = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
                String[] names = {"positive", "negative", "neutral"};
                for (int i = 0; i < 3; i++) {
                    Button b = a.getButton(which[i]);
                    if (b != null && b.getVisibility() == View.VISIBLE && (want.equals(names[i]) || want.contentEquals(b.getText()))) {
                        b.performClick();
                        return;
                    }
                }
                throw new IllegalArgumentException("no button " + want);
            }
            case "menu":
                menu(c.length > 2 ? c[1] + " " + c[2] : c[1]);
                break;
            case "popup": {
                PopupMenu p = popup();
                String want = c.length > 2 ? c[1] + " " + c[2] : c[1];
                MenuItem item = p == null ? null : findItem(p.getMenu(), want);
                if (item == null) throw new IllegalArgumentException("no popup item " + want);
                p.dismiss();
                if (shadowOf(p).getOnMenuItemClickListener() != null) shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(item);
                break;
            }
            case "back":
                if (popup() != null) {
                    popup().dismiss();
                } else if (dialog() != null) {
                    dialog().cancel();
                } else {
                    key(KeyEvent.KEYCODE_BACK);
                }
                break;
            case "key":
                key(c[1].equals("up") ? KeyEvent.KEYCODE_DPAD_UP : c[1].equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                        : c[1].equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT : c[1].equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT
                        : KeyEvent.KEYCODE_DPAD_CENTER);
                break;
            case "media":
                DeviceMediaKeys.press(top(), c[1]);
                break;
            case "notify":
                notification(c.length > 1 ? c[1] : null);
                break;
            case "flick": {
                // the finger takes the shown dialog's content and throws it up or down
                Dialog d = dialog();
                if (d == null) throw new IllegalStateException("no dialog");
                View content = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
                float dy = c[1].equals("up") ? -600 : 600;
                // the finger goes down where no button is
                float[] at = {content.getWidth() / 2f, content.getHeight() / 2f};
                for (int y = 5; y < content.getHeight(); y += 10) {
                    if (!onControl(content, at[0], y)) {
                        at[1] = y;
                        break;
                    }
                }
                long down = SystemClock.uptimeMillis();
                touch(content, down, MotionEvent.ACTION_DOWN, at[0], at[1]);
                for (int i = 1; i <= 4; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    touch(content, down, MotionEvent.ACTION_MOVE, at[0], at[1] + dy * i / 4);
                }
                touch(content, down, MotionEvent.ACTION_UP, at[0], at[1] + dy);
                break;
            }
            case "start": {
                Application app = RuntimeEnvironment.getApplication();
                Intent intent = new Intent().setClassName(app, c[1]);
                if (c.length > 2) extras(intent, c[2]);
                app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
            case "open": {
                Application app = RuntimeEnvironment.getApplication();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(c[1])).addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setDataAndType(intent.getData(), intent.resolveType(app));
                ResolveInfo own = app.getPackageManager().resolveActivity(intent, 0);
                if (own == null || own.activityInfo == null) throw new IllegalArgumentException("no activity of the app opens " + c[1]);
                app.startActivity(intent.setClassName(app, own.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
            case "query":
                query(c.length > 2 ? c[1] + " " + c[2] : c[1]);
                break;
            case "rotate": {
                // the screen turns: an activity that does not handle it itself is re-created, its fragments restored
                android.content.res.Configuration turned = new android.content.res.Configuration(top().getResources().getConfiguration());
                // Only the orientation field flips. The copied configuration keeps its screen
                // width and height, whereas a real rotation swaps them.
                turned.orientation = turned.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                        ? android.content.res.Configuration.ORIENTATION_PORTRAIT : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
                mStack.peek().configurationChange(turned).visible();
                break;
            }
            case "relaunch": {
                // the user leaves the app and starts it again: what it stored stays
                while (!mStack.isEmpty()) mStack.pop().pause().stop().destroy();
                Application app = RuntimeEnvironment.getApplication();
                while (shadowOf(app).getNextStartedActivity() != null) { }
                start(launcher(app));
                break;
            }
            case "wait":
                pass(Long.parseLong(c[1]));
                break;
            case "qr":
                // the code before the camera while the app looks for three seconds
                DeviceCamera.show(c.length > 1 ? (c.length > 2 ? c[1] + " " + c[2] : c[1]).replace("\\r", "\r").replace("\\n", "\n") : null);
                pass(3000);
                break;
            case "screen":
                break;
            case "disc":
                if (c[1].equals("eject")) DeviceDrive.eject();
                else if (c[1].equals("insert") && c.length > 2) DeviceDrive.insert(c[2]);
                else throw new IllegalArgumentException("disc insert DIR|FILE|blank TYPE FILE, or disc eject");
                break;
            case "battery":
                battery(Integer.parseInt(c[1]));
                break;
            case "wifi": {
                // off: the phone reaches the internet over the mobile network alone; drive: it
                // joins the Wi-Fi drive's own network, with an address the drive gives out
                boolean on = !c[1].equals("off");
                Application app = RuntimeEnvironment.getApplication();
                android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                wifi.setWifiEnabled(on);
                android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
                if (c[1].equals("drive")) {
                    String drive = app.getString(jp.wellavio.cdreco.R.string.wifi_drive_address);
                    shadowOf(info).setInetAddress(java.net.InetAddress.getByName(drive.substring(0, drive.lastIndexOf('.')) + ".150"));
                    shadowOf(info).setSSID("WIFI-DRIVE");
                }
                shadowOf(wifi).setConnectionInfo(info);
                shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                        org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                                on ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE, 0, true,
                                android.net.NetworkInfo.State.CONNECTED));
                break;
            }
            default:
                throw new IllegalArgumentException("unknown command " + c[0]);
        }
    }

    /** Lets the time pass, real time too, for the app's own threads. */
    private static void pass(long ms) {
        for (long left = ms; left > 0; left -= 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The battery's sticky broadcast: level of 100, the device running on its battery. */
    private static void battery(int level) {
        // Apart from the level, the broadcast always reports a scale of 100, discharging and
        // unplugged. It carries none of the other extras a phone's battery broadcast has, such as
        // voltage or temperature.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, level).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
                .putExtra(android.os.BatteryManager.EXTRA_STATUS, android.os.BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** A key as the window gets it: to the views first; an arrow no view takes moves the focus. */
    private void key(int code) {
        Window w = dialog() != null ? dialog().getWindow() : top().getWindow();
        Window.Callback target = dialog() != null ? dialog() : top();
        boolean handled = target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        if (!handled && direction != 0) {
            View focused = w.getDecorView().findFocus();
            View next = focused != null ? focused.focusSearch(direction) : null;
            if (next != null) next.requestFocus(direction);
        }
    }

    /** A finger's tap: a disabled view takes none. */
    private static void tap(View v) {
        // A tap on a disabled view throws here and stops the command, whereas a finger on a
        // phone's disabled view simply causes no click.
        if (!v.isEnabled()) throw new IllegalStateException(v.getResources().getResourceEntryName(v.getId()) + " is disabled");
        v.performClick();
    }

    /** Whether a shown clickable view of the group lies under x, y (the group's coordinates). */
    private static boolean onControl(View v, float x, float y) {
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE || x < child.getLeft() || x >= child.getRight() || y < child.getTop() || y >= child.getBottom()) continue;
            if (child.isClickable() || onControl(child, x - child.getLeft(), y - child.getTop())) return true;
        }
        return false;
    }

    /** One touch event of a finger that went down at the time down, now at x, y of the view. */
    private static void touch(View v, long down, int action, float x, float y) {
        // not recycled: a view may keep the event it was given (a list keeps its down event)
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** key=value pairs: whole numbers as int, true/false as boolean, else text. */
    private static void extras(Intent intent, String pairs) {
        for (String pair : pairs.split("\\s+")) {
            String[] kv = pair.split("=", 2);
            String v = kv.length > 1 ? kv[1] : "";
            if (v.matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(v));
            else if (v.equals("true") || v.equals("false")) intent.putExtra(kv[0], Boolean.parseBoolean(v));
            else intent.putExtra(kv[0], v);
        }
    }

    /**
     * Opens the options menu as a phone does: the window's own menu (the one in the action bar),
     * prepared again as the overflow is opened; a window that has none gets one made through the
     * activity's and its fragments' menu callbacks. Choosing runs the item's own click listener
     * first, else the activity's, and expands an item's action view.
     */
    private void menu(String title) throws Exception {
        Activity a = top();
        Window w = a.getWindow();
        java.lang.reflect.Method panel = w.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
        panel.setAccessible(true);
        Object state = panel.invoke(w, Window.FEATURE_OPTIONS_PANEL, false);
        MenuBuilder menu = null;
        if (state != null) {
            java.lang.reflect.Field f = state.getClass().getDeclaredField("menu");
            f.setAccessible(true);
            menu = (MenuBuilder) f.get(state);
        }
        if (menu == null) {
            menu = new MenuBuilder(a);
            menu.setCallback(new MenuBuilder.Callback() {
                @Override
                public boolean onMenuItemSelected(MenuBuilder m, MenuItem item) {
                    return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }

                @Override
                public void onMenuModeChange(MenuBuilder m) {
                }
            });
            a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        }
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = findItem(menu, title);
        if (item == null || !item.isVisible() || !item.isEnabled()) {
            StringBuilder shown = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) shown.append(shown.length() > 0 ? ", " : "").append(menu.getItem(i).getTitle());
            }
            throw new IllegalArgumentException("no menu item " + title + " (menu: " + shown + ")");
        }
        menu.performItemAction(item, 0);
    }

    /** Taps the shown notification (no name) or a button of its own layout (by id name or text). */
    private void notification(String name) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (all.isEmpty()) throw new IllegalStateException("no notification");
        Notification n = all.get(all.size() - 1);
        PendingIntent pi = n.contentIntent;
        if (name != null) {
            pi = null;
            for (Map.Entry<Integer, PendingIntent> e : DeviceNotifications.buttons(n.contentView).entrySet()) {
                if (name.equals(app.getResources().getResourceEntryName(e.getKey()))) pi = e.getValue();
            }
            for (int i = 0; pi == null && n.actions != null && i < n.actions.length; i++) {
                if (name.contentEquals(n.actions[i].title)) pi = n.actions[i].actionIntent;
            }
        }
        if (pi == null) throw new IllegalArgumentException("no notification button " + name);
        pi.send();
    }

    /** The latest notification shown: its words and the buttons of its own layout. */
    private static void printNotification() {
        Application app = RuntimeEnvironment.getApplication();
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (all.isEmpty()) return;
        Notification n = all.get(all.size() - 1);
        StringBuilder line = new StringBuilder("> notification:");
        if (n.contentView != null) {
            ViewGroup parent = new android.widget.FrameLayout(app);
            line.append(' ').append(texts(n.contentView.apply(app, parent), new StringBuilder()));
            try {
                for (int id : DeviceNotifications.buttons(n.contentView).keySet()) line.append(" [").append(app.getResources().getResourceEntryName(id)).append(']');
            } catch (ReflectiveOperationException e) {
                line.append(' ').append(e);
            }
        } else {
            line.append(' ').append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        out.println(line);
    }

    /** Prints the rows a content provider gives for a uri. */
    private static void query(String uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            if (c == null) {
                out.println("> no rows");
                return;
            }
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder("> ");
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? ", " : "").append(c.getColumnName(i)).append('=').append(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "(data)" : c.getString(i));
                }
                out.println(row);
            }
        }
    }

    /** The texts an item's view shows. */
    private static StringBuilder texts(View v, StringBuilder into) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.append(into.length() > 0 ? " | " : "").append(((TextView) v).getText().toString().replace('\n', ' '));
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), into);
        }
        return into;
    }

    /** The item of that title in the menu or its submenus. */
    private static MenuItem findItem(Menu menu, String title) {
        for (int i = 0; menu != null && i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() != null && title.contentEquals(item.getTitle())) return item;
            MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private View firstList(View v) {
        if (!v.isShown()) return null;
        if (v instanceof AdapterView || v instanceof RecyclerView) return v;
        if (v instanceof ViewGroup) {
            // in a frame the last child lies on top, and the finger meets it first
            int n = ((ViewGroup) v).getChildCount();
            boolean frame = v instanceof android.widget.FrameLayout;
            for (int i = 0; i < n; i++) {
                View found = firstList(((ViewGroup) v).getChildAt(frame ? n - 1 - i : i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The screen as print() shows it, for a test to read. */
    public String screen() {
        PrintStream was = out;
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        out = new PrintStream(buffer, true);
        try {
            print();
        } finally {
            out = was;
        }
        return buffer.toString();
    }

    private void print() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; mToastsShown < toasts.size(); mToastsShown++) {
            Toast t = toasts.get(mToastsShown);
            Object text;
            try {
                java.lang.reflect.Field f = org.robolectric.shadows.ShadowToast.class.getDeclaredField("text");
                f.setAccessible(true);
                text = t.getView() != null ? texts(t.getView(), new StringBuilder()) : f.get(org.robolectric.shadow.api.Shadow.extract(t));
            } catch (ReflectiveOperationException e) {
                text = e;
            }
            out.println("> toast: " + text);
        }
        for (String sound : DeviceMedia.sounds()) out.println("> sound: " + sound);
        printNotification();
        out.println("== " + (top() == null ? "(no activity)" : top().getClass().getName()));
        if (top() != null) printView(top().getWindow().getDecorView(), "");
        Dialog d = dialog();
        if (d != null) {
            out.println("-- dialog");
            printView(d.getWindow().getDecorView(), "");
            if (d instanceof AlertDialog) {
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.getVisibility() == View.VISIBLE) out.println("  [button " + b.getText() + "]");
                }
            }
        }
        PopupMenu p = popup();
        for (int i = 0; p != null && i < p.getMenu().size(); i++) {
            if (p.getMenu().getItem(i).isVisible()) out.println("  [popup " + p.getMenu().getItem(i).getTitle() + "]");
        }
        out.println("==");
        out.flush();
    }

    private void printView(View v, String indent) {
        if (!v.isShown()) return;
        String name = "";
        if (v.getId() != View.NO_ID) {
            try {
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                name = "#" + v.getId();
            }
        }
        StringBuilder line = new StringBuilder();
        if (!name.isEmpty()) line.append(name).append(' ');
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append('"').append(((TextView) v).getText().toString().replace('\n', ' ')).append("\" ");
        }
        if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? "[x] " : "[ ] ");
        if (v instanceof android.widget.ProgressBar && !((android.widget.ProgressBar) v).isIndeterminate()) {
            line.append(((android.widget.ProgressBar) v).getProgress()).append('/').append(((android.widget.ProgressBar) v).getMax()).append(' ');
        }
        if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
            line.append("<").append(shadowOf((WebView) v).getLastLoadedUrl()).append("> ");
        }
        if (v.isFocused()) line.append(line.length() > 0 ? "" : "(focused) ");
        if (line.length() > 0) out.println(indent + line + "(" + v.getClass().getSimpleName() + ")" + (v.isFocused() ? " <focused>" : ""));
        if (v instanceof android.widget.AbsSpinner) {
            android.widget.AbsSpinner sp = (android.widget.AbsSpinner) v;
            out.println(indent + "  selected: " + sp.getSelectedItem() + " of " + sp.getCount());
            return;
        }
        if (v instanceof AdapterView) {
            AdapterView<?> a = (AdapterView<?>) v;
            for (int i = 0; a.getAdapter() != null && i < a.getAdapter().getCount(); i++) {
                out.println(indent + "  " + i + ": " + texts(a.getAdapter().getView(i, null, (ViewGroup) a), new StringBuilder()));
            }
            return;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printView(((ViewGroup) v).getChildAt(i), line.length() > 0 ? indent + "  " : indent);
            }
        }
    }
}
