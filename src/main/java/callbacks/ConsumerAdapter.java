/*
 * Consumer with two behaviours. Kind 0 feeds settings from an ExecutorConfig into a key-value
 * consumer, and any other kind shows the activity's connected toast for a Boolean value.
 */
package callbacks;

import cn.lormetix.duty.MainActivity;

import webbridge.ExecutorConfig;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Consumer whose behaviour is selected by {@code kind}.
 */
public final class ConsumerAdapter implements Consumer {

    public final int kind;
    public final Object owner;

    public ConsumerAdapter(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0 -> {
                ((BiConsumer<Integer, Object>) value).accept(0, ((ExecutorConfig) owner).executor);
                // Key 1 is reported, as false, only when warmUserAgent is off. Otherwise only key
                // 0, the executor, is sent.
                if (!((ExecutorConfig) owner).warmUserAgent) ((BiConsumer<Integer, Boolean>) value).accept(1, Boolean.FALSE);
            }
            default -> ((MainActivity) owner).showConnectedToast((Boolean) value);
        }
    }
}
