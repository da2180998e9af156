/*
 * Saves a file into the device's shared media storage from either a base64 string or an HTTPS
 * download, then reports where it landed. Both entry points first pass a storage-permission gate
 * that only applies on Android 9 and below. They then read their source on the bridge's background
 * executor and hand a stream to saveStream. saveStream picks the MediaStore route on Android 10+
 * or direct file writes on older versions. Every path ends in exactly one resolve or reject of the
 * call, and partial output is deleted when writing fails.
 */
package me.welnorio.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The alias "legacyStorage" is the key that requestPermissionForAlias and getPermissionState use
 * below, so the strings must stay identical.
 */
@CapacitorPlugin(
    name = "WelnorioFileSave",
    permissions = {
        @Permission(
            alias = "legacyStorage",
            strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE }
        )
    }
)
public class WelnorioFileSavePlugin extends Plugin {
    // Limits base64 characters, and is checked before decoding; 83,886,080 characters decode to at
    // most about 62.9 million bytes, well under the byte limit.
    private static final int MAX_ENCODED_BYTES = 80 * 1024 * 1024;
    // Byte limit enforced three times: on decoded data, on the declared Content-Length, and while
    // copying, since a server may send no length at all.
    private static final long MAX_DOWNLOAD_BYTES = 256L * 1024 * 1024;

    // When a permission request starts, this returns without settling the call; the call is
    // finished later in legacyStoragePermissionCallback.
    @PluginMethod
    public void save(PluginCall call) {
        if (needsLegacyStoragePermission(call, "legacyStoragePermissionCallback")) {
            return;
        }

        saveBase64(call);
    }

    @PluginMethod
    public void saveFromUrl(PluginCall call) {
        if (needsLegacyStoragePermission(call, "legacyStorageUrlPermissionCallback")) {
            return;
        }

        saveRemoteUrl(call);
    }

    // Capacitor finds this method by the name string passed to needsLegacyStoragePermission, so
    // renaming it breaks the permission flow.
    @PermissionCallback
    private void legacyStoragePermissionCallback(PluginCall call) {
        if (!hasLegacyStoragePermission()) {
            call.reject("需要存储权限才能在此 Android 版本保存媒体文件");
            return;
        }

        saveBase64(call);
    }

    @PermissionCallback
    private void legacyStorageUrlPermissionCallback(PluginCall call) {
        if (!hasLegacyStoragePermission()) {
            call.reject("需要存储权限才能在此 Android 版本保存媒体文件");
            return;
        }

        saveRemoteUrl(call);
    }

