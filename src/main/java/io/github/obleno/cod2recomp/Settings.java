/*
 * Reads and writes app options in two private SharedPreferences files: "controls" holds control,
 * link, online-channel and language settings, and "feedback" holds report consent and the rating.
 * applyLanguage is static so it can run with only a Context, and it also configures Feedback with
 * build-time values.
 */
package io.github.obleno.cod2recomp;

import android.content.Context;
import android.content.SharedPreferences;

import io.github.obleno.cod2recomp.ui.Store;

final class Settings {
    static final String FEEDBACK_PREFS = "feedback";
    static final String KEY_CONFIRM_LINKS = "confirm_links";
    static final String KEY_APP_LANG = "app_language";
    static final String KEY_ONLINE_CHANNELS = "online_channels";

    private static final String KEY_CONSENT = "consent";

    private final Context context;
    private final SharedPreferences prefs;

    Settings(Context context) {
        this.context = context;
        // Same file name that applyLanguage reads, so the language set here is the one applied
        // there.
        this.prefs = context.getSharedPreferences("controls", Context.MODE_PRIVATE);
    }

    SharedPreferences prefs() {
        return prefs;
    }

    Store store() {
        // Each call wraps the same prefs in a new store, so stores share values.
        return new OptionsPanel.PrefsStore(prefs);
    }

    boolean onlineChannels() {
        return prefs.getBoolean(KEY_ONLINE_CHANNELS, true);
    }

    boolean confirmLinks() {
        return prefs.getBoolean(KEY_CONFIRM_LINKS, false);
    }

    static void applyLanguage(Context c) {
        Feedback.configure(BuildConfig.FEEDBACK_URL, BuildConfig.LOGRELAY_PUBLIC_KEY);
        Lang.set(c.getSharedPreferences("controls", Context.MODE_PRIVATE)
                .getString(KEY_APP_LANG, "auto"));
    }

    private SharedPreferences feedbackPrefs() {
        return context.getSharedPreferences(FEEDBACK_PREFS, Context.MODE_PRIVATE);
    }

    boolean reportConsent() {
        return feedbackPrefs().getBoolean(KEY_CONSENT, false);
    }

    void setReportConsent(boolean yes) {
        // apply writes to disk in the background, but the new value is readable at once through
        // reportConsent.
        feedbackPrefs().edit().putBoolean(KEY_CONSENT, yes).apply();
    }

    String rating() {
        return feedbackPrefs().getString("rating", "nt");
    }

    void setRating(String rating) {
        feedbackPrefs().edit().putString("rating", rating).apply();
    }
}
