package io.github.obleno.logrelay;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * On-device redaction of report text.
 *
 * <p>Usernames are matched only inside the home-directory paths that carry them, and secrets and
 * identifiers only inside assignments to keys that say what they are, so the rest of a log stays
 * readable.
 */
public final class Redactor {

    /** Longest line kept before it is cut; {@link #run} counts the cut lines. */
    static final int MAX_LINE = 2000;

    private static final Pattern CONTROL = Pattern.compile(
            "[\\x00-\\x08\\x0B-\\x1F\\x7F-\\x9F\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069]");

    private static final Pattern URL = Pattern.compile(
            "(?i)\\b[a-z][a-z0-9+.-]{1,15}://[^\\s\"'<>]+");

    /** Home-directory parents, where the following segment is the username. */
    private static final Pattern HOME_POSIX = Pattern.compile(
            "(?i)(/(?:home|Users|storage/emulated|data/user(?:_de)?|sdcard/Android/data)/)"
                    + "[^/\\s\"']+");

    private static final Pattern HOME_WIN = Pattern.compile(
            "(?i)(\\b[a-z]:\\\\(?:Users|Documents and Settings)\\\\)[^\\\\/\\s\"']+");

    private static final Pattern APP_UID = Pattern.compile("\\bu\\d{1,3}_[ai]\\d{1,7}\\b");

    /**
     * A secret is a value assigned to a key that names it. Requiring the assignment keeps
     * messages such as {@code password validation failed} intact.
     */
    private static final Pattern SECRET = Pattern.compile(
            "(?i)\\b(pass(?:word|wd)?|pwd|secret|token|api[_-]?key|apikey|"
                    + "auth(?:orization)?|cookie|session(?:[_-]?id)?|"
                    + "access[_-]?token|refresh[_-]?token|private[_-]?key|client[_-]?secret|"
                    + "signature)\\b(\\s*[:=]\\s*+)(?!<\\w+>)(\"[^\"]*\"|'[^']*'|\\S+)");

    /** Scheme word plus its credential — keeps the word, kills the secret. */
    private static final Pattern BEARER = Pattern.compile(
            "(?i)\\b(bearer|basic)\\s+[A-Za-z0-9._~+/=-]{8,}");

    private static final Pattern JWT = Pattern.compile(
            "\\beyJ[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]{8,}\\.[A-Za-z0-9_-]*");

    /**
     * Names a device announces: WiFi SSIDs, network and host names, Bluetooth names, account and
     * display names. A quoted value is taken whole, spaces included; an unquoted one runs to the
     * next comma, semicolon or line end.
     */
    private static final Pattern NAME_KEY = Pattern.compile(
            "(?i)\\b(b?ssid|ap[_ ]?name|network[_ ]?name|host[_ ]?name|"
                    + "device[_ ]?name|bluetooth[_ ]?name|user[_ ]?name|"
                    + "account(?:[_ ]?name)?|owner(?:[_ ]?name)?|display[_ ]?name|"
                    + "nick(?:name)?)\\b(\\s*[:=]\\s*+)(?!<\\w+>)"
                    + "(\"[^\"\\r\\n]*\"|'[^'\\r\\n]*'|[^\\r\\n,;]+)");

    /**
     * A quoted {@code ssid} written without a {@code :} or {@code =}, as in
     * {@code ssid "Network"}. It fires only when the quote comes straight after the key word.
     */
    private static final Pattern SSID_QUOTED = Pattern.compile(
            "(?i)\\bssid\\s+\"[^\"\\r\\n]*\"");

    /** User/account keys, device serials, radio identifiers, phone numbers, e-mail keys. */
    private static final Pattern ID_KEY = Pattern.compile(
            "(?i)\\b(user|login|serial(?:[_ ]?(?:no|number))?|ro\\.serialno|"
                    + "android[_ ]?id|ssaid|imei|imsi|iccid|meid|"
                    + "phone(?:[_ ]?number)?|msisdn|e-?mail|"
                    + "advertising[_ ]?id|gaid|"
                    + "device[_ ]?id|install(?:ation)?[_ ]?id)\\b(\\s*[:=]\\s*+)(?!<\\w+>)"
                    + "(\"[^\"]*\"|'[^']*'|[^\\s,;]+)");

    private static final Pattern EMAIL = Pattern.compile(
            "(?<![\\w.%+-])[\\w.%+-]{1,64}@(?:[A-Za-z0-9-]{1,63}\\.)+[A-Za-z]{2,24}\\b");

    private static final Pattern WIN_PATH = Pattern.compile(
            "(?i)(?<![a-z0-9])(?!" + HOME_WIN.pattern() + "\\\\*+(?![^\\s\"'<>|*?:]))"
                    + "[a-z]:\\\\[^\\s\"'<>|*?:]*");

