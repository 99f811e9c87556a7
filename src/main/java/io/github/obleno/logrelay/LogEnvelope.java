/*
 * Seals a JSON report for the relay. sealText gzips the text and makes a fresh P-256 key pair on
 * every call. It does ECDH with the relay key and turns the shared secret into an AES-256 key with
 * HKDF built from two HMAC-SHA256 calls. It then encrypts under AES-GCM with the 91-byte header as
 * additional data. The hex, sha256, uncompressed and keyId helpers are the byte encodings sealText
 * itself uses for the header and salt; the only shared state is the static RNG, which SecureRandom
 * lets concurrent callers use.
 */
package io.github.obleno.logrelay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The sealed report: gzip-compressed JSON encrypted to the relay's P-256 key, so that only the
 * holder of the relay's private key can open it. Also the byte helpers the signer shares.
 *
 * <p>Envelope layout (offsets in bytes, n = gzip length; total n + 91 + 16):
 * <pre>
 *   0   3  magic "LRE"
 *   3   1  version 1
 *   4   1  suite 1 = P-256 ECDH, HKDF-SHA256, AES-256-GCM
 *   5   1  content 1 = gzip of UTF-8 JSON
 *   6   8  key id = first 8 bytes of SHA-256(recipient public key, 65-byte 04||X||Y)
 *  14  65  ephemeral public key, 04||X||Y
 *  79  12  AES-GCM nonce
 *  91   n  ciphertext of the gzip bytes
 *  91+n 16 GCM tag
 * </pre>
 * The AES key is HKDF-SHA256 (RFC 5869) with ikm = the ECDH shared secret (the 32-byte X
 * coordinate), salt = ephemeral public key || recipient public key and info = "logrelay
 * envelope v1", 32 bytes long. The 91 header bytes are the GCM additional data.
 */
public final class LogEnvelope {
    /** The one random source for keys, nonces, report ids and delete tokens. */
    public static final SecureRandom RNG = new SecureRandom();

    /**
     * HKDF info bytes; the other side must use the same ASCII string or it derives a different AES
     * key.
     */
    private static final byte[] INFO = "logrelay envelope v1".getBytes(StandardCharsets.US_ASCII);

    private LogEnvelope() {}

    /** Lowercase hex. */
    public static String hex(byte[] b) {
        char[] d = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder(b.length * 2);
        // Each byte gives two digits, high nibble first; the & 15 drops sign extension, so byte -1
        // gives (-1 >> 4) & 15 = 15 and prints "ff".
        for (byte x : b) sb.append(d[(x >> 4) & 15]).append(d[x & 15]);
        return sb.toString();
    }

