/*
 * Turns a JavaScript array of millisecond durations into a device vibration. Each value is clamped
 * to 0 to 5000 and played as one pulse or as an on/off waveform. The call resolves without error
 * when the pattern is empty, there is no vibrator, or vibrating throws.
 */
package me.welnorio.app;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WelnorioHaptics")
public class WelnorioHapticsPlugin extends Plugin {
    @PluginMethod
    public void vibrate(PluginCall call) {
        // A missing or empty pattern resolves at once with no vibration.
        JSArray pattern = call.getArray("pattern");
        if (pattern == null || pattern.length() == 0) {
            call.resolve();
            return;
        }

        long[] milliseconds = new long[pattern.length()];
        for (int i = 0; i < pattern.length(); i++) {
            // Non-numeric entries read as 0; clamping turns 9000 into 5000 and -20 into 0.
            long value = pattern.optLong(i, 0);
            milliseconds[i] = Math.max(0, Math.min(5000, value));
        }

        Vibrator vibrator = getVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            call.resolve();
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // One entry is a single pulse. Several entries alternate on and off, starting with
                // on.
                if (milliseconds.length == 1) {
                    vibrator.vibrate(
                        VibrationEffect.createOneShot(
                            milliseconds[0],
                            VibrationEffect.DEFAULT_AMPLITUDE
                        )
                    );
                } else {
                    vibrator.vibrate(
                        VibrationEffect.createWaveform(toAndroidWaveform(milliseconds), -1)
                    );
                }
            } else if (milliseconds.length == 1) {
                vibrator.vibrate(milliseconds[0]);
            } else {
                vibrator.vibrate(toAndroidWaveform(milliseconds), -1);
            }
        } catch (Exception ignored) {
            // Vibration failures are ignored; the call still resolves.
        }

        call.resolve();
    }

    /**
     * Android waveforms begin with an off period, so a leading 0 makes the caller's first value an
     * on period. [100,50,100] becomes [0,100,50,100]: buzz 100, pause 50, buzz 100.
     */
    private long[] toAndroidWaveform(long[] pattern) {
        long[] waveform = new long[pattern.length + 1];
        waveform[0] = 0;
        System.arraycopy(pattern, 0, waveform, 1, pattern.length);
        return waveform;
    }

    private Vibrator getVibrator() {
        Context context = getContext();
        // From API 31 (S), the default vibrator comes from VibratorManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager =
                (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager == null ? null : manager.getDefaultVibrator();
        }

        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
