/*
 * Robolectric tests of RemoteLink login, connection teardown and the PIN registration link, run
 * against services on this machine. Login results come back as integer codes, with messages
 * collected by a callback. The connection test polls library callbacks that arrive on another
 * thread. The registration tests build a link with ShareUrlEncDec and feed it to the app, either
 * through a booted Device or straight to PinRegisterActivity.
 */
package com.evrenia.remotelink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.wellavio.cdreco.device.Device;
import jp.wellavio.cdreco.services.Nas;
import jp.wellavio.cdreco.services.RemoteLink;
import jp.wellavio.cdreco.services.Services;
import jp.co.wellavio.touclientlibrary.CLibCallback;
import jp.co.wellavio.touclientlibrary.CLibCallbackParam;
import jp.co.wellavio.touclientlibrary.CLibConstats;
import jp.co.wellavio.touclientlibrary.CLibInitParam;
import jp.co.wellavio.touclientlibrary.TouClientLibrary;
import jp.wellavio.pinregister.PinRegisterActivity;
import jp.wellavio.pinregister.ShareUrlEncDec;
import jp.wellavio.remotelinkfiles.rl3.TouClientLibData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * RemoteLink through STUN, the broker and the tunnel to the device at home, all on this machine.
 * The stand-ins' TLS is the JDK's, set up before a device's own security provider comes in (as
 * ./device starts them): so these tests' devices run without it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteLinkTest {
    /**
     * Runs before every test, while stopAll runs only once after the class. Nothing stops the
     * services between tests, and startAll is called again at the start of each one.
     */
    @Before
    public void start() {
        Services.startAll();
    }

    @AfterClass
    public static void stop() {
        Services.stopAll();
    }

    /**
     * Returns the code from RemoteLinkUtil.login and appends each onError message to errors,
     * dropping progress messages. The same list is passed to every call, so messages accumulate in
     * call order.
     */
    private static int login(String pin, String password, final List<String> errors) {
        return RemoteLinkUtil.login(RuntimeEnvironment.getApplication(), pin, RemoteLink.USER, password, new RemoteLinkUtil.Callback() {
            @Override
            public void onUpdateMessage(String message) {
            }

            @Override
            public void onError(String title, String message, boolean detailLink) {
                errors.add(message);
            }
        });
    }

    @Test
    public void aWrongPinOrPasswordIsRefusedAndTheRightOnesReachTheNasMusic() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> errors = new ArrayList<>();
        // An unregistered PIN yields code 7 and the first collected error. A known PIN with a
        // wrong password yields code 6 and the second.
        assertEquals(7, login("RL3STANDIN0000000000000000000009", RemoteLink.PASSWORD, errors));
        assertTrue(errors.toString(), errors.get(0).startsWith(app.getString(jp.wellavio.cdreco.R.string.err_msg_login_fail_pin_not_regist)));
        RemoteLinkUtil.logout(app, "RL3STANDIN0000000000000000000009");

        assertEquals(6, login(RemoteLink.PIN, "wrong", errors));
        assertTrue(errors.toString(), errors.get(1).startsWith("Login failed."));
        RemoteLinkUtil.logout(app, RemoteLink.PIN);

        assertEquals(0, login(RemoteLink.PIN, RemoteLink.PASSWORD, errors));
        assertTrue(RemoteLinkUtil.loginCheck(app, RemoteLink.PIN));
        File track = new File(Nas.share(), "remote-test/a b.flac");
        track.getParentFile().mkdirs();
        java.nio.file.Files.write(track.toPath(), "fLaC music".getBytes());
        // The track is first written into the NAS share, then fetched through the URL
        // RemoteLinkUtil builds for its path under contents. The space in the name has to survive
        // into a working URL.
        String url = RemoteLinkUtil.getUrl(app, RemoteLink.PIN, "contents/remote-test/a b.flac");
        assertNotNull(url);
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("fLaC music", new String(in.readAllBytes()));
        }
        // Removes the test folder from the share so later tests find no leftover there.
        org.apache.commons.io.FileUtils.deleteDirectory(track.getParentFile());
        RemoteLinkUtil.logout(app, RemoteLink.PIN);
        assertTrue(!RemoteLinkUtil.isLogin());
    }

    @Test
    public void aConnectionStoppedBeforeTheBrokerAnswersStartsNothing() throws Exception {
        // Thread-safe because the library's callbacks add to it while the test thread reads it.
        final List<Integer> codes = new java.util.concurrent.CopyOnWriteArrayList<>();
        CLibInitParam param = TouClientLibData.getInstance().initParam(RuntimeEnvironment.getApplication());
        param.setCallback(new CLibCallback() {
            @Override
            public void callbackCLibError(CLibCallbackParam p) {
                codes.add(p.code);
            }

            @Override
            public void callbackCLibStatus(CLibCallbackParam p) {
                codes.add(p.code);
            }
        });
        TouClientLibrary library = new TouClientLibrary();
        library.initialize(param);
        // Connect must return 0 at once, and disconnect follows immediately, before any broker
        // answer.
        assertEquals(0, library.connect(RemoteLink.PIN));
        library.disconnect(RemoteLink.PIN);
        // the STUN answer comes first; the broker is asked once the search for a UPnP router ends (3 s)
        for (int i = 0; i < 100 && !codes.contains(CLibConstats.CLIB_ST_STUN_TEST_FINISHED); i++) Thread.sleep(100);
        // Up to 10 s is allowed for the STUN result. The extra 6 s outlasts the 3 s router search,
        // so a broker step would have had time to report.
        Thread.sleep(6000);
        assertEquals(java.util.Collections.singletonList(CLibConstats.CLIB_ST_STUN_TEST_FINISHED), codes);
    }

    @Test
    public void theRegistrationLinkSetsThePinAndUserOnceANasIsSet() throws Exception {
        Device phone = new Device();
        phone.boot(false);
        phone.firstStart();
        for (String step : new String[]{"wait 1500",
                "tap home", "pick 12 leftList", "pick 9", "wait 12000"}) {
            phone.send(step);
        }
        // a search still running from an earlier test holds the finder's port for up to ten seconds
        if (!phone.screen().contains("NAS-HERE")) for (String step : new String[]{"back", "pick 9", "wait 12000"}) phone.send(step);
        for (String step : new String[]{"pick 0", "type userid_edit " + Nas.USER,
                "type password_edit " + Nas.PASSWORD, "button OK", "wait 1500", "tap login_button", "button OK"}) {
            phone.send(step);
        }
        // The link carries the NAS name, RemoteLink's password, user and PIN, and a fixed address
        // string, in makeshareUrl's argument order.
        String link = ShareUrlEncDec.makeshareUrl("NAS-HERE", RemoteLink.PASSWORD, RemoteLink.USER, "02:00:00:4E:41:53", RemoteLink.PIN);
        phone.send("open cdreco://pinregister?dev=" + link);
        // Opening the link must ask before it registers anything. The prefs are checked only after
        // OK.
        assertTrue(phone.screen(), phone.screen().contains("Register RemoteLink with the PIN code " + RemoteLink.PIN + " for the user remote?"));
        phone.send("button OK");
        com.evrenia.cdreco.MyPreferences prefs = new com.evrenia.cdreco.MyPreferences(RuntimeEnvironment.getApplication());
        assertEquals(RemoteLink.PIN, prefs.GetRemoteLinkPin());
        assertEquals(RemoteLink.PASSWORD, prefs.GetRemoteLinkPassword());
    }

    @Test
    public void aCutShortOrGarbledRegistrationLinkClosesWithoutAQuestion() throws Exception {
        String whole = ShareUrlEncDec.makeshareUrl("NAS-HERE", RemoteLink.PASSWORD, RemoteLink.USER, "02:00:00:4E:41:53", RemoteLink.PIN);
        // Two bad links: only the first 20 characters, and the whole link with its first character
        // replaced by '='.
        for (String dev : new String[]{whole.substring(0, 20), "=" + whole.substring(1)}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cdreco://pinregister?dev=" + dev));
            // setup() takes the activity through create, start and resume. It must already be
            // finishing at that point, which means it closed without showing the question.
            assertTrue(dev, Robolectric.buildActivity(PinRegisterActivity.class, link).setup().get().isFinishing());
        }
    }
}
