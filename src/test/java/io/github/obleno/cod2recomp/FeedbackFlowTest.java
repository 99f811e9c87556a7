/*
 * Robolectric tests of the feedback report path. The first test runs a relay in a second JVM,
 * makes this JVM trust its TLS certificate and points Feedback at it. It then walks
 * OptionsActivity's dialogs through consent, review of the redacted log, sending, the kept
 * receipt, deletion and withdrawal of consent. The second test drives FeedbackClient.send with a
 * scripted transport to check what a re-signed request carries after refusals. The relay process,
 * the JVM-wide default TLS socket factory and Feedback's settings are shared state that stopRelay
 * puts back after each test.
 */
package io.github.obleno.cod2recomp;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import io.github.obleno.logrelay.LogEnvelope;
import io.github.obleno.logrelay.RequestSigner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFlowTest {
    /**
     * Holds the relay's data dir and output file; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Captured before any test changes it, so stopRelay can restore the JVM-wide factory that
     * startRelay replaces; otherwise later tests in the same JVM would trust only the relay
     * certificate.
     */
    private final SSLSocketFactory platformTls = HttpsURLConnection.getDefaultSSLSocketFactory();
    private Process relay;

    /**
     * Runs after each test, failed or not, so no relay process outlives it; relay stays null in
     * tests that never start one.
     */
    @After public void stopRelay() {
        if (relay != null) relay.destroy();
        HttpsURLConnection.setDefaultSSLSocketFactory(platformTls);
        Feedback.configure("", "");
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static String after(String text, String prefix) {
        // The prefix is quoted so its dots match literally, and the value is the run of non-space
        // characters after its first occurrence; a missing prefix fails with the whole relay
        // output as the message.
        Matcher m = Pattern.compile(Pattern.quote(prefix) + "(\\S+)").matcher(text);
        assertTrue(text, m.find());
        return m.group(1);
    }

    /**
     * Starts the stand-in relay (stubs/log-relay) on a free loopback port, trusts its certificate
     * as the app's run does, and points the reports at it; returns its data dir.
     */
    private File startRelay() throws Exception {
        File data = new File(tmp.getRoot(), "relay");
        File out = tmp.newFile("relay.out");
        // This JVM's own java binary runs the relay source with port 0 and the data dir; stderr is
        // merged into relay.out so printed settings and any error land in one file.
        relay = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/log-relay/LogRelay.java", "0", data.getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        // Polls every 50 ms for up to 60 s until the JAVA_TOOL_OPTIONS line carrying the trust
        // store settings appears; a dead process or the deadline fails at once with the output so
        // far.
        long end = System.currentTimeMillis() + 60_000;
        while (!read(out).contains("JAVA_TOOL_OPTIONS")) {
            assertTrue(read(out), relay.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        String s = read(out);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // The trust store path and password both come from the relay's output, and quotes around
        // the password are stripped before loading.
        try (InputStream in = new FileInputStream(after(s, "-Djavax.net.ssl.trustStore="))) {
            trust.load(in, after(s, "-Djavax.net.ssl.trustStorePassword=").replace("\"", "").toCharArray());
        }
        // A TLS context trusting only that store becomes the default for every HttpsURLConnection
        // in this JVM, which stopRelay undoes.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // The relay URL follows "listening on " and its public key follows LOGRELAY_PUBLIC_KEY= in
        // the same output.
        Feedback.configure(after(s, "listening on "), after(s, "LOGRELAY_PUBLIC_KEY="));
        return data;
    }

    /** Waits for a dialog holding {@code expected}; an unfinished report fails with its message. */
    private static String dialogWith(String expected) {
        // With no dialog the text is empty and polling goes on; a failure text throws at once, so
        // the test fails with the app's own message instead of waiting out Ui.waitFor.
        Ui.waitFor(() -> {
            View d = Ui.dialog();
            String t = d == null ? "" : Ui.text(d);
            if (t.contains("not completed") || t.contains("NOT confirmed")) throw new AssertionError(t);
            return t.contains(expected);
        });
        // The dialog is read again after the wait, and this is the text that matched.
        return Ui.text(Ui.dialog());
    }

    private static ReportReceipts receipts(OptionsActivity a) {
        // A new reader on each call, so counts and entries show the receipts file as it is on disk
        // at that moment.
        return new ReportReceipts(new File(a.getFilesDir(), "logrelay_receipts.txt"));
    }

    // Consent, review of the redacted log, send to the relay with the receipt kept,
    // delete my reports, withdraw consent.
    @Test public void reportIsReviewedSentDeletedAndConsentWithdrawn() throws Exception {
        OptionsActivity a = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // The rows are shown by the build's relay values, read when the screen opens: the relay
        // here starts later, so its actions are fired as its rows fire them.
        File data = startRelay();
        // The log holds a home-directory path and an e-mail address, the two things the review
        // must hide.
        Files.write(new File(a.getExternalFilesDir(null), "native.log").toPath(),
                "boot ok\nsave /home/alice/cod2/players/profile.cfg\nmail bob@example.com\n"
                        .getBytes(StandardCharsets.UTF_8));

        a.onAction("report");
        dialogWith("encrypted on your phone");
        // Agreeing both stores consent and leads straight on to the review dialog.
        Ui.click(Ui.dialog(), "Agree");
        assertTrue(new Settings(a).reportConsent());
        String review = dialogWith("Log text that will be encrypted and sent");
        // The review must show the path cut to <path>/profile.cfg and the address replaced by
        // <email>, with the user name and mailbox gone.
        assertTrue(review, review.contains("save <path>/profile.cfg\nmail <email>"));
        assertFalse(review, review.contains("alice") || review.contains("bob@"));

        Ui.click(Ui.dialog(), "Send");
        // Sending waits for the relay's acceptance; exactly one receipt must then be kept, and the
        // dialog must show it.
        String done = dialogWith("The server accepted your report");
        List<ReportReceipts.Entry> kept = receipts(a).all();
        assertEquals(1, kept.size());
        assertTrue(done, done.contains(kept.get(0).receipt));
        // The relay keeps each report as reports/<receipt>.json under its data dir; inside JSON
        // the newline is escaped, hence the backslash-n in the expected text.
        File stored = new File(data, "reports/" + kept.get(0).receipt + ".json");
        String report = read(stored);
        assertTrue(report, report.contains("save <path>/profile.cfg\\nmail <email>"));
        assertFalse(report, report.contains("bob@"));
        Ui.click(Ui.dialog(), "OK");

        // Deleting goes by the kept receipt: afterwards the local list is empty and the relay's
        // stored file is gone.
        a.onAction("reportdel");
        Ui.click(Ui.dialog(), "Delete");
        dialogWith("1 report(s) deleted.");
        assertEquals(0, receipts(a).count());
        assertFalse(stored.exists());
        Ui.click(Ui.dialog(), "OK");

        // The consent action withdraws the consent given earlier.
        a.onAction("consent");
        assertFalse(new Settings(a).reportConsent());
    }

    // The send: a re-sign keeps what the earlier answer taught, the server's time or the
    // fresh difficulty, whichever comes first.
    @Test public void reSignKeepsTheServerTimeAndTheFreshDifficulty() throws Exception {
        // install is the signing key pair; worker is a separate public key in the 65-byte form
        // that send takes.
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair install = g.generateKeyPair();
        byte[] worker = LogEnvelope.uncompressed((ECPublicKey) g.generateKeyPair().getPublic());
        // Both orders of the two refusals are run, so neither lesson may be lost when the other
        // refusal comes second.
        for (String[] refusals : new String[][] {{"pow_invalid", "clock_skew"}, {"clock_skew", "pow_invalid"}}) {
            List<Map<String, String>> posts = new ArrayList<>();
            byte[][] envelope = new byte[1][];
            // The client starts at difficulty 0, so 16 can only be learned from the relay's GET
            // answer.
            FeedbackClient.Config cfg = new FeedbackClient.Config();
            cfg.powBits = 0;
            // Scripted transport: every GET reports pow_bits 16; posts one and two are refused
            // with the codes in order and server_time 5000; the third is accepted with receipt r1.
            // Every post's headers are recorded, and envelope[0] keeps the last body.
            FeedbackClient.Sent sent = FeedbackClient.send((method, url, headers, body) -> {
                if (method.equals("GET")) return new FeedbackClient.Response(200, "{\"pow_bits\":16}");
                posts.add(new HashMap<>(headers));
                envelope[0] = body;
                if (posts.size() > 2) return new FeedbackClient.Response(201, "{\"receipt\":\"r1\"}");
                return new FeedbackClient.Response(400, "{\"error\":{\"code\":\""
                        + refusals[posts.size() - 1] + "\",\"server_time\":5000}}");
            }, ms -> { }, () -> 1000, "https://relay", install, worker, "{}", cfg);
            assertEquals(3, sent.attempts);
            Map<String, String> h = posts.get(2);
            // The message names the first refusal, showing which order failed.
            assertEquals(refusals[0], "5000", h.get("X-LR-Ts"));
            // The canonical string is rebuilt from the third post: the literal cod2, the server's
            // time, its id and delete headers, and the hex SHA-256 of its body; the proof sent
            // must equal solvePow of that string at 16 bits.
            String canon = RequestSigner.canonical("cod2", 5000, h.get("X-LR-Id"), h.get("X-LR-Del"),
                    LogEnvelope.hex(LogEnvelope.sha256(envelope[0])));
            assertEquals(refusals[0], Long.toString(RequestSigner.solvePow(canon, 16)), h.get("X-LR-Pow"));
        }
    }
}
