/*
 * Runs the phone side of the opt-in error report. start checks configuration and stored consent.
 * prepare then calls build on a worker thread to gather device facts and the log tail, fetch the
 * server config and size the payload. review shows the result with a rating choice, and send
 * encrypts, posts and records a receipt on a second worker thread. deleteMine and deleteAll walk
 * the stored receipts and ask the server to delete each one. The Report object carries state from
 * build through review to send, and each finished step reports back through Done; pressing a
 * dialog's second button calls nothing.
 */
package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.android.Ds;
import io.github.obleno.ds.android.DsDialog;
import io.github.obleno.ds.android.DsHome;
import io.github.obleno.ds.android.DsKit;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.logrelay.ReportPayload;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Android host of the opt-in error reports: the UI and threading around the
 * {@link Feedback} core. Consent and outcomes go through {@link DsDialog}, the
 * review dialog shows the rating, size and redacted content before sending,
 * and {@link ReportReceipts} keeps what is needed to delete sent reports.
 */
final class FeedbackFlow {

    /**
     * There are no instances; every entry point is static.
     */
    private FeedbackFlow() {}

    /** Whether reports are configured in this build. */
    static boolean available() {
        return Feedback.available();
    }

    /**
     * Returns the installed package's versionName, or "?" when the lookup throws
     * NameNotFoundException. build uses it for the report, and deleteAll uses it for the HTTPS
     * transport.
     */
    private static String appVersion(Context c) {
        try {
            return c.getPackageManager()
                    .getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /**
     * Each call wraps the same file in the app's private files dir. send and deleteAll share
     * stored receipts through that file rather than through a shared object.
     */
    private static ReportReceipts receipts(Context c) {
        return new ReportReceipts(new File(c.getFilesDir(),
                "logrelay_receipts.txt"));
    }

    private static String notConfigured() {
        return Lang.s("Reports are not set up in this build.",
                "O envio de relatórios não está configurado nesta versão.");
    }

    /** A user-facing message for a failure, with the structured details in parentheses. */
    static String describe(Throwable t) {
        // For a FeedbackClient.Failure, the result is the localized userMessage followed by a raw
        // detail line in parentheses. Example: endpoint "report", code "rate_limited", HTTP 429,
        // message equal to the code, no request id, 3 attempts and no cause give the detail
        // "report: rate_limited, HTTP 429, 3 attempts".
        if (t instanceof FeedbackClient.Failure) {
            FeedbackClient.Failure f = (FeedbackClient.Failure) t;
            // An empty endpoint drops the prefix instead of leaving a bare ": ".
            String where = f.endpoint.isEmpty() ? ""
                    : f.endpoint + ": ";
            // Each optional part is added only when it adds something. The message appears only if
            // it differs from the code, the request id only if non-null, the attempt count only
            // above one, and the cause's class and message only when there is a cause.
            String raw = where + f.error.code + ", HTTP " + f.error.status
                    + (f.error.message.equals(f.error.code) ? "" : ": " + f.error.message)
                    + (f.error.requestId == null ? "" : ", request "
                            + f.error.requestId)
                    + (f.attempts > 1 ? ", " + f.attempts + " "
                            + Lang.s("attempts", "tentativas") : "")
                    + (f.getCause() != null ? ", " + f.getCause().getClass()
                            .getSimpleName() + ": "
                            + f.getCause().getMessage() : "");
            return f.error.userMessage(Lang.portuguese()) + "\n(" + raw + ")";
        }
        // Any other throwable gives its simple class name and message; a null message prints as
        // "null" through string concatenation.
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    /**
     * The text lists the fields that build collects (model, Android version, GPU, driver, app
     * version, rating, log lines). Changing what build puts into the report means changing both
     * language versions here.
     */
    private static String consentText() {
        return Lang.s("You can send a small report to the project's server "
                        + "so the developer can fix problems on your phone.\n\n"
                        + "What is sent: the phone model, the Android version, the GPU and "
                        + "the Vulkan driver in use, the app version, your rating (worked / "
                        + "black screen / crashed) and the last lines of the game's log. "
                        + "Nothing else: no game files, no screenshots, no name, no account."
                        + "\n\nThe report is encrypted on your phone for the developer's "
                        + "key before it leaves it: nobody on the way, and not even the "
                        + "server's host, can read it. Before that, folder paths keep only "
                        + "their last part and e-mails, IP and MAC addresses, user names, "
                        + "network names and long ids are removed. You will see the exact "
                        + "text, the destination and the size, and can cancel."
                        + "\n\nThe server keeps a report for 30 days. You get a receipt and "
                        + "a delete token that stay on this phone: \"Delete my reports\" in "
                        + "the settings erases what this phone sent. Nothing is ever sent "
                        + "without your tap on Send. You can take this permission back in "
                        + "the settings.",
                "Você pode enviar um relatório pequeno ao servidor do projeto, para o "
                        + "desenvolvedor corrigir problemas no seu aparelho.\n\n"
                        + "O que é enviado: o modelo do aparelho, a versão do Android, a "
                        + "GPU e o driver Vulkan em uso, a versão do app, sua avaliação "
                        + "(funcionou / tela preta / travou) e as últimas linhas do log do "
                        + "jogo. Nada além disso: sem arquivos do jogo, sem capturas de "
                        + "tela, sem nome, sem conta."
                        + "\n\nO relatório é cifrado no seu aparelho com a chave do "
                        + "desenvolvedor antes de sair: ninguém no caminho, nem o próprio "
                        + "servidor, consegue lê-lo. Antes disso, caminhos de pastas ficam "
                        + "só com a última parte e e-mails, endereços IP e MAC, nomes de "
                        + "usuário, nomes de rede e ids longos são removidos. Você vê o "
                        + "texto exato, o destino e o tamanho, e pode cancelar."
                        + "\n\nO servidor guarda um relatório por 30 dias. Você recebe um "
                        + "recibo e um token de exclusão que ficam neste aparelho: "
                        + "\"Apagar meus envios\" nas configurações apaga o que este "
                        + "aparelho enviou. Nada é enviado sem o seu toque em Enviar. Você "
                        + "pode retirar esta permissão nas configurações.");
    }

    /** Starts the report flow, asking for consent first if it was not given yet. */
    static void start(Activity a, Done done) {
        // Without configuration the flow ends at once with a failure message, before any dialog or
        // thread.
        if (!available()) {
            done.done(notConfigured(), true);
            return;
        }
        Settings s = new Settings(a);
        // Consent stored earlier skips the dialog and goes straight to preparing.
        if (s.reportConsent()) {
            prepare(a, done);
            return;
        }
        DsDialog.show(a, Lang.s("Share a report?", "Enviar um relatório?"),
                DsDialog.body(a, consentText()),
                new String[]{Lang.s("Agree", "Concordo"),
                        Lang.s("Cancel", "Cancelar")}, 0, which -> {
                    // Index 0 is Agree. Cancel leaves the stored consent as it was and ends the
                    // flow without calling done.
                    if (which == 0) {
                        // the answer persists only on explicit agree
                        s.setReportConsent(true);
                        prepare(a, done);
                    }
                });
    }

    /** Builds the whole payload on a background thread, then opens the review. */
    private static void prepare(Activity a, Done done) {
        // The progress dialog is not cancelable, so the user cannot interact while build does
        // network calls. It is dismissed on the UI thread before either outcome is shown.
        ProgressDialog progress = new ProgressDialog(a);
        progress.setMessage(Lang.s("Preparing the report…",
                "Preparando o relatório…"));
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            Report built = null;
            String fail = null;
            try {
                built = build(a);
            } catch (IOException | RuntimeException e) {
                // Failures from building or fetching the config are turned into text here, so
                // review is reached only with a complete Report.
                fail = describe(e);
            }
            // built and fail are assigned inside try, so they are copied into effectively final
            // locals that the UI-thread lambda may capture.
            Report r = built;
            String f = fail;
            a.runOnUiThread(() -> {
                progress.dismiss();
                if (f != null) done.done(f, true);
                else review(a, r, done);
            });
        }, "report-build").start();
    }

    /** Assembles the report and fetches the server config; throws on failure. No dialogs. */
    private static Report build(Context c) throws IOException {
        // getExternalFilesDir can return null. In that case tail and gpuReport stay empty, and
        // nativeLog becomes a bare relative "native.log" that is never read.
        File logDir = c.getExternalFilesDir(null);
        Settings s = new Settings(c);
        Report r = new Report();
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        String android = Build.VERSION.RELEASE + " (sdk "
                + Build.VERSION.SDK_INT + ")";
        r.appVersion = appVersion(c);
        // only the system driver is reported; the driver fields stay as constants
        r.driverKey = "system";
        String driverName = "System driver";
        String driverVersion = "";
        File nativeLog = new File(logDir, "native.log");
        String tail = logDir == null ? ""
                : LogFiles.tailText(nativeLog, 57344L);
        String gpuReport = logDir != null ? Diagnostics.rendererLines(nativeLog) : "";
        // The GPU name comes from the log tail; when none is found, Build.HARDWARE is used
        // instead.
        String gpu = LogFiles.deviceName(tail);
        if (gpu.isEmpty()) gpu = Build.HARDWARE;
        // LinkedHashMap keeps insertion order, so review lists the meta lines in the order model,
        // android, gpu, driver_key, driver_name, driver_version.
        r.meta = new LinkedHashMap<>();
        r.meta.put("model", model);
        r.meta.put("android", android);
        r.meta.put("gpu", gpu);
        r.meta.put("driver_key", r.driverKey);
        r.meta.put("driver_name", driverName);
        r.meta.put("driver_version", driverVersion);
        String head = ReportText.header(c.getPackageName() + " " + r.appVersion,
                model, android, gpu, r.driverKey, driverName,
                ReportText.settingsLine(s.store()));
        String text = ReportText.assemble(head, Diagnostics.exits(c), gpuReport, tail);
        // The stored rating becomes the preselected choice. Anything Feedback.validRating rejects
        // is replaced by "ok".
        r.rating = s.rating();
        if (!Feedback.validRating(r.rating)) r.rating = "ok";

        // network calls: they run on this worker thread
        FeedbackClient.Transport t = FeedbackClient.https(r.appVersion);
        // The config comes from the server and supplies maxBytes for the size limit below; send
        // reuses the same config object.
        r.config = FeedbackClient.config(t, FeedbackClient.REAL_SLEEPER,
                Feedback.url());
        // compatibility returns its Failure rather than throwing. A non-null result is thrown here
        // so prepare shows it through describe, and no payload is prepared for a server that does
        // not match.
        FeedbackClient.Failure incompatible = FeedbackClient.compatibility(r.config,
                Feedback.GAME, Feedback.keyId());
        if (incompatible != null) throw incompatible;
        // The same createdS is used here and in send's ReportPayload.toJson, so the sized text and
        // the sent JSON carry one timestamp.
        r.createdS = System.currentTimeMillis() / 1000L;
        // the server's size limit bounds the prepared payload
        r.prepared = Feedback.prepare(r.appVersion, r.createdS, r.rating,
                r.meta, text, r.config.maxBytes);
        return r;
    }

    /**
     * This is a one-line size summary for the review. With cut set, for example, it ends with the
     * note that the oldest lines were left out.
     */
    private static String sizes(Feedback.Prepared p) {
        return Lang.s(p.jsonBytes + " bytes of text, " + p.gzBytes
                        + " compressed, " + p.envelopeBytes + " bytes encrypted"
                        + (p.cut ? " (the oldest lines were left out to fit)" : ""),
                p.jsonBytes + " bytes de texto, " + p.gzBytes
                        + " comprimidos, " + p.envelopeBytes + " bytes cifrados"
                        + (p.cut ? " (as linhas mais antigas ficaram de fora para caber)" : ""));
    }

    private static void review(Activity a, Report r, Done done) {
        Settings s = new Settings(a);
        // A one-element array lets the click lambdas change the choice. Send reads rating[0], so
        // the last tapped button wins.
        String[] rating = {r.rating};
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        StringBuilder facts = new StringBuilder();
        // Each meta value is shown after Feedback.redact, next to the destination host, key id,
        // game and app version.
        facts.append(Lang.s("destination: ", "destino: ")).append(Feedback.host())
                .append(" (LogRelay, key ").append(Feedback.keyId()).append(")\n");
        facts.append("game: ").append("cod2").append('\n');
        facts.append("app: ").append(r.appVersion).append('\n');
        for (Map.Entry<String, String> e : r.meta.entrySet()) {
            facts.append(e.getKey()).append(": ")
                    .append(Feedback.redact(e.getValue())).append('\n');
        }
        facts.append(sizes(r.prepared));
        box.addView(DsDialog.body(a, facts.toString()));

        DsKit ds = Ds.kit(a);
        TextView ask = ds.text(Lang.s("How did the game run?",
                "Como o jogo rodou?"), 1.8f, ds.theme.fg, ds.ui);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        alp.topMargin = ds.sp(1.5f);
        box.addView(ask, alp);
        LinearLayout choices = new LinearLayout(a);
        // Label i and Feedback.RATINGS[i] are paired by index, so the labels array must follow the
        // order of RATINGS.
        DsHome.MenuItem[] items = new DsHome.MenuItem[Feedback.RATINGS.length];
        String[] labels = {Lang.s("Worked", "Funcionou"),
                Lang.s("Black screen", "Tela preta"),
                Lang.s("Crashed", "Travou")};
        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            // exclusive choices: selecting one turns the others off
            items[i] = new DsHome.MenuItem(ds, DsSize.M,
                    null, labels[i], "", false, true);
            // The item whose rating equals the preselected one starts on. If none matches, all
            // start off while rating[0] keeps r.rating.
            items[i].setOn(Feedback.RATINGS[i].equals(rating[0]));
            items[i].setOnClickListener(v -> {
                rating[0] = Feedback.RATINGS[idx];
                for (int k = 0; k < items.length; k++) items[k].setOn(k == idx);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, items[i].height(), 1f);
            if (i > 0) lp.leftMargin = ds.sp(1f);
            choices.addView(items[i], lp);
        }
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.topMargin = ds.sp(1f);
        box.addView(choices, clp);

        // the exact log text that will be sent
        String logText = r.prepared.log;
        TextView head = ds.text(Lang.s(
                        "Log text that will be encrypted and sent ("
                                + logText.length() + " characters, personal data removed):",
                        "Texto do log que será cifrado e enviado ("
                                + logText.length() + " caracteres, dados pessoais removidos):"),
                1.3f, ds.theme.dim, ds.ui);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = ds.sp(1.5f);
        box.addView(head, hlp);
        // very long logs show only their last 60000 characters
        boolean shortened = logText.length() > 60000;
        TextView pre = ds.text(shortened
                ? "…\n" + logText.substring(logText.length() - 60000)
                : logText, 1.15f, ds.theme.fg, ds.ui);
        pre.setTypeface(Typeface.MONOSPACE);
        // Selection is turned off on the log view.
        pre.setTextIsSelectable(false);
        box.addView(pre);

        DsDialog.show(a, Lang.s("Review the report", "Revise o relatório"),
                box, new String[]{Lang.s("Send", "Enviar"),
                        Lang.s("Cancel", "Cancelar")}, 0, which -> {
                    // Only Send (index 0) continues; the rating passed is the one chosen in the
                    // dialog, which may differ from r.rating.
                    if (which == 0) {
                        send(a, s, r, rating[0], done);
                    }
                });
    }

    private static void send(Activity a, Settings s, Report r, String rating,
                             Done done) {
        // This mirrors prepare: a non-cancelable progress dialog while the worker thread does
        // crypto and network, dismissed on the UI thread.
        ProgressDialog progress = new ProgressDialog(a);
        progress.setMessage(Lang.s("Encrypting and sending…",
                "Cifrando e enviando…"));
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            String msg;
            boolean err = false;
            try {
                // The install key pair is read from a file in private storage and passed with the
                // developer's public key to FeedbackClient.send.
                KeyPair install = InstallKey.load(new File(a.getFilesDir(),
                        "logrelay_install_key.txt"));
                // The JSON is rebuilt here with the rating chosen in review, while the log text,
                // meta, timestamp and config come unchanged from build.
                String report = ReportPayload.toJson(Feedback.GAME, r.appVersion,
                        r.createdS, rating, r.meta, r.prepared.log);
                FeedbackClient.Sent sent = FeedbackClient.send(
                        FeedbackClient.https(r.appVersion),
                        FeedbackClient.REAL_SLEEPER,
                        () -> System.currentTimeMillis() / 1000L,
                        Feedback.url(), install, Feedback.publicKey(),
                        report, r.config);
                // The receipt and delete token are stored before the success message, so
                // deleteMine can later find this report.
                receipts(a).add(sent.receipt, sent.deleteToken,
                        System.currentTimeMillis() / 1000L, sent.expiresAt);
                // The chosen rating becomes the next default only after the server accepted the
                // report.
                s.setRating(rating);
                msg = Lang.s("The server accepted your report. Thank you!"
                                + "\n\nReceipt:\n" + sent.receipt
                                + "\n\nKept for 30 days. You can erase it any time in "
                                + "\"Delete my reports\".",
                        "O servidor aceitou o seu relatório. Obrigado!"
                                + "\n\nRecibo:\n" + sent.receipt
                                + "\n\nGuardado por 30 dias. Você pode apagá-lo quando "
                                + "quiser em \"Apagar meus envios\".")
                        + (sent.duplicate
                        ? Lang.s("\n(It had already arrived: sent once.)",
                        "\n(Já tinha chegado: contado uma vez.)") : "");
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                // Any caught exception, including a failure while storing the receipt, produces
                // the "not confirmed" message with describe's details.
                err = true;
                msg = Lang.s("The report was NOT confirmed by the server.\n",
                        "O servidor NÃO confirmou o relatório.\n") + describe(e);
            }
            String result = msg;
            boolean failed = err;
            a.runOnUiThread(() -> {
                progress.dismiss();
                done.done(result, failed);
            });
        }, "report-send").start();
    }

    /** Asks the server to delete every report this phone sent and has a receipt for. */
    static void deleteMine(Activity a, Done done) {
        if (!available()) {
            done.done(notConfigured(), true);
            return;
        }
        // With no stored receipts the flow ends without network access, and done is called with
        // failed set to false.
        int n = receipts(a).count();
        if (n == 0) {
            done.done(Lang.s("This phone has no stored receipt: nothing to delete.",
                    "Este aparelho não tem recibos guardados: nada a apagar."),
                    false);
            return;
        }
        DsDialog.confirm(a, Lang.s("Delete my reports", "Apagar meus envios"),
                Lang.s("Ask the server to delete the " + n + " report(s) this phone sent?",
                        "Pedir ao servidor para apagar o(s) " + n + " relatório(s) enviado(s) por este aparelho?"),
                Lang.s("Delete", "Apagar"), Lang.s("Cancel", "Cancelar"),
                () -> new Thread(() -> {
                    String msg;
                    boolean err = false;
                    try {
                        msg = deleteAll(a);
                    } catch (IOException | RuntimeException e) {
                        err = true;
                        msg = Lang.s("Not deleted: ",
                                "Não apagado: ") + describe(e);
                    }
                    String result = msg;
                    boolean failed = err;
                    // The outcome is delivered on the UI thread, as in prepare and send.
                    a.runOnUiThread(() -> done.done(result, failed));
                }, "report-delete").start());
    }

    private static String deleteAll(Context c) throws IOException {
        ReportReceipts store = receipts(c);
        FeedbackClient.Transport t = FeedbackClient.https(appVersion(c));
        int removed = 0;
        int gone = 0;
        for (ReportReceipts.Entry e : store.all()) {
            // An exception from delete leaves the loop before remove. Receipts processed earlier
            // are already gone, while this one and those after it stay stored for a later attempt.
            boolean did = FeedbackClient.delete(t, FeedbackClient.REAL_SLEEPER,
                    Feedback.url(), e.receipt, e.token);
            store.remove(e.receipt); // dropped whether or not the server still had it
            // A false result is counted as already gone and still removes the local receipt.
            if (did) removed++;
            else gone++;
        }
        // Example: three receipts where delete returns true, true, false give "2 report(s)
        // deleted, 1 were already gone (expired or deleted)."
        return Lang.s(removed + " report(s) deleted"
                        + (gone > 0 ? ", " + gone + " were already gone (expired or deleted)."
                                : "."),
                removed + " relatório(s) apagado(s)"
                        + (gone > 0 ? ", " + gone + " já não existiam (expirados ou apagados)."
                                : "."));
    }

    /** Withdraws the report consent; the next report asks again. */
    static void revokeConsent(Context c) {
        // Only the stored flag is cleared; receipts and the saved rating are left as they are.
        new Settings(c).setReportConsent(false);
    }

    /**
     * Worker paths call done on the UI thread, and the early returns in start and deleteMine call
     * it directly on the caller's thread. failed marks error messages.
     */
    interface Done {
        void done(String message, boolean failed);
    }

    /**
     * build fills every field before returning. review and send only read them, and prepared.log
     * and meta are the content actually sent.
     */
    private static final class Report {
        FeedbackClient.Config config;
        Map<String, String> meta;
        Feedback.Prepared prepared;
        long createdS;
        String rating;
        String appVersion;
        String driverKey;
    }
}
