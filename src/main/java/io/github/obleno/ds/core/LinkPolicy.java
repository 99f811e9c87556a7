package io.github.obleno.ds.core;

import java.net.URI;
import java.net.URISyntaxException;

/** The url allowlist. */
public final class LinkPolicy {

    /** Allowed hosts, compared exactly. */
    public static final String[] ALLOWED_HOSTS = {
            "youtube.com", "www.youtube.com", "m.youtube.com", "youtu.be"
    };

    /** Url limit. */
    public static final int MAX_URL_LENGTH = 200;

    private LinkPolicy() {
    }

    /** Точное совпадение с разрешённым хостом. */
    public static boolean hostAllowed(final String host) {
        if (host == null) {
            return false;
        }
        for (final String h : ALLOWED_HOSTS) {
            // Comparison is exact and case-sensitive, so subdomains and uppercase spellings of an
            // allowed host fail.
            if (h.equals(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks a url and returns it unchanged or throws LinksException.
     * Checked: length, charset, scheme, host, userinfo, port and authority.
     */
    public static String check(final String url) throws LinksException {
        if (url == null || url.isEmpty() || url.length() > MAX_URL_LENGTH) {
            throw bad("length");
        }
        for (int i = 0; i < url.length(); i++) {
            final char c = url.charAt(i);
            // Allows only 0x21 to 0x7e, which rejects spaces, control and non-ASCII characters;
            // backslashes are rejected as well.
            if (c < 0x21 || c > 0x7e || c == '\\') {
                throw bad("character");
            }
        }
        if (!url.startsWith("https://")) {
            throw bad("scheme");
        }
        final URI u;
        try {
            u = new URI(url);
        } catch (final URISyntaxException e) {
            throw bad("syntax");
        }
        final String host = u.getHost();
        if (!"https".equals(u.getScheme()) || host == null || !hostAllowed(host)) {
            throw bad("host");
        }
        // The raw '@' scan rejects an at-sign anywhere before the end of the authority, even when
        // URI reports no userinfo.
        if (u.getRawUserInfo() != null || (url.indexOf('@') >= 0 && url.indexOf('@') < authorityEnd(url))) {
            throw bad("userinfo");
        }
        if (u.getPort() != -1 && u.getPort() != 443) {
            throw bad("port");
        }
        final String authority = u.getRawAuthority();
        // Accepts only the bare host or host:443, so any other text in the authority is rejected
        // even after the host and port tests have passed.
        if (authority == null || !(authority.equals(host) || authority.equals(host + ":443"))) {
            throw bad("authority");
        }
        return url;
    }

    /** The host parsed by {@link URI}; empty when absent or unparsable. */
    public static String hostOf(final String url) {
        try {
            final String h = new URI(url).getHost();
            return h != null ? h : "";
        } catch (final URISyntaxException e) {
            return "";
        }
    }

    /** Конец authority (первый / ? или #). */
    private static int authorityEnd(final String url) {
        // Starts after the first //, which check has already placed right after https:, so start
        // is 8 there.
        final int start = url.indexOf("//") + 2;
        for (int i = start; i < url.length(); i++) {
            final char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                return i;
            }
        }
        return url.length();
    }

    private static LinksException bad(final String why) {
        return new LinksException("bad_url", why);
    }
}
