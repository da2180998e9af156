/*
 * Keeps an on-disk cache of audio chunks under the app's no-backup directory, encrypting each
 * chunk per asset, with a WelnorioCacheIndex tracking the state of entries and chunks. A caller
 * opens a CacheHandle for a descriptor, which holds a 32-byte cache key and the root key for the
 * descriptor's user scope. writeChunk encrypts a chunk, syncs it, renames it into place and marks
 * it ready; readChunk checks the file's length, decrypts it and touches it. After an open or a
 * write, the index may request a pass on one background thread that reads every chunk and compares
 * the SHA-256 of the whole plaintext with the asset version. clear() bumps a generation counter so
 * all earlier handles fail canRead, and it tells registered data sources to drop their cache
 * state.
 */
package me.welnorio.app.musiccache;

import android.content.Context;
import android.os.SystemClock;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import me.welnorio.app.BuildConfig;

public final class WelnorioAudioCacheService implements Closeable {
    /**
     * close() and invalidate() zero both key arrays in place, so a handle must not be used for
     * encryption or decryption after it is closed.
     */
    public static final class CacheHandle implements Closeable {
        final WelnorioCacheDescriptor descriptor;
        final byte[] cacheKey;
        final byte[] rootKey;
        final String cacheHex;
        /**
         * Service generation at open time; canRead compares it with the live counter, so a handle
         * opened before a clear() stops reading.
         */
        final long generation;

        CacheHandle(WelnorioCacheDescriptor descriptor, byte[] cacheKey, byte[] rootKey, String cacheHex, long generation) {
            this.descriptor = descriptor;
            this.cacheKey = cacheKey;
            this.rootKey = rootKey;
            this.cacheHex = cacheHex;
            this.generation = generation;
        }

        @Override
        public void close() {
            invalidate();
        }

        synchronized void invalidate() {
            Arrays.fill(cacheKey, (byte) 0);
            Arrays.fill(rootKey, (byte) 0);
        }
    }

    private final Context context;
    private final File root;
    private final File dataRoot;
    private final WelnorioCacheIndex index;
    private final WelnorioCacheKeyStore keyStore = new WelnorioCacheKeyStore();
    private final SecureRandom random = new SecureRandom();
    /**
     * A single worker thread, so verification passes run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService verifier = Executors.newSingleThreadExecutor();
    private final AtomicLong generation = new AtomicLong();
    /**
     * Weak keys let data sources drop out once they are garbage collected; the set is guarded by
     * its own monitor rather than the service's.
     */
    private final Set<WelnorioEncryptedDataSource> dataSources = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Guarded by the service monitor; open() refuses new handles while it is true.
     */
    private boolean clearing;

    /**
     * Creates the data directory, deletes leftover .part files in the keys directory, opens the
     * index, wipes data if the index asks for it, then deletes .part files under data, since each
     * is an unfinished write from writeChunk.
     */
    public WelnorioAudioCacheService(Context context) throws IOException {
        this.context = context.getApplicationContext();
        this.root = new File(this.context.getNoBackupFilesDir(), "audio-cache/v1");
        dataRoot = new File(root, "data");
        ensureDirectory(dataRoot);
        File legacyKeys = new File(this.context.getNoBackupFilesDir(), "audio-cache/keys");
        if (legacyKeys.isDirectory()) recoverParts(legacyKeys, legacyKeys);
        index = new WelnorioCacheIndex(root);
        if (index.resetDataOnOpen()) for (File child : safeChildren(dataRoot)) deleteTree(child, dataRoot);
        recoverParts(dataRoot, dataRoot);
    }

    /**
     * Synchronized with writeChunk and clear, so no handle can be opened between the generation
     * bump and the wipe in clear(). If the index fails, both keys are zeroed before the
     * IOException is thrown.
     */
    public synchronized CacheHandle open(WelnorioCacheDescriptor descriptor) throws IOException, GeneralSecurityException {
        if (descriptor == null) throw new GeneralSecurityException("cache descriptor unavailable");
        if (clearing) throw new IOException("audio cache maintenance in progress");
        byte[] cacheKey = WelnorioCacheCrypto.cacheKey(
                descriptor.userScope,
                descriptor.stableAssetId,
                descriptor.assetVersion,
                descriptor.qualityProfile
        );
        byte[] rootKey = keyStore.getOrCreateRootKey(context, descriptor.userScope);
        String cacheHex = hex(cacheKey);
        try {
            index.ensureEntry(cacheHex, descriptor, System.currentTimeMillis());
        } catch (RuntimeException exception) {
            Arrays.fill(cacheKey, (byte) 0);
            Arrays.fill(rootKey, (byte) 0);
            throw new IOException("audio cache index unavailable", exception);
        }
        // The handle takes the generation current at open time; any later clear() makes it stale.
        CacheHandle handle = new CacheHandle(descriptor, cacheKey, rootKey, cacheHex, generation.get());
        scheduleVerification(handle);
        return handle;
    }

