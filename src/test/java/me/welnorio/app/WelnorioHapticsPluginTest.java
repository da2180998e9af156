/*
 * Drives the haptics plugin the way the web layer would and checks the waveform that Robolectric's
 * shadow vibrator recorded. Each test gets a fresh AppDriver and closes it afterwards. The default
 * vibrator is reached through the VibratorManager system service.
 */
package me.welnorio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.VibratorManager;

import me.welnorio.app.run.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class WelnorioHapticsPluginTest {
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
    public void vibrateFromTheWebLayerLeavesTheWaveformOnTheVibrator() throws Exception {
        JSONObject answer = driver.call("WelnorioHaptics", "vibrate",
                new JSONObject().put("pattern", new JSONArray("[100, 50, 100]")));

        assertTrue(answer.toString(), answer.getBoolean("success"));
        VibratorManager manager = (VibratorManager) driver.app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        // The expected array puts a 0 ahead of the page's three entries, so the pattern [100, 50,
        // 100] must reach the vibrator as {0, 100, 50, 100}.
        assertArrayEquals(new long[] {0, 100, 50, 100}, shadowOf(manager.getDefaultVibrator()).getPattern());
    }

    @Test
    public void anEmptyPatternDoesNotVibrateAndEntriesAreClamped() throws Exception {
        VibratorManager manager = (VibratorManager) driver.app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        ShadowVibrator vibrator = shadowOf(manager.getDefaultVibrator());

        driver.call("WelnorioHaptics", "vibrate", new JSONObject().put("pattern", new JSONArray()));
        // An empty pattern must leave the vibrator idle. It is checked before any other call, so
        // nothing earlier could have started it.
        assertFalse(vibrator.isVibrating());

        driver.call("WelnorioHaptics", "vibrate", new JSONObject().put("pattern", new JSONArray("[-20, 9000, \"x\"]")));
        // Worked clamp: -20 becomes 0, 9000 is capped at 5000 and the non-numeric "x" becomes 0.
        // With the leading 0 this gives {0, 0, 5000, 0}.
        assertArrayEquals(new long[] {0, 0, 5000, 0}, vibrator.getPattern());

        driver.call("WelnorioHaptics", "vibrate", new JSONObject().put("pattern", new JSONArray("[7000]")));
        // A single entry is read through getMilliseconds rather than getPattern, and 7000 is
        // capped at the same 5000 ms.
        assertEquals(5000, vibrator.getMilliseconds());
    }
}
