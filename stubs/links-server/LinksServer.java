// Stand-in for the online links service that io.github.obleno.ds.core.LinksClient fetches the
// signed channel list from (GET <LINKS_URL>/functions/v1/links/v1/links?app=<app>, plus the
// images the list names). JDK only, run from source:
//   java stubs/links-server/LinksServer.java <port> <links file> [state dir]
// It binds loopback only. On first start it makes, with keytool, a self-signed TLS certificate
// (localhost, 127.0.0.1, ::1) and a P-256 signing key in the state dir (default
// <java.io.tmpdir>/links-server) and keeps them for later starts. It prints the trust store and
// certificate the app's run must trust and the public key to give as LINKS_PUBLIC_KEYS.
// Each request reads the links file anew and signs what it holds at that time.
//
// Links file: one link a line, "id|name|url|image file" (the image is optional, its path
// relative to the links file; png, jpeg or webp). Blank lines and lines starting with # are
// skipped. The document served is the format LinksClient's class comment defines.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LinksServer {
    static final String LIST_PATH = "/functions/v1/links/v1/links";
    static final String IMAGE_PATH = "/functions/v1/links/v1/images/";
    static final char[] PASS = "changeit".toCharArray();
    static final long VALID_S = 7L * 24 * 3600;

    static File linksFile;
    static PrivateKey signKey;

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java LinksServer.java <port> <links file> [state dir]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        linksFile = new File(args[1]).getAbsoluteFile();
        File dir = new File(args.length > 2 ? args[2] : System.getProperty("java.io.tmpdir") + "/links-server");
        dir.mkdirs();

        File tls = new File(dir, "tls.p12");
        File sign = new File(dir, "sign.p12");
        if (!tls.isFile()) keytool(tls, "tls", "CN=localhost", "SAN=dns:localhost,ip:127.0.0.1,ip:::1");
        if (!sign.isFile()) keytool(sign, "sign", "CN=links list signer", null);

        KeyStore tlsStore = load(tls);
        Certificate cert = tlsStore.getCertificate("tls");
        File trust = new File(dir, "trust.p12");
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("links-server", cert);
        try (FileOutputStream out = new FileOutputStream(trust)) {
            trustStore.store(out, PASS);
        }
        File pem = new File(dir, "tls-cert.pem");
        Files.writeString(pem.toPath(), "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n");

        KeyStore signStore = load(sign);
        signKey = (PrivateKey) signStore.getKey("sign", PASS);
        String publicKey = Base64.getEncoder().encodeToString(signStore.getCertificate("sign").getPublicKey().getEncoded());

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(tlsStore, PASS);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", LinksServer::handle);
        server.start();

        String host = InetAddress.getLoopbackAddress().getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        System.out.println("links server on https://" + host + ":" + port + " serving " + linksFile);
        System.out.println("trust store (PKCS12, password changeit): " + trust);
        System.out.println("certificate (PEM): " + pem);
        System.out.println("LINKS_URL=https://" + host + ":" + port);
        System.out.println("LINKS_PUBLIC_KEYS=" + publicKey);
    }

    static void keytool(File store, String alias, String dname, String san) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", dname, "-validity", "3650", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS)));
        if (san != null) cmd.addAll(List.of("-ext", san));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("keytool failed for " + store);
    }

    static KeyStore load(File f) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(f)) {
            ks.load(in, PASS);
        }
        return ks;
    }

    static void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        int status;
        byte[] body;
        String type = "text/plain; charset=utf-8";
        try {
            if (!"GET".equals(x.getRequestMethod())) {
                status = 405;
                body = "GET only\n".getBytes(StandardCharsets.UTF_8);
            } else if (LIST_PATH.equals(path)) {
                String app = query(x.getRequestURI().getRawQuery(), "app");
                if (app == null || !app.matches("[A-Za-z0-9_-]{1,32}")) {
                    status = 400;
                    body = "app missing or malformed\n".getBytes(StandardCharsets.UTF_8);
                } else {
                    status = 200;
                    body = list(app).getBytes(StandardCharsets.UTF_8);
                }
            } else if (path.startsWith(IMAGE_PATH) && image(path.substring(IMAGE_PATH.length())) != null) {
                status = 200;
                body = Files.readAllBytes(image(path.substring(IMAGE_PATH.length())).toPath());
                type = sniff(body);
            } else {
                status = 404;
                body = "not found\n".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            body = (e + "\n").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + status + " (" + body.length + " bytes)");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    static String query(String raw, String name) {
        if (raw == null) return null;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    /** The links file's lines as [id, name, url, image file or ""]. */
    static List<String[]> entries() throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(linksFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length < 3 || line.indexOf('\t') >= 0) {
                System.err.println("skipped line: " + line);
                continue;
            }
            out.add(new String[]{f[0].strip(), f[1].strip(), f[2].strip(), f.length > 3 ? f[3].strip() : ""});
        }
        return out;
    }

    /** The image file of the link with this id, or null. */
    static File image(String id) throws IOException {
        for (String[] e : entries()) {
            if (e[0].equals(id) && !e[3].isEmpty()) {
                File f = new File(linksFile.getParentFile(), e[3]);
                return f.isFile() ? f : null;
            }
        }
        return null;
    }

    static String list(String app) throws Exception {
        StringBuilder doc = new StringBuilder("links1\napp ").append(app)
                .append("\nexpires ").append(System.currentTimeMillis() / 1000L + VALID_S).append('\n');
        for (String[] e : entries()) {
            doc.append("link ").append(e[0]).append('\t').append(e[1]).append('\t').append(e[2]);
            File img = e[3].isEmpty() ? null : image(e[0]);
            if (img != null) {
                byte[] data = Files.readAllBytes(img.toPath());
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
                doc.append('\t').append(IMAGE_PATH).append(e[0]).append('\t').append(hex)
                        .append('\t').append(data.length).append('\t').append(sniff(data));
            } else if (!e[3].isEmpty()) {
                System.err.println("no image file " + e[3] + " for " + e[0]);
            }
            doc.append('\n');
        }
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(signKey);
        s.update(doc.toString().getBytes(StandardCharsets.UTF_8));
        return doc.append("sig ").append(Base64.getEncoder().encodeToString(s.sign())).append('\n').toString();
    }

    static String sniff(byte[] d) {
        if (d.length > 8 && (d[0] & 0xFF) == 137 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 3 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (d.length > 12 && d[0] == 'R' && d[1] == 'I' && d[8] == 'W' && d[9] == 'E') return "image/webp";
        return "application/octet-stream";
    }
}
