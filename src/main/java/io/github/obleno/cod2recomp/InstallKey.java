/*
 * The key is read back through an EC KeyFactory and replaced by RequestSigner.newInstallKey when
 * the stored text does not parse. load is synchronized on the class, so two callers in the same
 * process never generate or write the pair at the same time.
 */
package io.github.obleno.cod2recomp;

import io.github.obleno.logrelay.LogEnvelope;
import io.github.obleno.logrelay.RequestSigner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Persistent install key pair stored as two hex lines. A new pair is generated and written
 * through a temporary file when the stored one is missing or unreadable.
 */
final class InstallKey {
    private InstallKey() {}

    synchronized static KeyPair load(File file) throws IOException, GeneralSecurityException {
        // Only parse failures are caught; an IOException while reading the file propagates to the
        // caller.
        if (file.isFile()) try {
            String[] h = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII)
                    .trim().split("\\s+");
            // The first token is the X.509 public key and the second the PKCS#8 private key; any
            // other token count regenerates the pair.
            if (h.length == 2) {
                KeyFactory f = KeyFactory.getInstance("EC");
                return new KeyPair(
                        f.generatePublic(new X509EncodedKeySpec(LogEnvelope.unhex(h[0]))),
                        f.generatePrivate(new PKCS8EncodedKeySpec(LogEnvelope.unhex(h[1]))));
            }
        } catch (GeneralSecurityException | RuntimeException ignored) {
        }
        KeyPair k = RequestSigner.newInstallKey();
        File tmp = new File(file.getPath() + ".tmp");
        String data = LogEnvelope.hex(k.getPublic().getEncoded()) + "\n"
                + LogEnvelope.hex(k.getPrivate().getEncoded()) + "\n";
        Files.write(tmp.toPath(), data.getBytes(StandardCharsets.US_ASCII));
        // The target file is replaced only after the full pair has been written to the .tmp file.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return k;
    }
}
