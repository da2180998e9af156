/*
 * Exercises the music player's native audio cache through playQueue. When an access token comes
 * with tracks that lack an audioUrl, the driver's backend resolves them in one batch and the
 * resolution is reused. For a scope that may write, the audio is stored as encrypted chunk files
 * under no-backup storage. Helpers read cache stats, player state and the chunk files on disk. The
 * tests check resolution counts, corrupt-chunk recovery, playback with the backend stopped, and
 * clearing.
 */
package me.welnorio.app.musiccache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import me.welnorio.app.run.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioCacheJobsTest {
    // "token-94" gives a user scope in write bucket 0 of the 1% rollout.
    private static final String WRITER = "token-94";
    /**
     * Resolved tracks come back with audioUrls under this prefix.
     */
    private static final String API_MEDIA = "https://api.music-service.example/media/";
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    @Test
    public void tracksResolveInOneBatchAreReusedAndRefusedOnesReject() throws Exception {
        // Two tracks are resolved in a single backend request, and the answer carries the current
        // track's resolved URL.
        JSONObject answer = playQueue("token-1", "[{\"id\":\"long-take\",\"vaultItemId\":\"v1\",\"libraryId\":\"l1\"},"
                + "{\"id\":\"morning\",\"vaultItemId\":\"v2\",\"libraryId\":\"l1\"}]");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals(API_MEDIA + "long-take.wav", answer.getJSONObject("data").getString("audioUrl"));
        assertEquals(1, driver.backend().resolveRequestCount());

        // The same track with the same token is served from the earlier resolution, so the count
        // stays at 1.
        assertTrue(playQueue("token-1", "[{\"id\":\"long-take\",\"vaultItemId\":\"v1\",\"libraryId\":\"l1\"}]").getBoolean("success"));
        assertEquals(1, driver.backend().resolveRequestCount());

        // An id the backend refuses makes the whole call reject, even though "long-take" is
        // already resolved. It still costs one new request.
        answer = playQueue("token-1", "[{\"id\":\"long-take\"},{\"id\":\"no-such-track\"}]");
        assertEquals("播放请求已失效", answer.getJSONObject("error").getString("message"));
        assertEquals(2, driver.backend().resolveRequestCount());

        // Without a token the URL plays as given and a descriptor the page sends (valid, for a
        // scope that may write) is dropped, so nothing is cached.
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("stub.media"), "morning.wav"));
        // Made to match the real file, with its SHA-256 and byte length, so only the lack of a
        // token can cause it to be ignored.
        JSONObject forged = new JSONObject().put("policy", "encrypted_stream").put("userScope", "user-20f8fc650aabccab")
                .put("stableAssetId", "asset-morning").put("qualityProfile", "original").put("contentType", "audio/wav")
                .put("assetVersion", "sha256:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(wav)))
                .put("contentLength", wav.length).put("formatVersion", 1).put("leaseTtlSeconds", 3600);
        JSONArray tracks = new JSONArray().put(new JSONObject().put("id", "m").put("audioUrl", API_MEDIA + "morning.wav")
                .put("_nativeCache", forged));
        answer = driver.call("WelnorioMusicPlayer", "playQueue", new JSONObject().put("tracks", tracks));
        assertEquals(API_MEDIA + "morning.wav", answer.getJSONObject("data").getString("audioUrl"));
        driver.pump(3000);
        assertTrue(state().getBoolean("playing"));
        // Playback runs, yet no chunk is ready and no resolve request was made.
        assertEquals(0, stats().getInt("readyChunks"));
        assertEquals(2, driver.backend().resolveRequestCount());
    }

    @Test
    public void aResolvedTrackIsCachedEncryptedReplayedFromCacheAndCleared() throws Exception {
        String longTake = "[{\"id\":\"long-take\"}]";
        assertTrue(playQueue(WRITER, longTake).getBoolean("success"));
        // Polls until all three chunks of the long take are ready.
        JSONObject stats = awaitChunks(3);
        // 14 s of WAV (2,469,644 bytes) in three chunks, each with a 36-byte header and 16-byte tag.
        assertEquals(2_469_644L + 3 * 52, stats.getLong("encryptedBytes"));
        List<Path> chunks = chunkFiles();
        assertEquals(3, chunks.size());

        // Chunks that no longer decrypt are fetched again from upstream while the track plays.
        for (Path chunk : chunks) {
            // Flips the low bit of the byte at offset 100 in each chunk, past its 36-byte header.
            try (RandomAccessFile file = new RandomAccessFile(chunk.toFile(), "rw")) {
                file.seek(100);
                file.write(file.read() ^ 1);
            }
        }
        assertTrue(playQueue(WRITER, longTake).getBoolean("success"));
        driver.pump(3000);
        assertTrue(state().getBoolean("playing"));
        // All three chunks are ready again after playing from upstream.
        assertEquals(3, stats().getInt("readyChunks"));

        // With the backend gone, the resolution is reused and every byte comes from the cache,
        // which verification kept. A failing load would have ended in an error by now (retries
        // after 1, 2 and 3 s).
        driver.backend().stop();
        // Succeeds with the backend stopped, which shows the earlier resolution is reused.
        assertTrue(playQueue(WRITER, longTake).getBoolean("success"));
        // Eight seconds covers the 1 + 2 + 3 s of retries a failing load would have taken.
        driver.pump(8000);
        JSONObject state = state();
        assertTrue(state.toString(), state.getBoolean("playing"));

        // Clearing must zero both counters and delete every chunk file.
        assertTrue(driver.call("WelnorioMusicPlayer", "clearAudioCache", null).getBoolean("success"));
        stats = stats();
        assertEquals(0, stats.getInt("readyChunks"));
        assertEquals(0, stats.getLong("encryptedBytes"));
        assertTrue(chunkFiles().isEmpty());
    }

    private JSONObject playQueue(String token, String tracks) throws Exception {
        return driver.call("WelnorioMusicPlayer", "playQueue",
                new JSONObject().put("accessToken", token).put("tracks", new JSONArray(tracks)));
    }

    /**
     * Checks up to 100 times, 200 ms apart, about 20 s in all. It then asserts the count with the
     * last stats as the message.
     */
    private JSONObject awaitChunks(int count) throws Exception {
        JSONObject stats = stats();
        for (int i = 0; i < 100 && stats.getInt("readyChunks") != count; i++) {
            driver.pump(200);
            stats = stats();
        }
        assertEquals(stats.toString(), count, stats.getInt("readyChunks"));
        return stats;
    }

    private JSONObject stats() throws Exception {
        return driver.call("WelnorioMusicPlayer", "getAudioCacheStats", null).getJSONObject("data");
    }

    private JSONObject state() throws Exception {
        return driver.call("WelnorioMusicPlayer", "getState", null).getJSONObject("data");
    }

    private List<Path> chunkFiles() throws Exception {
        // Chunk files live under audio-cache/v1/data in the no-backup directory. Only files ending
        // in .lmc are counted.
        Path data = new File(driver.app.getNoBackupFilesDir(), "audio-cache/v1/data").toPath();
        try (java.util.stream.Stream<Path> files = Files.walk(data)) {
            return files.filter(path -> path.toString().endsWith(".lmc")).collect(Collectors.toList());
        }
    }
}
