/*
 * Checks the home screen's channel buttons in a Robolectric launcher. The built-in entries open
 * their links, and with the confirm setting on the open waits behind a dialog. A list signed with
 * the test key then replaces the buttons and is still there for a new launch. The client() helper
 * serves a fixed body through its fetch lambda, stores through the activity's preferences and
 * takes its clock from the now field, so expiry checks do not drift during the test.
 */
package io.github.obleno.cod2recomp;

import android.content.Intent;
import android.view.View;

import io.github.obleno.ds.android.ChannelButtons;
import io.github.obleno.ds.android.LinksPrefsStore;
import io.github.obleno.ds.core.LinksClient;
import io.github.obleno.ds.core.LinksClientTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeChannelsTest {
    /**
     * The public half is Base64-encoded as the only key handed to the client, and the private half
     * of the same pair signs the list, so the two always match within one test instance.
     */
    private final KeyPair key = LinksClientTest.keys();
    /**
     * Seconds, not milliseconds. The list below expires at now + 3600, one hour later, and the
     * client's clock lambda returns this same fixed value, so the list is never seen as expired.
     */
    private final long now = System.currentTimeMillis() / 1000L;

    private static LauncherActivity launch() {
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** The client as HomeChannels builds it, with the list served by the test instead of the network. */
    private LinksClient client(LauncherActivity a, String served) {
        return new LinksClient(url -> served.getBytes(StandardCharsets.UTF_8), new LinksPrefsStore(a),
                List.of(Base64.getEncoder().encodeToString(key.getPublic().getEncoded())), HomeChannels.APP,
                "https://links.test", "/links", HomeChannels.defaults(), () -> now);
    }

    // Built-in buttons open their checked link (with the confirm when asked); a signed list
    // replaces them and is kept for the next start.
    @Test public void channelButtonsOpenLinksAndTakeTheSignedList() throws Exception {
        LauncherActivity a = launch();
        View root = a.getWindow().getDecorView();
        String s = Ui.text(root);
        assertTrue(s, s.contains("Follow the channels") && s.contains("First Channel") && s.contains("Second Channel"));

        Ui.click(root, "First Channel");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.youtube.com/@firstchannel", open.getDataString());

        new Settings(a).prefs().edit().putBoolean(Settings.KEY_CONFIRM_LINKS, true).commit();
        Ui.click(root, "Second Channel");
        // With the confirm on, the click only raises a dialog, so nothing is started until Open is
        // pressed.
        assertNull(shadowOf(a).getNextStartedActivity());
        Ui.click(Ui.dialog(), "Open");
        assertEquals("https://www.youtube.com/@secondchannel", shadowOf(a).getNextStartedActivity().getDataString());

        String doc = LinksClientTest.signed(key, HomeChannels.APP, now + 3600,
                "link third\tThird Channel\thttps://youtu.be/third");
        LinksClient.Snapshot fresh = client(a, doc).refresh();
        assertTrue(fresh.remote);
        Ui.find(root, ChannelButtons.class).apply(fresh);
        s = Ui.text(root);
        assertTrue(s, s.contains("Third Channel") && !s.contains("First Channel"));

        // A second launch whose server serves an empty body. cached() must rebuild the list from
        // what refresh() stored, so the first link is the signed third entry, and it is not marked
        // remote.
        LinksClient.Snapshot kept = client(launch(), "").cached();
        assertFalse(kept.remote);
        assertEquals("third", kept.links.get(0).id);
    }
}