    /** Parses hex of either case; throws IllegalArgumentException on odd length or a non-hex digit. */
    public static byte[] unhex(String h) {
        // Odd lengths are refused before allocating, so every output byte has two input
        // characters; Character.digit returns -1 for anything outside 0-9, a-f and A-F.
        if (h.length() % 2 != 0) throw new IllegalArgumentException("odd hex length");
        byte[] out = new byte[h.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not hex at " + 2 * i);
            // Example: "a5" gives hi 10 and lo 5, so the byte is 0xa5, -91 as a Java byte.
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }

    public static byte[] sha256(byte[] data) {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is turned into an
            // unchecked one.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The 65-byte uncompressed point 04||X||Y of a P-256 public key. */
    public static byte[] uncompressed(ECPublicKey key) {
        // Each coordinate goes through fixed32 as exactly 32 big-endian bytes, so the result is 65
        // bytes whatever the coordinate's magnitude.
        byte[] out = new byte[65];
        out[0] = 4;
        fixed32(key.getW().getAffineX(), out, 1);
        fixed32(key.getW().getAffineY(), out, 33);
        return out;
    }

    /** The first 8 bytes of SHA-256 over the 65-byte public key. */
    public static byte[] keyId(byte[] pub65) {
        return Arrays.copyOf(sha256(pub65), 8);
    }

    /** Gzip of the UTF-8 text. */
    public static byte[] gzip(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes the gzip stream before toByteArray reads it, because closing writes
        // the gzip trailer; reading inside the block would give a truncated stream. Any
        // IOException is rethrown unchecked so callers need not declare it.
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Gzips {@code json} and seals it to the relay's 65-byte public key (layout above). */
    public static byte[] sealText(String json, byte[] recipientPub65) throws GeneralSecurityException {
        // Only the 65-byte form starting with 0x04 passes; a null, compressed or wrong-length key
        // is refused before any key is generated.
        if (recipientPub65 == null || recipientPub65.length != 65 || recipientPub65[0] != 4) {
            throw new InvalidKeyException("not an uncompressed P-256 public key");
        }
        // A new ephemeral key pair per call gives each envelope its own shared secret and AES key.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"), RNG);
        KeyPair eph = kpg.generateKeyPair();
        ECPublicKey ephPub = (ECPublicKey) eph.getPublic();
        // The recipient point is rebuilt from bytes 1-32 (X) and 33-64 (Y) as unsigned integers,
        // using the ephemeral key's curve parameters so both keys are on secp256r1.
        PublicKey recipient = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(
                new ECPoint(new BigInteger(1, Arrays.copyOfRange(recipientPub65, 1, 33)),
                        new BigInteger(1, Arrays.copyOfRange(recipientPub65, 33, 65))),
                ephPub.getParams()));
        // The holder of the recipient private key reaches the same secret from the ephemeral
        // public key carried in the header.
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(eph.getPrivate());
        ka.doPhase(recipient, true);
        byte[] eph65 = uncompressed(ephPub);

        // The header is filled in layout order; it becomes both the start of the output and the
        // GCM additional data, so every header field is authenticated.
        byte[] header = new byte[91];
        header[0] = 'L';
        header[1] = 'R';
        header[2] = 'E';
        header[3] = 1;
        header[4] = 1;
        header[5] = 1;
        System.arraycopy(keyId(recipientPub65), 0, header, 6, 8);
        System.arraycopy(eph65, 0, header, 14, 65);
        // A 12-byte nonce is the size GCM uses directly as its counter start.
        byte[] nonce = new byte[12];
        RNG.nextBytes(nonce);
        System.arraycopy(nonce, 0, header, 79, 12);

        // HKDF extract: prk = HMAC-SHA256(key = salt, data = ECDH secret), where the salt is eph65
        // followed by recipientPub65, 130 bytes.
        byte[] salt = new byte[130];
        System.arraycopy(eph65, 0, salt, 0, 65);
        System.arraycopy(recipientPub65, 0, salt, 65, 65);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ka.generateSecret());
        // HKDF expand with a single block, T(1) = HMAC-SHA256(prk, info || 0x01); one 32-byte
        // block is exactly the AES-256 key length, so no further blocks are needed.
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(INFO);
        byte[] aesKey = mac.doFinal(new byte[]{1});

        // The 128-bit tag means doFinal returns the ciphertext followed by 16 tag bytes, so
        // sealed.length is the gzip length plus 16.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, nonce));
        // Cipher requires the additional data before any data is encrypted.
        c.updateAAD(header);
        byte[] sealed = c.doFinal(gzip(json));
        // copyOf grows the header to the final size, and the ciphertext and tag are then copied in
        // from offset 91.
        byte[] out = Arrays.copyOf(header, 91 + sealed.length);
        System.arraycopy(sealed, 0, out, 91, sealed.length);
        return out;
    }

    /**
     * Writes v right-aligned as 32 big-endian bytes at out[off]. toByteArray adds a leading zero
     * sign byte when the top bit is set (33 bytes), which min(..., 32) skips. A shorter value
     * leaves zeros in front: a 31-byte value lands at off+1 to off+31 and out[off] stays 0.
     */
    private static void fixed32(BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, 32);
        System.arraycopy(b, b.length - n, out, off + 32 - n, n);
    }
}
