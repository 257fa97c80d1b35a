/*
 * Routes messages from the page's three message ports by kind: 0 is the update port, 1 the image
 * port, and any other kind the native port. Each branch first checks that the delivering port is
 * both the one captured here and the activity's current port for that role, and that the page is
 * trusted. The update and image branches then bound the message size before parsing JSON, and
 * swallow parse or handling exceptions, so a bad message is dropped without any reply.
 */
package app.update;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import cn.lormetix.duty.MainActivity;
import cn.lormetix.duty.TA310Application;

import org.json.JSONObject;

/**
 * Handles messages arriving on the update, image or native port, selected by {@code kind}.
 */
public final class PortCallback extends WebMessagePort.WebMessageCallback {

    public final WebMessagePort port;
    public final MainActivity owner;
    public final int kind;

    public PortCallback(MainActivity owner, WebMessagePort port, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.port = port;
    }

    @Override
    public final void onMessage(WebMessagePort p, WebMessage m) {
        switch (kind) {
            case 0 -> {
                // Checking both the captured port and the activity's field drops messages from a
                // port that has since been replaced by a later page.
                if (p != owner.updatePort || p != port || !owner.isUpdatePageTrusted()) {
                    return;
                }
                final var data = m.getData();
                // Update messages are capped at 4096 characters. Reminder and Wi-Fi diagnostic
                // types may use that full size, and other types only 256.
                if (data == null || data.length() > 4096) {
                    return;
                }
                try {
                    final var message = new JSONObject(data);
                    // Any type starting with reminder-, known or not, goes to
                    // handleReminderCommand together with this port.
                    if (message.optString("type").startsWith("reminder-")) {
                        owner.handleReminderCommand(message, port);
                        return;
                    }
                    final var type = message.optString("type");
                    if ("wifi-diagnostic-start".equals(type)) {
                        final var grant = message.optJSONObject("grant");
                        // The grant fields are read with opt getters, so missing ones arrive as an
                        // empty string or 0 rather than failing the parse.
                        if (grant != null && owner.isWifiDiagnosticPage()) {
                            final var diagnostic = owner.wifiDiagnostic;
                            diagnostic.runOnWorker(new GrantStoreTask(
                                    diagnostic,
                                    grant.optString("id"),
                                    grant.optString("token"),
                                    grant.optLong("expiresAt")
                            ));
                        }
                    } else if ("wifi-diagnostic-get-status".equals(type)) {
                        if (owner.isWifiDiagnosticPage()) {
                            final var diagnostic = owner.wifiDiagnostic;
                            diagnostic.runOnWorker(new UploadResumeTask(diagnostic, 0));
                        }
                    } else if (data.length() <= 256) {
                        if ("install-update".equals(message.optString("type"))) {
                            if (!owner.leadershipVisitActive()) { // 参观时不支持安装更新
                                owner.updateController.start();
                            }
                        } else if ("entry-route".equals(message.optString("type"))) {
                            ((TA310Application) owner.getApplication()).rememberEntryRoute(
                                    message.optString("route")
                            );
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            case 1 -> {
                if (p != owner.imagePort || p != port || !owner.currentPageTrusted()) {
                    return;
                }
                final var rawData = m.getData();
                // The image port accepts messages up to 5593000 characters, far larger than the
                // update port's limit.
                if (rawData == null || rawData.length() > 5593000) {
                    return;
                }
                try {
                    final var msg = new JSONObject(rawData);
                    final var id = msg.optString("id");
                    // Ids must be i followed by 1 to 10 digits with no leading zero. For example,
                    // i42 passes, while i042 and a bare i fail.
                    if (!id.matches("i[1-9][0-9]{0,9}")) {
                        return;// -> i1 i623456789 ^i[1-9][0-9]{0,9}$
                    }
                    if ("cancel".equals(msg.optString("type"))) {
                        // A cancel clears the pending image only when it names the pending id. Any
                        // other id is ignored.
                        if (id.equals(owner.pendingImageId)) {
                            ++owner.imageGeneration;
                            owner.pendingImage = null;
                            owner.pendingImageId = null;
                        }
                    } else if ("save-png".equals(msg.optString("type"))) {
                        owner.saveRosterImage(msg, port, id);
                    }
                } catch (Exception ignored) {
                }
            }
            default -> {
                // Native messages also need a live WebView. The raw string is passed unparsed, and
                // it may be null.
                if (p != owner.nativePort || p != port || owner.webView == null
                        || !owner.currentPageTrusted()) {
                    return;
                }
                owner.handleNativeMessage(m.getData());
            }
        }

    }
}
