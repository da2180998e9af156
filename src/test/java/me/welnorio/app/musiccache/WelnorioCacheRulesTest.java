/*
 * Exercises the audio cache end to end under Robolectric. It covers descriptor parsing and lease
 * deadlines, per-chunk sealing, the write buffer that turns stream reads into whole chunks,
 * upstream response checks, the on-disk index, hash verification of complete entries, capacity
 * eviction and clearing. Helpers build descriptor JSON, position-dependent content and SHA-256
 * version strings, and writeAll pushes content through service.open and writeChunk one chunk at a
 * time. Tests that create a WelnorioAudioCacheService keep it in the field, so the @After method
 * closes it even when an assertion fails.
 */
package me.welnorio.app.musiccache;

import static me.welnorio.app.musiccache.WelnorioCacheCrypto.CHUNK_SIZE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import androidx.media3.datasource.ByteArrayDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class WelnorioCacheRulesTest {
    // In write bucket 0 of the 1% rollout; the other scope is outside it.
    private static final String WRITER = "user-20f8fc650aabccab";
    private static final String READER = "user-3f08aace122ee236";
    private final Application app = RuntimeEnvironment.getApplication();
    private WelnorioAudioCacheService service;

    @After
    public void close() {
        if (service != null) service.close();
    }

    /**
     * Builds JSON carrying every term parseTrusted requires; tests replace one field at a time
     * with put to probe each rejection.
     */
    private static JSONObject json(String scope, String asset, String version, long length) throws Exception {
        return new JSONObject().put("policy", "encrypted_stream").put("userScope", scope).put("stableAssetId", asset)
                .put("assetVersion", version).put("qualityProfile", "original").put("contentType", "audio/wav")
                .put("contentLength", length).put("formatVersion", 1).put("leaseTtlSeconds", 60);
    }

    private static WelnorioCacheDescriptor descriptor(String scope, String asset, String version, long length) throws Exception {
        return WelnorioCacheDescriptor.parseTrusted(json(scope, asset, version, length).toString());
    }

    private static byte[] content(int length) {
        byte[] bytes = new byte[length];
        // Each byte mixes its position with its chunk index, so a chunk committed or decrypted at
        // the wrong index fails comparison; for example i = 1 gives 31.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + i / CHUNK_SIZE);
        return bytes;
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Produces the assetVersion form that a finished entry's content hash is compared against
        // in the verification test.
        return "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private void writeAll(WelnorioCacheDescriptor descriptor, byte[] content) throws Exception {
        WelnorioAudioCacheService.CacheHandle handle = service.open(descriptor);
        // The long cast keeps chunk * CHUNK_SIZE from overflowing int. For CHUNK_SIZE + 10 bytes
        // the loop runs chunks 0 and 1, and chunkPlaintextLength cuts the last slice to 10 bytes.
        for (int chunk = 0; chunk * (long) CHUNK_SIZE < content.length; chunk++) {
            int start = chunk * CHUNK_SIZE;
            assertTrue(service.writeChunk(handle, chunk, Arrays.copyOfRange(content, start, start + descriptor.chunkPlaintextLength(chunk))));
        }
    }

    @Test
    public void descriptorsNeedTheFullTermsAndHandlesStopAtTheLeaseDeadline() throws Exception {
        WelnorioCacheDescriptor descriptor = descriptor(WRITER, "a", "sha256:00", 2L * CHUNK_SIZE + 10);
        // A TTL of 60 s becomes a deadline on the elapsed-realtime clock, so advancing the shadow
        // clock later is what expires it.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, descriptor.leaseDeadlineElapsedRealtimeMs);
        assertEquals(CHUNK_SIZE, descriptor.chunkPlaintextLength(1));
        // With 2 * CHUNK_SIZE + 10 bytes, chunk 2 holds the 10-byte tail, and chunks 3 and -1 lie
        // outside the content and give 0.
        assertEquals(10, descriptor.chunkPlaintextLength(2));
        assertEquals(0, descriptor.chunkPlaintextLength(3));
        assertEquals(0, descriptor.chunkPlaintextLength(-1));
        // The earlier of TTL and expiry time wins.
        JSONObject terms = json(WRITER, "a", "sha256:00", 100).put("leaseExpiresAt", Instant.now().plusSeconds(30).toString());
        long deadline = WelnorioCacheDescriptor.parseTrusted(terms.toString()).leaseDeadlineElapsedRealtimeMs - SystemClock.elapsedRealtime();
        // The 30 s expiry beats the 60 s TTL; the lower bound leaves 2 s for time that passes
        // between Instant.now and the parse.
        assertTrue(String.valueOf(deadline), deadline > 28_000 && deadline <= 30_000);

        // Each pair breaks one term: an unknown policy or format, zero length, blank scope or
        // type, an expiry already past or unparseable, and a zero TTL. parseTrusted answers null
        // instead of throwing, as it also does for malformed JSON.
        for (String[] change : new String[][] {{"policy", "plain"}, {"formatVersion", "2"}, {"contentLength", "0"},
                {"userScope", " "}, {"contentType", ""}, {"leaseExpiresAt", "2020-01-01T00:00:00Z"},
                {"leaseExpiresAt", "2099-13-01T00:00:00Z"}, {"leaseTtlSeconds", "0"}}) {
            assertNull(change[0] + "=" + change[1],
                    WelnorioCacheDescriptor.parseTrusted(json(WRITER, "a", "v", 100).put(change[0], change[1]).toString()));
        }
        assertNull(WelnorioCacheDescriptor.parseTrusted("{"));

        service = new WelnorioAudioCacheService(app);
        WelnorioAudioCacheService.CacheHandle writer = service.open(descriptor);
        // Both handles name the same asset; only the scope differs, so the read and write checks
        // below test the rollout alone.
        WelnorioAudioCacheService.CacheHandle reader = service.open(descriptor(READER, "a", "sha256:00", 100));
        assertTrue(service.canWrite(writer));
        assertTrue(service.canRead(reader));
        assertFalse(service.canWrite(reader));
        // Advancing exactly to the 60 s deadline already ends the lease, and a write on the stale
        // handle returns false rather than throwing.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        assertFalse(service.canRead(writer));
        assertFalse(service.writeChunk(writer, 2, new byte[10]));
    }

    @Test
    public void chunksDecryptOnlyUnchangedAndInPlace() throws Exception {
        byte[] root = new byte[32];
        Arrays.fill(root, (byte) 7);
        byte[] key = WelnorioCacheCrypto.cacheKey(WRITER, "a", "sha256:00", "original");
        byte[] plaintext = content(100);
        // Chunk index 2 is sealed at offset 2 * CHUNK_SIZE under the key for this scope, asset,
        // version and quality; decryption must repeat every one of these.
        byte[] sealed = WelnorioCacheCrypto.encryptChunk(root, key, 1, 2, 2L * CHUNK_SIZE, plaintext, new byte[12]);
        // The sealed size is header plus plaintext plus tag, here HEADER_SIZE + 100 + TAG_SIZE,
        // with no padding.
        assertEquals(WelnorioCacheCrypto.HEADER_SIZE + 100 + WelnorioCacheCrypto.TAG_SIZE, sealed.length);
        assertArrayEquals(plaintext, WelnorioCacheCrypto.decryptChunk(root, key, 1, 2, 2L * CHUNK_SIZE, sealed));

        // Magic, chunk index field, ciphertext and tag.
        for (int position : new int[] {0, 19, 40, sealed.length - 1}) {
            byte[] tampered = sealed.clone();
            // Flipping the low bit at each listed position must fail authentication, which shows
            // header fields are covered as well as the ciphertext.
            tampered[position] ^= 1;
            assertThrows(GeneralSecurityException.class,
                    () -> WelnorioCacheCrypto.decryptChunk(root, key, 1, 2, 2L * CHUNK_SIZE, tampered));
        }
        // Another index, offset or entry key than it was sealed for.
        assertThrows(GeneralSecurityException.class, () -> WelnorioCacheCrypto.decryptChunk(root, key, 1, 3, 2L * CHUNK_SIZE, sealed));
        // Offset 0 instead of 2 * CHUNK_SIZE must fail even though the index is right.
        assertThrows(GeneralSecurityException.class, () -> WelnorioCacheCrypto.decryptChunk(root, key, 1, 2, 0, sealed));
        byte[] other = WelnorioCacheCrypto.cacheKey(WRITER, "b", "sha256:00", "original");
        assertThrows(GeneralSecurityException.class, () -> WelnorioCacheCrypto.decryptChunk(root, other, 1, 2, 2L * CHUNK_SIZE, sealed));
    }

    @Test
    public void writeBufferCommitsOnlyWholeContiguousChunks() throws Exception {
        // 2 * CHUNK_SIZE + 10 bytes give two full chunks and a 10-byte final chunk, which counts
        // as whole because it ends the content.
        byte[] data = content(2 * CHUNK_SIZE + 10);
        WelnorioCacheDescriptor descriptor = descriptor(WRITER, "a", "v", data.length);
        List<Integer> commits = new ArrayList<>();
        // Checks each committed plaintext against the matching slice of data and records the order
        // of the indices.
        WelnorioChunkWriteBuffer.Committer committer = (index, plaintext) -> {
            int start = index * CHUNK_SIZE;
            assertArrayEquals(Arrays.copyOfRange(data, start, start + plaintext.length), plaintext);
            commits.add(index);
        };
        WelnorioChunkWriteBuffer buffer = new WelnorioChunkWriteBuffer(descriptor, 0, committer);
        // The split at 700_000 falls inside chunk 0, since the capacity test's 500 MiB for 500
        // chunks puts CHUNK_SIZE at 1 MiB. Chunk 0 is therefore committed only when the second
        // capture completes it.
        buffer.capture(0, data, 0, 700_000);
        buffer.capture(700_000, data, 700_000, data.length - 700_000);
        assertEquals(List.of(0, 1, 2), commits);

        // A gap drops the partial chunk; capture picks up again at the next boundary.
        commits.clear();
        buffer = new WelnorioChunkWriteBuffer(descriptor, 0, committer);
        buffer.capture(0, data, 0, 100);
        // Bytes 100 to 199 never arrive, so chunk 0 is dropped; the data from CHUNK_SIZE onward
        // still fills chunks 1 and 2.
        buffer.capture(200, data, 200, data.length - 200);
        assertEquals(List.of(1, 2), commits);

        commits.clear();
        // Starting at CHUNK_SIZE + 100 leaves chunk 1 without its head, so only chunk 2 can be
        // committed.
        buffer = new WelnorioChunkWriteBuffer(descriptor, CHUNK_SIZE + 100, committer);
        buffer.capture(CHUNK_SIZE + 100, data, CHUNK_SIZE + 100, data.length - CHUNK_SIZE - 100);
        assertEquals(List.of(2), commits);
    }

    @Test
    public void upstreamAnswersAreCachedOnlyForTheExactRangeTypeAndTag() {
        // The header names differ in case from one another, the type carries a parameter and the
        // ETag is weak; canCache still matches all three.
        Map<String, List<String>> headers = Map.of("content-range", List.of("bytes 100-199/1000"),
                "Content-Type", List.of("audio/wav; codecs=1"), "ETag", List.of("W/\"abc\""));
        // The arguments are the requested start and end, the total length, the bytes received, the
        // expected type and the expected tag, and every one must agree.
        assertTrue(WelnorioUpstreamValidator.canCache(headers, 100, 199, 1000, 100, "audio/wav", "\"abc\""));
        // An empty expected tag skips the ETag comparison.
        assertTrue(WelnorioUpstreamValidator.canCache(headers, 100, 199, 1000, 100, "audio/wav", ""));
        // 99 bytes received for a 100-byte range is refused.
        assertFalse(WelnorioUpstreamValidator.canCache(headers, 100, 199, 1000, 99, "audio/wav", "\"abc\""));
        // A request for 100-299 answered with 100-199 is refused.
        assertFalse(WelnorioUpstreamValidator.canCache(headers, 100, 299, 1000, 200, "audio/wav", "\"abc\""));
        assertFalse(WelnorioUpstreamValidator.canCache(headers, 100, 199, 1000, 100, "audio/mpeg", "\"abc\""));
        assertFalse(WelnorioUpstreamValidator.canCache(headers, 100, 199, 1000, 100, "audio/wav", "\"abd\""));
        // A whole-file 200 answer has no Content-Range.
        assertFalse(WelnorioUpstreamValidator.canCache(Map.of("Content-Type", List.of("audio/wav")), 0, 999, 1000, 1000, "audio/wav", ""));
    }

    @Test
    public void indexVerifiesEachFilledEntryOnceAndResetsWhenUnreadable() throws Exception {
        File root = new File(app.getCacheDir(), "index");
        assertTrue(root.mkdirs());
        WelnorioCacheIndex index = new WelnorioCacheIndex(root);
        // A new index with no database on disk reports that the data directory must be reset.
        assertTrue(index.resetDataOnOpen());
        index.ensureEntry("e", descriptor(WRITER, "a", "v", CHUNK_SIZE + 10L), 1);
        // The arguments are entry, chunk, plaintext offset, plaintext length, sealed size and a
        // last value that later calls raise. The sealed size is the plaintext plus 52, so 10 + 52
        // = 62.
        index.markChunkReady("e", 1, CHUNK_SIZE, 10, 62, 2);
        // Verification cannot begin while chunk 0 is still missing.
        assertFalse(index.beginVerification("e", CHUNK_SIZE + 10L, CHUNK_SIZE));
        index.markChunkReady("e", 0, 0, CHUNK_SIZE, CHUNK_SIZE + 52, 3);
        assertTrue(index.beginVerification("e", CHUNK_SIZE + 10L, CHUNK_SIZE));
        // Once verification has begun, a second call returns false, so only one verifier takes the
        // entry.
        assertFalse(index.beginVerification("e", CHUNK_SIZE + 10L, CHUNK_SIZE));
        // A verification cut off by the process is started again; a finished one is not.
        index.close();
        index = new WelnorioCacheIndex(root);
        // The database reopened intact, so no reset is asked for and the recorded chunks remain.
        assertFalse(index.resetDataOnOpen());
        assertTrue(index.beginVerification("e", CHUNK_SIZE + 10L, CHUNK_SIZE));
        index.markEntryComplete("e", 4);
        assertFalse(index.beginVerification("e", CHUNK_SIZE + 10L, CHUNK_SIZE));
        // Marking chunk 1 corrupt drops it from the ready count; filling it again below makes the
        // entry eligible for verification once more.
        index.markChunkCorrupt("e", 1);
        assertEquals(1, index.readyChunkCount());
        index.markChunkReady("e", 1, CHUNK_SIZE, 10, 62, 5);
        assertTrue(index.beginVerification("e", CHUNK_SIZE + 10L, CHUNK_SIZE));
        index.close();

        // Overwriting index.db with 4096 bytes of text makes it unreadable, so the next open
        // resets and starts empty.
        Files.write(new File(root, "index.db").toPath(), "x".repeat(4096).getBytes());
        index = new WelnorioCacheIndex(root);
        assertTrue(index.resetDataOnOpen());
        assertEquals(0, index.readyChunkCount());
        index.close();
    }

    @Test
    public void completeEntriesAreKeptOnlyWhenTheirHashMatchesTheAssetVersion() throws Exception {
        service = new WelnorioAudioCacheService(app);
        byte[] data = content(CHUNK_SIZE + 10);
        // The version of "good" is the hash of its own data; the version of "bad" is the hash of a
        // different one-byte array, so its finished content fails verification.
        writeAll(descriptor(WRITER, "good", sha256(data), data.length), data);
        writeAll(descriptor(WRITER, "bad", sha256(new byte[1]), data.length), data);
        // One verifier thread takes the entries in order, so once "bad" is gone "good" was checked.
        for (int i = 0; i < 100 && (int) service.stats().get("readyChunks") != 2; i++) Thread.sleep(50);
        // The loop above waits up to 100 × 50 ms for the background verifier; afterwards only the
        // two chunks of "good" remain.
        assertEquals(2, service.stats().get("readyChunks"));
        // Two sealed chunks: the CHUNK_SIZE + 10 plaintext bytes plus 52 for each chunk.
        assertEquals(2L * 52 + data.length, service.stats().get("encryptedBytes"));

        // An unreadable index drops every chunk file it no longer knows.
        service.close();
        File noBackup = app.getNoBackupFilesDir();
        // Garbage in the service's own index under the no-backup directory forces a reset when the
        // service opens again.
        Files.write(new File(noBackup, "audio-cache/v1/index.db").toPath(), "x".repeat(4096).getBytes());
        service = new WelnorioAudioCacheService(app);
        assertEquals(0, service.stats().get("readyChunks"));
        // The reset must empty the data directory along with the index.
        assertEquals(0, new File(noBackup, "audio-cache/v1/data").list().length);
    }

    @Test
    public void writesPastCapacityEvictLeastRecentlyUsedEntriesButNeverTheirOwn() throws Exception {
        service = new WelnorioAudioCacheService(app);
        // The new entry is opened first, so its own bytes are charged against capacity later.
        WelnorioAudioCacheService.CacheHandle handle = service.open(descriptor(WRITER, "new", "sha256:00", 3L * CHUNK_SIZE));
        // Two older entries of 500 MiB each, as recorded in the index, against 1024 MiB capacity.
        WelnorioCacheIndex index = new WelnorioCacheIndex(new File(app.getNoBackupFilesDir(), "audio-cache/v1"));
        // A second index on the same directory writes into the service's database. Each older
        // entry records one chunk with a sealed size worth 500 chunks, and the last values 1 and 2
        // make aa01 the least recent.
        long half = 500L * CHUNK_SIZE;
        for (String entry : new String[] {"aa01", "aa02"}) {
            index.ensureEntry(entry, descriptor(WRITER, entry, "v", half), 1);
            index.markChunkReady(entry, 0, 0, CHUNK_SIZE, half, entry.equals("aa01") ? 1 : 2);
        }
        File oldest = new File(app.getNoBackupFilesDir(), "audio-cache/v1/data/aa/aa01");
        // A directory at the data path of aa01 shows whether eviction deletes that entry's files.
        assertTrue(oldest.mkdirs());

        assertTrue(service.writeChunk(handle, 0, new byte[CHUNK_SIZE]));
        assertFalse(oldest.exists());
        // After eviction, only aa02 and the new chunk remain: half plus CHUNK_SIZE + 52.
        assertEquals(half + CHUNK_SIZE + 52, index.totalEncryptedBytes());

        // Evicting others is not enough here, and the entry being written is never evicted.
        index.markChunkReady(handle.cacheHex, 2, 2L * CHUNK_SIZE, CHUNK_SIZE, 2 * half, 3);
        // The open entry's own chunk 2 is recorded at 2 * half, that is 1000 MiB, so even after
        // aa02 goes the write cannot fit and throws.
        assertThrows(IOException.class, () -> service.writeChunk(handle, 1, new byte[CHUNK_SIZE]));
        // Leaving out the writing entry, no candidates remain, which shows aa02 was evicted too.
        assertEquals(List.of(), index.oldestCacheKeys(32, handle.cacheHex));
        // The failed write leaves the entry's chunk 0 in place.
        assertTrue(service.hasChunk(handle, 0));
        index.close();
    }

    @Test
    public void clearingInvalidatesOpenHandlesAndSendsOpenSourcesUpstream() throws Exception {
        service = new WelnorioAudioCacheService(app);
        JSONObject terms = json(WRITER, "a", "sha256:00", CHUNK_SIZE + 10L);
        WelnorioAudioCacheService.CacheHandle handle = service.open(WelnorioCacheDescriptor.parseTrusted(terms.toString()));
        // Cached chunk 0 holds 1s and the upstream copy holds 2s, so each read shows which source
        // served it.
        byte[] cached = new byte[CHUNK_SIZE];
        Arrays.fill(cached, (byte) 1);
        assertTrue(service.writeChunk(handle, 0, cached));
        byte[] network = new byte[CHUNK_SIZE + 10];
        Arrays.fill(network, (byte) 2);
        DataSource source = new WelnorioEncryptedDataSourceFactory(service, () -> new ByteArrayDataSource(network)).createDataSource();
        // The descriptor terms travel as the DataSpec key; reading 1s shows the source matched
        // them to the cached entry.
        source.open(new DataSpec.Builder().setUri("https://api.music-service.example/media/a.wav").setKey(terms.toString()).build());
        byte[] read = new byte[4];
        source.read(read, 0, 4);
        assertArrayEquals(new byte[] {1, 1, 1, 1}, read);

        service.clear();
        // After clear, the same open source goes on from upstream without being reopened,
        // returning 2s.
        source.read(read, 0, 4);
        assertArrayEquals(new byte[] {2, 2, 2, 2}, read);
        assertFalse(service.canRead(handle));
        // readChunk on the cleared handle answers null, and writeChunk answers false rather than
        // throwing.
        assertNull(service.readChunk(handle, 0));
        assertFalse(service.writeChunk(handle, 0, cached));
        assertEquals(0, service.stats().get("readyChunks"));
        source.close();
    }
}
