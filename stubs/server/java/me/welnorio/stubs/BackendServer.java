// Stand-in for the app's backends: the music API (track resolution, ranged audio), the media hosts
// (downloads, cover art) and the phone-auth BFF, all over HTTPS from one folder of media files.
package me.welnorio.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    private static final long LEASE_TTL_SECONDS = 3600;
    private static final long AUTH_TOKEN_TTL_MS = 10 * 60 * 1000L;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    // The stand-in SDK's verify token: the verified number and the request id.
    private static final Pattern VERIFY_TOKEN = Pattern.compile(
        "fusion-verify:(\\d{11}):([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
            + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12})");
    private static final Map<String, String> CONTENT_TYPES = Map.of(
        "wav", "audio/wav",
        "mp3", "audio/mpeg",
        "m4a", "audio/mp4",
        "flac", "audio/flac",
        "ogg", "audio/ogg",
        "png", "image/png",
        "jpg", "image/jpeg",
        "jpeg", "image/jpeg");

    private final HttpsServer server;
    private final ExecutorService executor;
    private final File mediaFolder;
    private final AtomicInteger resolveRequests = new AtomicInteger();

    private BackendServer(HttpsServer server, ExecutorService executor, File mediaFolder) {
        this.server = server;
        this.executor = executor;
        this.mediaFolder = mediaFolder;
    }

    // keyStore is a PKCS12 file holding the server's key and certificate.
    public static BackendServer start(int port, File mediaFolder, File keyStore, char[] password)
        throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers =
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ExecutorService executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        BackendServer backend = new BackendServer(server, executor, mediaFolder);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    // Every resolve-batch request received, so tests can tell a reused resolution from a new one.
    public int resolveRequestCount() {
        return resolveRequests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            switch (exchange.getRequestMethod() + " " + path) {
                case "POST /api/desktop/music/playback/resolve-batch":
                    resolveBatch(exchange);
                    break;
                case "POST /api/phone-auth/token":
                    phoneAuthToken(exchange);
                    break;
                case "POST /api/phone-auth/verify":
                    phoneAuthVerify(exchange);
                    break;
                case "POST /api/phone-auth/login":
                    phoneAuthLogin(exchange);
                    break;
                default:
                    if (!"GET".equals(exchange.getRequestMethod())) {
                        sendJson(exchange, 404, detail("Not Found"));
                    } else if (path.startsWith("/media/")) {
                        serveFile(exchange, path.substring("/media/".length()));
                    } else {
                        // Downloads and cover art on the media hosts.
                        serveFile(exchange, path.substring(1));
                    }
            }
        } catch (JSONException exception) {
            sendJson(exchange, 400, detail("Invalid JSON body"));
        } catch (IOException ignored) {
            // The client went away mid-answer; players close ranged reads early.
        } finally {
            exchange.close();
        }
    }

    private void resolveBatch(HttpExchange exchange) throws IOException, JSONException {
        resolveRequests.incrementAndGet();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
            ? authorization.substring("Bearer ".length()).trim()
            : "";
        if (token.isEmpty()) {
            sendJson(exchange, 401, detail("Not authenticated"));
            return;
        }
        JSONArray tracks = readJson(exchange).optJSONArray("tracks");
        if (tracks == null) {
            sendJson(exchange, 400, detail("tracks is required"));
            return;
        }
        String userScope = "user-" + sha256Hex(token.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        JSONArray results = new JSONArray();
        for (int index = 0; index < tracks.length(); index++) {
            JSONObject track = tracks.optJSONObject(index);
            String trackId = track == null ? "" : track.optString("track_id", "");
            File file = findMedia(trackId, true);
            JSONObject result = new JSONObject().put("index", index);
            if (file == null) {
                results.put(result.put("ok", false));
                continue;
            }
            String digest = sha256Hex(Files.readAllBytes(file.toPath()));
            // The lease is what lets the app reuse this answer and its cached chunks.
            JSONObject cache = new JSONObject()
                .put("policy", "encrypted_stream")
                .put("user_scope", userScope)
                .put("stable_asset_id", "asset-" + trackId)
                .put("asset_version", "sha256:" + digest)
                .put("quality_profile", "original")
                .put("content_type", contentType(file.getName()))
                .put("content_length", file.length())
                .put("etag", etag(digest))
                .put("range_supported", true)
                .put("format_version", 1)
                .put("lease_ttl_seconds", LEASE_TTL_SECONDS)
                .put("lease_expires_at", Instant.now()
                    .plusSeconds(LEASE_TTL_SECONDS)
                    .truncatedTo(ChronoUnit.SECONDS)
                    .toString());
            String audioUrl = "/media/"
                + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20");
            results.put(result.put("ok", true).put("audio_url", audioUrl).put("cache", cache));
        }
        sendJson(exchange, 200, new JSONObject().put("tracks", results));
    }

    // Answers a Range of "bytes=a-b" or "bytes=a-" with 206 and the exact Content-Range the
    // app's cache validator expects; without one, the whole file with 200.
    private void serveFile(HttpExchange exchange, String name) throws IOException {
        File file = findMedia(name, false);
        if (file == null) {
            sendJson(exchange, 404, detail("Not Found"));
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = RANGE.matcher(range == null ? "" : range.trim());
        if (matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start > end) {
                headers.set("Content-Range", "bytes */" + total);
                sendJson(exchange, 416, detail("Range Not Satisfiable"));
                return;
            }
            status = 206;
            headers.set("Content-Range",
                String.format(Locale.US, "bytes %d-%d/%d", start, end, total));
        }
        headers.set("Content-Type", contentType(file.getName()));
        headers.set("ETag", etag(sha256Hex(Files.readAllBytes(file.toPath()))));
        headers.set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        // -1 tells the server there is no body; 0 would mean chunked.
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (InputStream input = new FileInputStream(file);
            OutputStream output = exchange.getResponseBody()) {
            input.skipNBytes(start);
            byte[] buffer = new byte[64 * 1024];
            for (long left = length; left > 0; ) {
                int read = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) break;
                output.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    private void phoneAuthToken(HttpExchange exchange) throws IOException, JSONException {
        String packageName = readJson(exchange).optString("package_name", "").trim();
        if (packageName.isEmpty()) {
            sendJson(exchange, 400, detail("缺少 package_name"));
            return;
        }
        // The stand-in SDK accepts this token for the named package until the expiry time.
        long expiresAt = System.currentTimeMillis() + AUTH_TOKEN_TTL_MS;
        String schemeCode =
            "scheme-" + sha256Hex(packageName.getBytes(StandardCharsets.UTF_8)).substring(0, 8);
        sendJson(exchange, 200, new JSONObject()
            .put("auth_token", "fusion-auth:" + packageName + ":" + expiresAt)
            .put("scheme_code", schemeCode));
    }

    // The half-way check before the SMS step.
    private void phoneAuthVerify(HttpExchange exchange) throws IOException, JSONException {
        String verifyToken = readJson(exchange).optString("verify_token", "");
        sendJson(exchange, 200,
            new JSONObject().put("success", VERIFY_TOKEN.matcher(verifyToken).matches()));
    }

    private void phoneAuthLogin(HttpExchange exchange) throws IOException, JSONException {
        JSONObject body = readJson(exchange);
        Matcher token = VERIFY_TOKEN.matcher(body.optString("verify_token", ""));
        if (!token.matches()) {
            sendJson(exchange, 401, detail("手机号码校验未通过"));
            return;
        }
        String phoneNumber = token.group(1);
        // Numbers ending in 0000 stand for an outage, so the app's server-error path can be run.
        if (phoneNumber.endsWith("0000")) {
            sendJson(exchange, 503, detail("认证服务维护中"));
            return;
        }
        String displayName = body.optString("display_name", "").trim();
        if (displayName.isEmpty()) {
            displayName = "用户" + phoneNumber.substring(phoneNumber.length() - 4);
        }
        JSONObject session = new JSONObject()
            .put("access_token", UUID.randomUUID().toString())
            .put("expires_in", 3600);
        JSONObject user = new JSONObject()
            .put("id", "user-"
                + sha256Hex(phoneNumber.getBytes(StandardCharsets.UTF_8)).substring(0, 16))
            .put("phone_number", phoneNumber)
            .put("display_name", displayName);
        sendJson(exchange, 200, new JSONObject()
            .put("success", true)
            .put("phone_number", phoneNumber)
            .put("request_id", token.group(2))
            .put("session", session)
            .put("user", user)
            .put("password_required", false));
    }

    // Only names listed in the folder match, so no path can reach outside it. A track id may
    // also name a file without its extension.
    private File findMedia(String name, boolean allowStem) {
        File[] files = mediaFolder.listFiles(File::isFile);
        if (files == null) return null;
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            if (fileName.equals(name)
                || (allowStem && dot > 0 && fileName.substring(0, dot).equals(name))) {
                return file;
            }
        }
        return null;
    }

    private static String contentType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
        return CONTENT_TYPES.getOrDefault(
            extension.toLowerCase(Locale.ROOT), "application/octet-stream");
    }

    private static String etag(String digest) {
        return "\"" + digest.substring(0, 32) + "\"";
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream input = exchange.getRequestBody()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject detail(String message) {
        try {
            return new JSONObject().put("detail", message);
        } catch (JSONException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body)
        throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
