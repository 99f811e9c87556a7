package io.github.obleno.ds.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import io.github.obleno.ds.core.LinkPolicy;
import io.github.obleno.ds.core.LinkSpec;
import io.github.obleno.ds.core.LinksException;

/**
 * Open external links: the URL goes through {@link LinkPolicy}, the destination is
 * optionally confirmed through a {@link DsDialog}, and the result opens with
 * {@code ACTION_VIEW} and {@code CATEGORY_BROWSABLE}. A toast covers rejected links
 * and links no app can handle.
 */
public final class LinkOpener {
    private LinkOpener() {}

    /**
     * @param confirm true to ask before opening the link; false to open it
     *                immediately once the URL passed the policy.
     */
    public static void open(Activity activity, LinkSpec link, boolean confirm) {
        final String target;
        try {
            // Only the string returned by the policy is used from here on, never the raw link.url.
            // A rejected URL shows a toast and nothing opens.
            target = LinkPolicy.check(link.url);
        } catch (LinksException e) {
            DsToast.info(activity, Ds.tr("This link is not allowed", "Este link não é permitido"));
            return;
        }
        if (!confirm) {
            view(activity, target);
            return;
        }
        // The dialog names the host of the checked target, so the user sees where the link
        // actually leads.
        String host = LinkPolicy.hostOf(target);
        DsDialog.confirm(activity,
                Ds.tr("Open link", "Abrir link"),
                Ds.tr("Open ", "Abrir ") + host + "\n" + link.name,
                Ds.tr("Open", "Abrir"), Ds.tr("Cancel", "Cancelar"),
                () -> view(activity, target));
    }

    private static void view(Activity activity, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            activity.startActivity(i);
        } catch (ActivityNotFoundException | SecurityException e) {
            DsToast.info(activity, Ds.tr("No app can open this link", "Nenhum app abre este link"));
        }
    }
}
