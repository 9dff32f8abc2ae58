/*
 * Robolectric tests of how ViewHotspotActivity routes incoming intents: links and launcher actions
 * that it hands on to another screen before finishing, and an NFC beam that it stores and shows
 * itself. setUp signs in as user 7 through Screens.signIn. start builds the activity with the
 * intent retargeted to ViewHotspotActivity, and the controller is destroyed in tearDown, or right
 * after its check inside assertOpens.
 */
package com.mivatro.mobile;

import static com.mivatro.mobile.Screens.column;
import static com.mivatro.mobile.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.widget.TextView;

import com.mivatro.mobile.nfc.NfcUtils;
import com.mivatro.mobile.provider.Contract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewHotspotActivityTest {

    private MivaTroApplication app;
    private ActivityController<ViewHotspotActivity> controller;

    @Before
    public void setUp() {
        Host.reset();
        app = Screens.signIn(7L);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private ViewHotspotActivity start(Intent intent) {
        // setClass keeps the intent's action, data and extras but targets this activity, so
        // intents made without a component still reach it.
        controller = Robolectric.buildActivity(ViewHotspotActivity.class, intent.setClass(app, ViewHotspotActivity.class)).setup();
        return controller.get();
    }

    private static String text(ViewHotspotActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Destroys and clears the controller itself so one test can call it several times; tearDown
     * then skips it.
     */
    private void assertOpens(Intent intent, Class<?> next) {
        ViewHotspotActivity activity = start(intent);
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
    }

    @Test
    public void ownLinkOpensEditorOtherLinksAndActionsOpenMain() {
        // A link to a hotspot of user 7, the signed-in user, opens the editor; links of user 42,
        // with or without an extra path segment, and a plain ACTION_MAIN open the main screen.
        assertOpens(ViewHotspotActivity.createIntent(app, 7L, "Home"), EditHotspotActivity.class);
        assertOpens(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mivatro.example.com/42")), MainActivity.class);
        assertOpens(new Intent(Intent.ACTION_VIEW, Uri.parse("http://mivatro.example.com/42/Cafe/x")), MainActivity.class);
        assertOpens(new Intent(Intent.ACTION_MAIN), MainActivity.class);
    }

    @Test
    public void nfcBeamAddsHotspotWithBeamOwnerAndShowsIt() throws Exception {
        // The link is signed with the shared private key; buildUpon then swaps only its path, so
        // the rest of the link stays as signed.
        Uri mine = NfcUtils.createNdefUri(app, Screens.beamable(), Screens.keys().getPrivate());
        // The same link as the phone of user 42 beams it, read as Android's NFC dispatch hands it on.
        NdefMessage beam = NfcUtils.createNdefMessage(app, mine.buildUpon().path("/42/Home").build(), true);
        ViewHotspotActivity activity = start(NfcUtilsTest.discovered(beam.getRecords()[0].toUri(), beam));

        // The hotspot is stored in the background, and the follow button is enabled only once it
        // can be shown.
        waitUntil(() -> activity.findViewById(R.id.button_follow).isEnabled());
        assertEquals("Home", text(activity, R.id.hotspot_name));
        assertEquals("http://mivatro.example.com/42/Home", text(activity, R.id.hotspot_url));
        assertEquals(app.getString(R.string.android), text(activity, R.id.header));
        assertEquals(app.getString(R.string.nfc_beam), text(activity, R.id.subtext));
        assertEquals("12345678", column(Contract.Hotspot.itemUri(300L), "cached_key"));
        // The owner comes from the beamed link's path, 42, not from the signed-in user 7.
        assertEquals("42", column(Contract.Hotspot.itemUri(300L), "user_id"));
    }
}
