/*
 * Stand-in for the support-library glue inside the installed WebView APK, the host program that
 * this app's WebView code talks to; it is not rebuilt here. Tests reach it through a shadow of
 * WebView.getWebViewClassLoader(). It lists the features, runs the two start-up protocols on the
 * executor the app hands it, keeps the listeners that addWebMessageListener registers so that a
 * test can post the page's message, and sets and clears the proxy override, calling back on the
 * executor it is given.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpCallbackBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface;

public final class SupportLibReflectionUtil {
    /** What getSupportedFeatures lists. */
    public static final List<String> features = new ArrayList<>(Arrays.asList(
        "WEB_MESSAGE_LISTENER", "PROXY_OVERRIDE", "PROXY_OVERRIDE_REVERSE_BYPASS",
        "PROVIDER_CACHE", "STARTUP_DIRECT", "STARTUP_ASYNC"));
    /** When set, the direct start-up reports this failure message. */
    public static volatile String startUpFailure;
    /** The start-up protocol that ran last: "direct" or "async". */
    public static volatile String lastStartUp;
    /** Listeners that addWebMessageListener registered, by object name, with their origins. */
    public static final Map<String, InvocationHandler> listeners = new ConcurrentHashMap<>();
    public static final Map<String, String[]> listenerOrigins = new ConcurrentHashMap<>();
    /** The proxy override in force; proxyRules is null while none is. */
    public static volatile String[][] proxyRules;
    public static volatile String[] bypassRules;
    public static volatile boolean reverseBypass;

    public static InvocationHandler createWebViewProviderFactory() {
        return SupportLibReflectionUtil::factory;
    }

    private static Object factory(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getSupportedFeatures":
                return features.toArray(new String[0]);
            case "createWebView":
                return (InvocationHandler) SupportLibReflectionUtil::webViewProvider;
            case "getProxyController":
                return (InvocationHandler) SupportLibReflectionUtil::proxyController;
            case "startUpWebView":
                if (args[0] instanceof Consumer) startUpDirect(args);
                else startUpAsync((InvocationHandler) args[0], (InvocationHandler) args[1]);
                return null;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private static Object webViewProvider(Object proxy, Method method, Object[] args) {
        if (!"addWebMessageListener".equals(method.getName())) {
            throw new UnsupportedOperationException(method.getName());
        }
        listeners.put((String) args[0], (InvocationHandler) args[2]);
        listenerOrigins.put((String) args[0], (String[]) args[1]);
        return null;
    }

    private static Object proxyController(Object proxy, Method method, Object[] args) {
        Runnable listener;
        Executor executor;
        if ("setProxyOverride".equals(method.getName())) {
            proxyRules = (String[][]) args[0];
            bypassRules = (String[]) args[1];
            reverseBypass = (Boolean) args[4];
            listener = (Runnable) args[2];
            executor = (Executor) args[3];
        } else if ("clearProxyOverride".equals(method.getName())) {
            proxyRules = null;
            bypassRules = null;
            reverseBypass = false;
            listener = (Runnable) args[0];
            executor = (Executor) args[1];
        } else {
            throw new UnsupportedOperationException(method.getName());
        }
        executor.execute(listener);
        return null;
    }

    /**
     * The page posts data to the object registered under name, from origin, as the WebView would:
     * only origins the registration allows reach the listener. Returns whether it was delivered.
     */
    public static boolean postMessage(WebView view, String name, String data, String origin,
            boolean mainFrame) throws Throwable {
        InvocationHandler listener = listeners.get(name);
        if (listener == null || !Arrays.asList(listenerOrigins.get(name)).contains(origin)) {
            return false;
        }
        Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
            WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        InvocationHandler message = (proxy, method, args) -> data;
        InvocationHandler reply = (proxy, method, args) -> null;
        listener.invoke(null, onPostMessage,
            new Object[] {view, message, Uri.parse(origin), mainFrame, reply});
        return true;
    }

    /**
     * Settings come through a setter (key 0 background executor, key 1 UI-thread tasks); the
     * timings go back through a filler (key 0 UI-thread time, key 1 task time).
     */
    private static void startUpDirect(Object[] args) {
        lastStartUp = "direct";
        Map<Integer, Object> settings = new HashMap<>();
        settings.put(1, Boolean.TRUE);
        BiConsumer<Integer, Object> setter = settings::put;
        ((Consumer) args[0]).accept(setter);
        String failure = startUpFailure;
        if (failure != null) {
            Consumer<BiConsumer<Integer, Object>> status = collector -> {
                collector.accept(0, 1);
                collector.accept(1, failure);
            };
            ((Consumer) args[2]).accept(status);
            return;
        }
        run((Executor) settings.get(0), (Boolean) settings.get(1), (ui, task) -> {
            Consumer<BiConsumer<Integer, Long>> timings = data -> {
                data.accept(0, ui);
                data.accept(1, task);
            };
            ((Consumer) args[1]).accept(timings);
        });
    }

    private static void startUpAsync(InvocationHandler config, InvocationHandler callback) {
        lastStartUp = "async";
        WebViewStartUpConfigBoundaryInterface settings = (WebViewStartUpConfigBoundaryInterface)
            Proxy.newProxyInstance(SupportLibReflectionUtil.class.getClassLoader(),
                new Class[] {WebViewStartUpConfigBoundaryInterface.class}, config);
        WebViewStartUpCallbackBoundaryInterface done = (WebViewStartUpCallbackBoundaryInterface)
            Proxy.newProxyInstance(SupportLibReflectionUtil.class.getClassLoader(),
                new Class[] {WebViewStartUpCallbackBoundaryInterface.class}, callback);
        run(settings.getBackgroundExecutor(), settings.shouldRunUiThreadStartUpTasks(),
            (ui, task) -> done.onSuccess((proxy, method, args) ->
                "getTotalTimeInUiThreadMillis".equals(method.getName()) ? ui : task));
    }

    /**
     * Times one step on the background executor and, when asked, one on the main thread, then
     * reports both times.
     */
    private static void run(Executor background, boolean uiTasks, BiConsumer<Long, Long> report) {
        background.execute(() -> {
            long started = SystemClock.elapsedRealtime();
            long task = SystemClock.elapsedRealtime() - started;
            if (!uiTasks) {
                report.accept(0L, task);
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                long uiStarted = SystemClock.elapsedRealtime();
                report.accept(SystemClock.elapsedRealtime() - uiStarted, task);
            });
        });
    }
}
