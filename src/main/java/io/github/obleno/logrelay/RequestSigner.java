package io.github.obleno.logrelay;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the signed relay request headers for a report: an ECDSA signature over a
 * canonical string, a random report id, the hash of a locally kept delete token and
 * an optional proof-of-work counter.
 */
public final class RequestSigner {

    private RequestSigner() {}

    /** A fresh secp256r1 install keypair. */
    public static KeyPair newInstallKey() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"), LogEnvelope.RNG);
        return kpg.generateKeyPair();
    }

    /** The X-LR-* headers plus the locally-generated deleteToken. */
    public static final class Signed {
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String deleteToken;
        public String reportId;
    }

    /** Canonical request string that gets signed. */
    public static String canonical(String game, long ts, String id, String delHash, String bodyHashHex) {
        // Verifiers must rebuild this exact string, so field order, the newline separators and the
        // fixed "LR1", "POST" and path lines cannot change without breaking every signature.
        return "LR1\nPOST\n/v1/reports\n" + game + "\n" + ts + "\n" + id + "\n" + delHash + "\n" + bodyHashHex;
    }

    /** Sign + build the request-signing headers for one report body. */
    public static Signed sign(KeyPair install, String game, long tsSeconds, byte[] body, int powBits)
            throws GeneralSecurityException {
        byte[] idRaw = new byte[16];
        byte[] delToken = new byte[32];
        LogEnvelope.RNG.nextBytes(idRaw);
        LogEnvelope.RNG.nextBytes(delToken);
        return signWith(install, game, tsSeconds, body, powBits,
                LogEnvelope.hex(idRaw), delToken);
    }

    /** Signs with the given report id and delete token. */
    static Signed signWith(KeyPair install, String game, long ts, byte[] body, int powBits,
                           String id, byte[] delToken) throws GeneralSecurityException {
        // Only the SHA-256 of the delete token is sent and signed. The raw token stays in
        // Signed.deleteToken for the caller to keep.
        String del = LogEnvelope.hex(LogEnvelope.sha256(delToken));
        String canon = canonical(game, ts, id, del, LogEnvelope.hex(LogEnvelope.sha256(body)));

        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(install.getPrivate());
        sig.update(canon.getBytes(StandardCharsets.UTF_8));
        byte[] rawSig = derToRaw(sig.sign());

        // The proof of work is derived from the same canonical string, so it is tied to this game,
        // timestamp, id, delete hash and body.
        long pow = solvePow(canon, powBits);

        Signed out = new Signed();
        out.reportId = id;
        out.deleteToken = LogEnvelope.hex(delToken);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        out.headers.put("X-LR-Game", game);
        out.headers.put("X-LR-Ts", Long.toString(ts));
        out.headers.put("X-LR-Id", id);
        out.headers.put("X-LR-Del", del);
        out.headers.put("X-LR-Pub", b64.encodeToString(LogEnvelope.uncompressed((ECPublicKey) install.getPublic())));
        out.headers.put("X-LR-Sig", b64.encodeToString(rawSig));
        out.headers.put("X-LR-Pow", Long.toString(pow));
        return out;
    }

    /**
     * POW: find the lowest counter with SHA-256("<sha256hex(canon)>:<counter>") having
     * at least `bits` leading zero bits. Counter search is capped to keep it bounded.
     */
    public static long solvePow(String canon, int bits) {
        // Difficulty zero or below needs no search, and the counter is reported as 0.
        if (bits <= 0) return 0;
        String canonHash = LogEnvelope.hex(LogEnvelope.sha256(canon.getBytes(StandardCharsets.UTF_8)));
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The search stops after 2^31 counters and then throws rather than looping forever.
            for (long c = 0; c < (1L << 31); c++) {
                byte[] h = md.digest((canonHash + ":" + c).getBytes(StandardCharsets.US_ASCII));
                if (leadingZeroBits(h) >= bits) return c;
            }
        } catch (GeneralSecurityException gse) {
            throw new IllegalStateException(gse);
        }
        throw new IllegalStateException("proof of work not found");
    }

    static int leadingZeroBits(byte[] h) {
        int n = 0;
        for (byte b : h) {
            if (b == 0) { n += 8; continue; }
            // Widening the byte to int adds 24 leading zero bits. For example, 0x1f gives 27 - 24
            // = 3. An all-zero hash counts as 256.
            n += Integer.numberOfLeadingZeros(b & 0xff) - 24;
            break;
        }
        return n;
    }

    /** JCA gives DER SEQUENCE{INTEGER r, INTEGER s}; the protocol wants raw r||s (64 bytes). */
    static byte[] derToRaw(byte[] der) throws GeneralSecurityException {
        try {
            int p = 2;                                // skip SEQUENCE tag + length
            // For long-form lengths, the low 7 bits give how many length bytes follow the 0x30
            // tag.
            if ((der[1] & 0x80) != 0) p = 2 + (der[1] & 0x7f);
            byte[] out = new byte[64];
            for (int half = 0; half < 2; half++) {
                if (der[p] != 0x02) throw new GeneralSecurityException("bad DER");
                int len = der[p + 1] & 0xff;
                p += 2;
                // DER prefixes an integer with 0x00 when its top bit is set, making 33 bytes, and
                // that byte is dropped here.
                while (len > 32 && der[p] == 0) { p++; len--; }   // strip sign-padding zero
                if (len > 32) throw new GeneralSecurityException("bad DER");
                // Shorter integers are right-aligned with zero padding, so a 31-byte r lands in
                // out[1..31].
                System.arraycopy(der, p, out, half * 32 + (32 - len), len);
                p += len;
            }
            return out;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new GeneralSecurityException("bad DER");
        }
    }
}
