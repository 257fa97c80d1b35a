package callbacks;

import android.net.Uri;
import android.webkit.WebView;

import app.util.AppUtils;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

import webbridge.ResultData;
import webbridge.ResultForwarder;

/**
 * assets is the AssetManager that OurWebViewClient serves bundled files from, or, for the
 * bootstrap listener, the ResultForwarder that takes the page's messages.
 */
public final class RequestResolver implements WebMessageListenerBoundaryInterface {
    public final Object assets;

    public RequestResolver(Object assets) {
        this.assets = assets;
    }

    /**
     * Called by the glue for each message the page posts to the bootstrap object.
     */
    @Override
    public void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin,
            boolean isMainFrame, InvocationHandler replyProxy) {
        WebMessageBoundaryInterface data = (WebMessageBoundaryInterface) AppUtils.createProxy(
            WebMessageBoundaryInterface.class, message);
        ((ResultForwarder) assets).onPostMessage(view, new ResultData(data.getData()),
            sourceOrigin, isMainFrame, new ResultCallback(replyProxy));
    }
}
