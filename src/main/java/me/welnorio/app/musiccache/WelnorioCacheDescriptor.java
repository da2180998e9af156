package me.welnorio.app.musiccache;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cache terms of one resolved track, read from the _nativeCache JSON that
 * WelnorioPlaybackResolver writes and that reaches the data source as DataSpec.key.
 */
final class WelnorioCacheDescriptor {
    private static final Pattern INSTANT = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:\\d{2})");

    final String userScope;
    final String stableAssetId;
    final String assetVersion;
    final String qualityProfile;
    final String contentType;
    final long contentLength;
    final String etag;
    final long leaseDeadlineElapsedRealtimeMs;

    private WelnorioCacheDescriptor(JSONObject object, long leaseDeadlineElapsedRealtimeMs) {
        userScope = object.optString("userScope", "");
        stableAssetId = object.optString("stableAssetId", "");
        assetVersion = object.optString("assetVersion", "");
        qualityProfile = object.optString("qualityProfile", "");
        contentType = object.optString("contentType", "");
        contentLength = object.optLong("contentLength", 0);
        etag = object.optString("etag", "");
        this.leaseDeadlineElapsedRealtimeMs = leaseDeadlineElapsedRealtimeMs;
    }

    /**
     * Returns null when the JSON cannot back an encrypted cache entry: not encrypted_stream, a
     * blank key or content type, no content, another chunk format, or no lease still running.
     */
    static WelnorioCacheDescriptor parseTrusted(String json) {
        if (json == null) return null;
        JSONObject object;
        try {
            object = new JSONObject(json);
        } catch (JSONException exception) {
            return null;
        }
        if (!"encrypted_stream".equals(object.optString("policy"))
                || object.optInt("formatVersion", 0) != 1
                || object.optLong("contentLength", 0) <= 0) {
            return null;
        }
        for (String name : new String[] {"userScope", "stableAssetId", "assetVersion", "qualityProfile", "contentType"}) {
            if (object.optString(name, "").trim().isEmpty()) return null;
        }
        long deadline = leaseDeadline(object);
        return deadline > SystemClock.elapsedRealtime() ? new WelnorioCacheDescriptor(object, deadline) : null;
    }

    /** Plaintext bytes of a 1 MiB chunk: the last one is shorter, and 0 is outside the content. */
    int chunkPlaintextLength(int chunkIndex) {
        long start = (long) chunkIndex * WelnorioCacheCrypto.CHUNK_SIZE;
        if (chunkIndex < 0 || start >= contentLength) return 0;
        return (int) Math.min(WelnorioCacheCrypto.CHUNK_SIZE, contentLength - start);
    }

    /**
     * Moves the lease onto the elapsedRealtime clock, so later wall-clock changes do not extend it.
     * With both a TTL and an expiry time the earlier deadline wins; with neither the result is 0.
     */
    private static long leaseDeadline(JSONObject object) {
        long now = SystemClock.elapsedRealtime();
        long deadline = Long.MAX_VALUE;
        long ttlSeconds = object.optLong("leaseTtlSeconds", 0);
        if (ttlSeconds > 0) deadline = now + ttlSeconds * 1000L;
        String expiresAt = object.optString("leaseExpiresAt", "").trim();
        if (!expiresAt.isEmpty()) {
            try {
                deadline = Math.min(deadline, now + (parseInstantMs(expiresAt) - System.currentTimeMillis()));
            } catch (IllegalArgumentException exception) {
                return 0;
            }
        }
        return deadline == Long.MAX_VALUE ? 0 : deadline;
    }

    /**
     * Epoch milliseconds of an ISO-8601 instant such as 2030-01-01T08:00:00.250+08:00. Parsed by
     * hand because java.time needs API 26 and the app runs from API 23.
     */
    private static long parseInstantMs(String value) {
        Matcher matcher = INSTANT.matcher(value);
        if (!matcher.matches()) throw new IllegalArgumentException("lease expiry malformed");
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        // Not lenient, so a field out of range such as month 13 throws instead of rolling over.
        calendar.setLenient(false);
        calendar.set(number(matcher, 1), number(matcher, 2) - 1, number(matcher, 3),
                number(matcher, 4), number(matcher, 5), number(matcher, 6));
        String fraction = matcher.group(7);
        if (fraction != null) calendar.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));
        long epochMs = calendar.getTimeInMillis();
        String zone = matcher.group(8);
        if (zone.equals("Z")) return epochMs;
        // A local time at +08:00 is 8 hours ahead of UTC, so the offset is subtracted.
        long offsetMs = Integer.parseInt(zone.substring(1, 3)) * 3600000L + Integer.parseInt(zone.substring(4, 6)) * 60000L;
        return zone.charAt(0) == '+' ? epochMs - offsetMs : epochMs + offsetMs;
    }

    private static int number(Matcher matcher, int group) {
        return Integer.parseInt(matcher.group(group));
    }
}
