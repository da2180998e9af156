/*
 * Drives the file-save plugin through AppDriver against the MediaStoreProvider stub, whose files
 * live under MediaStoreProvider.root. Base64 saves must land in a WELNORIO folder of Downloads,
 * Pictures or Music with cleaned, non-clashing names and be published, not pending. URL saves must
 * record the server's or a fallback MIME type. Rejected payloads and downloads must leave no row
 * in any of the three collections and no Download/WELNORIO folder.
 */
package me.welnorio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import me.welnorio.app.run.AppDriver;
import me.welnorio.stubs.MediaStoreProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioFileSavePluginTest {
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    private JSONObject save(String method, JSONObject options) throws Exception {
        return driver.call("WelnorioFileSave", method, options);
    }

    private static JSONObject bytes(String base64) throws Exception {
        // "AQID" is base64 for the bytes 1, 2, 3 that the stored file is compared with.
        return new JSONObject().put("base64", base64);
    }

    @Test
    public void saveStoresTheBytesInDownloads() throws Exception {
        JSONObject answer = save("save", bytes("AQID").put("fileName", "report.bin"));

        JSONObject data = answer.getJSONObject("data");
        assertEquals("Download/WELNORIO/report.bin", data.getString("location"));
        // The expected uri has id 1, as this is the only save in this test.
        assertEquals("content://media/external_primary/downloads/1", data.getString("uri"));
        File stored = new File(MediaStoreProvider.root, "Download/WELNORIO/report.bin");
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(stored.toPath()));
        // IS_PENDING 0 means the entry was released after its bytes were written, so other apps
        // can see it.
        try (Cursor row = driver.app.getContentResolver().query(Uri.parse(data.getString("uri")),
                new String[] {MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            row.moveToFirst();
            assertEquals(0, row.getInt(0));
        }
    }

    @Test
    public void namesAreCleanedCollectionsChosenAndTakenNamesKeptApart() throws Exception {
        // Rows are collection, mimeType, fileName and expected location. " a/b:c*?.png " is
        // trimmed and each of / : * ? becomes '-', giving a-b-c--.png. The unknown collection
        // "films" falls back to Download. A blank or absent name gets a default, with an extension
        // taken from the audio type. 130 characters are cut to 120. The rows share one provider,
        // so the second report.bin finds the first one and becomes "report (1).bin".
        String[][] cases = {
            // collection, mimeType, fileName, location
            {"pictures", "image/png", " a/b:c*?.png ", "Pictures/WELNORIO/a-b-c--.png"},
            {"music", "audio/mp4", null, "Music/WELNORIO/welnorio-music.m4a"},
            {"music", "audio/mpeg", null, "Music/WELNORIO/welnorio-music.mp3"},
            {"films", null, "<>|", "Download/WELNORIO/---"},
            {null, null, " ", "Download/WELNORIO/welnorio-download"},
            {null, null, "x".repeat(130), "Download/WELNORIO/" + "x".repeat(120)},
            {null, null, "report.bin", "Download/WELNORIO/report.bin"},
            {null, null, "report.bin", "Download/WELNORIO/report (1).bin"},
        };
        for (String[] item : cases) {
            // A null cell makes put remove that key, so the option is sent as absent rather than
            // as null.
            JSONObject options = bytes("AQID").put("collection", item[0]).put("mimeType", item[1]).put("fileName", item[2]);
            assertEquals(Arrays.toString(item), item[3], save("save", options).getJSONObject("data").getString("location"));
        }
    }

    @Test
    public void blankOrOversizedPayloadRejects() throws Exception {
        // One payload is blank, the other is one character longer than 80 MiB of base64 text. Both
        // must fail with the same message.
        for (String base64 : new String[] {"  ", "A".repeat(80 * 1024 * 1024 + 1)}) {
            JSONObject answer = save("save", bytes(base64));
            assertEquals("下载文件为空或过大", answer.getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void saveFromUrlStoresTheServersTypeOrForAGenericOneTheExpectedType() throws Exception {
        // Rows are url, collection, expected mimeType and stored mimeType. The explicit :443 is
        // accepted. The .pcm row has no expected type and is stored as audio/mpeg in music.
        String[][] cases = {
            // url, collection, expected mimeType, stored mimeType
            {"https://music.mediahost.example/cover.png", "pictures", "image/*", "image/png"},
            {"https://api.mediahost.example:443/evening.wav", "music", null, "audio/wav"},
            // The server sends application/octet-stream for raw PCM.
            {"https://api.mediahost.example/rain.pcm", "music", null, "audio/mpeg"},
        };
        for (String[] item : cases) {
            JSONObject options = new JSONObject().put("url", item[0]).put("collection", item[1]).put("mimeType", item[2]);
            Uri uri = Uri.parse(save("saveFromUrl", options).getJSONObject("data").getString("uri"));
            try (Cursor row = driver.app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
                row.moveToFirst();
                assertEquals(item[0], item[3], row.getString(0));
            }
        }
    }

    @Test
    public void untrustedOrFailingDownloadsRejectAndLeaveNoEntry() throws Exception {
        // The first five urls fail the address check: a longer host, http, port 8443, user info,
        // and empty. The rest fail as downloads: a missing file, or a server type that does not
        // match the expected one, such as a png where audio/mpeg is expected.
        String[][] cases = {
            // url, expected mimeType, message
            {"https://music.mediahost.example.evil.example/cover.png", null, "下载地址无效"},
            {"http://music.mediahost.example/cover.png", null, "下载地址无效"},
            {"https://music.mediahost.example:8443/cover.png", null, "下载地址无效"},
            {"https://user@music.mediahost.example/cover.png", null, "下载地址无效"},
            {"", null, "下载地址无效"},
            {"https://music.mediahost.example/missing.wav", null, "媒体文件下载失败"},
            {"https://music.mediahost.example/cover.png", "audio/mpeg", "媒体文件下载失败"},
            {"https://music.mediahost.example/night.wav", "video/mp4", "媒体文件下载失败"},
        };
        for (String[] item : cases) {
            JSONObject answer = save("saveFromUrl", new JSONObject().put("url", item[0]).put("mimeType", item[1]));
            assertEquals(item[0], item[2], answer.getJSONObject("error").getString("message"));
        }
        for (Uri collection : new Uri[] {
                MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)}) {
            try (Cursor rows = driver.app.getContentResolver().query(collection, null, null, null, null)) {
                assertFalse(collection.toString(), rows.moveToFirst());
            }
        }
        // Failed saves must not leave an empty folder behind either.
        assertFalse(new File(MediaStoreProvider.root, "Download/WELNORIO").exists());
    }
}