    private static final Pattern POSIX_PATH = Pattern.compile(
            "(?<![\\w.~/:<>-])(?!" + HOME_POSIX.pattern() + "/*+(?![^/\\s\"'<>|;,:()\\[\\]{}*?=]))"
                    + "(?:/[^/\\s\"'<>|;,:()\\[\\]{}*?=]+)+/*");

    private static final Pattern MAC = Pattern.compile(
            "(?i)(?<![\\w:-])[0-9a-f]{2}([:-])[0-9a-f]{2}(?:\\1[0-9a-f]{2}){4}(?![\\w:])");

    private static final Pattern UUID = Pattern.compile(
            "(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b");

    private static final Pattern V6 = Pattern.compile(
            "(?i)(?<![\\w:.])(?=[0-9a-f:]*[0-9a-f])(?:[0-9a-f]{0,4}:){2,7}"
                    + "(?:[0-9a-f]{1,4}|\\d{1,3}(?:\\.\\d{1,3}){3})?(?:%[\\w.-]+)?(?![\\w:]|\\.\\d)");

    private static final Pattern V4 = Pattern.compile(
            "(?<![\\w.])(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}"
                    + "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?!\\w|\\.\\d)");

    private static final Pattern HEXID = Pattern.compile("(?i)\\b[0-9a-f]{20,}\\b");

    private static final Pattern TOKEN = Pattern.compile(
            "(?<![A-Za-z0-9])[A-Za-z0-9]{24,}(?![A-Za-z0-9])");

    private static final Pattern PHONE = Pattern.compile(
            "(?<![\\w+.])(?:\\+\\d[\\d ()-]{7,16}\\d|\\(\\d{2,3}\\) ?\\d{4,5}-\\d{4})(?!\\w|\\.\\d)");

    private Redactor() {}

    /** What the redactor did, for the confirm screen. */
    public static final class Result {
        /** Redacted text. */
        public final String text;
        /** Counts per rule class. */
        public final Map<String, Integer> counts;

        Result(String text, Map<String, Integer> counts) {
            this.text = text;
            this.counts = counts;
        }

        public int total() {
            int n = 0;
            for (int c : counts.values()) n += c;
            return n;
        }
    }

    /** Redacts {@code text}, returning only the redacted string. */
    public static String redact(String text) {
        return run(text).text;
    }

    /** Redacts {@code text} and counts what was found. Null-safe: null yields an empty result. */
    public static Result run(String text) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (text == null) return new Result("", counts);
        // Normalize line endings first.
        String s = text.replace("\r\n", "\n");

        s = cutLines(s, counts);

