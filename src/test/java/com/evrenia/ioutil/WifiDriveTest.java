package com.evrenia.ioutil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.wellavio.cdreco.device.Device;
import jp.wellavio.cdreco.services.Services;

import static org.junit.Assert.assertTrue;

/** The Wi-Fi drive's settings: the finder hears the drive here, and its page opens. */
@RunWith(RobolectricTestRunner.class)
public class WifiDriveTest {
    @BeforeClass
    public static void start() {
        Services.startAll();
    }

    @AfterClass
    public static void stop() {
        Services.stopAll();
    }

    @Test
    public void theDriveSettingsFindTheDriveAndOpenItsPage() throws Exception {
        Device phone = new Device();
        phone.boot(false);
        phone.firstStart();
        for (String step : new String[]{"wait 1500",
                "tap home", "pick 12 leftList", "pick 6", "wait 9000"}) {
            phone.send(step);
        }
        assertTrue(phone.screen(), phone.screen().contains("== com.evrenia.util.BrowserActivity"));
        assertTrue(phone.screen(), phone.screen().contains("help_webview <http://127.0.0.1/>"));
    }
}
