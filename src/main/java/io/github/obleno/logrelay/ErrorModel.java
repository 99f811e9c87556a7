/*
 * Turns an HTTP status and reply body into an immutable ErrorModel, then into a user sentence.
 * parse reads the server's JSON error fields with regexes rather than a JSON parser. If no valid
 * code is found, fallback invents a code from the status alone. userMessage maps that code to
 * English or Portuguese text and appends the request id.
 */
package io.github.obleno.logrelay;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A refused report, classified into something a person can act on.
 *
 * <p>The message is always written for a human. Every known refusal code gets its own sentence.
 */
public final class ErrorModel {
    /**
     * The %s slot is filled with a key name. Group 1 captures the string value and allows
     * backslash escapes inside it, so for key "code" and body {"code":"clock_skew"} it yields
     * clock_skew.
     */
    private static final Pattern STR = Pattern.compile("\"%s\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    /** HTTP status (0 = no HTTP answer at all). */
    public final int status;
    /** The server's machine code, or a synthesized one for local failures. */
    public final String code;
    /** A best-effort human message. */
    public final String message;
    /** Whether trying again later is sensible. */
    public final boolean retryable;
    /** Server-suggested wait before retrying, seconds (-1 when none was given). */
    public final int retryAfterS;
    /** The server's tracking id, or null. */
    public final String requestId;

    private ErrorModel(int status, String code, String message, boolean retryable, int retryAfterS, String requestId) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.retryable = retryable;
        this.retryAfterS = retryAfterS;
        this.requestId = requestId;
    }

    /** Parses an error response body, falling back to a classification by status. */
    public static ErrorModel parse(int status, String body) {
        // A null body is treated as empty, so fallback's isEmpty checks can run without a null
        // check.
        String b = body == null ? "" : body;
        String code = str(b, "code");
        // The code must start with a lowercase letter and be 2 to 64 characters of [a-z0-9_]. A
        // code such as "Bad" or a missing code sends the whole body to fallback, even if other
        // fields are present.
        if (code != null && code.matches("[a-z][a-z0-9_]{1,63}")) {
            String message = str(b, "message");
            String requestId = str(b, "request_id");
            int retryAfter = -1;
            // At most nine digits are read, so parseInt cannot overflow: 999999999 is below
            // Integer.MAX_VALUE. Only the first occurrence counts.
            Matcher m = Pattern.compile("\"retry_after_s\"\\s*:\\s*(\\d{1,9})").matcher(b);
            if (m.find()) retryAfter = Integer.parseInt(m.group(1));
            // Only a literal true sets the flag; false or an absent field leaves it false.
            boolean retryable = Pattern.compile("\"retryable\"\\s*:\\s*true").matcher(b).find();
            // With no message in the body, the code itself becomes the message.
            return new ErrorModel(status, code, message == null ? code : message,
                    retryable, retryAfter, requestId);
        }
        return fallback(status, b);
    }

    /** A best-effort classification for a reply that is not the server's JSON error envelope. */
    static ErrorModel fallback(int status, String body) {
        String code;
        boolean retryable = false;
        // Status 0 means no HTTP answer arrived at all, which is marked retryable.
        if (status == 0) {
            code = "no_connection";
            retryable = true;
        } else if (status == 400) {
            // An empty 400 body becomes refused_no_reason, which userMessage words as a refusal
            // without a reason and quotes the status.
            code = body.isEmpty() ? "refused_no_reason" : "bad_request";
        } else if (status == 401 || status == 403) {
            code = body.isEmpty() ? "refused_no_reason" : "forbidden";
        } else if (status == 404) {
            code = "not_found";
        } else if (status == 413) {
            code = "too_large";
        } else if (status == 429) {
            code = "rate_limited";
            retryable = true;
        } else if (status >= 500) {
            code = "server_error";
            retryable = true;
        } else {
            code = "unexpected_status";
        }
        // For example, 404 with no body gives "HTTP 404 (empty body)". Fallback results never
        // carry a retry wait or a request id.
        String message = "HTTP " + status + (body.isEmpty() ? " (empty body)" : "");
        return new ErrorModel(status, code, message, retryable, -1, null);
    }

    private static String str(String json, String key) {
        // The key is placed into the STR template, and the pattern is compiled anew on every call.
        Matcher m = Pattern.compile(String.format(Locale.ROOT, STR.pattern(), key)).matcher(json);
        if (!m.find()) return null;
        return m.group(1).replace("\\\"", "\"").replace("\\\\", "\\").replace("\\n", " ");
    }

    /**
     * The sentence shown to the user.
     *
     * @param pt true for Portuguese
     */
    public String userMessage(boolean pt) {
        String base;
        // code is never null here, because both parse paths construct the model with a non-null
        // code.
        switch (code) {
            case "unknown_key":
                base = pt ? "Este app esta desatualizado para o servidor (chave antiga). Atualize o app."
                        : "This app is out of date for the server (old key). Update the app.";
                break;
            case "game_not_allowed":
                base = pt ? "O servidor ainda nao aceita este jogo. O dono do projeto precisa liberar o id do jogo."
                        : "The server does not accept this game yet. The project owner has to allow the game id.";
                break;
            case "clock_skew":
                base = pt ? "O relogio do aparelho esta errado. Acerte data e hora e tente de novo."
                        : "The device clock is wrong. Fix the date and time and try again.";
                break;
            case "rate_limited":
            case "daily_cap":
                base = pt ? "Limite de envios atingido. Tente mais tarde."
                        : "Send limit reached. Try again later.";
                break;
            case "too_large":
                base = pt ? "O relatorio e grande demais para o servidor."
                        : "The report is too big for the server.";
                break;
            case "pow_invalid":
            case "bad_signature":
            case "invalid_envelope":
            case "bad_header":
                base = pt ? "O servidor recusou o formato do pedido (" + code + "). Atualize o app."
                        : "The server refused the request format (" + code + "). Update the app.";
                break;
            case "server_error":
            case "storage_failed":
            case "internal":
                base = pt ? "Erro temporario no servidor. Tente de novo."
                        : "Temporary server error. Try again.";
                break;
            case "no_connection":
                base = pt ? "Sem conexao com o servidor." : "No connection to the server.";
                break;
            case "refused_no_reason":
                base = pt ? "O servidor recusou o envio sem explicar (HTTP " + status
                        + "). Pode ser um servidor antigo; avise o desenvolvedor."
                        : "The server refused the report without a reason (HTTP " + status
                        + "). It may be an old server; tell the developer.";
                break;
            // An unknown code echoes the code and status, as in "The server refused the report
            // (quota_x, HTTP 409)."
            default:
                base = pt ? ("O servidor recusou o envio (" + code + ", HTTP " + status + ").")
                        : ("The server refused the report (" + code + ", HTTP " + status + ").");
        }
        // For example, request id abc123 gives "Temporary server error. Try again. [abc123]".
        return requestId == null ? base : base + " [" + requestId + "]";
    }

    /** True when retrying later is the right advice. */
    public boolean shouldRetry() {
        // This is just the stored flag, so callers get the same answer on every call.
        return retryable;
    }
}
