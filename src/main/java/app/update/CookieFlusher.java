/*
 * Runnable that writes WebView cookies to storage; a runtime failure during the flush is swallowed
 * rather than thrown out of run.
 */
package app.update;

import android.webkit.CookieManager;

/**
 * Flushes the WebView cookies to storage.
 */
public final class CookieFlusher implements Runnable {

    @Override
    public final void run() {
        try {
            CookieManager.getInstance().flush();
        } catch (RuntimeException ignored) {
        }
    }
}
