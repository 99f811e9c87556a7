/*
 * Builds the list of follow-channel links for the home screen and keeps it current. client
 * assembles a LinksClient from build config values. attach seeds a ChannelButtons view from that
 * client's cache, or from the built-in defaults when there is no client. When online channels are
 * enabled, attach then starts a single background refresh per process and applies its remote
 * result on the UI thread. embedded supplies each button's image by id from bundled assets or
 * drawables.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.github.obleno.ds.android.ChannelButtons;
import io.github.obleno.ds.android.DsKit;
import io.github.obleno.ds.android.HomeScreen;
import io.github.obleno.ds.android.HttpsTransport;
import io.github.obleno.ds.android.LinksPrefsStore;
import io.github.obleno.ds.core.LinkSpec;
import io.github.obleno.ds.core.LinksClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class HomeChannels {
    static final String APP = "cod2";
    /**
     * Process-wide flag, so a recreated activity that calls attach again does not start a second
     * refresh.
     */
    private static final AtomicBoolean refreshed = new AtomicBoolean();

    private HomeChannels() {
    }

    static List<LinkSpec> defaults() {
        List<LinkSpec> d = new ArrayList<>();
        d.add(new LinkSpec("first", "First Channel", "https://www.youtube.com/@firstchannel", null));
        d.add(new LinkSpec("second", "Second Channel", "https://www.youtube.com/@secondchannel", null));
        return d;
    }

    private static LinksClient client(Activity act) {
        String base = BuildConfig.LINKS_URL;
        String publicKeys = BuildConfig.LINKS_PUBLIC_KEYS;
        // If either config value is empty, online links are off and attach falls back to the
        // embedded defaults.
        if (base.isEmpty() || publicKeys.isEmpty()) return null;
        try {
            // A base without a scheme parses with a null host and is rejected below; only the host
            // goes to the transport, while the full base goes to the client.
            String apiHost = new URI(base).getHost();
            if (apiHost == null) return null;
            return new LinksClient(
                    new HttpsTransport(apiHost),
                    new LinksPrefsStore(act),
                    Arrays.asList(publicKeys.split(",")),
                    APP,
                    base,
                    "/functions/v1/links/v1/links",
                    defaults(),
                    () -> System.currentTimeMillis() / 1000L
            );
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    // shows the channel buttons on the home screen; the online refresh runs at most once per process
    static void attach(Activity act, DsKit ds, HomeScreen home, Settings settings) {
        LinksClient client = client(act);
        // The cached snapshot lets the buttons show content before any network call finishes.
        LinksClient.Snapshot initial = client != null ? client.cached() : LinksClient.Snapshot.embedded(defaults());
        ChannelButtons buttons = new ChannelButtons(
                act, ds, Lang.s("Follow the channels", "Siga os canais"), initial,
                id -> embedded(act, id), () -> settings.confirmLinks());
        home.setChannels(buttons);
        // compareAndSet is evaluated last, so the once-per-process flag is used up only when a
        // client exists and online channels are enabled.
        if (client == null || !settings.onlineChannels() || !refreshed.compareAndSet(false, true)) return;
        Thread t = new Thread(() -> {
            LinksClient.Snapshot s = client.refresh();
            // Non-remote results are dropped, and the buttons keep the initial snapshot.
            if (!s.remote) return;
            act.runOnUiThread(() -> {
                // The activity may have been destroyed while the refresh was running.
                if (!act.isDestroyed()) buttons.apply(s);
            });
        }, "channels-refresh");
        t.setDaemon(true);
        t.start();
    }

    private static Bitmap embedded(Activity act, String id) {
        // Tries links/<id>.jpg and then .png; an open failure or undecodable file falls through,
        // then the drawable channel_<id> is tried, and null is returned if none exists.
        for (String ext : new String[]{".jpg", ".png"}) {
            try (InputStream in = act.getAssets().open("links/" + id + ext)) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) return b;
            } catch (IOException ignored) {
            }
        }
        int res = act.getResources().getIdentifier("channel_" + id, "drawable", act.getPackageName());
        return res != 0 ? BitmapFactory.decodeResource(act.getResources(), res) : null;
    }
}
