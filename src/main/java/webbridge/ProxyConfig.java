package webbridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Reverse bypass is always on. The lists are stored as passed in.
 */
public final class ProxyConfig {
  public final boolean reverseBypass;
  public final List<ServerUrl> proxyRules;
  public final List<String> bypassRules;

  public ProxyConfig(ArrayList<ServerUrl> proxyRules, ArrayList<String> bypassRules) {
    this.proxyRules = proxyRules;
    this.bypassRules = bypassRules;
    this.reverseBypass = true;
  }
}
