package io.github.obleno.logrelay;

import java.util.Map;

/**
 * The wire object, built on the console from text the user can read in the preview screen.
 */
public final class ReportPayload {
    /** Hard cap on what is sent, measured in characters. The newest lines are kept. */
    public static final int MAX_LOG_CHARS = 256 * 1024;

    private ReportPayload() {}

    /** Builds the JSON object. */
    public static String toJson(String game, String appVersion, long createdAtS,
                                String rating, Map<String, String> meta, String redactedLog) {
        StringBuilder sb = new StringBuilder(redactedLog.length() + 512);
        sb.append("{\"v\":1,\"game\":");
        str(sb, game);
        sb.append(",\"app\":");
        str(sb, appVersion);
        sb.append(",\"created\":").append(createdAtS);
        sb.append(",\"rating\":");
        str(sb, rating);
        // Meta is redacted too, key and value; the value is redacted in the context of its key.
        sb.append(",\"meta\":{");
        boolean first = true;
        for (Map.Entry<String, String> e : meta.entrySet()) {
            if (!first) sb.append(',');
            first = false;
            str(sb, Redactor.redact(e.getKey()));
            sb.append(':');
            str(sb, redactValue(e.getKey(), e.getValue()));
        }
        sb.append("},\"log\":");
        str(sb, redactedLog.length() > MAX_LOG_CHARS
                ? redactedLog.substring(redactedLog.length() - MAX_LOG_CHARS) : redactedLog);
        return sb.append('}').toString();
    }

    /**
     * {@code value} redacted as part of the line {@code key: value}, with the redacted key prefix
     * sliced back off when it is still there.
     */
    static String redactValue(String key, String value) {
        String prefix = Redactor.redact(key) + ": ";
        String redactedLine = Redactor.redact(key + ": " + value);
        return redactedLine.startsWith(prefix) ? redactedLine.substring(prefix.length()) : redactedLine;
    }

    static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == 0x7F || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }
}
