package io.github.obleno.cod2recomp;

import io.github.obleno.logrelay.ErrorModel;
import io.github.obleno.logrelay.LogEnvelope;
import io.github.obleno.logrelay.RequestSigner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The feedback relay client: fetch the public config, send a sealed report, and
 * retract one, through a transport the caller supplies.
 *
 * <h2>The transport seam</h2>
 * <p>Every request goes through {@link Transport} rather than HttpURLConnection
 * directly, so the client can run without a network. Production supplies
 * {@link #https} — HTTPS-only, TLS verification by the platform, no redirects
 * followed, responses size-capped.
 */
final class FeedbackClient {

    /** What the client needs the network to do, and nothing more. */
    interface Transport {
        /**
         * One HTTP exchange. {@code headers} are sent verbatim; {@code body} is
         * octet-stream bytes or null. Returns the status and response body —
         * including for 4xx/5xx, which are ordinary outcomes here (the caller
         * branches on the status); an IOException means the request did not
         * complete at all (network failure).
         */
        Response call(String method, String url, Map<String, String> headers, byte[] body) throws IOException;
    }

    /** Injectable sleep for the waits between retries. */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    static final class Response {
        final int status;
        final String body;
        Response(int status, String body) {
            this.status = status;
            // A null body becomes "" so the field matchers never receive null.
            this.body = body == null ? "" : body;
        }
    }

    /** The parsed /v1/config. Defaults bind when the server answers sparsely. */
    static final class Config {
        final List<String> games = new ArrayList<>();
        final List<String> keyIds = new ArrayList<>();
        int maxBytes = Feedback.DEFAULT_MAX_ENVELOPE;
        long serverTime;
        int powBits = 16; // used unless the server says otherwise
    }

    /** Everything that can go wrong, reduced to the one type callers render. */
    static final class Failure extends IOException {
        final ErrorModel error;
        final int attempts;
        String endpoint = "";

        Failure(ErrorModel error, int attempts, Throwable cause) {
            super(error.code + " (HTTP " + error.status + "): " + error.message, cause);
            this.error = error;
            this.attempts = attempts;
        }

        /**
         * Mutates and returns this so it can be chained onto the constructor.
         */
        Failure at(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }
    }

    /** A completed, accepted submission: the receipt a retraction needs. */
    static final class Sent {
        String receipt = "";
        String deleteToken = "";
        long expiresAt;
        boolean duplicate;
        int httpStatus;
        int attempts;
        int envelopeBytes;
    }

    /** Checks the game and key id against the server's lists. null = compatible. */
    static Failure compatibility(Config cfg, String game, String keyIdHex) {
        // An empty list means the server named no restriction.
        if (!cfg.games.isEmpty() && !cfg.games.contains(game)) {
            return new Failure(ErrorModel.parse(403,
                "{\"error\":{\"code\":\"game_not_allowed\",\"message\":\"Game '" + game +
                    "' is not in the server's list: " + cfg.games + "\",\"retryable\":false}}"), 0, null)
                    .at("GET /v1/config");
        }
        if (!cfg.keyIds.isEmpty() && !cfg.keyIds.contains(keyIdHex)) {
            return new Failure(ErrorModel.parse(400,
                "{\"error\":{\"code\":\"unknown_key\",\"message\":\"The server accepts keys " + cfg.keyIds +
                    " and this build uses " + keyIdHex + "\",\"retryable\":false}}"), 0, null)
                    .at("GET /v1/config");
        }
        return null;
    }

    static Config config(Transport t, Sleeper s, String baseUrl) throws Failure {
        Response r = retry(t, s, "GET", baseUrl + "/v1/config", null, null, new int[1]);
        Config c = new Config();
        c.games.addAll(strings(r.body, "games"));
        c.keyIds.addAll(strings(r.body, "key_ids"));
        // Upper bound only: a server value above 4194304 (4 MiB) becomes 4194304, while a missing
        // value keeps 98304.
        c.maxBytes = (int) Math.min(num(r.body, "max_bytes", Feedback.DEFAULT_MAX_ENVELOPE), 4_194_304L);
        // Clamped to 0..24; a negative pow_bits never parses (the pattern has no sign), so it
        // falls back to 16 rather than to 0.
        c.powBits = (int) Math.max(0, Math.min(num(r.body, "pow_bits", 16), 24));
        c.serverTime = num(r.body, "server_time", 0);
        return c;
    }

    /**
     * Seal → sign → POST → adapt, with one re-sign on clock_skew and one
     * config refresh on pow_invalid. The client POLICY lives in
     * {@link ErrorModel#shouldRetry()}; this loop only acts on it. Signing is
     * redone because the timestamp or the difficulty moves — the envelope, its
     * size, and its key id do not change, so nothing else does.
     */
    static Sent send(Transport t, Sleeper s, LongSupplier nowS, String baseUrl,
                     KeyPair install, byte[] workerPublic, String payloadJson, Config cfg) throws IOException {
        byte[] envelope;
        try {
            envelope = LogEnvelope.sealText(payloadJson, workerPublic);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("could not seal the report: " + e.getMessage(), e);
        }
        // Checked before any request, so an oversized report costs no network traffic; attempts is
        // 0.
        if (envelope.length > cfg.maxBytes) {
            throw new Failure(ErrorModel.parse(413,
                "{\"error\":{\"code\":\"too_large\",\"message\":\"envelope " + envelope.length +
                    " bytes, server limit " + cfg.maxBytes + "\",\"retryable\":false}}"), 0, null)
                    .at("POST /v1/reports");
        }
        // Follow the server's clock only when ours is off by more than two minutes.
        long skew = 0;
        // Example: server_time 1000 against a local 800 gives a skew of 200, so signing uses
        // now+200; a gap of 120 or less leaves the local clock in use.
        if (cfg.serverTime > 0 && Math.abs(cfg.serverTime - nowS.getAsLong()) > 120) {
            skew = cfg.serverTime - nowS.getAsLong();
        }
        // The difficulty a re-sign uses; a config refresh on pow_invalid replaces it.
        int powBits = cfg.powBits;
        RequestSigner.Signed signed = sign(install, envelope, nowS.getAsLong() + skew, powBits);
        boolean resignedSkew = false, refetched = false;
        Failure last = null;
        for (int attempt = 1; attempt <= Feedback.ATTEMPTS; attempt++) {
            // A fresh copy per attempt, so adding Content-Type never writes into the signer's own
            // map, and a re-sign takes effect on the next POST.
            Map<String, String> headers = new LinkedHashMap<>(signed.headers);
            headers.put("Content-Type", "application/octet-stream");
            Response r;
            IOException io = null;
            try {
                r = t.call("POST", baseUrl + "/v1/reports", headers, envelope);
            } catch (IOException e) { // transport down: treat as status 0
                io = e;
                r = new Response(0, "");
            }
            if (r.status / 100 == 2) {
                Sent out = new Sent();
                out.receipt = str(r.body, "receipt");
                out.deleteToken = signed.deleteToken;
                out.expiresAt = num(r.body, "expires_at", 0);
                // Literal match: a reply spelled with whitespace around the colon reads as not a
                // duplicate.
                out.duplicate = r.body.contains("\"duplicate\":true");
                out.httpStatus = r.status;
                out.attempts = attempt;
                out.envelopeBytes = envelope.length;
                // A receipt is required because delete() cannot address the report without it.
                if (out.receipt.isEmpty()) {
                    throw new Failure(ErrorModel.parse(r.status,
                        "{\"error\":{\"code\":\"bad_reply\",\"message\":\"2xx without a receipt\"}}"), attempt, null)
                        .at("POST /v1/reports");
                }
                return out;
            }
            ErrorModel e = ErrorModel.parse(r.status, r.body);
            last = new Failure(e, attempt, io).at("POST /v1/reports");
            // Each re-sign uses up one of the four attempts and does not pause before the next
            // POST.
            if ("clock_skew".equals(e.code) && !resignedSkew) {
                resignedSkew = true; // re-sign once with the server's time from the reply
                long st = serverTimeOf(r.body);
                // If the reply carries no server_time, the config is fetched again; a Failure from
                // that fetch leaves send() at once.
                if (st <= 0) st = config(t, s, baseUrl).serverTime;
                // The server time becomes the skew for this and any later re-sign; the local clock
                // is the last fallback.
                skew = st > 0 ? st - nowS.getAsLong() : 0;
                signed = sign(install, envelope, nowS.getAsLong() + skew, powBits);
                continue;
            }
            if ("pow_invalid".equals(e.code) && !refetched) {
                refetched = true; // difficulty moved: re-read the config, re-sign
                // The fresh difficulty is kept for any later re-sign; cfg itself keeps its old
                // values.
                Config fresh = config(t, s, baseUrl);
                powBits = fresh.powBits;
                signed = sign(install, envelope, nowS.getAsLong() + skew, powBits);
                continue;
            }
            if (!e.shouldRetry() || attempt == Feedback.ATTEMPTS) break;
            // retry_after takes priority over backoff; a value of 0 retries immediately.
            long wait = e.retryAfterS >= 0 ? e.retryAfterS * 1000L : Feedback.backoffMs(attempt);
            // Example: retry_after 31 gives 31000 ms, which exceeds 30000, so the loop stops with
            // the last failure.
            if (wait > 30000L) break; // rate limited beyond our patience
            pause(s, wait);
        }
        throw last != null ? last : new IOException("request failed");
    }

    private static RequestSigner.Signed sign(KeyPair keys, byte[] envelope, long timestampS, int powBits)
            throws IOException {
        try {
            return RequestSigner.sign(keys, Feedback.GAME, timestampS, envelope, powBits);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("could not sign the report: " + e.getMessage(), e);
        }
    }

    /**
     * Retract a report with its delete token. An already-gone report returns
     * false rather than throwing.
     */
    static boolean delete(Transport t, Sleeper s, String baseUrl, String receipt, String deleteToken)
            throws Failure {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("X-LR-Delete-Token", deleteToken);
        try {
            retry(t, s, "DELETE", baseUrl + "/v1/reports/" + receipt, headers, null, new int[1]);
            return true;
        } catch (Failure f) {
            // Either signal is enough: code not_found or HTTP 404 counts as already gone.
            if ("not_found".equals(f.error.code) || f.error.status == 404) return false;
            throw f;
        }
    }

    /**
     * The retry loop for the unsigned requests: honour retry_after, back off
     * otherwise, and give up when the failure is not worth repeating.
     */
    private static Response retry(Transport t, Sleeper s, String method, String url,
                                  Map<String, String> headers, byte[] body, int[] attempts) throws Failure {
        Failure last = null;
        for (int attempt = 1; attempt <= Feedback.ATTEMPTS; attempt++) {
            // Out-parameter: holds the number of the last attempt made, whether it succeeded or
            // not.
            attempts[0] = attempt;
            Response r;
            IOException io = null;
            try {
                // The transport iterates the headers, so null becomes an empty map.
                r = t.call(method, url, headers == null ? new LinkedHashMap<>() : headers, body);
            } catch (IOException e) {
                io = e;
                r = new Response(0, "");
            }
            // Redirects are not followed, so a 3xx lands here as a failure.
            if (r.status / 100 == 2) return r;
            ErrorModel e = ErrorModel.parse(r.status, r.body);
            last = new Failure(e, attempt, io).at(method + " " + pathOf(url));
            if (!e.shouldRetry() || attempt == Feedback.ATTEMPTS) break;
            long wait = e.retryAfterS >= 0 ? e.retryAfterS * 1000L : Feedback.backoffMs(attempt);
            if (wait > 30000L) break;
            pause(s, wait);
        }
        throw last;
    }

    private static void pause(Sleeper s, long ms) throws Failure {
        try {
            s.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is reported as a Failure.
            Thread.currentThread().interrupt();
            throw new Failure(ErrorModel.parse(0, ""), 0, e).at("(interrupted)");
        }
    }

    static String pathOf(String url) {
        try {
            String p = new java.net.URI(url).getPath();
            // An opaque URI has no path, so the whole URL is used in its place.
            return p == null ? url : p;
        } catch (java.net.URISyntaxException e) {
            return url;
        }
    }

    static long serverTimeOf(String body) {
        return num(body, "server_time", 0);
    }

    private static String str(String json, String field) {
        // A value longer than 200 characters, or one holding a quote, does not match and yields
        // "", which send() then rejects as a reply without a receipt.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]{0,200})\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static long num(String json, String field, long fallback) {
        // At most 15 digits are taken, so parseLong cannot overflow; a minus sign or a non-digit
        // value does not match and the fallback is returned.
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*(\\d{1,15})").matcher(json);
        return m.find() ? Long.parseLong(m.group(1)) : fallback;
    }

    private static List<String> strings(String json, String field) {
        List<String> out = new ArrayList<>();
        // Only the text up to the first ']' is scanned, and entries outside [A-Za-z0-9_-]{1,64}
        // are skipped without notice.
        Matcher block = Pattern.compile("\"" + field + "\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        if (!block.find()) return out;
        Matcher m = Pattern.compile("\"([A-Za-z0-9_-]{1,64})\"").matcher(block.group(1));
        while (m.find()) out.add(m.group(1));
        return out;
    }

    // ─── The production transport ─────────────────────────────────────────

    /**
     * HTTPS-only by construction: plain http is refused before a socket opens.
     * Timeouts are bounded, redirects are NOT followed (following one to a
     * plain connection would send the signed body in cleartext), the response
     * body is capped, and TLS rides the platform's default verification — no
     * custom trust, no pinning.
     */
    static Transport https(String appVersion) {
        return (method, url, headers, body) -> {
            // Refused before openConnection, so a plain http URL never opens a socket.
            if (!url.startsWith("https://")) throw new IOException("https only");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try {
                c.setConnectTimeout(Feedback.TIMEOUT_MS);
                c.setReadTimeout(Feedback.TIMEOUT_MS);
                c.setInstanceFollowRedirects(false);
                c.setRequestMethod(method);
                c.setRequestProperty("User-Agent", "CoD2Recomp/" + appVersion + " (Android)");
                c.setRequestProperty("Accept", "application/json");
                for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
                if (body != null) {
                    c.setDoOutput(true);
                    // A fixed length makes the body go out with a Content-Length header instead of
                    // being chunked.
                    c.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = c.getResponseCode();
                // For 4xx/5xx the body lives in the error stream, which may be null; read() turns
                // that into "".
                InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
                return new Response(status, read(in));
            } finally {
                c.disconnect();
            }
        };
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream s = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int n;
            while ((n = s.read(buf)) > 0 && out.size() < 65536) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static final Sleeper REAL_SLEEPER = Thread::sleep;

    private FeedbackClient() {}
}
