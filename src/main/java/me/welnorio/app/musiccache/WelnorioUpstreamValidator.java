/*
 * Decides whether a ranged upstream response may be cached by checking the requested byte range
 * against Content-Range, the declared length, the media type and the entity tag; firstHeader and
 * stripQuotes normalize header values first.
 */
package me.welnorio.app.musiccache;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class WelnorioUpstreamValidator {
    private WelnorioUpstreamValidator() {
    }

    static boolean canCache(
        Map<String, List<String>> headers,
        long start,
        long end,
        long totalLength,
        long contentLength,
        String expectedContentType,
        String expectedEtag) {
        // Requires 0 <= start <= end < totalLength.
        if (start < 0 || end < start || totalLength <= end) {
            return false;
        }
        // The range is inclusive, so bytes 0-99 need contentLength 100.
        if (contentLength != end - start + 1) return false;
        String acceptedRange = String.format(
            Locale.US,
            "bytes %d-%d/%d",
            start,
            end,
            totalLength);
        String receivedRange = firstHeader(headers, "Content-Range");
        // Exact match: "bytes 0-99/1000" passes only for start 0, end 99, total 1000; a missing
        // header gives "" and fails.
        if (!acceptedRange.equals(receivedRange)) return false;
        String receivedType = firstHeader(headers, "Content-Type");
        // Parameters such as "; charset=utf-8" are dropped before comparing.
        int semicolon = receivedType.indexOf(';');
        if (semicolon >= 0) {
            receivedType = receivedType.substring(0, semicolon);
        }
        if (!expectedContentType.equalsIgnoreCase(receivedType.trim())) {
            return false;
        }
        String receivedEtag = firstHeader(headers, "ETag");
        // An empty expected ETag skips the check; otherwise W/"abc" matches "abc".
        return expectedEtag == null || expectedEtag.isEmpty() ||
            stripQuotes(expectedEtag).equals(stripQuotes(receivedEtag));
    }

    private static String firstHeader(
        Map<String, List<String>> headers,
        String name) {
        if (headers == null) return "";
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Only the first case-insensitively matching key and its first value count.
            if (!name.equalsIgnoreCase(entry.getKey())) continue;
            List<String> values = entry.getValue();
            return values == null || values.isEmpty() ||
                values.get(0) == null
                ? ""
                : values.get(0).trim();
        }
        return "";
    }

    private static String stripQuotes(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.startsWith("W/")) {
            normalized = normalized.substring(2).trim();
        }
        return normalized.length() >= 2 &&
            normalized.startsWith("\"") &&
            normalized.endsWith("\"")
            ? normalized.substring(1, normalized.length() - 1)
            : normalized;
    }

}
