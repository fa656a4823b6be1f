/*
 * Feeds QR texts straight to the scanning activity's detect method, then checks the mode it ends
 * in and the Wi-Fi fields it shows. Lines may end in CRLF or LF. A text is refused when WI: is
 * missing, when the encryption is not one of the three names, or when an encrypted network has no
 * password.
 */
package com.evrenia.ioqr;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import jp.wellavio.cdreco.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi drive's QR code: WI: then SS:, EN: (WEP, WPA or NONE) and, when encrypted, PA:. */
@RunWith(RobolectricTestRunner.class)
public class QRConnectActivityTest {

    /** A code is read only while the camera captures, so each scan starts from that mode. */
    private static String scan(QRConnectActivity activity, String text) throws Exception {
        // mMode is private, so reflection sets it to Capture before each scan and reads it back
        // afterward.
        Field mode = QRConnectActivity.class.getDeclaredField("mMode");
        mode.setAccessible(true);
        mode.set(activity, QRConnectActivity.QRMode.Capture);
        activity.onDetect(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Lets the main looper run what the detect posted before the mode is read.
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(mode.get(activity));
    }

    @Test
    public void wifiPayloadGivesTheNetworkAndBadOnesAreRefused() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRConnectActivity.class).putExtra("mode", "WiFi");
        QRConnectActivity activity = Robolectric.buildActivity(QRConnectActivity.class, intent).setup().get();

        assertEquals("Result", scan(activity, "WI:\r\nSS:home\r\nEN:WPA\r\nPA:abc"));
        assertEquals("home", ((TextView) activity.findViewById(R.id.qrresult_ssid)).getText().toString());
        assertEquals("WPA", ((TextView) activity.findViewById(R.id.qrresult_encrypt)).getText().toString());
        assertEquals("abc", ((TextView) activity.findViewById(R.id.qrresult_password)).getText().toString());

        assertEquals("Error", scan(activity, "WI:\nSS:home\nEN:WPA"));
        // An open network needs no PA: line, and a good scan right after an error shows that an
        // error does not stop later scans.
        assertEquals("Result", scan(activity, "WI:\nSS:open\nEN:NONE"));
        assertEquals("Error", scan(activity, "WI:\nSS:home\nEN:TKIP\nPA:abc"));
        assertEquals("Result", scan(activity, "WI:\nSS:open\nEN:NONE"));
        assertEquals("Error", scan(activity, "SS:home\nEN:NONE"));
    }
}
