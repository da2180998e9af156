package me.welnorio.app.musiccache;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

/**
 * One random 32-byte root key per user scope, each in its own file in no-backup storage. The
 * service calls in under its own lock.
 */
final class WelnorioCacheKeyStore {
    private static final int KEY_SIZE = 32;

    private final SecureRandom random = new SecureRandom();

    /** Returns a fresh array on every call, which the caller zeroes. */
    byte[] getOrCreateRootKey(Context context, String userScope) throws IOException, GeneralSecurityException {
        File directory = keyDirectory(context);
        // The file is named by the scope's SHA-256, so any scope string gives a safe file name.
        File file = new File(directory, hex(MessageDigest.getInstance("SHA-256")
                .digest((userScope == null ? "" : userScope).getBytes(StandardCharsets.UTF_8))) + ".key");
        byte[] key = new byte[KEY_SIZE];
        try {
            if (file.isFile() && file.length() == KEY_SIZE) {
                try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
                    input.readFully(key);
                }
                return key;
            }
            // A missing or damaged key file gets a new key. Chunks sealed under an old key then fail
            // authentication and are fetched again.
            random.nextBytes(key);
            writeKey(directory, file, key);
            return key;
        } catch (IOException | RuntimeException exception) {
            // No key copy outlives a failed call.
            Arrays.fill(key, (byte) 0);
            throw exception;
        }
    }

    void clearRootKeys(Context context) throws IOException {
        File[] files = keyDirectory(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile() && !file.delete()) throw new IOException("cache key delete failed");
        }
    }

    /** Written to a .part file and renamed, like the chunk files, so a key file is never partial. */
    private static void writeKey(File directory, File file, byte[] key) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache key directory unavailable");
        File part = new File(directory, file.getName() + ".part");
        try {
            try (FileOutputStream output = new FileOutputStream(part)) {
                output.write(key);
                output.getFD().sync();
            }
            if (file.exists() && !file.delete()) throw new IOException("cache key replace failed");
            if (!part.renameTo(file)) throw new IOException("cache key commit failed");
        } finally {
            if (part.exists()) part.delete();
        }
    }

    private static File keyDirectory(Context context) {
        return new File(context.getNoBackupFilesDir(), "audio-cache/keys");
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }
}