    /**
     * Not synchronized, and checked again on every read. Example: with a lease deadline of 10000
     * ms, it returns true at elapsedRealtime 9999 and false at 10000. The clock counts since boot,
     * so changes to the wall clock do not move the lease.
     */
    public boolean canRead(CacheHandle handle) {
        return WelnorioCachePolicy.readEnabled()
                && handle != null
                && handle.generation == generation.get()
                && handle.descriptor.leaseDeadlineElapsedRealtimeMs > SystemClock.elapsedRealtime();
    }

    public boolean canWrite(CacheHandle handle) {
        return canRead(handle) && WelnorioCachePolicy.writeEnabled(handle.descriptor.userScope);
    }

    /**
     * Checks neither the policy nor the generation; it only checks that the file exists, that the
     * index marks it ready and that the size matches. A full chunk must be 1048576 + 36 + 16 =
     * 1048628 bytes. An index failure counts as absent.
     */
    public boolean hasChunk(CacheHandle handle, int chunkIndex) {
        File file = chunkFile(handle, chunkIndex);
        int plaintextLength = handle.descriptor.chunkPlaintextLength(chunkIndex);
        if (plaintextLength <= 0 || !file.isFile()) return false;
        try {
            return index.isChunkReady(handle.cacheHex, chunkIndex)
                    && file.length() == (long) plaintextLength + WelnorioCacheCrypto.HEADER_SIZE + WelnorioCacheCrypto.TAG_SIZE;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Returns null instead of throwing for a denied read, a missing chunk, a bad size or a failed
     * authentication; the last two also delete the file. Only I/O while reading the file throws.
     */
    public byte[] readChunk(CacheHandle handle, int chunkIndex) throws IOException {
        if (!canRead(handle)) return null;
        File file = chunkFile(handle, chunkIndex);
        int plaintextLength = handle.descriptor.chunkPlaintextLength(chunkIndex);
        if (plaintextLength <= 0 || !file.isFile()) return null;
        // The Integer.MAX_VALUE bound keeps the int cast in readAll from wrapping.
        if (file.length() != (long) plaintextLength
                + WelnorioCacheCrypto.HEADER_SIZE
                + WelnorioCacheCrypto.TAG_SIZE
                || file.length() > Integer.MAX_VALUE) {
            invalidateChunk(handle, chunkIndex, file);
            return null;
        }
        byte[] encrypted = readAll(file);
        try {
            // Format version 1 and the offset chunkIndex * CHUNK_SIZE must match what writeChunk
            // bound into the AAD. Example: chunk 3 uses offset 3145728.
            byte[] plaintext = WelnorioCacheCrypto.decryptChunk(
                    handle.rootKey,
                    handle.cacheKey,
                    1,
                    chunkIndex,
                    (long) chunkIndex * WelnorioCacheCrypto.CHUNK_SIZE,
                    encrypted
            );
            if (plaintext.length != plaintextLength) {
                Arrays.fill(plaintext, (byte) 0);
                invalidateChunk(handle, chunkIndex, file);
                return null;
            }
            // A failure to record access is ignored, and the decrypted bytes are still returned.
            try {
                index.touchChunk(handle.cacheHex, chunkIndex, System.currentTimeMillis());
            } catch (RuntimeException ignored) {
            }
            // The caller owns the returned plaintext and is responsible for wiping it.
            return plaintext;
        } catch (GeneralSecurityException exception) {
            invalidateChunk(handle, chunkIndex, file);
            return null;
        } finally {
            // The ciphertext buffer is wiped on every path, including a successful return.
            Arrays.fill(encrypted, (byte) 0);
        }
    }

    /**
     * Returns false when writes are not allowed or the length is not what the descriptor gives for
     * this index. Returns true without rewriting when a valid copy already exists.
     */
    public synchronized boolean writeChunk(CacheHandle handle, int chunkIndex, byte[] plaintext) throws IOException {
        int plaintextLength = handle.descriptor.chunkPlaintextLength(chunkIndex);
        if (!canWrite(handle) || plaintext == null || plaintext.length != plaintextLength) return false;
        File target = chunkFile(handle, chunkIndex);
        if (hasChunk(handle, chunkIndex)) return true;
        // May evict other entries to make room; the entry being written is excluded from eviction.
        ensureCapacity(handle.cacheHex, plaintext.length + WelnorioCacheCrypto.HEADER_SIZE + WelnorioCacheCrypto.TAG_SIZE);
        ensureDirectory(target.getParentFile());
        // Each write draws a fresh random 12-byte nonce, so rewriting a chunk under the same track
        // key never repeats a nonce on purpose.
        byte[] nonce = new byte[WelnorioCacheCrypto.NONCE_SIZE];
        random.nextBytes(nonce);
        byte[] encrypted;
        try {
            encrypted = WelnorioCacheCrypto.encryptChunk(
                    handle.rootKey,
                    handle.cacheKey,
                    1,
                    chunkIndex,
                    (long) chunkIndex * WelnorioCacheCrypto.CHUNK_SIZE,
                    plaintext,
                    nonce
            );
        } catch (GeneralSecurityException exception) {
            return false;
        }

        // The chunk is written and fsynced to a sibling .part file first, so a crash leaves either
        // no target or a stray .part that the constructor removes.
        File part = new File(target.getParentFile(), target.getName() + ".part");
        try {
            try (FileOutputStream output = new FileOutputStream(part)) {
                output.write(encrypted);
                output.flush();
                output.getFD().sync();
            }
            // An existing target is deleted first rather than relying on renameTo to overwrite it.
            if (target.isFile() && !target.delete()) throw new IOException("cache replace failed");
            if (!part.renameTo(target)) throw new IOException("cache commit failed");
            try {
                index.markChunkReady(
                        handle.cacheHex,
                        chunkIndex,
                        (long) chunkIndex * WelnorioCacheCrypto.CHUNK_SIZE,
                        plaintext.length,
                        target.length(),
                        System.currentTimeMillis()
                );
            } catch (RuntimeException exception) {
                // If the index cannot record the chunk, the committed file is removed so the disk
                // and the index agree.
                target.delete();
                throw new IOException("audio cache index unavailable", exception);
            }
            scheduleVerification(handle);
            return true;
        } finally {
            Arrays.fill(encrypted, (byte) 0);
            // Removes the .part file left behind when the write or the rename failed.
            if (part.exists()) part.delete();
        }
    }

    /**
     * Failures from the index are reported as zero bytes and zero chunks, not as errors.
     */
    public synchronized Map<String, Object> stats() {
        Map<String, Object> result = new HashMap<>();
        result.put("readEnabled", WelnorioCachePolicy.readEnabled());
        result.put("writeEnabled", BuildConfig.WELNORIO_AUDIO_CACHE_WRITE_ENABLED);
        result.put("writeRolloutPercent", BuildConfig.WELNORIO_AUDIO_CACHE_WRITE_ROLLOUT_PERCENT);
        result.put("capacityBytes", WelnorioCachePolicy.capacityBytes());
        try {
            result.put("encryptedBytes", index.totalEncryptedBytes());
            result.put("readyChunks", index.readyChunkCount());
        } catch (RuntimeException exception) {
            result.put("encryptedBytes", 0L);
            result.put("readyChunks", 0);
        }
        return result;
    }

    /**
     * Holds the monitor for short steps only. It first bumps the generation and sets clearing, so
     * old handles fail canRead and open() refuses. It then notifies data sources without holding
     * the service monitor. Root keys, data files and the index are wiped under the lock. The
     * finally block resets clearing even when a step throws.
     */
    public void clear() throws IOException {
        synchronized (this) {
            generation.incrementAndGet();
            clearing = true;
        }
        try {
            invalidateCacheHandles();
            synchronized (this) {
                keyStore.clearRootKeys(context);
                for (File child : safeChildren(dataRoot)) deleteTree(child, dataRoot);
                try {
                    index.clear();
                } catch (RuntimeException exception) {
                    throw new IOException("audio cache index unavailable", exception);
                }
            }
        } finally {
            synchronized (this) {
                clearing = false;
            }
        }
    }

    /**
     * Copies the set under its lock and calls each source outside the lock, so callbacks never run
     * while the set is held.
     */
    public void clearPlaintextMemory() {
        WelnorioEncryptedDataSource[] active;
        synchronized (dataSources) {
            active = dataSources.toArray(new WelnorioEncryptedDataSource[0]);
        }
        for (WelnorioEncryptedDataSource source : active) source.clearPlaintextFromService();
    }

    private void invalidateCacheHandles() {
        WelnorioEncryptedDataSource[] active;
        synchronized (dataSources) {
            active = dataSources.toArray(new WelnorioEncryptedDataSource[0]);
        }
        for (WelnorioEncryptedDataSource source : active) source.invalidateCacheFromService();
    }

    void registerDataSource(WelnorioEncryptedDataSource source) {
        synchronized (dataSources) {
            dataSources.add(source);
        }
    }

    /**
     * shutdownNow interrupts a running verification and drops queued ones; handles already given
     * out are not closed here.
     */
    @Override
    public void close() {
        verifier.shutdownNow();
        index.close();
    }

    /**
     * The index decides whether this entry needs a verification pass; an index error skips it.
     */
    private void scheduleVerification(CacheHandle handle) {
        final boolean schedule;
        try {
            schedule = index.beginVerification(
                    handle.cacheHex,
                    handle.descriptor.contentLength,
                    WelnorioCacheCrypto.CHUNK_SIZE
            );
        } catch (RuntimeException ignored) {
            return;
        }
        if (!schedule) return;
        // The worker gets its own copies of the keys, because the caller may close its handle and
        // zero the originals while verification runs. The worker closes this copy in its finally
        // block.
        CacheHandle verificationHandle = new CacheHandle(
                handle.descriptor,
                handle.cacheKey.clone(),
                handle.rootKey.clone(),
                handle.cacheHex,
                handle.generation
        );
        try {
            verifier.execute(() -> verifyCompleteEntry(verificationHandle));
        } catch (RejectedExecutionException exception) {
            verificationHandle.close();
            try {
                index.markEntryCorrupt(handle.cacheHex);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * A digest mismatch or any exception except a stale handle marks the entry corrupt, deletes
     * its directory and drops it from the index. A full match marks it complete.
     */
    private void verifyCompleteEntry(CacheHandle handle) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Rounds up the chunk count. Example: contentLength 2500000 gives (2500000 + 1048575)
            // / 1048576 = 3 chunks.
            int chunks = (int) ((handle.descriptor.contentLength + WelnorioCacheCrypto.CHUNK_SIZE - 1)
                    / WelnorioCacheCrypto.CHUNK_SIZE);
            for (int i = 0; i < chunks; i++) {
                // A missing chunk fails verification. A handle made stale by clear(), an ended
                // lease or disabled reads gives no verdict, so the entry, perhaps a new one made
                // after clear(), is kept.
                byte[] chunk = readChunk(handle, i);
                if (chunk == null && !canRead(handle)) return;
                if (chunk == null) throw new IOException("cache verification failed");
                try {
                    digest.update(chunk);
                } finally {
                    Arrays.fill(chunk, (byte) 0);
                }
            }
            // Removes a prefix the length of "sha256:" from the asset version and compares what
            // remains with the lowercase hex digest; a differing case or any extra text fails the
            // check.
            String expected = handle.descriptor.assetVersion.substring("sha256:".length());
            if (!expected.equals(hex(digest.digest()))) throw new IOException("cache verification failed");
            index.markEntryComplete(handle.cacheHex, System.currentTimeMillis());
        } catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
            try {
                index.markEntryCorrupt(handle.cacheHex);
                // Deletes under the service monitor so the removal does not interleave with
                // writeChunk or clear.
                synchronized (this) {
                    File entry = cacheDirectory(handle.cacheHex);
                    if (entry.exists()) deleteTree(entry, dataRoot);
                    index.deleteEntry(handle.cacheHex);
                }
            } catch (IOException | RuntimeException ignored) {
            }
        } finally {
            handle.close();
        }
    }

    private void ensureCapacity(String excludedCacheHex, long incomingBytes) throws IOException {
        try {
            ensureCapacityWithIndex(excludedCacheHex, incomingBytes);
        } catch (RuntimeException exception) {
            throw new IOException("audio cache index unavailable", exception);
        }
    }

    /**
     * Rejects a chunk that is empty or larger than the capacity, then checks the disk reserve,
     * then evicts old entries. When an addition would pass 90% of capacity, entries are evicted
     * until usage falls to 80%.
     */
    private void ensureCapacityWithIndex(String excludedCacheHex, long incomingBytes) throws IOException {
        long capacity = WelnorioCachePolicy.capacityBytes();
        if (incomingBytes <= 0 || incomingBytes > capacity) {
            throw new IOException("audio cache capacity unavailable");
        }
        long usable = dataRoot.getUsableSpace();
        // Keep at least 500 MiB or 5% of the volume free, whichever is larger.
        long reserve = Math.max(524288000L, dataRoot.getTotalSpace() / 20);
        // A usable-space reading of 0 skips the reserve check. Example: 600 MiB usable, 1 MiB
        // incoming and a 500 MiB reserve leave 599 MiB, so the write passes.
        if (usable > 0 && usable - Math.min(usable, incomingBytes) < reserve) {
            throw new IOException("audio cache disk reserve reached");
        }

        long used = index.totalEncryptedBytes();
        // Example with a capacity of 1000 MiB: 899 MiB used plus 1 MiB incoming equals the 900 MiB
        // high mark, so nothing is evicted.
        if (used + incomingBytes <= capacity * 90L / 100L) return;
        long target = capacity * 80L / 100L;
        // Evicts at most 32 of the oldest entries, one at a time, rereading the total after each,
        // and stops once usage plus the incoming size reaches the 80% target.
        for (String oldestHex : index.oldestCacheKeys(32, excludedCacheHex)) {
            deleteTree(cacheDirectory(oldestHex), dataRoot);
            index.deleteEntry(oldestHex);
            used = index.totalEncryptedBytes();
            if (used + incomingBytes <= target) break;
        }
        if (used + incomingBytes > target) {
            throw new IOException("audio cache capacity unavailable");
        }
    }

    private void invalidateChunk(CacheHandle handle, int chunkIndex, File file) {
        try {
            index.markChunkCorrupt(handle.cacheHex, chunkIndex);
        } catch (RuntimeException ignored) {
        }
        if (file.exists()) file.delete();
    }

    private File chunkFile(CacheHandle handle, int chunkIndex) {
        // Zero-padded to eight digits; for example, chunk 7 maps to 00000007.lmc.
        return new File(cacheDirectory(handle.cacheHex), String.format(Locale.US, "%08d.lmc", chunkIndex));
    }

    private File cacheDirectory(String cacheHex) {
        // Spreads entries by the first two hex characters; for example, ab12... is stored under
        // data/ab/ab12....
        return new File(new File(dataRoot, cacheHex.substring(0, 2)), cacheHex);
    }

    /**
     * Recursive. A canonical path outside root, such as a symlink leading elsewhere, aborts
     * recovery with an IOException instead of following it.
     */
    private static void recoverParts(File directory, File root) throws IOException {
        for (File child : safeChildren(directory)) {
            if (!isWithin(child, root)) throw new IOException("cache recovery path rejected");
            if (child.isDirectory()) recoverParts(child, root);
            else if (child.getName().endsWith(".part")) child.delete();
        }
    }

    /**
     * Depth first, so children go before their directory. It stops with an IOException at the
     * first entry it cannot delete, leaving the rest in place.
     */
    private static void deleteTree(File target, File root) throws IOException {
        if (!isWithin(target, root)) throw new IOException("cache path rejected");
        if (target.isDirectory()) {
            for (File child : safeChildren(target)) deleteTree(child, root);
        }
        if (target.exists() && !target.delete()) throw new IOException("cache delete failed");
    }

    private static File[] safeChildren(File directory) {
        File[] children = directory.listFiles();
        return children == null ? new File[0] : children;
    }

    private static boolean isWithin(File file, File root) throws IOException {
        // The appended separator means root itself is not within root, and a sibling such as data2
        // does not match data.
        String rootPath = root.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(rootPath);
    }

    private static void ensureDirectory(File directory) throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cache directory unavailable");
        }
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // read may return fewer bytes than requested, so the loop runs until the array is
            // full; an early end of file throws.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) throw new IOException("cache chunk truncated");
                offset += read;
            }
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Two lowercase hex digits per byte, so a 32-byte key becomes 64 characters.
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }
}
