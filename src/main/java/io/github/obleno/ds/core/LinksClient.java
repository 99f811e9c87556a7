/*
 * Verifies and caches a signed channel list. cached() and refresh() both go through verify(),
 * which checks the signature over the bytes before the last sig line, then the format, app and
 * expiry, and builds links through link(), which applies LinkPolicy. refresh fetches the list and
 * each image, keeps those that pass ImageVerifier, and stores the raw document and image lines
 * under KEY_LIST and KEY_IMAGES. Any failure falls back to cached(), which re-verifies the stored
 * document against the current clock and re-checks each stored image, else returns the defaults.
 */
package io.github.obleno.ds.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * The signed channel list: the last verified list kept in a {@link Store}, and a refresh over a
 * {@link Transport}.
 *
 * <h2>The document</h2>
 * {@code GET <base><path>?app=<app>} answers UTF-8 text, one entry a line, lines ending in "\n":
 * <pre>
 * links1
 * app cod2
 * expires 1767225600
 * link first&lt;TAB&gt;First Channel&lt;TAB&gt;https://www.youtube.com/@firstchannel&lt;TAB&gt;/images/first&lt;TAB&gt;&lt;sha256&gt;&lt;TAB&gt;1234&lt;TAB&gt;image/png
 * link second&lt;TAB&gt;Second Channel&lt;TAB&gt;https://www.youtube.com/@secondchannel
 * sig MEUCIQ...
 * </pre>
 * <ul>
 * <li>"links1" first: the format.</li>
 * <li>"app": the app the list is for; a list for another app is refused.</li>
 * <li>"expires": Unix seconds after which the list is no longer taken, cached or not.</li>
 * <li>"link": id, name and url, then optionally the image: its path on the same server (fetched as
 * {@code <base><path>}, so it starts with "/"), lowercase SHA-256 hex, size in bytes and type (one
 * of {@link LinksConfig#IMAGE_TYPES}); fields split by one tab. Links keep their order.</li>
 * <li>"sig" last: base64 of a SHA256withECDSA signature (P-256, DER as JCA gives it) over every
 * byte before this line, by a key whose X.509 (SubjectPublicKeyInfo) encoding, base64, is one of
 * the public keys given.</li>
 * </ul>
 * Other lines are ignored. A link whose url {@link LinkPolicy} refuses is dropped; an image that
 * fails {@link ImageVerifier} is dropped and its button keeps the embedded image. A list left
 * without links counts as a failure.
 */
public final class LinksClient {

    /** What the client needs from the network. */
    public interface Transport {
        /** One GET; the body of a 2xx answer, an IOException for anything else. */
        byte[] get(String url) throws IOException;
    }

    /** Strings kept between starts. */
    public interface Store {
        /** The value kept under key, or null. */
        String get(String key);

        void put(String key, String value);
    }

    /** Links to show, in order, with the verified images by link id. */
    public static final class Snapshot {
        public final List<LinkSpec> links;
        /** Never null; a link without an entry uses its embedded image. */
        public final Map<String, byte[]> images;
        /** True only for a list fetched and verified by this refresh. */
        public final boolean remote;

        Snapshot(final List<LinkSpec> links, final Map<String, byte[]> images, final boolean remote) {
            // Both collections are copied, so later changes to the caller's list or map do not
            // show; the image arrays themselves are shared.
            this.links = Collections.unmodifiableList(new ArrayList<>(links));
            this.images = Collections.unmodifiableMap(new HashMap<>(images));
            this.remote = remote;
        }

        public static Snapshot embedded(final List<LinkSpec> links) {
            // No images and remote false: every button keeps its embedded image.
            return new Snapshot(links, new HashMap<>(), false);
        }
    }

    /**
     * Store keys: the raw signed document, and one line per image as id, a tab, then base64 of its
     * bytes.
     */
    static final String KEY_LIST = "list";
    static final String KEY_IMAGES = "images";

    private final Transport transport;
    private final Store store;
    /**
     * Decoded once in the constructor; signed() tries them in order.
     */
    private final List<PublicKey> keys = new ArrayList<>();
    private final String app;
    private final String base;
    private final String path;
    private final List<LinkSpec> defaults;
    private final LongSupplier clock;

    /**
     * @param publicKeys base64 X.509 EC public keys; one that does not decode throws
     *                   IllegalArgumentException
     * @param clock      now in Unix seconds
     */
    public LinksClient(final Transport transport, final Store store, final List<String> publicKeys, final String app,
                       final String base, final String path, final List<LinkSpec> defaults, final LongSupplier clock) {
        this.transport = transport;
        this.store = store;
        for (final String k : publicKeys) {
            try {
                // The key text is trimmed first; text that is not base64 throws
                // IllegalArgumentException from the decoder rather than the wrapped exception
                // below.
                keys.add(KeyFactory.getInstance("EC")
                        .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(k.trim()))));
            } catch (final GeneralSecurityException e) {
                throw new IllegalArgumentException("not an EC public key: " + k, e);
            }
        }
        this.app = app;
        this.base = base;
        this.path = path;
        // Copied so the defaults cannot change after construction.
        this.defaults = new ArrayList<>(defaults);
        this.clock = clock;
    }

    /** The last verified list from the store, verified again; else the defaults. No network. */
    public Snapshot cached() {
        try {
            final String doc = store.get(KEY_LIST);
            if (doc != null) {
                // The stored list is verified again with the current clock, so one cached while
                // valid is dropped once its expiry passes.
                final List<LinkSpec> links = verify(doc);
                final Map<String, byte[]> kept = new HashMap<>();
                final String stored = store.get(KEY_IMAGES);
                // An absent or empty store gives one empty line, which has no tab and is skipped;
                // tab > 0 also skips a line with an empty id.
                for (final String line : (stored == null ? "" : stored).split("\n")) {
                    final int tab = line.indexOf('\t');
                    if (tab > 0) {
                        // A bad base64 value throws IllegalArgumentException, caught below, and
                        // the whole cache falls back to the defaults.
                        kept.put(line.substring(0, tab), Base64.getDecoder().decode(line.substring(tab + 1)));
                    }
                }
                final Map<String, byte[]> images = new HashMap<>();
                for (final LinkSpec l : links) {
                    final byte[] data = kept.get(l.id);
                    // A stored image is used only while the current list still gives that link an
                    // image and the bytes still match its hash, size and type.
                    if (l.image != null && data != null && verified(data, l.image)) {
                        images.put(l.id, data);
                    }
                }
                return new Snapshot(links, images, false);
            }
        } catch (final LinksException | RuntimeException e) {
            // A stored list that no longer verifies (expired, or signed by a key this build dropped)
            // leaves the defaults.
        }
        return Snapshot.embedded(defaults);
    }

    /**
     * Fetches, verifies and stores the list and its images. Any failure gives {@link #cached()},
     * whose remote is false; never throws, never null.
     */
    public Snapshot refresh() {
        try {
            final String doc = new String(
                    transport.get(base + path + "?app=" + URLEncoder.encode(app, "UTF-8")), StandardCharsets.UTF_8);
            final List<LinkSpec> links = verify(doc);
            final Map<String, byte[]> images = new HashMap<>();
            final StringBuilder kept = new StringBuilder();
            for (final LinkSpec l : links) {
                if (l.image == null) {
                    continue;
                }
                final byte[] data;
                try {
                    // link() only keeps paths starting with "/", so this joins as base plus an
                    // absolute path.
                    data = transport.get(base + l.image.path);
                } catch (final IOException e) {
                    // A failed image fetch skips only that image; the link stays and uses its
                    // embedded image.
                    continue;
                }
                if (verified(data, l.image)) {
                    images.put(l.id, data);
                    kept.append(l.id).append('\t').append(Base64.getEncoder().encodeToString(data)).append('\n');
                }
            }
            // Written only after the list verified; the image lines replace the previous ones
            // entirely, so an image that fails this time is dropped from the cache too.
            store.put(KEY_LIST, doc);
            store.put(KEY_IMAGES, kept.toString());
            return new Snapshot(links, images, true);
        } catch (final IOException | LinksException | RuntimeException e) {
            // Also catches a signature that is not base64 or an expires that is not a number,
            // since both throw runtime exceptions.
            return cached();
        }
    }

    private static boolean verified(final byte[] data, final LinkSpec.ImageRef ref) {
        try {
            ImageVerifier.verify(data, ref);
            return true;
        } catch (final LinksException e) {
            return false;
        }
    }

    /** The links of a document whose signature, format, app and expiry hold. */
    private List<LinkSpec> verify(final String doc) throws LinksException {
        // The last "\nsig " wins: in "links1\n...\nsig ABC\n", body ends with the newline before
        // "sig" and the signature is the trimmed text after "\nsig ".
        final int cut = doc.lastIndexOf("\nsig ");
        if (cut < 0) {
            throw new LinksException("bad_list", "not signed");
        }
        final String body = doc.substring(0, cut + 1);
        if (!signed(body.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(doc.substring(cut + 5).trim()))) {
            throw new LinksException("bad_signature", "no key of this build signed the list");
        }
        final String[] lines = body.split("\n");
        // The first line must be exactly "links1"; a document using "\r\n" fails because the "\r"
        // stays on the line.
        if (!"links1".equals(lines[0])) {
            throw new LinksException("bad_list", "unknown format " + lines[0]);
        }
        String forApp = null;
        long expires = -1;
        final List<LinkSpec> links = new ArrayList<>();
        // Every line is scanned, the first included; a repeated app or expires line replaces the
        // earlier value.
        for (final String line : lines) {
            if (line.startsWith("app ")) {
                forApp = line.substring(4);
            } else if (line.startsWith("expires ")) {
                // A non-numeric value throws NumberFormatException, which callers catch as a
                // RuntimeException.
                expires = Long.parseLong(line.substring(8).trim());
            } else if (line.startsWith("link ")) {
                final LinkSpec l = link(line.substring(5).split("\t", -1));
                if (l != null) {
                    links.add(l);
                }
            }
        }
        // A list with no app line leaves forApp null and fails here.
        if (!app.equals(forApp)) {
            throw new LinksException("bad_list", "the list is for " + forApp);
        }
        // A missing expires stays -1 and fails against any non-negative clock; with expires
        // 1767225600 the list holds at that second and fails one second later.
        if (expires < clock.getAsLong()) {
            throw new LinksException("expired", "the list expired at " + expires);
        }
        if (links.isEmpty()) {
            throw new LinksException("bad_list", "no link passed");
        }
        return links;
    }

    /** A link from its fields; null when the url is refused or a field is missing. */
    private static LinkSpec link(final String[] f) {
        // Fewer than three fields means no url, so the line is dropped.
        if (f.length < 3) {
            return null;
        }
        try {
            LinkPolicy.check(f[2]);
        } catch (final LinksException e) {
            return null;
        }
        LinkSpec.ImageRef image = null;
        // An image needs all four image fields and a path starting with "/"; otherwise the link is
        // kept without one, and fields beyond the seventh are ignored.
        if (f.length >= 7 && f[3].startsWith("/")) {
            try {
                image = new LinkSpec.ImageRef(f[3], f[4], Integer.parseInt(f[5]), f[6]);
            } catch (final NumberFormatException e) {
                // a bad size drops the image, not the link
            }
        }
        return new LinkSpec(f[0], f[1], f[2], image);
    }

    private boolean signed(final byte[] body, final byte[] sig) {
        for (final PublicKey k : keys) {
            try {
                // A fresh Signature per key, so a failure against one key leaves no state for the
                // next.
                final Signature s = Signature.getInstance("SHA256withECDSA");
                s.initVerify(k);
                s.update(body);
                if (s.verify(sig)) {
                    return true;
                }
            } catch (final GeneralSecurityException e) {
                // a malformed signature fails against this key; the next may still match
            }
        }
        // With no keys configured every document fails here.
        return false;
    }
}
