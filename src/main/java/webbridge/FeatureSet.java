package webbridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Always enabled. The lists are stored as passed in.
 */
public final class FeatureSet {
  public final boolean enabled;
  public final List allowed;
  public final List blocked;

  public FeatureSet(ArrayList allowed, ArrayList blocked) {
    this.allowed = allowed;
    this.blocked = blocked;
    this.enabled = true;
  }
}
