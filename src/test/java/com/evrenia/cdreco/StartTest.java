/*
 * Walks a new user through first start on a simulated phone and a simulated TV. Text commands sent
 * to Device drive the screens, and after each stage the test checks which activity is on top. On
 * the phone the order is licence, questionnaire, music sync consent, notice, then the library; on
 * the TV the settings wizard leads to the TV library.
 */
package com.evrenia.cdreco;

import com.evrenia.playlist.PlayListActivity;
import com.evrenia.playlist.tv.TVPlayListActivity;
import com.evrenia.setting.tv.TVSettingActivity;
import com.evrenia.wizard.SettingSynchonizationMusicActivity;
import com.evrenia.wizard.UserQSimpleActivity;
import com.evrenia.wizard.WizardNoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.wellavio.cdreco.R;
import jp.wellavio.cdreco.device.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A new user's first start, through the app's own screens, on a phone and on a TV. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneLicenceQuestionnaireSyncNoticeLeadToTheLibrary() throws Exception {
        Device phone = new Device();
        phone.boot(false);
        phone.send("tap applicense_button_agree");
        assertEquals(UserQSimpleActivity.class, phone.top().getClass());
        // Agreeing must store a licence version above zero, read back through the preferences of
        // the activity now on top.
        assertTrue(new MyPreferences(phone.top()).getAppLicenseVersion() > 0);
        phone.send("tap UserQ1_Next_button");
        phone.send("tap userq3_radioButton_female");
        phone.send("pick 13 userq4_prefecture_spinner");
        // Next waits for all four answers
        assertFalse(phone.top().findViewById(R.id.UserQSimple_Next_button).isEnabled());
        // These are the last two of the four answers, so the Next button becomes usable only after
        // both are given.
        phone.send("pick 30 userq2_spinner");
        phone.send("pick 1 userq4_area_spinner");
        phone.send("tap UserQSimple_Next_button");
        assertEquals(SettingSynchonizationMusicActivity.class, phone.top().getClass());
        phone.send("tap checkbox_accept_sync_music");
        phone.send("tap button_sync_music_next");
        assertEquals(WizardNoticeActivity.class, phone.top().getClass());
        phone.send("tap button_ok_notice_screen");
        assertEquals(PlayListActivity.class, phone.top().getClass());
    }

    @Test
    public void tvLicenceWizardLeadsToTheTvLibrary() throws Exception {
        Device tv = new Device();
        tv.boot(true);
        assertEquals(TVSettingActivity.class, tv.top().getClass());
        // The TV screens are driven by list picks and a Skip button rather than by taps on named
        // views.
        tv.send("pick 0");
        tv.send("pick 0");
        tv.send("button Skip");
        tv.send("pick 0");
        assertEquals(TVPlayListActivity.class, tv.top().getClass());
    }
}
