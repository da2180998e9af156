package me.welnorio.app.musiccache;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WelnorioPlaybackResolver {
    private static final String API_BASE = "https://api.music-service.example";
    private static final int MAX_BATCH_SIZE = 100;
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;
    private static final long REUSE_MARGIN_MS = 5 * 60 * 1000L;

    private final Map<String, CachedResolution> memory =
        new HashMap<>();
    private String authenticationContext = "";
    private long authenticationGeneration;

    public synchronized void clear() {
        memory.clear();
        authenticationContext = "";
        authenticationGeneration += 1;
    }

    public JSONArray resolve(JSONArray tracks, String bearerToken) {
        JSONArray safe = sanitize(tracks);
        if (bearerToken == null || bearerToken.isEmpty() ||
            bearerToken.length() > 32 * 1024 ||
            bearerToken.chars().anyMatch(Character::isWhitespace)) {
            return allTracksPlayable(safe) ? safe : null;
        }
        long requestGeneration =
            beginAuthenticationRequest(bearerToken);
        for (int start = 0; start < safe.length();
            start += MAX_BATCH_SIZE) {
            resolveBatch(
                safe,
                start,
                Math.min(safe.length(), start + MAX_BATCH_SIZE),
                bearerToken,
                requestGeneration
            );
        }
        return isRequestCurrent(requestGeneration) &&
            allTracksPlayable(safe)
            ? safe : null;
    }

    synchronized boolean bindAuthenticationContext(String bearerToken) {
        String nextContext = tokenFingerprint(bearerToken);
        if (nextContext.equals(authenticationContext)) return false;
        memory.clear();
        authenticationContext = nextContext;
        authenticationGeneration += 1;
        return true;
    }

    synchronized long beginAuthenticationRequest(String bearerToken) {
        bindAuthenticationContext(bearerToken);
        return authenticationGeneration;
    }

    synchronized boolean isRequestCurrent(long generation) {
        return generation == authenticationGeneration &&
            !authenticationContext.isEmpty();
    }

    private void resolveBatch(
        JSONArray tracks,
        int start,
        int end,
        String bearerToken,
        long requestGeneration
    ) {
        if (!isRequestCurrent(requestGeneration)) return;
        JSONArray request = new JSONArray();
        Map<Integer, Integer> requestIndexes = new HashMap<>();
        long nowMs = SystemClock.elapsedRealtime();
        for (int index = start; index < end; index += 1) {
            JSONObject track = tracks.optJSONObject(index);
            if (track == null) continue;
            String key = stableKey(track);
            CachedResolution cached;
            synchronized (this) {
                cached = isRequestCurrent(requestGeneration)
                    ? memory.get(key)
                    : null;
            }
            if (cached != null && cached.reuseUntilMs > nowMs) {
                apply(track, cached.value);
                continue;
            }
            JSONObject item = new JSONObject();
            put(item, "track_id", track.optString("id", ""));
            put(item, "vault_item_id", track.optString("vaultItemId", ""));
            put(item, "library_id", track.optString("libraryId", ""));
            requestIndexes.put(request.length(), index);
            request.put(item);
        }
        if (request.length() == 0) return;
        JSONObject envelope = new JSONObject();
        put(envelope, "tracks", request);
        JSONObject response;
        try {
            response = postJson(
                "/api/desktop/music/playback/resolve-batch",
                envelope,
                bearerToken
            );
        } catch (IOException exception) {
            // Leave the batch unresolved when the request fails.
            return;
        }
        if (!isRequestCurrent(requestGeneration)) return;
        JSONArray results = response.optJSONArray("tracks");
        if (results == null) return;
        for (int resultIndex = 0; resultIndex < results.length(); resultIndex += 1) {
            JSONObject result = results.optJSONObject(resultIndex);
            if (result == null || !result.optBoolean("ok", false)) continue;
            Integer originalIndex = requestIndexes.get(result.optInt("index", -1));
            if (originalIndex == null) continue;
            JSONObject track = tracks.optJSONObject(originalIndex);
            if (track == null) continue;
            JSONObject normalized = normalizeResolution(result);
            apply(track, normalized);
            JSONObject nativeCache =
                normalized.optJSONObject("_nativeCache");
            long reuseUntil = nativeCache == null
                ? 0
                : parseLeaseDeadline(nativeCache) - REUSE_MARGIN_MS;
            if (reuseUntil > nowMs) {
                synchronized (this) {
                    if (isRequestCurrent(requestGeneration)) {
                        memory.put(
                            stableKey(track),
                            new CachedResolution(
                                normalized,
                                reuseUntil
                            )
                        );
                    }
                }
            }
        }
    }

    private static JSONArray sanitize(JSONArray tracks) {
        JSONArray output = new JSONArray();
        if (tracks == null) return output;
        for (int index = 0; index < tracks.length(); index += 1) {
            JSONObject track = tracks.optJSONObject(index);
            if (track == null) continue;
            try {
                JSONObject copy = new JSONObject(track.toString());
                copy.remove("cache");
                copy.remove("_nativeCache");
                output.put(copy);
            } catch (Exception ignored) {
            }
        }
        return output;
    }

    static boolean allTracksPlayable(JSONArray tracks) {
        if (tracks == null || tracks.length() == 0) return false;
        String[] urls = new String[tracks.length()];
        for (int index = 0; index < tracks.length(); index += 1) {
            JSONObject track = tracks.optJSONObject(index);
            urls[index] = track == null
                ? ""
                : track.optString("audioUrl", "");
        }
        return allAudioUrlsPresent(urls);
    }

    static boolean allAudioUrlsPresent(String[] audioUrls) {
        if (audioUrls == null || audioUrls.length == 0) return false;
        for (String audioUrl : audioUrls) {
            if (audioUrl == null || audioUrl.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject normalizeResolution(JSONObject result) {
        JSONObject output = new JSONObject();
        put(output, "audioUrl", absoluteUrl(result.optString("audio_url", "")));
        put(output, "aiFileMarked", result.optBoolean("ai_file_marked", false));
        double skipTail = result.has("ai_skip_tail_seconds") &&
            !result.isNull("ai_skip_tail_seconds")
            ? result.optDouble("ai_skip_tail_seconds", 0)
            : result.optBoolean("ai_file_marked", false) ? 5 : 0;
        put(output, "aiSkipTailSeconds", Math.max(0, skipTail));
        JSONObject server = result.optJSONObject("cache");
        if (server != null && "encrypted_stream".equals(server.optString("policy"))) {
            JSONObject nativeCache = new JSONObject();
            put(nativeCache, "policy", "encrypted_stream");
            put(nativeCache, "userScope", server.optString("user_scope", ""));
            put(nativeCache, "stableAssetId", server.optString("stable_asset_id", ""));
            put(nativeCache, "assetVersion", server.optString("asset_version", ""));
            put(nativeCache, "qualityProfile", server.optString("quality_profile", "original"));
            put(nativeCache, "contentType", server.optString("content_type", ""));
            put(nativeCache, "contentLength", server.optLong("content_length", 0));
            put(nativeCache, "etag", server.optString("etag", ""));
            put(nativeCache, "rangeSupported", server.optBoolean("range_supported", false));
            put(nativeCache, "formatVersion", server.optInt("format_version", 0));
            put(nativeCache, "leaseTtlSeconds", server.optInt("lease_ttl_seconds", 0));
            put(nativeCache, "leaseExpiresAt", server.optString("lease_expires_at", ""));
            if (WelnorioCacheDescriptor.parseTrusted(nativeCache.toString()) != null) {
                put(output, "_nativeCache", nativeCache);
            }
        }
        return output;
    }

    private static void apply(JSONObject track, JSONObject resolution) {
        String audioUrl = resolution.optString("audioUrl", "");
        if (!audioUrl.isEmpty()) put(track, "audioUrl", audioUrl);
        put(track, "aiFileMarked", resolution.optBoolean("aiFileMarked", false));
        put(track, "aiSkipTailSeconds", resolution.optDouble("aiSkipTailSeconds", 0));
        JSONObject cache = resolution.optJSONObject("_nativeCache");
        if (cache != null) {
            put(track, "_nativeCache", cache);
        } else {
            track.remove("_nativeCache");
        }
    }

    private static JSONObject postJson(
        String path,
        JSONObject body,
        String bearerToken
    ) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection)
                new URL(API_BASE + path).openConnection();
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty(
            "Authorization",
            "Bearer " + bearerToken
        );
        connection.setRequestProperty(
            "Content-Type",
            "application/json"
        );
        connection.setRequestProperty("Accept", "application/json");
        byte[] payload =
            body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(payload.length);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(payload);
        }
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("resolver unavailable");
        }
        try (InputStream in = connection.getInputStream()) {
            byte[] bytes = readLimited(in);
            return new JSONObject(
                new String(bytes, StandardCharsets.UTF_8)
            );
        } catch (Exception exception) {
            throw new IOException("resolver response invalid", exception);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readLimited(InputStream input)
        throws IOException {
        ByteArrayOutputStream output =
            new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            total += read;
            if (total > MAX_RESPONSE_BYTES) {
                throw new IOException("resolver response too large");
            }
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static String stableKey(JSONObject track) {
        return track.optString("libraryId", "") + "\u0000" +
            track.optString("vaultItemId", "") + "\u0000" +
            track.optString("id", "");
    }

    private static String tokenFingerprint(String bearerToken) {
        try {
            byte[] digest = MessageDigest
                .getInstance("SHA-256")
                .digest(
                    bearerToken.getBytes(StandardCharsets.UTF_8)
                );
            StringBuilder output = new StringBuilder(
                digest.length * 2
            );
            for (byte value : digest) {
                output.append(
                    String.format(Locale.US, "%02x", value & 0xff)
                );
            }
            return output.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(
                "SHA-256 unavailable",
                exception
            );
        }
    }

    private static String absoluteUrl(String audioUrl) {
        if (audioUrl == null || audioUrl.isEmpty()) return "";
        if (audioUrl.startsWith("/")) return API_BASE + audioUrl;
        return audioUrl.startsWith("https://") ? audioUrl : "";
    }

    private static long parseLeaseDeadline(JSONObject cache) {
        WelnorioCacheDescriptor descriptor =
            WelnorioCacheDescriptor.parseTrusted(cache.toString());
        return descriptor == null
            ? 0
            : descriptor.leaseDeadlineElapsedRealtimeMs;
    }

    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (Exception ignored) {
        }
    }

    private static final class CachedResolution {
        final JSONObject value;
        final long reuseUntilMs;

        CachedResolution(JSONObject value, long reuseUntilMs) {
            this.value = value;
            this.reuseUntilMs = reuseUntilMs;
        }
    }
}