    private boolean needsLegacyStoragePermission(PluginCall call, String callbackName) {
        // Only API 28 and below are gated; from API 29 saveStream takes the MediaStore route and
        // the request is skipped.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && !hasLegacyStoragePermission()) {
            requestPermissionForAlias("legacyStorage", call, callbackName);
            return true;
        }
        return false;
    }

    private boolean hasLegacyStoragePermission() {
        // Reports true on API 29+, so the callbacks never reject there.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
            || getPermissionState("legacyStorage") == PermissionState.GRANTED;
    }

    private void saveBase64(PluginCall call) {
        // A missing key defaults to an empty string, which counts as blank and is rejected before
        // any background work starts.
        String base64 = call.getString("base64", "");
        if (base64.isBlank() || base64.length() > MAX_ENCODED_BYTES) {
            call.reject("下载文件为空或过大");
            return;
        }

        // Decoding and writing run off the calling thread, and the call is settled from inside
        // this task.
        getBridge().execute(() -> {
            try {
                // Malformed base64 makes decode throw IllegalArgumentException, which the catch
                // below turns into a rejection.
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                if (bytes.length == 0 || bytes.length > MAX_DOWNLOAD_BYTES) {
                    throw new IllegalArgumentException("下载文件为空或过大");
                }

                try (InputStream input = new ByteArrayInputStream(bytes)) {
                    // The exact decoded length is passed so copy can confirm every byte was
                    // written.
                    saveStream(
                        call,
                        input,
                        bytes.length,
                        mimeType(call, "application/octet-stream")
                    );
                }
            } catch (Exception error) {
                call.reject("媒体文件保存失败", error);
            }
        });
    }

    private void saveRemoteUrl(PluginCall call) {
        final URL url;
        try {
            // A missing url becomes an empty string, and new URL then throws, so it is rejected as
            // an invalid address.
            url = new URL(call.getString("url", "").trim());
            // Accepts only https, no user info, the default port or 443, and one of two fixed
            // hosts, compared in lower case; anything else gets the same rejection.
            if (!isTrustedDownloadUrl(url)) {
                throw new IllegalArgumentException("仅支持 HTTPS 下载地址");
            }
        } catch (Exception error) {
            call.reject("下载地址无效");
            return;
        }

        getBridge().execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(20_000);
                connection.setReadTimeout(90_000);
                // With redirects off, a 3xx reply falls outside the 2xx check and fails instead of
                // being followed to another host.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept", mimeType(call, "audio/*"));

                int status = connection.getResponseCode();
                if (status < 200 || status >= 300) {
                    throw new IllegalStateException("下载请求失败(" + status + ")");
                }

                // This is -1 when the header is absent; copy then still enforces the byte limit
                // but skips the completeness check.
                long contentLength = connection.getContentLengthLong();
                if (contentLength > MAX_DOWNLOAD_BYTES) {
                    throw new IllegalArgumentException("下载文件过大");
                }

                String contentType = connection.getContentType();
                String expectedMime = mimeType(call, "audio/mpeg");
                // Example: expected audio/mpeg with server audio/mp4 passes, server image/png
                // fails, and a missing header passes as octet-stream.
                if (!isCompatibleMediaMime(expectedMime, contentType)) {
                    throw new IllegalStateException("下载文件类型不匹配");
                }

                // The stored MIME type is the server's, with parameters removed. When the header
                // is missing, malformed or generic, the expected type is used instead, since the
                // music and pictures collections refuse a generic type.
                String storedMime = normalizeMimeType(contentType, expectedMime);
                if ("application/octet-stream".equals(storedMime)) {
                    storedMime = expectedMime;
                }
                try (InputStream input = connection.getInputStream()) {
                    saveStream(
                        call,
                        input,
                        contentLength,
                        storedMime
                    );
                }
            } catch (Exception error) {
                call.reject("媒体文件下载失败", error);
            } finally {
                if (connection != null) {
                    // Runs on success and on failure, releasing the connection after the stream is
                    // closed.
                    connection.disconnect();
                }
            }
        });
    }

    private void saveStream(
        PluginCall call,
        InputStream input,
        long length,
        String mimeType
    ) throws Exception {
        // Any value other than pictures or music, including a missing one, is stored under
        // downloads.
        String collection = normalizeCollection(call.getString("collection", "downloads"));
        // The default name is used only when fileName is absent; a given name, even an empty one,
        // is sanitized instead.
        String fileName = sanitizeFileName(
            call.getString("fileName", defaultFileName(collection, mimeType))
        );

        // MediaStore RELATIVE_PATH and IS_PENDING exist from API 29 (Q), which is why the split
        // sits here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveWithMediaStore(call, input, length, fileName, mimeType, collection);
        } else {
            saveLegacy(call, input, length, fileName, mimeType, collection);
        }
    }

    private void saveWithMediaStore(
        PluginCall call,
        InputStream input,
        long length,
        String fileName,
        String mimeType,
        String collection
    ) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        String relativePath = relativePath(collection);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // IS_PENDING 1 keeps the new entry hidden from other apps until it is cleared after the
        // bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // The collection picks the Images, Audio or Downloads table on the primary external
        // volume.
        Uri uri = resolver.insert(collectionUri(collection), values);
        if (uri == null) {
            throw new IllegalStateException("无法创建媒体文件");
        }

        try {
            try (OutputStream output = resolver.openOutputStream(uri, "w")) {
                if (output == null) {
                    throw new IllegalStateException("无法打开媒体文件");
                }
                // copy throws on empty, oversized or short data, which reaches the catch that
                // deletes the entry.
                copy(input, output, length);
            }

            ContentValues finish = new ContentValues();
            finish.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, finish, null, null);
            // MediaStore gives a taken name a free one, such as "song (1).mp3".
            try (Cursor saved = resolver.query(
                uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null)) {
                if (saved != null && saved.moveToFirst()) {
                    fileName = saved.getString(0);
                }
            }
            resolveSaved(call, relativePath + "/" + fileName, uri.toString());
        } catch (Exception error) {
            // Removes the half-written pending entry, then rethrows so the background task rejects
            // the call.
            resolver.delete(uri, null, null);
            throw error;
        }
    }

    private void saveLegacy(
        PluginCall call,
        InputStream input,
        long length,
        String fileName,
        String mimeType,
        String collection
    ) throws Exception {
        // Writes straight into the public folder's WELNORIO subfolder, the same place relativePath
        // uses on newer versions.
        File root = Environment.getExternalStoragePublicDirectory(legacyDirectory(collection));
        File directory = new File(root, "WELNORIO");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("无法创建保存目录");
        }

        // An existing file is never overwritten; a numbered name is chosen instead.
        File destination = uniqueDestination(directory, fileName);
        try {
            try (OutputStream output = new FileOutputStream(destination)) {
                copy(input, output, length);
            }

            // The scan runs asynchronously with no callback, so the call resolves without waiting
            // for indexing.
            MediaScannerConnection.scanFile(
                getContext(),
                new String[] { destination.getAbsolutePath() },
                new String[] { mimeType },
                null
            );
            resolveSaved(
                call,
                legacyDirectory(collection) + "/WELNORIO/" + destination.getName(),
                Uri.fromFile(destination).toString()
            );
        } catch (Exception error) {
            // Deletes the partial file so a failed save leaves nothing behind.
            if (destination.exists()) {
                destination.delete();
            }
            throw error;
        }
    }

    // Copies in 64 KiB chunks, checking the running total before each write, so at most the byte
    // limit is written. A non-positive expectedBytes (-1 for an unknown length) skips the size
    // match; expected 1000 with 900 read throws.
    private void copy(InputStream input, OutputStream output, long expectedBytes)
        throws Exception {
        byte[] buffer = new byte[64 * 1024];
        long writtenBytes = 0;
        int count;

        while ((count = input.read(buffer)) != -1) {
            writtenBytes += count;
            if (writtenBytes > MAX_DOWNLOAD_BYTES) {
                throw new IllegalArgumentException("下载文件过大");
            }
            output.write(buffer, 0, count);
        }
        output.flush();

        if (writtenBytes == 0) {
            throw new IllegalArgumentException("下载文件为空");
        }
        if (expectedBytes > 0 && writtenBytes != expectedBytes) {
            throw new IllegalStateException("下载文件不完整");
        }
    }

    // The returned table must agree with relativePath, since MediaStore files rows by their
    // top-level folder.
    private Uri collectionUri(String collection) {
        if ("pictures".equals(collection)) {
            return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        if ("music".equals(collection)) {
            return MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    // For example, music gives Environment.DIRECTORY_MUSIC plus "/WELNORIO", which becomes the
    // prefix of the reported location.
    private String relativePath(String collection) {
        return legacyDirectory(collection) + "/WELNORIO";
    }

    private String legacyDirectory(String collection) {
        if ("pictures".equals(collection)) {
            return Environment.DIRECTORY_PICTURES;
        }
        if ("music".equals(collection)) {
            return Environment.DIRECTORY_MUSIC;
        }
        return Environment.DIRECTORY_DOWNLOADS;
    }

    private String normalizeCollection(String collection) {
        if ("pictures".equals(collection) || "music".equals(collection)) {
            return collection;
        }
        return "downloads";
    }

    private boolean isTrustedDownloadUrl(URL url) {
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getUserInfo() != null) {
            return false;
        }
        int port = url.getPort();
        if (port != -1 && port != 443) {
            return false;
        }

        String host = url.getHost() == null ? "" : url.getHost().toLowerCase();
        return "api.mediahost.example".equals(host) || "music.mediahost.example".equals(host);
    }

    // An unknown or generic server type is accepted. Audio and image expectations match by family
    // only, and any other expected type must match exactly.
    private boolean isCompatibleMediaMime(String expectedMime, String actualMime) {
        String expected = normalizeMimeType(expectedMime, "application/octet-stream");
        String actual = normalizeMimeType(actualMime, "application/octet-stream");
        if ("application/octet-stream".equals(actual)) {
            return true;
        }
        if (expected.startsWith("audio/")) {
            return actual.startsWith("audio/");
        }
        if (expected.startsWith("image/")) {
            return actual.startsWith("image/");
        }
        return expected.equals(actual);
    }

    // The caller's mimeType, or the fallback when absent or invalid, reduced to a bare lower-case
    // type.
    private String mimeType(PluginCall call, String fallback) {
        return normalizeMimeType(call.getString("mimeType", fallback), fallback);
    }

    // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", while "mpeg" or null returns the
    // fallback.
    private String normalizeMimeType(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String mimeType = value.split(";", 2)[0].trim().toLowerCase();
        // A value with no slash, or with a CR or LF, is treated as invalid.
        if (!mimeType.contains("/") || mimeType.contains("\n") || mimeType.contains("\r")) {
            return fallback;
        }
        return mimeType;
    }

    // Music picks .m4a for any type containing "mp4", such as audio/mp4, and .mp3 otherwise;
    // downloads get no extension.
    private String defaultFileName(String collection, String mimeType) {
        if ("pictures".equals(collection)) {
            return "welnorio-image.png";
        }
        if ("music".equals(collection)) {
            return mimeType.contains("mp4") ? "welnorio-music.m4a" : "welnorio-music.mp3";
        }
        return "welnorio-download";
    }

    // Replaces backslash, slash, colon, *, ?, quote, <, >, | and control characters with "-", so
    // "a/b?.mp3" becomes "a-b-.mp3". It then trims the result and keeps at most 120 characters.
    private String sanitizeFileName(String value) {
        String safe = value == null
            ? ""
            : value.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "-").trim();
        if (safe.isEmpty()) {
            return "welnorio-download";
        }
        return safe.substring(0, Math.min(safe.length(), 120));
    }

    // If "song.mp3" exists, this tries "song (2).mp3" and onward up to 9999, then falls back to a
    // millisecond timestamp. A leading dot, as in ".nomedia", keeps the whole name as the base.
    private File uniqueDestination(File directory, String fileName) {
        File candidate = new File(directory, fileName);
        if (!candidate.exists()) {
            return candidate;
        }

        int dot = fileName.lastIndexOf('.');
        String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int index = 2; index < 10000; index++) {
            File next = new File(directory, baseName + " (" + index + ")" + extension);
            if (!next.exists()) {
                return next;
            }
        }
        return new File(directory, baseName + "-" + System.currentTimeMillis() + extension);
    }

    private void resolveSaved(PluginCall call, String location, String uri) {
        JSObject result = new JSObject();
        result.put("saved", true);
        result.put("location", location);
        result.put("uri", uri);
        call.resolve(result);
    }
}
