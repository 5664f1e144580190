/*
 * Chooses a density tier index for layouts and caches it in one shared instance. getDpi forces a
 * lazy value: in debug mode that is the configured debug value, and otherwise resolveTier compares
 * the smaller screen side against ScreenDensity scales multiplied by a device-dependent threshold.
 */
package app.layout;

import android.content.Context;

import app.device.info.DeviceUtils;

import device.DeviceInfo;

import kotlin.Lazy;
import kotlin.LazyKt;

import platform.AppContext;
import debug.DebugFlags;

import rs.lib.mp.pixi.ScreenDensity;

public final class LayoutScale {
  public static final LayoutScale INSTANCE = new LayoutScale();
  /**
   * Computed on the first getDpi call and reused after that, so later screen changes do not alter
   * the result.
   */
  private static final Lazy dpi = LazyKt.lazy(LayoutScale::computeDpi);

  /**
   * Compact devices use threshold 460. Tablets and screens of 8 inches or more use 950. Smaller
   * phones use 780 or 700, depending on aspect ratio.
   */
  private final int resolveTier(Context context) {
    DeviceInfo device = DeviceInfo.INSTANCE;
    if (device.isCompact()) return tierForThreshold(460f);
    if (device.isTablet()) return tierFromScreen();
    if (DeviceUtils.getScreenDiagonalInches(context) < 8.0) {
      // Divides the long side by the short side, so orientation does not matter; 1080 by 1920
      // gives about 1.78, which selects threshold 700.
      double aspectRatio = Math.max(
        device.getScreenWidth() / (double) device.getScreenHeight(),
        device.getScreenHeight() / (double) device.getScreenWidth()
      );
      float threshold = aspectRatio < 1.5 ? 780f : 700f;
      return tierForThreshold(threshold);
    }
    return tierFromScreen();
  }

  private final int tierFromScreen() {
    DeviceInfo device = DeviceInfo.INSTANCE;
    float minDp = (float) Math.min(device.getScreenWidth(), device.getScreenHeight());
    int length = ScreenDensity.INSTANCE.getScales().length;
    for (int i = 0; i < length; i++) {
      if (minDp < ScreenDensity.INSTANCE.getScales()[i] * 950f) {
        return i;
      }
    }
    return 5;
  }

  /**
   * Returns the first index whose scale times the threshold exceeds the smaller screen side, or 5
   * if none does; with scale 1.0 and threshold 700, a side of 650 yields 0.
   */
  private final int tierForThreshold(float thresholdDp) {
    DeviceInfo device = DeviceInfo.INSTANCE;
    float minDp = (float) Math.min(device.getScreenWidth(), device.getScreenHeight());
    int length = ScreenDensity.INSTANCE.getScales().length;
    for (int i = 0; i < length; i++) {
      if (minDp < ScreenDensity.INSTANCE.getScales()[i] * thresholdDp) {
        return i;
      }
    }
    return 5;
  }

  private static final int computeDpi() {
    if (DebugFlags.enabled) {
      int dpi = DebugFlags.dpi;
      // In debug mode, -1 means no value was configured, and it is rejected.
      if (dpi == -1) {
        throw new IllegalStateException("MpDebug.DPI must be set".toString());
      }
      return dpi;
    }
    return INSTANCE.resolveTier(AppContext.INSTANCE.getContext());
  }

  private LayoutScale() {}

  public final int getDpi() {
    return ((Number) dpi.getValue()).intValue();
  }
}
