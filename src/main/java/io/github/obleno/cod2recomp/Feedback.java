package io.github.obleno.cod2recomp;

import io.github.obleno.logrelay.LogEnvelope;
import io.github.obleno.logrelay.Redactor;
import io.github.obleno.logrelay.ReportPayload;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Relatos anonimos com log para o relay: destino e chave publica configurados, redacao local
 * do texto e montagem do payload dentro do tamanho maximo do envelope.
 */
final class Feedback {
    /** Identificador do jogo no relatorio. */
    static final String GAME = "cod2";

    static final int TIMEOUT_MS = 15000;
    static final int ATTEMPTS = 4;
    /**
     * BACKOFF_MS is the first pause; backoffMs doubles it for each later failure.
     */
    static final long BACKOFF_MS = 2000;
    /** Espera maxima, em segundos. */
    static final int MAX_WAIT_S = 30;
    /** Tamanho maximo padrao do envelope, em bytes. */
    static final int DEFAULT_MAX_ENVELOPE = 98304;
    /** Folga descontada do tamanho maximo do envelope. */
    static final int SLACK = 256;
    /** Avaliacoes aceitas. */
    static final String[] RATINGS = {"ok", "black", "crash"};

    private static volatile String url = "";
    private static volatile byte[] publicKey = null;

    private Feedback() {
    }

    /** Grava destino e chave: base e a URL https do relay; a chave, a publica EC P-256 em hex. */
    static void configure(String baseUrl, String publicKeyHex) {
        String u = baseUrl == null ? "" : baseUrl.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        // Anything other than an https URL longer than 12 characters and without spaces clears the
        // destination, which makes available() false.
        url = u.startsWith("https://") && u.length() > 12
                && u.indexOf(' ') < 0 ? u : "";
        publicKey = parseKey(publicKeyHex);
    }

    /** A chave publica SEC1 nao comprimida (65 bytes) em hex, ou null. */
    static byte[] parseKey(String hex) {
        String h = hex == null ? "" : hex.trim();
        // Accepts exactly 130 hex digits beginning with 04. Anything else, including null, gives
        // null.
        if (h.length() != 65 * 2 || !h.startsWith("04") || !h.matches("[0-9a-fA-F]+")) {
            return null;
        }
        return LogEnvelope.unhex(h.toLowerCase(Locale.ROOT));
    }

    static String url() {
        return url;
    }

    static byte[] publicKey() {
        return publicKey;
    }

    static boolean available() {
        // Needs both a destination and a parsed key.
        return !url.isEmpty() && publicKey != null;
    }

    static String host() {
        try {
            String h = new URI(url).getHost();
            // Falls back to the whole URL when it has no host or does not parse.
            return h == null ? url : h;
        } catch (URISyntaxException e) {
            return url;
        }
    }

    /** Identificador da chave publica, em hex; vazio sem chave. */
    static String keyId() {
        return publicKey == null ? "" : LogEnvelope.hex(LogEnvelope.keyId(publicKey));
    }

    static boolean validRating(String r) {
        // Exact, case-sensitive match; null is rejected.
        for (String x : RATINGS) {
            if (x.equals(r)) {
                return true;
            }
        }
        return false;
    }

    /** Redacao local da lib compartilhada, antes de o texto sair do APK. */
    static String redact(String text) {
        return Redactor.redact(text);
    }

    /** O relatorio montado: log redigido, JSON e tamanhos. */
    static final class Prepared {
        final String log;           // redigido, ja ajustado ao orcamento de bytes
        final String json;          // o payload JSON
        final int jsonBytes;
        final int gzBytes;
        final int envelopeBytes;
        /** Se o log foi cortado. */
        final boolean cut;

        Prepared(String log, String json, int gzBytes, boolean cut) {
            this.log = log;
            this.json = json;
            this.jsonBytes = json.getBytes(StandardCharsets.UTF_8).length;
            this.gzBytes = gzBytes;
            // Uses the same fixed overhead as prepare, so the two must change together.
            this.envelopeBytes = gzBytes + 91 + 16;
            this.cut = cut;
        }
    }

    /**
     * Redige o texto, fica com no maximo os ultimos 262144 caracteres e corta o inicio do log
     * ate o envelope caber em maxEnvelope; erro se nem com o log vazio cabe.
     */
    static Prepared prepare(String appVersion, long createdS, String rating,
            Map<String, String> meta, String text, int maxEnvelope) throws IOException {
        String log = redact(text);
        // The cap counts chars, not bytes. The oldest text goes first, keeping the last 262144
        // chars.
        boolean cut = log.length() > ReportPayload.MAX_LOG_CHARS;
        if (cut) {
            log = log.substring(log.length() - ReportPayload.MAX_LOG_CHARS);
        }
        // The budget never falls below 1792 bytes. For example, 98304 gives 98048, so the gzip
        // must be at most 97941 bytes.
        int budget = Math.max(2048, maxEnvelope) - SLACK;
        while (true) {
            String json = ReportPayload.toJson(
                    GAME, appVersion, createdS, rating, meta, log);
            byte[] gz = LogEnvelope.gzip(json);
            int overhead = 91 + 16;
            if (gz.length + overhead <= budget) {
                return new Prepared(log, json, gz.length, cut);
            }
            if (log.isEmpty()) {
                throw new IOException("report does not fit " + maxEnvelope
                        + " bytes even without a log");
            }
            // Drops at least 1024 chars or an eighth of the log, then moves to just after the next
            // newline so the log starts on a whole line. With no usable newline it cuts exactly
            // that many chars. Each pass shortens the log, so the loop ends fitting or empty.
            int drop = Math.max(1024, log.length() / 8);
            int nl = log.indexOf('\n', Math.min(drop, log.length() - 1));
            log = log.substring(nl >= 0 && nl < log.length() - 1 ? nl + 1
                    : Math.min(drop, log.length()));
            cut = true;
        }
    }

    /** Pausa antes da nova tentativa: 2 s, 4 s, 8 s, 16 s, no maximo 32 s. */
    static long backoffMs(int failed) {
        // A failed count below 1 still waits 2 s. The shift is capped at 4, so 5 or more failures
        // wait 32 s.
        return BACKOFF_MS << Math.max(0, Math.min(failed - 1, 4));
    }
}
