/*
 * Builds the body of a read-only details dialog from a list of Sections and shows it through
 * DsDialog.show with a single Close button. Each section adds, in order, an uppercase heading, one
 * label/value row per pair with a divider under each, a path row with a Copy button, and a text
 * block; any of these is skipped when absent. Copy buttons from every section are gathered into
 * one list passed to DsDialog.show. Pressing Copy writes the path to the clipboard and then calls
 * the caller's Copied callback.
 */
package io.github.obleno.ds.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.obleno.ds.core.DsMetrics;
import io.github.obleno.ds.core.DsSize;
import io.github.obleno.ds.core.GameTheme;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A read-only "details" dialog for the home: grouped key/value rows, arbitrary
 * text, a path showcase, and inline "Copy" actions — all built from the DS, so a
 * game only supplies the data. Rendered through {@link DsDialog}.
 */
public final class HomeDetails {
    private HomeDetails() {
    }

    /** A labelled group of rows, an optional copyable path, and/or plain text. */
    public static final class Section {
        public final String heading;
        /**
         * Each entry is a two-element array of label then value, kept in insertion order;
         * duplicates are allowed.
         */
        public final List<String[]> rows = new ArrayList<>();
        /**
         * A null path or text means the section shows none.
         */
        public String path;
        public String text;

        public Section(String heading) {
            this.heading = heading;
        }

        /**
         * Returns this so calls can be chained.
         */
        public Section row(String label, String value) {
            rows.add(new String[]{label, value});
            return this;
        }

        public Section text(String t) {
            this.text = t;
            return this;
        }

        public Section path(String p) {
            this.path = p;
            return this;
        }
    }

    /** Fires when a path was copied, so the caller can surface a toast. */
    public interface Copied {
        void done();
    }

    /**
     * Shows the details popup. Returns the built dialog. {@code copied} is invoked
     * after a path is written to the clipboard (for feedback). The footer carries a
     * single Close action.
     */
    public static Dialog show(Activity a, DsKit ds, String headerIcon, int headerColor, String title,
                              List<Section> sections, Copied copied) {
        LinearLayout body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        // Collects the Copy buttons of all sections into one list for the dialog.
        List<DsHome.ActionButton> copies = new ArrayList<>();
        for (Section s : sections) addSection(a, ds, body, s, copies, copied);
        // The single label array and its matching "close" id give the footer its only action.
        return DsDialog.show(a, DsMetrics.DIALOG_W_M, headerIcon, headerColor, title, body,
                new String[]{Ds.tr("Close", "Fechar")}, new String[]{"close"}, 0, copies, null);
    }

    private static void addSection(Activity a, DsKit ds, LinearLayout body, Section s,
                                   List<DsHome.ActionButton> copies, Copied copied) {
        GameTheme t = ds.theme;
        // A null heading adds nothing.
        if (s.heading != null) {
            // Uppercasing with Locale.ROOT keeps the heading from depending on the device locale's
            // casing rules.
            TextView h = DsHome.label(ds, s.heading.toUpperCase(Locale.ROOT), 1.3f, t.dim, true);
            h.setLetterSpacing(DsMetrics.DIALOG_HEAD_SPACING);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            // A heading that is the body's first child gets no top margin; -2 is WRAP_CONTENT and
            // -1 is MATCH_PARENT.
            lp.topMargin = body.getChildCount() == 0 ? 0 : ds.sp(1.5f);
            lp.bottomMargin = ds.sp(0.5f);
            body.addView(h, lp);
        }
        for (String[] r : s.rows) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, ds.sp(1f), 0, ds.sp(1f));
            TextView k = ds.text(r[0], 1.5f, t.dim, ds.ui);
            // Labels get a fixed width and values take the rest through weight 1, so values line
            // up across rows.
            row.addView(k, new LinearLayout.LayoutParams(ds.px(DsMetrics.DIALOG_LABEL_W), -2));
            TextView v = ds.text(r[1], 1.5f, t.fg, ds.ui);
            v.setTypeface(ds.ui, Typeface.BOLD);
            row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
            // Divider under each row, at least 1 px tall.
            body.addView(line(a, ds), new LinearLayout.LayoutParams(-1, Math.max(1, ds.px(0.1f))));
        }
        if (s.path != null) {
            LinearLayout row = new LinearLayout(a);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, ds.sp(1f), 0, ds.sp(1f));
            row.addView(ds.text(s.path, 1.5f, t.fg, ds.ui), new LinearLayout.LayoutParams(0, -2, 1));
            // Copied into a final local for the click lambda.
            final String path = s.path;
            DsHome.ActionButton copy = new DsHome.ActionButton(ds,
                    DsSize.S, "copy",
                    Ds.tr("Copy", "Copiar"), false);
            copy.setOnClickListener(v -> {
                ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                // The callback runs even when no clipboard service was found.
                if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("path", path));
                if (copied != null) copied.done();
            });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-2, -2);
            clp.leftMargin = ds.sp(1.5f);
            row.addView(copy, clp);
            copies.add(copy);
            body.addView(row, new LinearLayout.LayoutParams(-1, -2));
            body.addView(line(a, ds), new LinearLayout.LayoutParams(-1, Math.max(1, ds.px(0.1f))));
        }
        // Free text comes last in a section and has no divider below it.
        if (s.text != null) {
            TextView x = ds.text(s.text, 1.5f, t.fg, ds.ui);
            x.setLineSpacing(0, 1.1f);
            x.setPadding(0, ds.sp(1f), 0, ds.sp(0.5f));
            body.addView(x, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * A divider whose height is set by the layout params its caller passes.
     */
    private static View line(Activity a, DsKit ds) {
        View v = new View(a);
        v.setBackgroundColor(ds.theme.line);
        return v;
    }
}
