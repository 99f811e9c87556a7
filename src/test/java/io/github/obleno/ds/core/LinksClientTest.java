package io.github.obleno.ds.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class LinksClientTest {
    static final String BASE = "https://links.test";
    static final String PATH = "/v1/links";
    static final long NOW = 1_800_000_000L;

    /** The list as the service serves it: GETs answered from this map. */
    final Map<String, byte[]> served = new HashMap<>();
    final Map<String, String> kept = new HashMap<>();
    final KeyPair key = keys();

    public static KeyPair keys() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A PNG-headed image as ImageVerifier sniffs it. */
    static byte[] png(int seed) {
        byte[] d = new byte[64];
        byte[] magic = {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10};
        System.arraycopy(magic, 0, d, 0, 8);
        d[40] = (byte) seed;
        return d;
    }

    static String link(String id, String url, byte[] img, String hash) {
        String l = "link " + id + "\t" + id + " name\t" + url;
        return img == null ? l : l + "\t/img/" + id + "\t" + hash + "\t" + img.length + "\timage/png";
    }

    public static String signed(KeyPair k, String app, long expires, String... links) throws Exception {
        String body = "links1\napp " + app + "\nexpires " + expires + "\n" + String.join("\n", links) + "\n";
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(k.getPrivate());
        s.update(body.getBytes(StandardCharsets.UTF_8));
        return body + "sig " + Base64.getEncoder().encodeToString(s.sign()) + "\n";
    }

    void serve(String doc) {
        served.put(BASE + PATH + "?app=cod2", doc.getBytes(StandardCharsets.UTF_8));
    }

    LinksClient client(long now) {
        LinksClient.Transport t = url -> {
            byte[] b = served.get(url);
            if (b == null) throw new IOException("404 " + url);
            return b;
        };
        LinksClient.Store s = new LinksClient.Store() {
            @Override
            public String get(String k) {
                return kept.get(k);
            }

            @Override
            public void put(String k, String v) {
                kept.put(k, v);
            }
        };
        List<LinkSpec> defaults = Collections.singletonList(new LinkSpec("builtin", "Built-in", "https://youtu.be/b", null));
        return new LinksClient(t, s, List.of(Base64.getEncoder().encodeToString(key.getPublic().getEncoded())),
                "cod2", BASE, PATH, defaults, () -> now);
    }

    static List<String> ids(LinksClient.Snapshot s) {
        List<String> out = new ArrayList<>();
        for (LinkSpec l : s.links) out.add(l.id);
        return out;
    }

    @Test
    public void verifiedListIsKeptForTheNextStartUntilItExpires() throws Exception {
        byte[] img = png(1);
        served.put(BASE + "/img/a", img);
        serve(signed(key, "cod2", NOW + 60, link("a", "https://www.youtube.com/@a", img, ImageVerifier.sha256(img)),
                link("b", "https://youtu.be/b", null, null)));
        assertEquals(List.of("builtin"), ids(client(NOW).cached()));

        LinksClient.Snapshot s = client(NOW).refresh();
        assertTrue(s.remote);
        assertEquals(List.of("a", "b"), ids(s));
        assertArrayEquals(img, s.images.get("a"));

        served.clear();
        LinksClient.Snapshot next = client(NOW + 30).cached();
        assertFalse(next.remote);
        assertEquals(List.of("a", "b"), ids(next));
        assertArrayEquals(img, next.images.get("a"));
        assertEquals(List.of("builtin"), ids(client(NOW + 61).cached()));
    }

    @Test
    public void refusedListLeavesWhatWasThere() throws Exception {
        String good = signed(key, "cod2", NOW + 60, link("a", "https://www.youtube.com/@a", null, null));
        serve(good);
        assertTrue(client(NOW).refresh().remote);
        Map<String, String> before = new HashMap<>(kept);

        String[] refused = {
                good.replace("@a", "@x"),                                                   // signature no longer matches
                signed(keys(), "cod2", NOW + 60, link("x", "https://youtu.be/x", null, null)), // key not in the build
                signed(key, "other", NOW + 60, link("x", "https://youtu.be/x", null, null)),   // list for another app
                signed(key, "cod2", NOW - 1, link("x", "https://youtu.be/x", null, null)),     // expired
                signed(key, "cod2", NOW + 60, link("x", "https://evil.test/x", null, null)),   // LinkPolicy refuses the only link
        };
        for (String doc : refused) {
            serve(doc);
            LinksClient.Snapshot s = client(NOW).refresh();
            assertFalse(doc, s.remote);
            assertEquals(doc, List.of("a"), ids(s));
            assertEquals(before, kept);
        }
        served.clear();
        assertEquals(List.of("a"), ids(client(NOW).refresh()));
    }

    @Test
    public void refusedLinkAndImageWithOtherHashAreDropped() throws Exception {
        byte[] img = png(2);
        served.put(BASE + "/img/a", img);
        serve(signed(key, "cod2", NOW + 60,
                link("a", "https://www.youtube.com/@a", img, ImageVerifier.sha256(png(3))),
                link("x", "http://www.youtube.com/@x", null, null),
                link("b", "https://youtu.be/b", null, null)));
        LinksClient.Snapshot s = client(NOW).refresh();
        assertTrue(s.remote);
        assertEquals(List.of("a", "b"), ids(s));
        assertTrue(s.images.isEmpty());
        assertTrue(client(NOW).cached().images.isEmpty());
    }
}
