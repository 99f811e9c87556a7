package io.github.obleno.cod2recomp;

import java.util.Locale;

/**
 * Launcher language: pt or en, resolved from the manual preference or the device locale
 * (auto = pt for Portuguese locales, otherwise en).
 */
final class Lang {
    static final String AUTO = "auto";
    static final String EN = "en";
    static final String PT = "pt";

    /**
     * Volatile so a change made on one thread is seen by others.
     */
    private static volatile String mode = AUTO;

    private Lang() {
    }

    static void set(String m) {
        // Any other value, null included, falls back to auto.
        mode = EN.equals(m) || PT.equals(m) ? m : AUTO;
    }

    static String mode() {
        return mode;
    }

    static boolean portuguese() {
        if (PT.equals(mode)) return true;
        if (EN.equals(mode)) return false;
        // Matches any Portuguese locale by language code, whatever the region.
        return PT.equals(Locale.getDefault().getLanguage());
    }

    static String s(String en, String pt) {
        return portuguese() ? pt : en;
    }
}
