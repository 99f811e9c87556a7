package io.github.obleno.logrelay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class LogEnvelopeTest {

    /** Opens an envelope the way the relay does, following the layout in LogEnvelope. */
    private static String open(byte[] env, KeyPair relay) throws Exception {
        byte[] pub65 = LogEnvelope.uncompressed((ECPublicKey) relay.getPublic());
        byte[] eph = Arrays.copyOfRange(env, 14, 79);
        KeyAgreement ka = KeyAgreement.getInstance("ECDH");
        ka.init(relay.getPrivate());
        ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
                new BigInteger(1, Arrays.copyOfRange(eph, 1, 33)), new BigInteger(1, Arrays.copyOfRange(eph, 33, 65))),
                ((ECPublicKey) relay.getPublic()).getParams())), true);
        byte[] salt = new byte[130];
        System.arraycopy(eph, 0, salt, 0, 65);
        System.arraycopy(pub65, 0, salt, 65, 65);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ka.generateSecret()), "HmacSHA256"));
        mac.update("logrelay envelope v1".getBytes(StandardCharsets.US_ASCII));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mac.doFinal(new byte[]{1}), "AES"),
                new GCMParameterSpec(128, Arrays.copyOfRange(env, 79, 91)));
        c.updateAAD(env, 0, 91);
        byte[] gz = c.doFinal(env, 91, env.length - 91);
        return new String(new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void sealedReportOpensWithTheRelayKeyOnly() throws Exception {
        KeyPair relay = RequestSigner.newInstallKey();
        byte[] pub65 = LogEnvelope.uncompressed((ECPublicKey) relay.getPublic());
        String json = "{\"log\":\"" + "line\\n".repeat(500) + "ção\"}";
        byte[] env = LogEnvelope.sealText(json, pub65);

        assertEquals(LogEnvelope.gzip(json).length + 91 + 16, env.length);
        assertArrayEquals("LRE".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(env, 3));
        assertArrayEquals(LogEnvelope.keyId(pub65), Arrays.copyOfRange(env, 6, 14));
        assertEquals(json, open(env, relay));

        env[env.length / 2] ^= 1;
        try {
            open(env, relay);
            fail("a changed envelope opened");
        } catch (AEADBadTagException expected) {
        }
        try {
            open(LogEnvelope.sealText(json, pub65), RequestSigner.newInstallKey());
            fail("another key opened the envelope");
        } catch (GeneralSecurityException expected) {
        }
    }
}
