/*
 * Keeps the link client's strings in a private preferences file named "channel_links", separate
 * from other settings.
 */
package io.github.obleno.ds.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import io.github.obleno.ds.core.LinksClient;

/** {@link LinksClient.Store} on a preferences file of its own. */
public final class LinksPrefsStore implements LinksClient.Store {
    private final SharedPreferences prefs;

    public LinksPrefsStore(Activity activity) {
        prefs = activity.getSharedPreferences("channel_links", Context.MODE_PRIVATE);
    }

    @Override
    public String get(String key) {
        return prefs.getString(key, null);
    }

    @Override
    public void put(String key, String value) {
        // apply writes to disk in the background, but a following get already sees the new value.
        prefs.edit().putString(key, value).apply();
    }
}
