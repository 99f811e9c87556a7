package io.github.obleno.cod2recomp.diag;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Streams Items into a ZIP, one at a time, so a log never has to be held
 * whole in memory.
 *
 * <p>The file name follows the app language (Portuguese or English).
 */
public final class ZipAssembler {

    private ZipAssembler() {}

    /** One entry's producer. Returns false when it wrote nothing. */
    public interface Item {
        boolean writeTo(ZipOutputStream zip) throws IOException;
    }

    /**
     * Write every item into a ZIP on {@code out}.
     *
     * @throws IOException if writing fails or an item throws
     */
    public static void write(OutputStream out, List<Item> items) throws IOException {
        // Closing the zip writes the central directory and also closes out. An item that throws
        // ends the write and skips the remaining items.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Item item : items) {
                // A false return only means that item was skipped. The bundle carries on.
                item.writeTo(zip);
            }
        }
    }

    /** Localized file name for the bundle. */
    public static String fileName(Date when, boolean portuguese) {
        String date = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(when);
        return (portuguese ? "cod2-diagnostico-" : "cod2-diagnostics-") + date + ".zip";
    }

    /** Generated text as an entry, built in memory. Never use this for a raw
     *  log — that is what {@link #tail} is for. */
    public static Item text(final String name, final String body) {
        return zip -> {
            // A second entry with a name already used throws ZipException, which fails the whole
            // write.
            zip.putNextEntry(new ZipEntry(name));
            zip.write(body.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            return true;
        };
    }

    /** The last {@code max} bytes of an existing, non-empty file, copied
     *  chunk by chunk. */
    public static Item tail(final String name, final File source, final long max) {
        return zip -> {
            if (source == null || !source.isFile() || source.length() == 0) {
                return false;
            }
            try (RandomAccessFile in = new RandomAccessFile(source, "r")) {
                // Example: a 5 MB log with max = LOG_TAIL (2 MB) is copied from byte 3 MB, usually
                // starting mid-line. The loop reads to EOF, so bytes appended during the copy are
                // included.
                in.seek(Math.max(0, in.length() - max));
                zip.putNextEntry(new ZipEntry(name));
                byte[] chunk = new byte[64 * 1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    zip.write(chunk, 0, n);
                }
                zip.closeEntry();
            }
            return true;
        };
    }

    /** A file shipped whole if it is at most {@code whole} bytes; a larger
     *  file is skipped. */
    public static Item whole(final String name, final File source, final long whole) {
        return zip -> {
            // An empty file passes this check, but tail() then returns false for it.
            if (source == null || !source.isFile() || source.length() > whole) {
                return false;
            }
            // Here length <= whole, so tail() seeks to 0 and copies the file from its start.
            return tail(name, source, whole).writeTo(zip);
        };
    }

    /** Bytes shipped from the end of a log. */
    public static final long LOG_TAIL = 2L * 1024 * 1024;
    /** Size limit for files shipped whole. */
    public static final long WHOLE_MAX = 1L * 1024 * 1024;
}
