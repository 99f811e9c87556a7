/*
 * Performs one GET: the URL is checked for https and the configured host before any connection,
 * the connection gets fixed timeouts with redirects and caches off, a non-2xx status throws, and
 * the body is read in 8 KiB chunks until the end or the cap. The connection is disconnected on
 * every path.
 */
package io.github.obleno.ds.android;

import io.github.obleno.ds.core.LinksClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Android side of {@link LinksClient.Transport}: a GET over https to one host only, TLS
 * verified by the platform, redirects not followed, bounded timeouts and a capped body.
 */
public final class HttpsTransport implements LinksClient.Transport {
    /** The largest body taken: a channel image may have 256 KiB, the list far less. */
    private static final int MAX_BODY = 262144;

    private final String apiHost;

    public HttpsTransport(String apiHost) {
        this.apiHost = apiHost;
    }

    @Override
    public byte[] get(String url) throws IOException {
        // A malformed URL throws MalformedURLException, which is an IOException.
        URL u = new URL(url);
        // Refused before openConnection, so no other scheme or host ever sees a socket.
        if (!"https".equals(u.getProtocol()) || !apiHost.equals(u.getHost())) {
            throw new IOException("https to " + apiHost + " only");
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // A 3xx answer is then not followed; it fails the status check below, so its target is
            // never contacted.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            int status = c.getResponseCode();
            // Only 200..299 pass; 204 returns an empty body, while 301 and 404 throw.
            if (status / 100 != 2) throw new IOException("HTTP " + status);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Checked after each chunk: a body of exactly MAX_BODY bytes is returned, one
                    // byte more throws.
                    if (out.size() > MAX_BODY) throw new IOException("body over " + MAX_BODY + " bytes");
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}
