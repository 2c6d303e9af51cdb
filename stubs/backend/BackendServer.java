/*
 * Stand-in for the app's backend, for runs and tests on this machine: a small HTTP server on
 * localhost. It is not the real server; it answers only what the app calls.
 *   GET  /mobile-h5/version.json          the package last published from the H5 folder
 *   GET  /mobile-h5/h5-<version>.zip      that package's zip
 *   POST /api/infra/client-error-log/create  takes one client error report, answers {"code":0}
 *   GET  /files/<path>                    a file from the files folder (file.open / file.preview)
 *   GET  /redirect/<n>/<path>             n redirects, then /files/<path>
 * Point the app at it with the H5 update base = baseUrl + "/mobile-h5" and the API base =
 * baseUrl + "/api".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class BackendServer {
    /** PKCS#8 PEM private key matching the app's assets/h5_update_public.pem, relative to the project root. */
    public static final String PRIVATE_KEY = "stubs/backend/h5_update_private.pem";

    public final File h5Folder;
    public final File filesFolder;
    /** Bodies of the client error reports received, in arrival order. */
    public final List<String> errorLogs = new CopyOnWriteArrayList<>();
    /** Served as version.json; null until publish. Tests may replace it (e.g. a wrong sha256). */
    public volatile String versionJson;
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private HttpServer server;
    private String baseUrl;

    /** h5Folder: the H5 files packed by publish; filesFolder: files served under /files/. */
    public BackendServer(File h5Folder, File filesFolder) {
        this.h5Folder = h5Folder;
        this.filesFolder = filesFolder;
    }

    /** Listens on a free port of 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Zips the H5 folder as the given version, signs the zip's sha256 hex with the private key and
     * makes the new version.json current. A non-null disableReason publishes disableOffline=true;
     * null minAppVersion, disableReason and extra are left out. Returns the version.json text.
     */
    public String publish(String version, String minAppVersion, String disableReason, String extra) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, h5Folder, "");
        }
        byte[] zipBytes = bytes.toByteArray();
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(zipBytes)) {
            sha256.append(String.format("%02x", b));
        }
        String pem = new String(Files.readAllBytes(new File(PRIVATE_KEY).toPath()), StandardCharsets.UTF_8);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(sha256.toString().getBytes(StandardCharsets.UTF_8));
        String name = "h5-" + version + ".zip";
        zips.put(name, zipBytes);
        versionJson = "{\"version\":" + quote(version)
                + ",\"url\":" + quote(baseUrl + "/mobile-h5/" + name)
                + ",\"sha256\":" + quote(sha256.toString())
                + ",\"signature\":" + quote(Base64.getEncoder().encodeToString(signer.sign()))
                + (minAppVersion != null ? ",\"minAppVersion\":" + quote(minAppVersion) : "")
                + ",\"disableOffline\":" + (disableReason != null)
                + (disableReason != null ? ",\"disableReason\":" + quote(disableReason) : "")
                + (extra != null ? ",\"extra\":" + quote(extra) : "") + "}";
        return versionJson;
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            throw new IOException("not a folder: " + folder);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                addToZip(zip, child, prefix + child.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + child.getName()));
                zip.write(Files.readAllBytes(child.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (method.equals("GET") && path.equals("/mobile-h5/version.json") && versionJson != null) {
                send(exchange, 200, "application/json; charset=utf-8", versionJson.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.startsWith("/mobile-h5/") && zips.containsKey(path.substring(11))) {
                send(exchange, 200, "application/zip", zips.get(path.substring(11)));
            } else if (method.equals("POST") && path.equals("/api/infra/client-error-log/create")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                boolean accepted = body.startsWith("{") && body.endsWith("}");
                if (accepted) {
                    errorLogs.add(body);
                }
                String reply = accepted ? "{\"code\":0,\"data\":true}" : "{\"code\":400,\"msg\":\"body is not a JSON object\"}";
                send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.matches("/redirect/[1-9][0-9]*/.+")) {
                // GET /redirect/<n>/<name>: n redirects (302), then /files/<name> (file.open tests)
                String[] parts = path.split("/", 4);
                int left = Integer.parseInt(parts[2]) - 1;
                exchange.getResponseHeaders().set("Location", left > 0 ? "/redirect/" + left + "/" + parts[3] : "/files/" + parts[3]);
                send(exchange, 302, "text/plain", new byte[0]);
            } else if (method.equals("GET") && path.startsWith("/files/")
                    && new File(filesFolder, path.substring(7)).isFile()) {
                File file = new File(filesFolder, path.substring(7));
                String type = URLConnection.guessContentTypeFromName(file.getName());
                send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
