/*
 * Runs the Wi-Fi drive settings on a simulated phone, against services started once for the whole
 * class. One test waits for the finder to report the drive and open its page in BrowserActivity.
 * The other first moves the phone onto the drive's own network with "wifi drive", then accepts the
 * firmware offered and waits for the update to finish.
 */
package com.evrenia.ioutil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.wellavio.cdreco.device.Device;
import jp.wellavio.cdreco.services.Services;

import static org.junit.Assert.assertTrue;

/**
 * The Wi-Fi drive's settings: the finder hears the drive here, and its page opens; on the drive's
 * own network, the app opens the drive over the network and updates its older firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDriveTest {
    @BeforeClass
    public static void start() {
        // Started once before all tests and stopped after them, so both tests share the same
        // running services.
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

    @Test
    public void theFirmwareUpdateOpensTheDriveOverTheNetworkAndUpdatesIt() throws Exception {
        Device phone = new Device();
        phone.boot(false);
        phone.firstStart();
        for (String step : new String[]{"wifi drive", "tap home", "pick 12 leftList", "pick 7", "wait 8000"}) {
            phone.send(step);
        }
        assertTrue(phone.screen(), phone.screen().contains("New firmware is available for the drive."));
        phone.send("button OK");
        phone.send("wait 9000");
        assertTrue(phone.screen(), phone.screen().contains("The drive firmware was updated."));
    }
}
