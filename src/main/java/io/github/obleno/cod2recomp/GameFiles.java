package io.github.obleno.cod2recomp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The installed data on the device:
 *
 *   game/   -- the game proper: default.xex + common.ff + ui.ff
 *   spirv/  -- the shaders extracted from the APK's assets
 *   .local/share/cod2 -- saves, inside the app's private files directory
 *
 * [verify] checks the game files against the gamefiles.tsv manifest in the assets.
 */
final class GameFiles {

    /** A verification pass: what is missing, what is the wrong size. */
    static final class Check {
        final List<String> missing = new ArrayList<>();
        final List<String> wrongSize = new ArrayList<>();
        int expected;
        long expectedBytes;
        /** The bytes a repair has to re-copy: the missing ones plus the corrupt ones. */
        long repairBytes;

        boolean ok() { return missing.isEmpty() && wrongSize.isEmpty(); }

        /**
         * Missing entries come first and take the slots; e.g. 3 missing, 2 wrong, max 4 gives
         * three ✗ lines, one ≠ line and "… +1".
         */
        String sample(int max) {
            StringBuilder s = new StringBuilder();
            int n = 0;
            for (String m : missing) {
                if (n++ >= max) break;
                s.append("\u2717 ").append(m).append('\n');
            }
            for (String w : wrongSize) {
                if (n++ >= max) break;
                s.append("\u2260 ").append(w).append('\n');
            }
            int more = missing.size() + wrongSize.size() - max;
            if (more > 0) s.append("\u2026 +").append(more);
            return s.toString().trim();
        }
    }

    private final Activity activity;

    GameFiles(Activity activity) { this.activity = activity; }

    File gameDir() { return new File(activity.getExternalFilesDir(null), "game"); }
    File spirvDir() { return new File(activity.getExternalFilesDir(null), "spirv"); }
    File saveDir() { return new File(activity.getFilesDir(), ".local/share/cod2"); }

    boolean gameReady() { return hasExecutable(gameDir()) && hasFastfiles(); }

    boolean hasFastfiles() {
        return new File(gameDir(), "common.ff").isFile()
            && new File(gameDir(), "ui.ff").isFile();
    }

    boolean hasXex() { return hasExecutable(gameDir()); }

    /** Everything the user can put in is missing. */
    boolean nothingThere() {
        return !hasXex()
            && !new File(gameDir(), "common.ff").isFile()
            && !new File(gameDir(), "ui.ff").isFile();
    }

    private static boolean hasExecutable(File dir) {
        return new File(dir, "default.xex").isFile();
    }

