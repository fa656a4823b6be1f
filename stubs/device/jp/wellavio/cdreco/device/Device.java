package jp.wellavio.cdreco.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrenia.applicense.AppLicenseActivity;
import com.evrenia.cdreco.CDRecoLauncher;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the user's phone or TV: boots the app under Robolectric, starts its launcher
 * (AppLicenseActivity; with --tv the television UI mode and CDRecoLauncher), prints the screen,
 * then reads commands from standard input and prints the screen after each:
 * tap ID, type ID TEXT, pick N [ID], button TEXT|positive|negative|neutral, menu TITLE, back,
 * key up|down|left|right|center, wait MS, screen, quit.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = DeviceStorage.class)
public class Device {
    private static final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();

    public static void main(String[] args) {
        // the test runs in Robolectric's own class loader: the choice goes over as a property
        for (String a : args) if (a.equals("--tv")) System.setProperty("device.tv", "true");
        org.junit.runner.Result result = new JUnitCore().run(Device.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        boot(Boolean.getBoolean("device.tv"));
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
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
        Application app = RuntimeEnvironment.getApplication();
        if (tv) {
            RuntimeEnvironment.setQualifiers("+television");
            shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION);
        }
        bindServices(app);
        start(new Intent(app, tv ? CDRecoLauncher.class : AppLicenseActivity.class));
    }

    /** Carries out one command and lets the app settle. */
    public void send(String line) {
        try {
            command(line.trim().split("\\s+", 3));
        } finally {
            settle();
        }
    }

    /** Runs the app's services, so that binding them hands out their real binders. */
    static void bindServices(Application app) throws Exception {
        android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES);
        for (android.content.pm.ServiceInfo s : info.services) {
            Class<? extends android.app.Service> cls = Class.forName(s.name).asSubclass(android.app.Service.class);
            android.content.ComponentName name = new android.content.ComponentName(app, cls);
            Intent intent = new Intent().setComponent(name);
            android.app.Service service = Robolectric.buildService(cls, intent).create().get();
            android.os.IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
            shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        }
    }

    private void start(Intent intent) throws Exception {
        mStack.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        settle();
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    /** Runs the main looper, starts what was started, closes what finished. */
    private void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Intent next = shadowOf(app).getNextStartedActivity();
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
                shadowOf(app).grantPermissions(req.requestedPermissions);
                if (java.util.Arrays.asList(req.requestedPermissions).contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // as Android does, the grant covers the storage group
                    shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                int[] granted = new int[req.requestedPermissions.length];
                out.println("> allowed " + java.util.Arrays.toString(req.requestedPermissions));
                top().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
                continue;
            }
            if (next != null) out.println("> outside the app: " + next);
            if (!mStack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = mStack.pop();
                int code = shadowOf(done.get()).getResultCode();
                Intent data = shadowOf(done.get()).getResultIntent();
                done.pause().stop().destroy();
                if (!mStack.isEmpty()) {
                    Activity below = top();
                    android.content.Intent forResult = done.getIntent();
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

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String name) {
        Resources res = top().getResources();
        int id = res.getIdentifier(name, "id", top().getPackageName());
        if (id == 0) id = res.getIdentifier(name, "id", "android");
        View v = id == 0 ? null : root().findViewById(id);
        if (v == null && id != 0 && dialog() != null) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name);
        return v;
    }

    private void command(String[] c) {
        switch (c[0]) {
            case "tap":
                if (c[1].equals("home")) {
                    // the action bar's home (up) button
                    shadowOf(top()).clickMenuItem(android.R.id.home);
                } else {
                    find(c[1]).performClick();
                }
                break;
            case "type":
                ((EditText) find(c[1])).setText(c.length > 2 ? c[2] : "");
                break;
            case "pick": {
                int n = Integer.parseInt(c[1]);
                View list = c.length > 2 ? find(c[2]) : firstList(root());
                if (list instanceof AdapterView) {
                    AdapterView<?> a = (AdapterView<?>) list;
                    a.performItemClick(a.getAdapter().getView(n, null, a), n, a.getAdapter().getItemId(n));
                } else if (list instanceof RecyclerView) {
                    RecyclerView r = (RecyclerView) list;
                    r.scrollToPosition(n);
                    shadowOf(Looper.getMainLooper()).idle();
                    RecyclerView.ViewHolder h = r.findViewHolderForAdapterPosition(n);
                    if (h == null) throw new IllegalArgumentException("no item " + n);
                    h.itemView.requestFocus();
                    h.itemView.performClick();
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
            case "menu": {
                String want = c.length > 2 ? c[1] + " " + c[2] : c[1];
                MenuItem item = findItem(shadowOf(top()).getOptionsMenu(), want);
                if (item == null) throw new IllegalArgumentException("no menu item " + want);
                shadowOf(top()).clickMenuItem(item.getItemId());
                break;
            }
            case "back":
                if (dialog() != null) dialog().cancel();
                else top().onBackPressed();
                break;
            case "key": {
                int code = c[1].equals("up") ? KeyEvent.KEYCODE_DPAD_UP : c[1].equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                        : c[1].equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT : c[1].equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT
                        : KeyEvent.KEYCODE_DPAD_CENTER;
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "wait":
                // real time too, for the app's own threads
                for (long left = Long.parseLong(c[1]); left > 0; left -= 50) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                }
                break;
            case "screen":
                break;
            default:
                throw new IllegalArgumentException("unknown command " + c[0]);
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
            if (title.contentEquals(item.getTitle())) return item;
            MenuItem inner = item.hasSubMenu() ? findItem(item.getSubMenu(), title) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private View firstList(View v) {
        if (!v.isShown()) return null;
        if (v instanceof AdapterView || v instanceof RecyclerView) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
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
        if (line.length() > 0) out.println(indent + line + "(" + v.getClass().getSimpleName() + ")");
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
