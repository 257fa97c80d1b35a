package callbacks;

import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

import webbridge.ProxyConfig;
import webbridge.ServerUrl;

/**
 * The WebView's proxy controller, shared through FeatureSupport.shared.
 */
public final class BridgeState {
    /**
     * The glue's proxy controller, created on first use.
     */
    private ProxyControllerBoundaryInterface boundary;

    public ProxyControllerBoundaryInterface controller() {
        if (boundary == null) boundary = ProviderFactory.factory.getProxyController();
        return boundary;
    }

    /**
     * Each rule becomes {scheme, proxy url}; with reverseBypass set, only the bypass list goes through
     * the proxy (reverse bypass). The listener runs on the executor once the override applies.
     */
    public void setOverride(ProxyConfig config, Executor executor, Runnable listener) {
        String[][] rules = new String[config.proxyRules.size()][];
        for (int index = 0; index < rules.length; index++) {
            ServerUrl rule = config.proxyRules.get(index);
            rules[index] = new String[] {rule.scheme, rule.url};
        }
        String[] bypass = config.bypassRules.toArray(new String[0]);
        controller().setProxyOverride(rules, bypass, listener,
            executor, config.reverseBypass);
    }
}
