/*
 * Plays queues through the music player plugin and checks what the media service does on its own.
 * It covers the notification it posts, tail-skipping under repeat modes, and skipping failed
 * items. The HOST, track, queue and await helpers come from the plugin test. player() reads the
 * first session of the running music service, so it is only called after playQueue has started it.
 * Every wait advances the driver in 50 ms pumps until its condition holds.
 */
package me.welnorio.app;

import static me.welnorio.app.WelnorioMusicPlayerPluginTest.HOST;
import static me.welnorio.app.WelnorioMusicPlayerPluginTest.await;
import static me.welnorio.app.WelnorioMusicPlayerPluginTest.queue;
import static me.welnorio.app.WelnorioMusicPlayerPluginTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

import me.welnorio.app.run.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelnorioMusicForegroundServiceTest {
    private AppDriver driver;

    @Before
    public void start() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void stop() {
        driver.close();
    }

    /**
     * Fails with the whole answer as the message, so a rejection shows its error.
     */
    private void playQueue(String options) throws Exception {
        JSONObject answer = driver.call("WelnorioMusicPlayer", "playQueue", new JSONObject(options));
        assertTrue(answer.toString(), answer.getBoolean("success"));
    }

    private Player player() {
        return driver.musicService.get().getSessions().get(0).getPlayer();
    }

    /**
     * Returns null while nothing is posted; only the first active notification is read.
     */
    private Notification shown() {
        StatusBarNotification[] shown = driver.app.getSystemService(NotificationManager.class).getActiveNotifications();
        return shown.length == 0 ? null : shown[0].getNotification();
    }

    @Test
    public void notificationUsesTheAppChannelAndIconAndShowsTheFallbackCover() throws Exception {
        playQueue("{tracks: [{id: 'e', title: 'Evening', audioUrl: '" + HOST + "evening.wav', artworkUrl: '"
                + HOST + "no-cover.png', artworkFallbackUrl: '" + HOST + "cover.png'}]}");

        // Also waits for the large icon, so the cover assertions run only once artwork has been
        // set on the notification.
        await(driver, () -> shown() != null && shown().getLargeIcon() != null);
        Notification notification = shown();
        NotificationManager manager = driver.app.getSystemService(NotificationManager.class);
        assertEquals(driver.app.getString(R.string.music_notification_channel_name),
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        assertEquals(R.drawable.ic_stat_music, notification.getSmallIcon().getResId());
        assertEquals("Evening", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The primary artwork URL has no file, so the 75 bytes expected here are the test's check
        // that the fallback cover was loaded.
        byte[] cover = player().getCurrentMediaItem().mediaMetadata.artworkData;
        assertEquals(75, cover.length);
    }

    @Test
    public void markedTailRestartsWithRepeatOneEachPassThenSkipsToTheNext() throws Exception {
        // long-take.wav is 14 s; an 11 s tail leaves 3 s to play.
        playQueue("{repeatMode: 'one', tracks: [{id: 't', audioUrl: '" + HOST + "long-take.wav', aiSkipTailSeconds: 11},"
                + track("n", "night.wav") + "]}");

        // Each pass ends at the tail (3 s), not at the track's end.
        long[] furthest = new long[1];
        // Each pass waits for a position past 2800 ms followed by one under 1000 ms, which is a
        // restart. furthest below 3500 then shows the pass stopped at the 3 s tail. Index 0 shows
        // repeat-one replayed the same item.
        for (int pass = 0; pass < 2; pass++) {
            // Reset per pass so one pass's maximum can't satisfy the next. The one-element array
            // lets the lambdas update it.
            furthest[0] = 0;
            await(driver, () -> {
                furthest[0] = Math.max(furthest[0], player().getCurrentPosition());
                return furthest[0] > 2800 && player().getCurrentPosition() < 1000;
            });
            assertTrue("pass " + pass + " reached " + furthest[0], furthest[0] < 3500);
            assertEquals(0, player().getCurrentMediaItemIndex());
        }
        // Under repeat-all, reaching the tail should advance to the next item instead of
        // restarting.
        driver.call("WelnorioMusicPlayer", "setRepeatMode", new JSONObject("{repeatMode: 'all'}"));
        await(driver, () -> {
            furthest[0] = Math.max(furthest[0], player().getCurrentPosition());
            return player().getCurrentMediaItemIndex() == 1;
        });
        // The last pass on the long item was still cut at the tail before the move to index 1.
        assertTrue(furthest[0] < 3500);
        // Advancing past the tail must not pause playback.
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void failedItemIsSkippedWithEveryEntryOfTheSameKey() throws Exception {
        List<Integer> visited = new ArrayList<>();
        // The two "lost" entries share id and URL, and neither file can be played.
        playQueue("{tracks: " + queue(track("lost", "lost.wav"), track("lost", "lost.wav"), track("n", "night.wav")) + "}");
        // The listener is added after playQueue, so only transitions after that are recorded.
        player().addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(androidx.media3.common.MediaItem item, int reason) {
                visited.add(player().getCurrentMediaItemIndex());
            }
        });

        await(driver, () -> player().isPlaying());
        // Playback settles on the only playable entry, index 2.
        assertEquals(2, player().getCurrentMediaItemIndex());
        // The duplicate at index 1 was never made current, so both entries for the failed key were
        // skipped together.
        assertFalse(visited.contains(1));
    }
}
