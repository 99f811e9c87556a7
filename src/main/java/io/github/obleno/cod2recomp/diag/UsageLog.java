package io.github.obleno.cod2recomp.diag;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Append-only usage/lifecycle ledger. Records session start/end, events and
 * memory snapshots, stamped by the wall clock.
 *
 * <p>A process that simply vanishes leaves no diagnostic of its own. A
 * missing session-end line is itself the evidence, and the last line before
 * the next session's start names the suspect.
 *
 * <p>Plain text on purpose. The file rotates once it exceeds
 * {@link #ROTATE_BYTES} at session start.
 */
public final class UsageLog {

    /** Rotate once the log exceeds this size. */
    public static final long ROTATE_BYTES = 512 * 1024;

    private final File file;
    private long startMs;

    public UsageLog(File file) {
        this.file = file;
    }

    /**
     * Call once at session start.
     *
     * @param nowMs wall-clock now
     * @param info  one-line info blob appended to the start line
     */
    public synchronized void begin(long nowMs, String info) {
        // Read before a rotation moves the file away; see the notice below.
        String last = lastLine(file);
        // Move an oversized log aside to "<name>.1", replacing any older copy.
        if (file.isFile() && file.length() > ROTATE_BYTES) {
            // Only one older generation is kept: any previous ".1" is deleted before the rename.
            // If either call fails, the result is ignored and the log keeps growing in place.
            File old = new File(file.getPath() + ".1");
            //noinspection ResultOfMethodCallIgnored
            old.delete();
            //noinspection ResultOfMethodCallIgnored
            file.renameTo(old);
        }

        // If the file's last line isn't a "session end", the previous process
        // died without its shutdown path running; say so explicitly and quote
        // that last line.
        // Every line this class writes holds a space, since the stamp has one. A last line with no
        // space is not a ledger line and triggers no notice. A session that ended normally leaves
        // " app session end" as its last line.
        if (last != null
                && !last.contains(" app session end")
                && last.contains(" ")) {
            // The " app paused" test matches an event whose text starts with "paused". Such a line
            // marks a death in the background rather than a kill or crash.
            append(nowMs, (last.contains(" app paused")
                    ? "previous session ended while in the background;"
                    : "previous session ended without a close (killed, crashed or frozen);")
                    + " its last line: " + clip(last));
        }

        startMs = nowMs;
        append(nowMs, "session start " + info);
    }

    /** Normal shutdown. No session-end line next launch = abnormal death. */
    public synchronized void end(long nowMs) {
        // startMs is 0 before begin() and after end(), so a second end() reports 0 s. Example:
        // start 10_000, now 75_900 gives 65 s, because integer division truncates.
        long dur = startMs > 0 ? (nowMs - startMs) / 1000 : 0;
        append(nowMs, "session end after " + dur + " s");
        startMs = 0;
    }

    public synchronized void event(long nowMs, String text) {
        append(nowMs, text);
    }

    /** One memory snapshot line. */
    public synchronized void memory(long nowMs, long availMb, long totalMb, boolean lowMemory) {
        append(nowMs, "mem avail=" + availMb + " MB of " + totalMb + " MB"
                + (lowMemory ? " LOW" : ""));
    }

    // One open-append-close per line, so no handle is held across a process death.
    private void append(long nowMs, String text) {
        // A new formatter is made per line because SimpleDateFormat is not thread-safe. The stamp
        // uses the default time zone.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(nowMs));
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(stamp + " app " + text + "\n");
        } catch (IOException ignored) {
            // Best-effort ledger; never surfaces upward.
        }
    }

    private static String clip(String s) {
        // Caps the quoted line so that crash notices quoting earlier notices cannot grow without
        // bound.
        return s.length() > 300 ? s.substring(0, 300) : s;
    }

    /** Last non-blank line of a file, or null. Reads only the last 4 KB. */
    static String lastLine(File f) {
        if (!f.isFile() || f.length() == 0) return null;
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long len = in.length();
            final int TAIL = 4096;
            // Only the last 4096 bytes are read. A longer last line comes back as its tail only,
            // and a multi-byte character split at the cut decodes as a replacement character.
            int n = (int) Math.min(len, TAIL);
            byte[] buf = new byte[n];
            in.seek(len - n);
            in.readFully(buf);
            String[] lines = new String(buf, StandardCharsets.UTF_8).split("\n");
            for (int i = lines.length - 1; i >= 0; i--) {
                // trim() also strips a trailing "\r", so CRLF files give the same result.
                if (!lines[i].trim().isEmpty()) return lines[i].trim();
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }
}
