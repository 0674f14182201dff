/*
 * Static helpers that decide whether compressed audio is passed through to the output undecoded.
 * One maps audio MIME types to codec names, one checks a codec against user preferences and
 * runtime blocks, and one derives the speed-gated passthrough state.
 */
package io.telrivo.player;

import java.util.List;
import java.util.Map;
import java.util.Set;
import u5.Intrinsics;

public abstract class PassthroughCodecs {

  public static final List<String> PASSTHROUGH_CODECS =
      k5.e_2.S(new String[] {"ac3", "eac3", "dts", "dtsHd", "trueHd"});

  /**
   * Passthrough is requested only at normal speed, with no video codec backoff and no speed
   * compensation. The second flag is true whenever the speed is not normal, so 1.5 gives (false,
   * true).
   */
  public static SpeedGateState buildPassthroughConfig(
      float playbackSpeed,
      boolean passthroughRequested,
      boolean runtimeVideoCodecBackoffActive,
      boolean audioSpeedingCompensationActive) {
    boolean normalSpeed = isNormalSpeed(playbackSpeed);
    boolean audioPassthroughRequested =
        passthroughRequested
            && !runtimeVideoCodecBackoffActive
            && normalSpeed
            && !audioSpeedingCompensationActive;
    return new SpeedGateState(audioPassthroughRequested, !normalSpeed);
  }

  public static boolean isNormalSpeed(float playbackSpeed) {
    // A tolerance of 0.0001 lets 1.00005 count as normal; NaN and infinities never do.
    return Float.isFinite(playbackSpeed) && Math.abs(playbackSpeed - 1.0f) < 0.0001f;
  }

  public static boolean isPassthroughDisabled(
      String mimeType,
      Map<String, Boolean> passthroughPrefs,
      boolean runtimeVideoCodecBackoffActive,
      Set<String> runtimeDisabledKeys) {
    Intrinsics.e(passthroughPrefs, "passthroughPrefs");
    Intrinsics.e(runtimeDisabledKeys, "runtimeDisabledKeys");
    String codecName = codecNameForMime(mimeType);
    // Unknown or null MIME types are never reported as disabled, even while backoff is active.
    if (codecName == null) {
      return false;
    }
    if (runtimeVideoCodecBackoffActive) {
      return true;
    }
    if (runtimeDisabledKeys.contains(codecName)) {
      return true;
    }
    Boolean enabled = passthroughPrefs.get(codecName);
    // A codec missing from the preferences counts as disabled; only an explicit true enables it.
    return !((enabled != null) ? enabled : false);
  }

  public static String codecNameForMime(String mimeType) {
    if (mimeType != null) {
      switch (mimeType) {
        // Both E-AC-3 types map to eac3, and two DTS types share dts; only the plain DTS-HD type
        // maps to dtsHd.
        case "audio/eac3":
          return "eac3";
        case "audio/vnd.dts":
        case "audio/vnd.dts.hd;profile=lbr":
          return "dts";
        case "audio/eac3-joc":
          return "eac3";
        case "audio/vnd.dts.hd":
          return "dtsHd";
        case "audio/true-hd":
          return "trueHd";
        case "audio/ac3":
          return "ac3";
      }
    }
    return null;
  }
}
