/*
 * Passes a script's string result, together with the stored value, to one of three activity nonce
 * handlers: kind 0 goes to the update handler, kind 1 to the native handler, and any other kind to
 * the image handler.
 */
package app.update;

import android.webkit.ValueCallback;

import cn.lormetix.duty.MainActivity;

/**
 * Receives a script result and hands it to the activity, selected by {@code kind}.
 */
public final class ValueReceiver implements ValueCallback {

    public final int kind;
    public final String value;
    public final MainActivity activity;

    public ValueReceiver(MainActivity activity, String value, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onReceiveValue(Object received) {
        switch (kind) {
            case 0 -> activity.onUpdateNonceAnswer(value, (String) received);
            case 1 -> activity.onNativeNonceAnswer(value, (String) received);
            // Every kind other than 0 or 1 lands here, not only kind 2.
            default -> activity.onImageNonceAnswer(value, (String) received);
        }
    }
}
