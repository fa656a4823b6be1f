/*
 * Robolectric tests that reach local services for lyrics, artist information and notices through
 * the app's own screens. The notice tests rewrite an info.json in a temporary folder between the
 * first start and a later check. That folder is named in the services.data system property.
 */
package com.evrenia.services;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.wellavio.cdreco.device.Device;
import jp.wellavio.cdreco.services.Services;

import static org.junit.Assert.assertTrue;

/** The stand-ins of the outside services on this machine, as the app's own classes reach them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    @org.junit.Rule
    public org.junit.rules.TemporaryFolder folder = new org.junit.rules.TemporaryFolder();

    @BeforeClass
    public static void start() {
        // Runs once per class, unlike the temporary folder, which is new for each test.
        Services.startAll();
    }

    @org.junit.AfterClass
    public static void stop() {
        Services.stopAll();
    }

    private Device phone() throws Exception {
        Device phone = new Device();
        phone.boot(false, new File(getClass().getResource("/music").toURI()));
        phone.firstStart();
        phone.send("wait 1500");
        return phone;
    }

    @Test
    public void theLyricsServiceRefusesTheAppsLicenceAndTheCdJournalKnowsTheArtist() throws Exception {
        Device phone = phone();
        for (String step : new String[]{"pick 1", "pick 1", "back", "menu Lyrics", "wait 2000"}) phone.send(step);
        assertTrue(phone.screen(), phone.screen().contains("errmsg \"The lyrics service refused the licence of this app.\""));

        for (String step : new String[]{"back", "tap artist_profile", "wait 1500"}) phone.send(step);
        assertTrue(phone.screen(), phone.screen().contains("Ao sings one note at a time."));
        for (String step : new String[]{"tap artist_news", "wait 1500"}) phone.send(step);
        assertTrue(phone.screen(), phone.screen().contains("Ao plays Colours live"));
    }

    /** A phone past its first start, whose wizard showed notice 3, with notice 4 now on the news. */
    private Device phoneWithANewNotice() throws Exception {
        // Notice 3 is on file before the first start, so the phone must not announce it. Notice 4
        // is written only afterwards, so only a later screen can show it as new.
        File data = folder.newFolder("data"), info = new File(data, "info/info.json");
        info.getParentFile().mkdirs();
        java.nio.file.Files.write(info.toPath(), "{\"notifyid\": \"3\", \"url\": \"http://127.0.0.1:18083/n.html\"}".getBytes());
        // Set before the phone boots, and cleared after each test by theNewsAsItWas.
        System.setProperty("services.data", data.getPath());
        Device phone = phone();
        assertTrue(phone.screen(), !phone.screen().contains("There is a new notice."));
        java.nio.file.Files.write(info.toPath(), "{\"notifyid\": \"4\", \"url\": \"http://127.0.0.1:18083/n.html\"}".getBytes());
        return phone;
    }

    @org.junit.After
    public void theNewsAsItWas() {
        // TemporaryFolder deletes its folder after each test, so the property must not outlive it.
        System.clearProperty("services.data");
    }

    @Test
    public void aNewerNoticeIsAnnouncedOnTheLibrary() throws Exception {
        Device phone = phoneWithANewNotice();
        // The relaunch gives the app a new start after notice 4 appeared.
        phone.send("relaunch");
        phone.send("wait 1500");
        assertTrue(phone.screen(), phone.screen().contains("There is a new notice."));
    }

    /** The settings announce the notice too, and its button still opens it after the screen turns. */
    @Test
    public void theNoticesButtonOpensItAfterTheScreenTurns() throws Exception {
        Device phone = phoneWithANewNotice();
        // The screen turns while the settings show the notice prompt, and its positive button must
        // still open the notice page.
        for (String step : new String[]{"tap home", "pick 12 leftList", "wait 1500", "rotate", "button positive"}) phone.send(step);
        assertTrue(phone.screen(), phone.top() instanceof jp.wellavio.info.NotifyWebDialogActivity);
    }

}
