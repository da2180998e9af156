package me.welnorio.app.musiccache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import me.welnorio.app.BuildConfig;

/** Build-time switches of the encrypted audio cache. */
final class WelnorioCachePolicy {
    private WelnorioCachePolicy() {
    }

    static boolean readEnabled() {
        return BuildConfig.WELNORIO_AUDIO_CACHE_READ_ENABLED;
    }

    /**
     * Writes roll out per user: a scope's bucket 0..99 comes from its SHA-256, so the same user
     * stays in or out across sessions, and buckets below the rollout percent may write.
     */
    static boolean writeEnabled(String userScope) {
        return BuildConfig.WELNORIO_AUDIO_CACHE_WRITE_ENABLED
                && rolloutBucket(userScope) < BuildConfig.WELNORIO_AUDIO_CACHE_WRITE_ROLLOUT_PERCENT;
    }

    static long capacityBytes() {
        return BuildConfig.WELNORIO_AUDIO_CACHE_CAPACITY_MIB * 1024L * 1024L;
    }

    private static int rolloutBucket(String userScope) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((userScope == null ? "" : userScope).getBytes(StandardCharsets.UTF_8));
            // The first 8 digest bytes as an unsigned number, modulo 100.
            long value = 0;
            for (int i = 0; i < 8; i++) value = (value << 8) | (digest[i] & 0xff);
            return (int) Long.remainderUnsigned(value, 100);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }
}
