/*
 * Reads and writes a small JSON subset with a recursive-descent parser over one string and a
 * cursor. parseObject creates one instance per document; value looks at the next character and
 * hands off to object, array, string, literal or number, each of which moves pos past what it read
 * and throws through error with the position. The writer walks maps, lists and scalars recursively
 * into one StringBuilder. str, num and bool read typed values from a parsed map with a default for
 * absent or mistyped keys.
 */
package io.github.obleno.cod2recomp.touch;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer for the preset and layout files.
 *
 * <p>Objects read as insertion-ordered maps, arrays as {@link List}, numbers as {@link Double},
 * true/false as {@link Boolean} and null as null. Bad input, including text after the value,
 * throws IllegalArgumentException. Android-free.
 */
public final class MiniJson {

    /**
     * The whole input; pos is the index of the next unread character, and errors report it.
     */
    private final String s;
    private int pos;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Parses a document whose top level is an object. */
    public static Map<String, Object> parseObject(String json) {
        if (json == null) throw new IllegalArgumentException("no JSON");
        MiniJson p = new MiniJson(json);
        p.skipSpace();
        // The top level must be an object, so "[1]" or "5" is refused.
        if (p.peek() != '{') throw p.error("expected an object");
        Map<String, Object> out = p.object();
        p.skipSpace();
        // After trailing whitespace nothing may remain; "{} x" fails here.
        if (p.pos < json.length()) throw p.error("unexpected text after the object");
        return out;
    }

    /** The string under key, or def when it is absent or not a string. */
    public static String str(Map<String, Object> m, String key, String def) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : def;
    }

    /** The number under key, or def when it is absent or not a number. */
    public static double num(Map<String, Object> m, String key, double def) {
        Object v = m.get(key);
        // Parsed numbers are always Doubles, but any Number in a map built by hand is accepted
        // too.
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** The boolean under key, or def when it is absent or not a boolean. */
    public static boolean bool(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /**
     * Compact JSON of maps, lists, strings, numbers, booleans and null. Numbers are written as
     * doubles, so they read back equal to their double value. NaN, infinities and other types
     * throw IllegalArgumentException.
     */
    public static String write(Object value) {
        StringBuilder b = new StringBuilder();
        write(b, value);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof String) {
            quote(b, (String) v);
        } else if (v instanceof Boolean) {
            // Appends the Boolean's text, true or false.
            b.append(v);
        } else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("not a JSON number: " + d);
            }
            // StringBuilder.append(double) writes 3 as "3.0" and 1e21 as "1.0E21", both valid JSON
            // numbers that parse back to the same double.
            b.append(d);
        } else if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key is written as its text and a
                // null key as "null".
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else {
            throw new IllegalArgumentException("cannot write " + v.getClass().getName());
        }
    }

    private static void quote(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
    }

    // ---- reader ----

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException(what + " at " + pos);
    }

    private char peek() {
        // '\0' marks the end; callers compare it against specific characters, so the end never
        // matches what they look for.
        return pos < s.length() ? s.charAt(pos) : '\0';
    }

    private void skipSpace() {
        while (pos < s.length()) {
            char c = s.charAt(pos);
            // Only the four JSON whitespace characters are skipped.
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    private void expect(char c) {
        skipSpace();
        if (pos >= s.length() || s.charAt(pos) != c) throw error("expected '" + c + "'");
        pos++;
    }

    private Object value() {
        skipSpace();
        if (pos >= s.length()) throw error("unexpected end");
        char c = s.charAt(pos);
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string();
            case 't': return literal("true", Boolean.TRUE);
            case 'f': return literal("false", Boolean.FALSE);
            case 'n': return literal("null", null);
            default:
                // A number must start with '-' or a digit, so "+1" or ".5" is refused here.
                if (c == '-' || (c >= '0' && c <= '9')) return number();
                throw error("unexpected '" + c + "'");
        }
    }

    private Map<String, Object> object() {
        expect('{');
        Map<String, Object> out = new LinkedHashMap<>();
        skipSpace();
        // An empty object "{}" returns before the key loop, which demands a key.
        if (peek() == '}') {
            pos++;
            return out;
        }
        while (true) {
            skipSpace();
            // Keys must be strings; {a:1} fails here.
            if (peek() != '"') throw error("expected a key");
            String key = string();
            expect(':');
            // A duplicate key replaces the earlier value but keeps the earlier position in the
            // LinkedHashMap.
            out.put(key, value());
            skipSpace();
            char c = peek();
            // pos is stepped past the separator first and stepped back on error, so the message
            // points at the bad character.
            pos++;
            if (c == '}') return out;
            if (c != ',') { pos--; throw error("expected ',' or '}'"); }
        }
    }

    private List<Object> array() {
        expect('[');
        List<Object> out = new ArrayList<>();
        skipSpace();
        if (peek() == ']') {
            pos++;
            return out;
        }
        while (true) {
            // A trailing comma, as in "[1,]", reaches value() with ']' and fails as unexpected.
            out.add(value());
            skipSpace();
            char c = peek();
            pos++;
            if (c == ']') return out;
            if (c != ',') { pos--; throw error("expected ',' or ']'"); }
        }
    }

    private String string() {
        // Callers call this only with pos on a '"'.
        pos++; // opening quote
        StringBuilder b = new StringBuilder();
        while (true) {
            if (pos >= s.length()) throw error("unterminated string");
            char c = s.charAt(pos++);
            if (c == '"') return b.toString();
            // Raw control characters inside a string are refused; pos is moved back to point at
            // the character.
            if (c < 0x20) { pos--; throw error("control character in string"); }
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (pos >= s.length()) throw error("unterminated string");
            char e = s.charAt(pos++);
            switch (e) {
                case '"': b.append('"'); break;
                case '\\': b.append('\\'); break;
                case '/': b.append('/'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u': {
                    // Four hex digits must remain before any of them is read.
                    if (pos + 4 > s.length()) throw error("short \\u escape");
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        char h = s.charAt(pos++);
                        // Character.digit also accepts non-ASCII digits, so only ASCII characters
                        // are tried.
                        int d = h < 128 ? Character.digit(h, 16) : -1;
                        if (d < 0) throw error("bad \\u escape");
                        code = code * 16 + d;
                    }
                    b.append((char) code);
                    break;
                }
                default: throw error("bad escape \\" + e);
            }
        }
    }

    private Object literal(String word, Object v) {
        // Only the word is checked; "truex" reads true here and the caller then fails on the 'x'.
        if (!s.startsWith(word, pos)) throw error("unexpected word");
        pos += word.length();
        return v;
    }

    /** JSON number grammar: -?(0|[1-9][0-9]*)(.[0-9]+)?([eE][+-]?[0-9]+)? */
    private Double number() {
        int start = pos;
        if (peek() == '-') pos++;
        // A leading zero ends the integer part, so "01" reads 0 and leaves "1" for the caller to
        // refuse.
        if (peek() == '0') {
            pos++;
        } else if (!digits()) {
            throw error("bad number");
        }
        if (peek() == '.') {
            pos++;
            if (!digits()) throw error("bad number");
        }
        if (peek() == 'e' || peek() == 'E') {
            pos++;
            if (peek() == '+' || peek() == '-') pos++;
            if (!digits()) throw error("bad number");
        }
        // Double.valueOf takes the checked span; an exponent beyond range such as 1e400 gives
        // Infinity.
        return Double.valueOf(s.substring(start, pos));
    }

    private boolean digits() {
        int start = pos;
        while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
        // True only when at least one digit was consumed.
        return pos > start;
    }
}
