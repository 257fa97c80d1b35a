/*
 * Wraps the glue's per-WebView provider handler in a typed proxy once, at construction, so callers
 * invoke WebViewProviderBoundaryInterface methods through provider.
 */
package callbacks;

import app.util.AppUtils;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * The glue's provider for one WebView.
 */
public final class WebViewProxy {
    public final WebViewProviderBoundaryInterface provider;

    public WebViewProxy(InvocationHandler provider) {
        this.provider = (WebViewProviderBoundaryInterface) AppUtils.createProxy(
            WebViewProviderBoundaryInterface.class, provider);
    }
}
