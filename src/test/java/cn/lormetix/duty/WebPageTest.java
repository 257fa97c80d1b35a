/*
 * Robolectric tests for how MainActivity's WebView handles downloads, link navigation, popups,
 * failed or slow loads, the back key and bundled assets. Each test starts a fresh activity with
 * App.start and calls the WebView's listener and clients directly, as the WebView itself would. It
 * then reads the outcome from Robolectric shadows: queued DownloadManager requests, the next
 * started Intent, the latest toast, and the startup notice view. Slow-page timing is checked by
 * advancing the main looper's clock instead of waiting in real time.
 */
package cn.lormetix.duty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Download URL on the app's own host; tests set a session cookie for it and use it as the
     * in-app download target.
     */
    private static final String SETTLEMENT =
        "https://duty.example/api/student/reward-settlement/download";

    /**
     * Fires the WebView's download listener and returns the queued request with the highest id
     * from 0 to 7, or null when nothing was queued. Tests that download more than once call
     * ShadowDownloadManager.reset in between so that an earlier request is not returned.
     */
    private static DownloadManager.Request download(MainActivity activity, String url,
            String disposition) {
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "TestAgent/1",
            disposition, "application/pdf", 1024);
        ShadowDownloadManager manager = shadowOf((DownloadManager)
            activity.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request latest = null;
        for (long id = 0; id < 8; id++) {
            if (manager.getRequest(id) != null) latest = manager.getRequest(id);
        }
        return latest;
    }

    private static String started(MainActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void downloadFromOurPageGoesToDownloadsWithTheSessionAndServerName() {
        MainActivity activity = App.start();
        // The cookie must be in CookieManager for this URL before the download starts, because the
        // listener copies it into the request's Cookie header, which is checked below.
        CookieManager.getInstance().setCookie(SETTLEMENT, "sid=abc");
        // The disposition carries both a plain filename and a UTF-8 filename*. The assertions
        // expect the decoded filename* to win for both the title and the file under Downloads.
        DownloadManager.Request request = download(activity, SETTLEMENT,
            "attachment; filename=\"plain_TA310-ab12.pdf\"; "
                + "filename*=UTF-8''%E5%A5%96%E5%8A%B1+1_TA310-ab12.pdf");
        ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        assertEquals("奖励+1_TA310-ab12.pdf", shadow.getTitle().toString());
        assertTrue(shadow.getDestination().toString().endsWith(
            Environment.DIRECTORY_DOWNLOADS + "/奖励+1_TA310-ab12.pdf"));
        // Both the session cookie and the user agent passed to the listener must travel with the
        // request, or the server would not see the signed-in session.
        assertTrue(shadow.getRequestHeaders().contains(Pair.create("Cookie", "sid=abc")));
        assertTrue(shadow.getRequestHeaders().contains(Pair.create("User-Agent", "TestAgent/1")));
        assertEquals("正在下载到手机的下载文件夹", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadNamesFollowTheRuleAndForeignOrVisitDownloadsStayOut() {
        MainActivity activity = App.start();
        // A bad ext-value falls back to the plain name; a name off the rule to URLUtil's guess.
        assertEquals("plain_TA310-ab12.pdf", shadowOf(download(activity, SETTLEMENT,
            "attachment; filename=\"plain_TA310-ab12.pdf\"; filename*=GBK''%B0%A1_TA310-x1.pdf"))
            .getTitle().toString());
        // Clears the previous request so download() cannot return it again.
        ShadowDownloadManager.reset();
        // The only name given here is a readable filename*, yet the title falls back to
        // download.pdf.
        assertEquals("download.pdf", shadowOf(download(activity, SETTLEMENT,
            "attachment; filename*=UTF-8''%E5%A5%96.pdf")).getTitle().toString());
        ShadowDownloadManager.reset();
        // A file on another host queues nothing; its URL goes to an outside app through
        // ACTION_VIEW instead.
        assertNull(download(activity, "https://other.example/file.pdf", "attachment"));
        assertEquals(Intent.ACTION_VIEW + " https://other.example/file.pdf", started(activity));
        // Once the WebView is on the visit page, even the own-host download is refused, and the
        // visit toast explains why.
        activity.webView.loadUrl("https://duty.example/leadership-visit");
        assertNull(download(activity, SETTLEMENT, "attachment"));
        assertEquals("参观期间不能下载文件。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksStayForOurPagesAndOpenOutsideOtherwise() {
        MainActivity activity = App.start();
        // The client is taken from the shadow and called directly; false means the WebView loads
        // the URL itself, true means the activity handled it.
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebView view = activity.webView;
        assertFalse(client.shouldOverrideUrlLoading(view,
            App.request("https://duty.example/roster", true, "GET", new HashMap<>())));
        // For the migration host the boolean passed to App.request decides the outcome: true keeps
        // the page in the WebView, false sends it outside through ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(view,
            App.request("https://legacy-duty.example/account-migration", true, "GET", new HashMap<>())));
        assertTrue(client.shouldOverrideUrlLoading(view,
            App.request("https://legacy-duty.example/account-migration", false, "GET", new HashMap<>())));
        assertEquals(Intent.ACTION_VIEW + " https://legacy-duty.example/account-migration",
            started(activity));
        // tel: links open the dialer; the '+' reaches the Intent's data percent-encoded as %2B.
        assertTrue(client.shouldOverrideUrlLoading(view,
            App.request("tel:+86-10-1234", true, "GET", new HashMap<>())));
        assertEquals(Intent.ACTION_DIAL + " tel:%2B86-10-1234", started(activity));
        // A number as short as "12" is still overridden, but no intent starts and a toast reports
        // a bad number format instead.
        assertTrue(client.shouldOverrideUrlLoading(view,
            App.request("tel:12", true, "GET", new HashMap<>())));
        assertNull(started(activity));
        assertEquals("电话号码格式有误", ShadowToast.getTextOfLatestToast());

        // A window opened by a tap goes outside, and its popup is discarded.
        Message message = Message.obtain(new android.os.Handler(Looper.getMainLooper()));
        // onCreateWindow hands the new WebView back through a WebViewTransport in message.obj, the
        // same route the platform uses.
        message.obj = view.new WebViewTransport();
        // The third argument is isUserGesture; with a tap the window is accepted and true is
        // returned.
        assertTrue(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        // The popup's first navigation is overridden and sent outside the app.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,
            App.request("https://news.example/", true, "GET", new HashMap<>())));
        // Runs queued main-looper work before checking the started intent and the destroyed popup.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_VIEW + " https://news.example/", started(activity));
        assertTrue(shadowOf(popup).wasDestroyCalled());
        // Without a user gesture no window is created.
        assertFalse(shadowOf(view).getWebChromeClient().onCreateWindow(view, false, false,
            Message.obtain()));
    }

    @Test
    public void duringALeadershipVisitNothingLeavesTheAppAndFilesAreBlocked() {
        MainActivity activity = App.start();
        App.open(activity, "https://duty.example/leadership-visit");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Own-host paths of several shapes, including very short ones, are all overridden during
        // the visit, and each shows the no-download toast.
        for (String path : new String[] {"/downloads/a.pdf", "/api/x", "/T", "/a"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView,
                App.request("https://duty.example" + path, true, "GET", new HashMap<>())));
            assertEquals("参观期间不能下载文件。", ShadowToast.getTextOfLatestToast());
        }
        // Other hosts and tel: links are overridden too. Because started() returns the first
        // pending intent, the final null proves none of them launched anything.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
            App.request("https://news.example/", true, "GET", new HashMap<>())));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView,
            App.request("tel:+86-10-1234", true, "GET", new HashMap<>())));
        assertNull(started(activity));
    }

    @Test
    public void failedLoadsOfferReconnectAndSlowPagesANotice() {
        MainActivity activity = App.start();
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        App.open(activity, App.ENTRY);
        // A connect error while loading a page shows the startup notice with a reconnect prompt.
        client.onReceivedError(view, App.request("https://duty.example/roster", true, "GET",
            new HashMap<>()), App.error(WebViewClient.ERROR_CONNECT));
        assertEquals("暂时无法打开 TA310值班\n请检查网络，或点击这里重新连接。",
            activity.startupView.getText().toString());
        assertEquals(View.VISIBLE, activity.startupView.getVisibility());
        // Tapping the notice reloads the URL that failed, here the roster page, not the entry URL.
        activity.startupView.performClick();
        assertEquals("https://duty.example/roster", shadowOf(view).getLastLoadedUrl());

        App.open(activity, App.ENTRY);
        // A 404 leaves the notice hidden while the 502 below brings it back, so HTTP errors are
        // told apart by status.
        client.onReceivedHttpError(view, App.request(App.ENTRY, true, "GET", new HashMap<>()),
            new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, activity.startupView.getVisibility());
        client.onReceivedHttpError(view, App.request(App.ENTRY, true, "GET", new HashMap<>()),
            new WebResourceResponse("text/html", "UTF-8", 502, "Bad Gateway", null, null));
        assertTrue(activity.startupView.getText().toString().startsWith("暂时无法打开 TA310值班"));

        // A page still loading after 20 s offers the notice; a newer page drops the old one.
        client.onPageStarted(view, "https://duty.example/slow", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        client.onPageStarted(view, "https://duty.example/next", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals("TA310值班\n正在打开…", activity.startupView.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("TA310值班连接用时较长\n请检查网络，或点击这里重新连接。",
            activity.startupView.getText().toString());

        // A host-lookup failure on the migration address shows a toast and loads the own host's
        // root, with a key in the fragment, in place of the notice.
        client.onReceivedError(view, App.request("https://legacy-duty.example/account-migration",
            true, "GET", new HashMap<>()), App.error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals("暂时无法连接旧网址。您可以直接用原账号登录。", ShadowToast.getTextOfLatestToast());
        assertEquals("https://duty.example/#key=PAGE_KEY_PLACEHOLDER",
            shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backGoesThroughTheWebViewHistoryFirst() {
        MainActivity activity = App.start();
        ShadowWebView page = shadowOf(activity.webView);
        // While history exists, back calls goBack once and leaves the activity running; without
        // history, back finishes the activity.
        page.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        page.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hashedAssetsComeFromTheAppAndEverythingElseFromTheNetwork() throws Exception {
        MainActivity activity = App.start();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String asset = "https://duty.example/assets/ta310/"
            + "611ef396ab8718bd25a9a634b5a8895e0905a7069ad4e271b20057cef73544c7.js";
        // The hash-named script under the assets path is answered from app contents with a
        // year-long immutable Cache-Control (31,536,000 s = 365 days).
        WebResourceResponse response = client.shouldInterceptRequest(activity.webView,
            App.request(asset, false, "GET", new HashMap<>()));
        assertEquals("text/javascript", response.getMimeType());
        assertEquals("public, max-age=31536000, immutable",
            response.getResponseHeaders().get("Cache-Control"));
        assertEquals("globalThis.TA310Bundled = true;\n",
            new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        // Each request below differs from the served one in one way and must go to the network
        // (null): a Range header, a query string, the flag set to true, another host, and a
        // changed hash.
        Map<String, String> range = new HashMap<>();
        range.put("range", "bytes=0-1");
        assertNull(client.shouldInterceptRequest(activity.webView, App.request(asset, false, "GET", range)));
        assertNull(client.shouldInterceptRequest(activity.webView,
            App.request(asset + "?v=2", false, "GET", new HashMap<>())));
        assertNull(client.shouldInterceptRequest(activity.webView,
            App.request(asset, true, "GET", new HashMap<>())));
        assertNull(client.shouldInterceptRequest(activity.webView, App.request(
            asset.replace("duty.example", "cdn.example"), false, "GET", new HashMap<>())));
        assertNull(client.shouldInterceptRequest(activity.webView, App.request(
            asset.replace("611e", "0000"), false, "GET", new HashMap<>())));
    }
}
