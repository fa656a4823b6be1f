package jp.wellavio.cdreco.device;

import android.app.PendingIntent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The buttons of a notification's own layout, as the phone's notification shade finds them. */
final class DeviceNotifications {
    private DeviceNotifications() {
    }

    private static Object field(Object o, Class<?> c, String name) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The view id and intent of each click the layout sets. */
    static Map<Integer, PendingIntent> buttons(RemoteViews views) throws ReflectiveOperationException {
        Map<Integer, PendingIntent> buttons = new LinkedHashMap<>();
        if (views == null) return buttons;
        Class<?> action = Class.forName("android.widget.RemoteViews$Action");
        Class<?> click = Class.forName("android.widget.RemoteViews$SetOnClickResponse");
        List<?> actions = (List<?>) field(views, RemoteViews.class, "mActions");
        for (Object a : actions == null ? java.util.Collections.emptyList() : actions) {
            if (!click.isInstance(a)) continue;
            Object response = field(a, click, "mResponse");
            PendingIntent pi = (PendingIntent) field(response, RemoteViews.RemoteResponse.class, "mPendingIntent");
            if (pi != null) buttons.put((Integer) field(a, action, "mViewId"), pi);
        }
        return buttons;
    }
}
