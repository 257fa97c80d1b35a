/*
 * Consumer that delivers a JSON result to the activity. Kinds 0 and 1 both send it as a reminder
 * reply on the stored port, and any other kind passes it to onUpdatePortReady with the stored
 * string.
 */
package app.update;

import android.webkit.WebMessagePort;

import cn.lormetix.duty.MainActivity;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Consumer of JSON replies, dispatched to the activity by {@code kind}.
 */
public final class PortMessageHandler implements Consumer {

    public final int kind;
    public final Object payload;
    public final MainActivity activity;

    public PortMessageHandler(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0, 1 -> activity.deliverReminderReply((WebMessagePort) payload, (JSONObject) value);
            default -> activity.onUpdatePortReady((String) payload, (JSONObject) value);
        }
    }
}
