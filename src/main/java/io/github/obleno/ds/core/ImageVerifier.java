/*
 * Accepts a downloaded image only if it matches a signed ImageRef. verify checks a byte-count cap,
 * then the exact signed size, then the SHA-256 hex digest, then the leading bytes against the
 * declared MIME type. It throws LinksException with a distinct code at the first failure, and the
 * cheap length checks run before hashing.
 */
package io.github.obleno.ds.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Authenticated image acceptance: size, hash and a very small type sniffing. */
public final class ImageVerifier {
    public static final int MAX_DIMENSION = 512;
    private ImageVerifier() {
    }

    /** Verifies an already downloaded image against the signed reference. */
    public static void verify(final byte[] data, final LinkSpec.ImageRef ref) throws LinksException {
        if (data == null || data.length <= 0 || data.length > 262144) {
            throw new LinksException("image_size", "too large or empty");
        }
        if (data.length != ref.size) {
            throw new LinksException("image_size", "size differs from the signed size");
        }
        // sha256 emits lowercase hex, so the signed hash must be lowercase to compare equal.
        if (!sha256(data).equals(ref.sha256)) {
            throw new LinksException("image_hash", "hash differs from the signed hash");
        }
        if (!magicMatches(data, ref.type)) {
            throw new LinksException("image_type", "content does not match " + ref.type);
        }
    }

    public static String sha256(final byte[] data) {
        try {
            final byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            final StringBuilder s = new StringBuilder();
            for (final byte b : d) {
                // Each byte becomes two hex digits, high nibble first, masked so that negative
                // bytes do not sign-extend.
                s.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return s.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // SHA-256 есть всегда
        }
    }

    static boolean magicMatches(final byte[] d, final String type) {
        // Only the three listed types can pass; any other type string returns false. Each case
        // checks a minimum length before indexing the bytes it reads.
        switch (type) {
            case "image/png":
                return d.length > 24 && (d[0] & 0xFF) == 137 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G'
                        && d[4] == 13 && d[5] == 10 && d[6] == 26 && d[7] == 10;
            case "image/jpeg":
                return d.length > 4 && (d[0] & 0xFF) == 255 && (d[1] & 0xFF) == 216 && (d[2] & 0xFF) == 255;
            case "image/webp":
                return d.length > 16 && d[0] == 'R' && d[1] == 'I' && d[2] == 'F' && d[3] == 'F' && d[8] == 'W'
                        && d[9] == 'E' && d[10] == 'B' && d[11] == 'P';
            default:
                return false;
        }
    }
}
