package callbacks;

import android.webkit.WebView;

import app.update.ProviderCallback;
import app.util.AppUtils;
import app.util.DelegatingInvocationHandler;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpCallbackBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface;

import webbridge.ExecutorConfig;
import webbridge.ResultForwarder;

/**
 * Adapter over the installed WebView's provider factory. Without glue, boundary is null and no
 * feature is listed, so no method below is reached.
 */
public final class StartupProvider {
    public final WebViewProviderFactoryBoundaryInterface boundary;
    public final Set<String> features;

    StartupProvider() {
        WebViewProviderFactoryBoundaryInterface loaded = null;
        try {
            loaded = (WebViewProviderFactoryBoundaryInterface) AppUtils.createProxy(
                WebViewProviderFactoryBoundaryInterface.class, AppUtils.loadProviderFactory());
        } catch (ReflectiveOperationException | RuntimeException absent) {
            // No glue in this WebView: every glue-only feature reads unsupported.
        }
        boundary = loaded;
        features = loaded == null ? Collections.emptySet()
            : new HashSet<>(Arrays.asList(loaded.getSupportedFeatures()));
    }

    public InvocationHandler createWebView(WebView webView) {
        return boundary.createWebView(webView);
    }

    public ProxyControllerBoundaryInterface getProxyController() {
        return (ProxyControllerBoundaryInterface) AppUtils.createProxy(
            ProxyControllerBoundaryInterface.class, boundary.getProxyController());
    }

    /**
     * The direct start-up: settings go through ConsumerAdapter, timings and failures through
     * MainThreadPoster.
     */
    public void startUp(ExecutorConfig config, ProviderCallback callback) {
        boundary.startUpWebView(new ConsumerAdapter(config, 0),
            new MainThreadPoster(callback, 0), new MainThreadPoster(callback, 1));
    }

    /**
     * The asynchronous start-up: the glue reads the settings and reports its result object, which
     * the forwarder hands on.
     */
    public void startUpAsync(ExecutorConfig config, ResultForwarder forwarder) {
        WebViewStartUpConfigBoundaryInterface settings = new WebViewStartUpConfigBoundaryInterface() {
            @Override
            public Executor getBackgroundExecutor() {
                return config.executor;
            }

            @Override
            public boolean shouldRunUiThreadStartUpTasks() {
                return config.warmUserAgent;
            }
        };
        WebViewStartUpCallbackBoundaryInterface done = result -> forwarder.dispatch(
            new StartupResultAdapter(null, null, (WebViewStartUpResultBoundaryInterface)
                AppUtils.createProxy(WebViewStartUpResultBoundaryInterface.class, result)));
        boundary.startUpWebView(new DelegatingInvocationHandler(settings),
            new DelegatingInvocationHandler(done));
    }
}
