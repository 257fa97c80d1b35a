/*
 * Decides whether a named feature is supported by checking every registry row with that name. The
 * name counts as supported when any row is supported by the framework for its type, or when the
 * row reports itself supported. An unknown name throws a RuntimeException.
 */
package webbridge;

import android.os.Build;

import callbacks.BridgeState;
import callbacks.Feature;
import callbacks.FeatureBase;
import callbacks.FeatureFlags;

import java.util.HashSet;

public abstract class FeatureSupport {
  public static final BridgeState shared = new BridgeState();

  public static boolean isFeatureSupported(String feature) {
    boolean supported = false;
    Feature baseFeature = FeatureFlags.baseFeature;
    HashSet<FeatureBase> featureRows = new HashSet<>();
    for (FeatureBase entry : Feature.registry) {
      if (((Feature) entry).name.equals(feature)) {
        featureRows.add(entry);
      }
    }
    if (featureRows.isEmpty()) {
      throw new RuntimeException("Unknown feature ".concat(feature));
    }
    for (FeatureBase entry : featureRows) {
      Feature row = (Feature) entry;
      boolean frameworkSupported;
      switch (row.type) {
        case 0:
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
          frameworkSupported = true;
          break;
        // Unlisted types fall through to the type 2/3 case below SDK 33, so they count as
        // framework-supported only on SDK 33 and later. Types 2 and 3 always depend on
        // row.isSupported().
        default:
          if (Build.VERSION.SDK_INT >= 33) {
            frameworkSupported = true;
            break;
          }
        case 2:
        case 3:
          frameworkSupported = false;
          break;
      }
      if (frameworkSupported || row.isSupported()) {
        supported = true;
        break;
      }
    }
    return supported;
  }
}
