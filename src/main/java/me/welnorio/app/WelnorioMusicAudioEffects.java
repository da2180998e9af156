package me.welnorio.app;

import android.media.audiofx.Equalizer;

import java.util.Locale;

/**
 * A named equalizer preset on the global output mix (audio session 0). The preset and intensity
 * are kept while detached and applied again on the next attach.
 */
final class WelnorioMusicAudioEffects {
  private static final String PRESET_OFF = "off";
  private static final int GLOBAL_OUTPUT_SESSION = 0;
  // Presets give gains in millibels at these frequencies, the usual five equalizer bands. A device
  // band takes the gain of the nearest one on a log scale, so other band layouts work too.
  private static final int[] PRESET_FREQUENCIES_HZ = {60, 230, 910, 3600, 14000};

  private Equalizer equalizer;
  private String preset = PRESET_OFF;
  private double intensity = 1.0d;
  private String failure = "";

  private static int[] presetGains(String preset) {
    switch (preset) {
      case PRESET_OFF:
        return new int[] {0, 0, 0, 0, 0};
      case "bass_boost":
        return new int[] {600, 400, 0, 0, 0};
      case "vocal":
        return new int[] {-200, -100, 300, 400, 100};
      case "treble_boost":
        return new int[] {0, 0, 0, 300, 600};
      default:
        return null;
    }
  }

  static String normalizePreset(String preset) {
    return preset != null && presetGains(preset) != null ? preset : PRESET_OFF;
  }

  void attachToGlobalOutput() {
    if (equalizer != null) {
      return;
    }
    try {
      equalizer = new Equalizer(0, GLOBAL_OUTPUT_SESSION);
      failure = "";
    } catch (RuntimeException error) {
      // Some devices refuse effects on the output mix; the next attach tries again.
      failure = error.getClass().getSimpleName() + ": " + error.getMessage();
      return;
    }
    applyPreset();
  }

  void detachSession() {
    if (equalizer != null) {
      equalizer.release();
      equalizer = null;
    }
  }

  void release() {
    detachSession();
  }

  void setPreset(String preset) {
    this.preset = normalizePreset(preset);
    applyPreset();
  }

  void setIntensity(double intensity) {
    this.intensity = Math.max(0d, Math.min(1d, intensity));
    applyPreset();
  }

  String getPreset() {
    return preset;
  }

  double getIntensity() {
    return intensity;
  }

  boolean isAvailable() {
    return equalizer != null;
  }

  boolean isEffectEnabled() {
    return equalizer != null && equalizer.getEnabled();
  }

  int getAudioSessionId() {
    return GLOBAL_OUTPUT_SESSION;
  }

  String getDebugSummary() {
    if (equalizer == null) {
      return failure.isEmpty() ? "equalizer not attached" : "equalizer unavailable: " + failure;
    }
    return String.format(
        Locale.US,
        "equalizer on global output, %d bands, preset %s at %.2f%s",
        equalizer.getNumberOfBands(),
        preset,
        intensity,
        failure.isEmpty() ? "" : ", last error " + failure);
  }

  // Intensity scales every band gain, so 0.5 halves the preset's boosts and cuts.
  private void applyPreset() {
    if (equalizer == null) {
      return;
    }
    try {
      int[] gains = presetGains(preset);
      short[] range = equalizer.getBandLevelRange();
      for (short band = 0; band < equalizer.getNumberOfBands(); band++) {
        int gain = gains[nearestPresetFrequency(equalizer.getCenterFreq(band))];
        int level = (int) Math.round(gain * intensity);
        equalizer.setBandLevel(band, (short) Math.max(range[0], Math.min(range[1], level)));
      }
      equalizer.setEnabled(!PRESET_OFF.equals(preset) && intensity > 0d);
      failure = "";
    } catch (RuntimeException error) {
      // Another app with a higher priority effect can take control of the output mix.
      failure = error.getClass().getSimpleName() + ": " + error.getMessage();
    }
  }

  private static int nearestPresetFrequency(int centerMilliHz) {
    double centerHz = Math.max(1d, centerMilliHz / 1000d);
    int nearest = 0;
    for (int i = 1; i < PRESET_FREQUENCIES_HZ.length; i++) {
      if (Math.abs(Math.log(centerHz / PRESET_FREQUENCIES_HZ[i]))
          < Math.abs(Math.log(centerHz / PRESET_FREQUENCIES_HZ[nearest]))) {
        nearest = i;
      }
    }
    return nearest;
  }
}
