/*
 * Writes the diagnostics zip into a folder under the app's cache and serves it back through a
 * content Uri. prepare creates the folder, writes the zip through Diagnostics.writeTo and builds a
 * Uri whose only path segment is the file name. openFile and query both turn that Uri back into a
 * file through file(), which accepts only a regular file sitting directly in the folder. Reads
 * must use mode "r", and insert, update and delete always throw.
 */
package io.github.obleno.cod2recomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import io.github.obleno.cod2recomp.diag.ZipAssembler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves the diagnostics zip to the app picked in the share sheet, read-only, from a private
 * cache folder. Registered in the manifest as not exported and granting URI permissions, so only
 * the receiver of a send can read it.
 */
public final class DiagShareProvider extends ContentProvider {
    /**
     * The folder name under the cache dir; prepare writes here and file() resolves names only
     * inside it.
     */
    private static final String DIR = "diag_share";

    private static File dir(Context context) {
        return new File(context.getCacheDir(), DIR);
    }

    /** The authority the manifest registers this provider under. */
    static String authority(Context context) {
        return context.getPackageName() + ".diagshare";
    }

    /** Writes the diagnostics zip into the share folder and returns its content:// Uri. */
    static Uri prepare(Context context) throws IOException {
        File dir = dir(context);
        // An existing folder passes the isDirectory test; mkdirs runs only when it is missing, and
        // its failure becomes an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File zip = new File(dir, ZipAssembler.fileName(new Date(), Diagnostics.portuguese()));
        // try-with-resources closes the stream even when writeTo throws, and the exception then
        // leaves prepare without a Uri.
        try (OutputStream out = new FileOutputStream(zip)) {
            Diagnostics.writeTo(context, out);
        }
        // The Uri carries exactly one path segment, the file name, which is the shape file()
        // requires.
        return new Uri.Builder().scheme("content").authority(authority(context))
                .appendPath(zip.getName()).build();
    }

    /** The file a Uri names, or null when it names nothing inside the share folder. */
    private File file(Uri uri) {
        List<String> path = uri.getPathSegments();
        if (path.size() != 1) return null;
        try {
            // Both paths are made canonical before they are compared, so "." and ".." are resolved
            // first: a segment ".." gives the cache dir itself, whose parent is not the share
            // folder, so it yields null.
            File dir = dir(getContext()).getCanonicalFile();
            File f = new File(dir, path.get(0)).getCanonicalFile();
            // isFile also refuses directories and names that do not exist.
            return dir.equals(f.getParentFile()) && f.isFile() ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", throws before any file is looked
        // up.
        if (!"r".equals(mode)) throw new SecurityException("read-only: " + mode);
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return "application/zip";
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        File f = file(uri);
        if (f == null) return null;
        // A null projection means both openable columns, display name then size.
        if (projection == null) {
            projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        // Only the two openable columns are known; other requested columns are left out.
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String c : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(c)) {
                cols.add(c);
                values.add(f.getName());
            } else if (OpenableColumns.SIZE.equals(c)) {
                cols.add(c);
                values.add(f.length());
            }
        }
        // One row is always returned; a projection naming neither column gives a cursor with no
        // columns and one empty row.
        MatrixCursor cursor = new MatrixCursor(cols.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