        s = sub(s, CONTROL, "", "control", counts);
        s = sub(s, URL, "<url>", "url", counts);
        s = sub(s, JWT, "<jwt>", "secret", counts);
        // The secret dies, the scheme word survives.
        s = sub(s, BEARER, "$1 <secret>", "secret", counts);
        s = sub(s, SECRET, "$1$2<secret>", "secret", counts);
        s = sub(s, SSID_QUOTED, "ssid <name>", "name", counts);
        s = sub(s, NAME_KEY, "$1$2<name>", "name", counts);
        s = sub(s, ID_KEY, "$1$2<id>", "id", counts);
        s = sub(s, EMAIL, "<email>", "email", counts);
        s = subFn(s, WIN_PATH, "path", counts, m -> shorten(m, '\\'));
        s = subFn(s, POSIX_PATH, "path", counts, m -> shorten(m, '/'));
        s = sub(s, HOME_WIN, "$1<user>", "user", counts);
        s = sub(s, HOME_POSIX, "$1<user>", "user", counts);
        s = sub(s, APP_UID, "<uid>", "user", counts);
        s = sub(s, MAC, "<mac>", "mac", counts);
        s = subIpv6(sub(s, UUID, "<uuid>", "id", counts), counts);
        s = sub(s, V4, "<ip>", "ip", counts);
        s = subIf(s, HEXID, "<id>", "id", counts, Redactor::hexLooksLikeId);
        // Mixed alphanumeric runs only: plain words and constant names survive.
        s = subIf(s, TOKEN, "<token>", "secret", counts, Redactor::looksLikeToken);
        s = sub(s, PHONE, "<phone>", "phone", counts);
        return new Result(s, counts);
    }

    private static String sub(String s, Pattern p, String repl, String rule,
                              Map<String, Integer> counts) {
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        int n = 0;
        while (m.find()) {
            m.appendReplacement(sb, repl);
            n++;
        }
        if (n == 0) return s;
        m.appendTail(sb);
        counts.merge(rule, n, Integer::sum);
        return sb.toString();
    }

    private interface Check {
        boolean ok(String m);
    }

    /** Like {@link #sub} but each candidate passes {@code check} first; rejects survive untouched. */
    private static String subIf(String s, Pattern p, String repl, String rule,
                                Map<String, Integer> counts, Check check) {
        Matcher m = p.matcher(s);
        StringBuffer sb = new StringBuffer();
        int n = 0;
        while (m.find()) {
            if (check.ok(m.group())) {
                m.appendReplacement(sb, repl);
                n++;
            } else {
                // Keep the original match verbatim.
                m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
            }
        }
        if (n == 0) return s;
        m.appendTail(sb);
        counts.merge(rule, n, Integer::sum);
        return sb.toString();
    }

    private interface Mapper {
        /** Replacement for a match, or null to leave it untouched. */
        String map(String m);
    }

    /** Like {@link #sub} but the replacement is computed per match. */
    private static String subFn(String s, Pattern p, String rule,
                                Map<String, Integer> counts, Mapper f) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        int last = 0;
        int n = 0;
        while (m.find()) {
            String r = f.map(m.group());
            if (r == null) continue;
            sb.append(s, last, m.start()).append(r);
            last = m.end();
            n++;
        }
        if (n == 0) return s;
        sb.append(s, last, s.length());
        counts.merge(rule, n, Integer::sum);
        return sb.toString();
    }

    /**
     * Replaces the directories of a path with {@code <path>}, keeping the final component and any
     * trailing separators, or returns null when there is no directory to hide.
     */
    static String shorten(String m, char sep) {
        int end = m.length();
        while (end > 1 && m.charAt(end - 1) == sep) end--;
        int last = m.lastIndexOf(sep, end - 1);
        // Windows keeps a volume prefix (C:\dir), posix must keep a parent dir (/dir);
        // anything below that has no directory to protect.
        if (last < (sep == '/' ? 1 : 3)) return null;
        return "<path>" + sep + m.substring(last + 1, end) + m.substring(end);
    }

    /** Cuts lines longer than {@link #MAX_LINE} and counts them under {@code longline}. */
    static String cutLines(String s, Map<String, Integer> counts) {
        if (s.length() <= MAX_LINE && s.indexOf('\n') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        int n = 0;
        for (int i = 0; i <= s.length(); ) {
            int nl = s.indexOf('\n', i);
            int end = nl < 0 ? s.length() : nl;
            if (end - i > MAX_LINE) {
                sb.append(s, i, i + MAX_LINE).append("<cut>");
                n++;
            } else {
                sb.append(s, i, end);
            }
            if (nl < 0) break;
            sb.append('\n');
            i = nl + 1;
        }
        if (n > 0) counts.merge("longline", n, Integer::sum);
        return sb.toString();
    }

    /** Replaces IPv6 candidates that {@link #validIpv6} accepts. */
    private static String subIpv6(String s, Map<String, Integer> counts) {
        return subIf(s, V6, "<ip>", "ip", counts, Redactor::validIpv6);
    }

    /**
     * A candidate is an IPv6 address when it has at most one {@code ::} compression and a group
     * count that fits: up to seven with a compression, exactly eight without. A dotted tail counts
     * as two groups; a {@code %} zone suffix is ignored.
     */
    static boolean validIpv6(String candidate) {
        int pct = candidate.indexOf('%');
        String head = pct >= 0 ? candidate.substring(0, pct) : candidate;
        int dbl = head.indexOf("::");
        if (dbl >= 0 && head.indexOf("::", dbl + 1) >= 0) return false;
        if (head.length() < 2) return false;
        int units = 0;
        for (String unit : head.split(":", -1)) if (!unit.isEmpty()) units += unit.indexOf('.') >= 0 ? 2 : 1;
        return dbl >= 0 ? units <= 7 : units == 8;
    }

    /** Bare hex is an identifier only with a letter and a digit in it. */
    static boolean hexLooksLikeId(String m) {
        boolean letter = false;
        boolean digit = false;
        for (int i = 0; i < m.length(); i++) {
            char c = m.charAt(i);
            if (c >= '0' && c <= '9') digit = true; else letter = true;
        }
        return letter && digit;
    }

    /** A run is a token when it mixes digits with ASCII letters. */
    static boolean looksLikeToken(String m) {
        boolean lower = false;
        boolean upper = false;
        boolean digit = false;
        for (int i = 0; i < m.length(); i++) {
            char c = m.charAt(i);
            if (c >= 'a' && c <= 'z') lower = true;
            else if (c >= 'A' && c <= 'Z') upper = true;
            else if (c >= '0' && c <= '9') digit = true;
        }
        return digit && (lower || upper);
    }
}
