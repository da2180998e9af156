/*
 * Drives the music player plugin as the web layer would. Each test gets a fresh AppDriver whose
 * printed output lines are collected, so events sent to listeners can be matched by callback id.
 * The static helpers are shared with the foreground-service test. The tests cover transport
 * commands, audio-effect presets, queue clamping, repeat-mode mapping, in-place queue replacement,
 * and a stop that drops a playQueue still resolving.
 */
package me.welnorio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import me.welnorio.app.run.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioMusicPlayerPluginTest {
    static final String HOST = "https://music.mediahost.example/";
    /**
     * Copy-on-write, so event() can stream the list while lines are appended.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
        driver.printTo(lines::add);
    }

    @After
    public void stop() {
        driver.close();
    }

    /**
     * Builds one track with its id as the title. The keys are unquoted, which org.json's lenient
     * parser accepts.
     */
    static String track(String id, String file) {
        return "{id: '" + id + "', title: '" + id + "', audioUrl: '" + HOST + file + "'}";
    }

    static String queue(String... tracks) {
        return "[" + String.join(",", tracks) + "]";
    }

    JSONObject call(String method, String options) throws Exception {
        return driver.call("WelnorioMusicPlayer", method, new JSONObject(options));
    }

    /**
     * Asserts success with the whole answer as the failure message, then returns only its data
     * object.
     */
    JSONObject data(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Checks before each 50 ms pump. waited reaches 30 050 after 601 pumps without success, and
     * then the AssertionError is thrown.
     */
    static void await(AppDriver driver, BooleanSupplier condition) throws Exception {
        for (int waited = 0; !condition.getAsBoolean(); waited += 50) {
            if (waited > 30_000) throw new AssertionError("condition not met");
            driver.pump(50);
        }
    }

    Player player() {
        return driver.musicService.get().getSessions().get(0).getPlayer();
    }

    /**
     * Matches on the compact form the printed lines use, with no space after the colon.
     * Reformatted output would make every wait here time out.
     */
    boolean event(String listenerId, String text) {
        return lines.stream().anyMatch(line -> line.contains("\"callbackId\":\"" + listenerId + "\"") && line.contains(text));
    }

    @Test
    public void playbackFromTheWebLayerSendsEventsAndWraps() throws Exception {
        // post returns the call's id, and later events for this listener carry it as callbackId.
        String trackChanged = driver.post("WelnorioMusicPlayer", "addListener", new JSONObject("{eventName: 'trackChanged'}"));
        String stateChanged = driver.post("WelnorioMusicPlayer", "addListener", new JSONObject("{eventName: 'stateChanged'}"));
        String error = driver.post("WelnorioMusicPlayer", "addListener", new JSONObject("{eventName: 'error'}"));
        String tracks = queue(track("m", "morning.wav"), track("e", "evening.wav"), track("n", "night.wav"));

        // startIndex 1 picks "e", which is what the trackChanged event is then checked for.
        assertEquals(1, data("playQueue", "{startIndex: 1, tracks: " + tracks + "}").getInt("queueIndex"));
        await(driver, () -> event(stateChanged, "\"playing\":true"));
        assertTrue(event(trackChanged, "\"trackId\":\"e\""));
        // The controller learns that the item is seekable a moment after the player does.
        await(driver, () -> player().isCurrentMediaItemSeekable());
        // Extra time for the controller to catch up before pause and seek.
        driver.pump(300);
        assertFalse(data("pause", "{}").getBoolean("playing"));
        assertEquals(2000, data("seek", "{positionMs: 2000}").getLong("currentTimeMs"));
        // Worked wrap over three items: next from 1 gives 2, next from 2 wraps to 0, and prev from
        // 0 wraps back to 2. stop then reports -1.
        assertEquals(2, data("next", "{}").getInt("queueIndex"));
        assertEquals(0, data("next", "{}").getInt("queueIndex"));
        assertEquals(2, data("prev", "{}").getInt("queueIndex"));
        assertEquals(-1, data("stop", "{}").getInt("queueIndex"));

        data("playQueue", "{tracks: " + queue(track("lost", "lost.wav")) + "}");
        // lost.wav can't be played, so an error event should name its trackId.
        await(driver, () -> event(error, "\"trackId\":\"lost\""));
        // A track with no audioUrl makes playQueue reject with the same message a dropped request
        // gets.
        assertEquals("播放请求已失效", call("playQueue", "{tracks: [{id: 'x'}]}").getJSONObject("error").getString("message"));
    }

    @Test
    public void audioEffectPresetFromTheWebLayerReturnsTheServiceState() throws Exception {
        JSONObject set = data("setAudioEffectPreset", "{preset: 'bass_boost', intensity: 0.5}");

        assertEquals("bass_boost", set.getString("preset"));
        assertEquals(0.5, set.getDouble("intensity"), 0);
        assertTrue(set.getBoolean("available") && set.getBoolean("enabled"));
        // The expected session id here is 0.
        assertEquals(0, set.getInt("audioSessionId"));
        // getAudioEffectPreset must return exactly what the last set returned.
        assertEquals(set.toString(), data("getAudioEffectPreset", "{}").toString());
        // An unknown preset falls back to "off", intensity 3 is capped at 1, and the effect is
        // disabled.
        JSONObject unknown = data("setAudioEffectPreset", "{preset: 'stadium', intensity: 3}");
        assertEquals("off", unknown.getString("preset"));
        assertEquals(1, unknown.getDouble("intensity"), 0);
        assertFalse(unknown.getBoolean("enabled"));
    }

    @Test
    public void queueCommandsClampIndexesMapRepeatModesAndReplaceTheSameQueueInPlace() throws Exception {
        String tracks = queue(track("m", "morning.wav"), track("e", "evening.wav"), track("n", "night.wav"));
        // startIndex 7 is clamped to the last index, 2, of three tracks.
        JSONObject played = data("playQueue", "{startIndex: 7, repeatMode: 'one', tracks: " + tracks + "}");
        assertEquals(2, played.getInt("queueIndex"));
        assertEquals(Player.REPEAT_MODE_ONE, player().getRepeatMode());
        // "shuffle" maps to shuffle on with REPEAT_MODE_ALL; "loop" then reports "all" and turns
        // shuffle off.
        data("setRepeatMode", "{repeatMode: 'shuffle'}");
        assertTrue(player().getShuffleModeEnabled());
        assertEquals(Player.REPEAT_MODE_ALL, player().getRepeatMode());
        assertEquals("all", data("setRepeatMode", "{repeatMode: 'loop'}").getString("repeatMode"));
        assertFalse(player().getShuffleModeEnabled());

        // Waits past 500 ms so the next check can tell the position was kept rather than reset.
        await(driver, () -> player().getCurrentPosition() > 500);
        // Only the titles change, so setQueue should keep the current item, position and playing
        // state and update metadata in place.
        String renamed = tracks.replace("title: 'm'", "title: 'Morning'").replace("title: 'n'", "title: 'Night'");
        JSONObject same = data("setQueue", "{tracks: " + renamed + "}");
        assertEquals(2, same.getInt("queueIndex"));
        assertEquals("Night", same.getString("title"));
        assertTrue(same.toString(), same.getLong("currentTimeMs") > 500 && same.getBoolean("playing"));
        assertEquals("Morning", player().getMediaItemAt(0).mediaMetadata.title.toString());

        // queueIndex -1 is clamped to 0 for a one-track queue.
        assertEquals(0, data("setQueue", "{queueIndex: -1, tracks: " + queue(track("e", "evening.wav")) + "}").getInt("queueIndex"));
        // An empty setQueue is accepted: it reports -1 and empties the player, unlike playQueue,
        // which rejects empty tracks.
        assertEquals(-1, data("setQueue", "{tracks: []}").getInt("queueIndex"));
        assertEquals(0, player().getMediaItemCount());
        assertFalse(call("playQueue", "{tracks: []}").getBoolean("success"));
    }

    @Test
    public void queueCommandStillResolvingIsDroppedByStop() throws Exception {
        // Both calls are posted without waiting for answers, so stop arrives while playQueue is
        // still being worked on.
        String play = driver.post("WelnorioMusicPlayer", "playQueue", new JSONObject("{tracks: " + queue(track("m", "morning.wav")) + "}"));
        String stop = driver.post("WelnorioMusicPlayer", "stop", new JSONObject());
        // Both reach the plugin before the main thread runs their work.
        Thread.sleep(200);

        // The posted playQueue should answer with the dropped-request message while stop reports
        // index -1, and no items remain afterwards.
        await(driver, () -> event(play, "播放请求已失效") && event(stop, "\"queueIndex\":-1"));
        assertEquals(0, player().getMediaItemCount());
    }
}