    /** Compare every file of the manifest against what is on the device. */
    Check verify() {
        Check check = new Check();
        File dir = gameDir();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                activity.getAssets().open("gamefiles.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Manifest lines are "size<TAB>path"; a line with no tab or an empty size field is
                // skipped.
                if (line.startsWith("#") || line.isEmpty()) continue;
                int tab = line.indexOf('\t');
                if (tab <= 0) continue;
                // One unparsable size abandons the whole check and verify returns null.
                long size = Long.parseLong(line.substring(0, tab));
                String path = line.substring(tab + 1);
                check.expected++;
                check.expectedBytes += size;
                File f = new File(dir, path);
                if (!f.isFile()) {
                    check.missing.add(path);
                    check.repairBytes += size;
                } else if (f.length() != size) {
                    // Recorded as "path  (actual / expected)" for display.
                    check.wrongSize.add(path + "  (" + f.length() + " / " + size + ")");
                    check.repairBytes += size;
                }
            }
        } catch (IOException|NumberFormatException e) {
            return null;  // no readable manifest, nothing to check against
        }
        return check;
    }

    /** Bytes free where the game lives. */
    long freeBytes() {
        File dir = gameDir();
        File parent = dir.getParentFile();
        // The free space of the external files directory, or 0 when game/ has no parent.
        return parent != null ? parent.getUsableSpace() : 0;
    }

    /** The number of files installed and their total size. */
    long[] tally() {
        // r[0] is the file count, r[1] the total bytes, counted under game/ recursively.
        long[] r = new long[2];
        tally(gameDir(), r);
        return r;
    }

    private static void tally(File dir, long[] out) {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File c : kids) {
            if (c.isDirectory()) tally(c, out);
            else { out[0]++; out[1] += c.length(); }
        }
    }

    /** Receives the progress of a copy. */
    interface Progress {
        /** [fraction] is how far along, 0..1; a negative one means it is not counted. */
        void report(String message, float fraction);
    }

    /** Unpack the user's zip into game/. */
    void unzip(Uri zip, Progress progress) throws IOException {
        long size = 0;
        try (Cursor c = activity.getContentResolver().query(
                zip, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // Providers may leave SIZE empty; size then stays 0 and progress is uncounted.
            if (c != null && c.moveToFirst() && !c.isNull(0)) size = c.getLong(0);
        }
        unzip(activity.getContentResolver().openInputStream(zip), size, progress);
    }

    /** The first .obb in this app's OBB directory, if there is one. */
    File findObb() {
        File dir = activity.getObbDir();
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) return null;
        for (File f : files) if (f.isFile() && f.getName().endsWith(".obb")) return f;
        return null;
    }

    /** Unpack a zip file, such as an .obb, into game/. */
    void unzip(File zip, Progress progress) throws IOException {
        unzip(new FileInputStream(zip), zip.length(), progress);
    }

    /**
     * Progress is reported against the archive's size, while done counts unpacked bytes, so the
     * fraction can pass 1 and report() clamps it; a size of 0 from the provider makes every report
     * uncounted (-1).
     */
    private void unzip(InputStream source, long size, Progress progress) throws IOException {
        File dest = gameDir();
        //noinspection ResultOfMethodCallIgnored
        dest.mkdirs();
        // Prefer the bytes a repair needs over the size of the archive.
        Check check = verify();
        long total = check != null ? check.repairBytes : size;
        if (total > 0 && total > dest.getParentFile().getUsableSpace()) {
            source.close();
            // 1.073741824E09 is 2^30, so both figures reach the string in GiB.
            throw new IOException(activity.getString(R.string.error_space,
                total / 1.073741824E09, dest.getParentFile().getUsableSpace() / 1.073741824E09));
        }
        long done = 0, step = 0;
        try (ZipInputStream zin = new ZipInputStream(
                new BufferedInputStream(source, 1 << 20))) {
            byte[] buf = new byte[1 << 20];
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String name = e.getName();
                // Any name containing "..", even inside a file name, is dropped rather than
                // resolved.
                if (name.contains("..")) continue;  // never out of the directory
                File out = new File(dest, name);
                if (e.isDirectory()) { out.mkdirs(); continue; }
                out.getParentFile().mkdirs();
                step = done;
                try (OutputStream o = new FileOutputStream(out)) {
                    for (int n; (n = zin.read(buf)) > 0; ) {
                        o.write(buf, 0, n);
                        done += n;
                        // 32 << 20 is 32 MiB: one report per 32 MiB written, plus one at the end
                        // of every entry.
                        if (done - step >= (32 << 20)) {
                            step = done;
                            report(progress, out.getName(), done, size);
                        }
                    }
                }
                report(progress, out.getName(), done, size);
            }
        }
        // Archives that wrap the game in a folder are flattened only after every entry is written.
        hoistGameRoot(dest);
    }

    /**
     * If default.xex sits in a subfolder of dest, move that folder's contents
     * up into dest.
     */
    void hoistGameRoot(File dest) {
        if (hasExecutable(dest)) return;
        File root = findExecutableDir(dest, 0);
        if (root == null) return;
        File[] kids = root.listFiles();
        if (kids != null) {
            // renameTo stays within game/, so it moves rather than copies; a child whose name
            // already exists in dest is left behind.
            for (File c : kids) c.renameTo(new File(dest, c.getName()));
        }
        // Now that the folder is empty, take it out along with any shell above it.
        for (File d = root; d != null && !d.equals(dest); d = d.getParentFile()) {
            d.delete();
        }
    }

    /** The directory holding default.xex, searched up to four levels down. */
    private File findExecutableDir(File dir, int depth) {
        // Depth 0 is dest itself; directories at depth 4 are still checked but never listed.
        if (hasExecutable(dir)) return dir;
        File[] kids = depth >= 4 ? null : dir.listFiles();
        if (kids == null) return null;
        for (File c : kids) {
            if (!c.isDirectory()) continue;
            File found = findExecutableDir(c, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    /** A short listing of what the game folder holds. */
    String describeGameDir() {
        File[] kids = gameDir().listFiles();
        if (kids == null || kids.length == 0) return "(empty)";
        Arrays.sort(kids);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < kids.length && i < 8; i++) {
            s.append(i > 0 ? ", " : "").append(kids[i].getName())
                    .append(kids[i].isDirectory() ? "/" : "");
        }
        if (kids.length > 8) s.append(", ... (").append(kids.length).append(")");
        return s.toString();
    }

    // ------------- whatever the user picked -------------

    /** Offsets in the image at which the GDF volume may start. */
    private static final long[] GDF_OFFSETS = {0, 0xFD90000L, 0x208_0000L, 0x1830_0000L};

    private static final long SECTOR = 2048;

    /**
     * Unpack whatever comes out of the system picker: a zip of the folder, or a
     * copy of the ISO itself.
     */
    void importAny(Uri uri, Progress progress) throws IOException {
        try (ParcelFileDescriptor pfd =
                     activity.getContentResolver().openFileDescriptor(uri, "r")) {
            if (pfd == null) throw new IOException("cannot open the file");
            FileChannel ch = new FileInputStream(pfd.getFileDescriptor()).getChannel();
            byte[] head = new byte[4];
            readFully(ch, 0, head);
            // A file shorter than four bytes fails in readFully before any test here.
            if (head[0] == 'P' && head[1] == 'K') {
                // a zip
                unzip(uri, progress);
                return;
            }
            // A lone executable, without the rest of the game.
            if (head[0] == 'X' && head[1] == 'E' && head[2] == 'X') {
                throw new IOException(activity.getString(R.string.error_lone_xex));
            }
            for (long off : GDF_OFFSETS) {
                byte[] magic = new byte[20];
                try {
                    // 0x10000 is 32 sectors of 2048 bytes past the volume start; an image too
                    // short for this offset simply moves on to the next one.
                    readFully(ch, off + 0x10000, magic);
                } catch (IOException e) { continue; }
                if (new String(magic, StandardCharsets.ISO_8859_1)
                        .equals("MICROSOFT*XBOX*MEDIA")) {
                    byte[] root = new byte[8];
                    // The 8 bytes after the 20-byte magic hold the root table's sector and its
                    // length in bytes.
                    readFully(ch, off + 0x10000 + 20, root);
                    extractIso(ch, off, le32(root, 0), le32(root, 4), progress);
                    return;
                }
            }
        }
        // Reached after the descriptor is closed, when neither a zip nor a known volume header was
        // found.
        throw new IOException(activity.getString(R.string.error_not_game));
    }

    private static void readFully(FileChannel ch, long pos, byte[] b) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(b);
        while (bb.hasRemaining()) {
            // Reads are positional, so each partial read resumes at pos plus what is already
            // filled; the channel's own position is never used.
            int n = ch.read(bb, bb.position() + pos);
            if (n < 0) throw new IOException("end of file");
        }
    }

    private static long le32(byte[] b, int o) {
        // Unsigned little-endian; bytes 00 08 00 00 give 0x800 = 2048.
        return (b[o] & 0xffL) | (b[o + 1] & 0xffL) << 8
             | (b[o + 2] & 0xffL) << 16 | (b[o + 3] & 0xffL) << 24;
    }

    /** Walk the GDF and copy the files we keep, in big sequential reads. */
    private void extractIso(FileChannel ch, long base, long rootSec, long rootLen, Progress progress)
            throws IOException {
        File dest = gameDir();
        //noinspection ResultOfMethodCallIgnored
        dest.mkdirs();
        ArrayList<Object[]> files = new ArrayList<>();
        long[] total = {0};
        // The whole tree is walked first, so the space check knows the full size before anything
        // is written.
        walkGdf(ch, base, rootSec, rootLen, dest, files, total, 0);
        if (files.isEmpty()) throw new IOException(activity.getString(R.string.error_not_game));
        if (total[0] > dest.getParentFile().getUsableSpace()) {
            throw new IOException(activity.getString(R.string.error_space,
                total[0] / 1.073741824E09, dest.getParentFile().getUsableSpace() / 1.073741824E09));
        }
        byte[] buf = new byte[1 << 20];
        long done = 0, step = 0;
        for (Object[] f : files) {
            File out = (File) f[0];
            // f holds {output File, start sector, byte size}, as added by walkNode; sectors count
            // from the volume base, not the image start.
            long pos = base + (long) f[1] * SECTOR;
            long left = (long) f[2];
            //noinspection ResultOfMethodCallIgnored
            out.getParentFile().mkdirs();
            step = done;
            try (OutputStream o = new FileOutputStream(out)) {
                while (left > 0) {
                    int n = ch.read(ByteBuffer.wrap(buf, 0, (int) Math.min(buf.length, left)), pos);
                    if (n <= 0) throw new IOException("the image ends inside " + out.getName());
                    o.write(buf, 0, n);
                    pos += n; left -= n; done += n;
                    if (done - step >= (32 << 20)) { step = done; report(progress, out.getName(), done, total[0]); }
                }
            }
        }
        report(progress, "", done, total[0]);
        hoistGameRoot(dest);
    }

    private void walkGdf(FileChannel ch, long base, long sector, long len, File dir,
                         List<Object[]> out, long[] total, int depth) throws IOException {
        // Caps the table at 64 MiB and nesting at 16 levels, bounding both the allocation and the
        // recursion.
        if (len <= 0 || len > (64 << 20) || depth > 16) return;  // skip implausible tables
        byte[] t = new byte[(int) len];
        readFully(ch, base + sector * SECTOR, t);
        walkNode(ch, base, t, 0, dir, out, total, depth);
    }

    /** One node of the binary tree: left subtree, itself, right subtree. */
    private void walkNode(FileChannel ch, long base, byte[] t, long off, File dir,
                          List<Object[]> out, long[] total, int depth) throws IOException {
        // Each entry is a 14-byte header: left and right offsets (16-bit), sector and size
        // (32-bit), attribute and name length (one byte each), then the name.
        if (off + 14 > t.length) return;
        int o = (int) off;
        int left = (t[o] & 0xff) | (t[o + 1] & 0xff) << 8;
        int right = (t[o + 2] & 0xff) | (t[o + 3] & 0xff) << 8;
        // All 0xff: padding, not an entry.
        if (left == 0xffff && right == 0xffff && le32(t, o + 4) == 0xffffffffL) return;
        // A root entry with no left child is how an empty directory table starts.
        if (left == 0xffff && off == 0) return;  // an empty directory
        long sector = le32(t, o + 4);
        long size = le32(t, o + 8);
        int attr = t[o + 12] & 0xff;
        int nlen = t[o + 13] & 0xff;
        if (o + 14 + nlen > t.length) return;
        String name = new String(t, o + 14, nlen, StandardCharsets.ISO_8859_1);
        // Child offsets count 4-byte units within the same table, so left 3 means byte 12; 0 and
        // 0xffff mean no child.
        if (left != 0 && left != 0xffff) walkNode(ch, base, t, (long) left * 4, dir, out, total, depth);
        // A name with a separator, "..", or a leading $ is not put on disk, so
        // nothing lands outside of game/. Its subtrees are still walked.
        if (!name.contains("/") && !name.contains("\\")
                && !name.equals("..") && !name.startsWith("$")) {
            // Attribute bit 0x10 marks a directory, whose own table is walked with this entry's
            // sector and size.
            if ((attr & 0x10) != 0) walkGdf(ch, base, sector, size, new File(dir, name), out, total, depth + 1);
            else { out.add(new Object[]{new File(dir, name), sector, size}); total[0] += size; }
        }
        if (right != 0 && right != 0xffff) walkNode(ch, base, t, (long) right * 4, dir, out, total, depth);
    }

    private static void report(Progress progress, String name, long done, long total) {
        // Example: done = 96 MiB of total = 384 MiB gives "96 / 384 MB  (25%)" and f = 0.25; with
        // no total the message shows the name and f is -1.
        float f = total > 0 ? Math.min(1f, done / (float) total) : -1f;
        progress.report(total > 0 ? (done >> 20) + " / " + (total >> 20) + " MB  (" + Math.round(f * 100) + "%)"
                                  : name + "  (" + (done >> 20) + " MB)", f);
    }

    /** Copy a whole document tree into game/, keeping the structure. */
    void copyTree(Uri tree, Progress progress) throws IOException {
        String rootId = DocumentsContract.getTreeDocumentId(tree);
        // One counter is shared by the whole recursion, so the MB shown is the running total for
        // the tree.
        copyChildren(tree, rootId, gameDir(), new long[]{0}, progress);
    }

    private void copyChildren(Uri tree, String docId, File dest, long[] done, Progress progress)
            throws IOException {
        if (!dest.isDirectory() && !dest.mkdirs()) throw new IOException("cannot create " + dest);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, docId);
        String[] cols = {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                         DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                         DocumentsContract.Document.COLUMN_MIME_TYPE};
        try (Cursor c = activity.getContentResolver().query(children, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String id = c.getString(0), name = c.getString(1), mime = c.getString(2);
                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mime)) {
                    copyChildren(tree, id, new File(dest, name), done, progress);
                    continue;
                }
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, id);
                try (InputStream in = activity.getContentResolver().openInputStream(doc);
                     OutputStream out = new FileOutputStream(new File(dest, name))) {
                    done[0] += copy(in, out);
                }
                // The tree's total size is never known, so the fraction is always reported as
                // uncounted.
                progress.report(name + "  (" + (done[0] >> 20) + " MB)", -1f);
            }
        }
    }

    // ------------- saves -------------

    boolean hasSaves() {
        File[] kids = saveDir().listFiles();
        return kids != null && kids.length > 0;
    }

    /** Back up everything under the save directory as one zip. */
    void zipSaves(Uri dest) throws IOException {
        try (OutputStream raw = activity.getContentResolver().openOutputStream(dest);
             ZipOutputStream zip = raw != null ? new ZipOutputStream(raw) : null) {
            if (zip == null) throw new IOException("cannot write the backup");
            zipDir(saveDir(), "", zip);
        }
    }

    private static void zipDir(File dir, String prefix, ZipOutputStream zip) throws IOException {
        File[] kids = dir.listFiles();
        if (kids == null) return;
        for (File f : kids) {
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                // Directories get their own entries with a trailing "/" so empty ones survive a
                // restore.
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                zipDir(f, name + "/", zip);
            } else {
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = new FileInputStream(f)) { copy(in, zip); }
                zip.closeEntry();
            }
        }
    }

    /** Put a backup on top of the current saves, keeping them if anything is off. */
    void restoreSaves(Uri src) throws IOException {
        File dir = saveDir();
        File parent = dir.getParentFile();
        File fresh = new File(parent, dir.getName() + ".restore");
        File old = new File(parent, dir.getName() + ".old");
        // Leftovers from an earlier interrupted restore are cleared so they cannot mix with this
        // one.
        deleteTree(fresh);
        deleteTree(old);
        int files = 0;
        try {
            try (ZipInputStream zin = new ZipInputStream(
                    activity.getContentResolver().openInputStream(src))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    String name = e.getName();
                    // Entries that could escape the save directory are skipped, not rejected.
                    if (name.contains("..") || name.startsWith("/")) continue;
                    File out = new File(fresh, name);
                    if (e.isDirectory()) { out.mkdirs(); continue; }
                    out.getParentFile().mkdirs();
                    try (OutputStream o = new FileOutputStream(out)) { copy(zin, o); }
                    files++;
                }
            }
        } catch (IOException e) {
            deleteTree(fresh);  // the original saves are untouched at this point
            throw e;
        }
        // A zip with only directory entries or only skipped names counts as no backup, and the
        // current saves stay.
        if (files == 0) {
            deleteTree(fresh);
            throw new IOException("the backup has no saves in it");
        }
        // Everything from the backup is here; put it in place, and keep the old
        // set until the new one has actually landed, in case the rename fails.
        parent.mkdirs();
        // Order matters: the current saves move aside only once the whole backup is unpacked, and
        // come back if the new set cannot be renamed in.
        if (dir.exists() && !dir.renameTo(old)) {
            deleteTree(fresh);
            throw new IOException("cannot move the current saves aside");
        }
        if (!fresh.renameTo(dir)) {
            old.renameTo(dir);
            throw new IOException("cannot put the backup in place");
        }
        // Only reached once the backup is in place as the save directory.
        deleteTree(old);
    }

    /**
     * Depth first, since File.delete cannot remove a directory that still has children.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File c : kids) deleteTree(c);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    // ------------- the shaders out of the APK -------------

    /** Pull assets/spirv/ onto the device, once per installed version. */
    synchronized void extractShadersIfUpdated() {
        // lastUpdateTime changes with each install or update; if it cannot be read, version stays
        // -1 and the shaders are extracted on every call.
        long version = -1;
        try {
            version = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) { }
        // Shaders already extracted for this install are kept.
        SharedPreferences prefs = activity.getSharedPreferences("launcher", Activity.MODE_PRIVATE);
        // The stored default of 0 never matches a real install time, so a first run always
        // extracts.
        if (version != -1 && prefs.getLong("shaders_from", 0) == version) return;
        try {
            String[] kids = activity.getAssets().list("spirv");
            if (kids == null || kids.length == 0) return;
            File dir = spirvDir();
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            for (String k : kids) {
                try (InputStream in = activity.getAssets().open("spirv/" + k);
                     OutputStream o = new FileOutputStream(new File(dir, k))) {
                    copy(in, o);
                }
            }
            // commit writes synchronously, so the marker is stored only after every file copied.
            prefs.edit().putLong("shaders_from", version).commit();
        } catch (IOException ignored) {
            // shaders_from stays unset, so the next start tries again
        }
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1 << 20];
        long n = 0;
        // Stops on a read of 0 as well as end of stream; the count returned is what was written.
        for (int r; (r = in.read(buf)) > 0; ) { out.write(buf, 0, r); n += r; }
        return n;
    }
}
