/*
 * Keeps a bounded list of submitted report receipts with their tokens and send and expiry times,
 * saved as a semicolon-separated text file. The constructor loads the file once, silently skipping
 * bad lines or an unreadable file. From then on the in-memory list is what counts, and every
 * change rewrites the whole file through save. The public methods lock on the instance, so adds,
 * removals and saves from different threads do not interleave.
 */
package io.github.obleno.cod2recomp;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

final class ReportReceipts {

    /**
     * Cap on stored entries; when add pushes the list past it, the oldest entries go first, so a
     * 51st receipt evicts the one at index 0.
     */
    static final int MAX = 50;

    static final class Entry {
        final String receipt;
        final String token;
        final long sentAtS;
        final long expiresAtS;

        Entry(String receipt, String token, long sentAtS, long expiresAtS) {
            this.receipt = receipt;
            this.token = token;
            this.sentAtS = sentAtS;
            this.expiresAtS = expiresAtS;
        }
    }

    private final File file;
    private final List<Entry> entries = new ArrayList<>();

    ReportReceipts(File file) {
        this.file = file;
        load();
    }

    static boolean validReceipt(String r) {
        // Eight digits, 2 to 16 lowercase letters or digits, and 32 lowercase hex characters,
        // joined by dashes; no ';' or newline can pass, so a stored receipt can never break the
        // one-line file format.
        return r != null && r.matches("\\d{8}-[a-z0-9]{2,16}-[0-9a-f]{32}");
    }

    static boolean validToken(String t) {
        // Exactly 64 lowercase hex characters; like the receipt check, this keeps the separator
        // out of stored values.
        return t != null && t.matches("[0-9a-f]{64}");
    }

    private void load() {
        entries.clear();
        if (!file.isFile()) return;
        try {
            // One entry per line: receipt;token;sentAtS;expiresAtS
            for (String s : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                String[] p = s.split(";");
                // split drops trailing empty fields, so a blank line yields one field and is
                // skipped like any line without exactly four fields.
                if (p.length != 4 || !validReceipt(p[0]) || !validToken(p[1])) continue;
                try {
                    entries.add(new Entry(p[0], p[1],
                            Long.parseLong(p[2]), Long.parseLong(p[3])));
                } catch (NumberFormatException ignored) { }
            }
        } catch (IOException ignored) { }
    }

    synchronized List<Entry> all() {
        // Returns a copy so callers can iterate without holding the lock while add or remove
        // change the list.
        return new ArrayList<>(entries);
    }

    synchronized int count() {
        return entries.size();
    }

    synchronized void add(String receipt, String token, long sentAtS, long expiresAtS)
            throws IOException {
        if (!validReceipt(receipt) || !validToken(token)) {
            throw new IOException("invalid receipt from the server");
        }
        // Re-adding an existing receipt replaces it and moves it to the end, keeping the list
        // ordered oldest first.
        entries.removeIf(e -> e.receipt.equals(receipt));
        entries.add(new Entry(receipt, token, sentAtS, expiresAtS));
        while (entries.size() > MAX) entries.remove(0);
        save();
    }

    synchronized void remove(String receipt) throws IOException {
        if (entries.removeIf(e -> e.receipt.equals(receipt))) save();
    }

    // Drops entries that expired more than a day before nowS.
    synchronized int dropExpired(long nowS) throws IOException {
        int before = entries.size();
        // Expiry 0 or less means no expiry; with nowS 200000 the cutoff is 113600, so an entry
        // expiring at 100000 goes and one at 120000 stays.
        entries.removeIf(e -> e.expiresAtS > 0 && e.expiresAtS < nowS - 86400);
        if (entries.size() != before) save();
        return before - entries.size();
    }

    private void save() throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries) {
            sb.append(e.receipt).append(';').append(e.token).append(';')
                    .append(e.sentAtS).append(';').append(e.expiresAtS).append('\n');
        }
        // Writing a temp file and then moving it over the target means a failed write leaves the
        // previous file untouched.
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
