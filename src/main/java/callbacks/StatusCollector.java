/*
 * BiConsumer that stores the values a callback reports, keyed by integer, in public fields for the
 * caller to read afterwards.
 */
package callbacks;

import java.util.function.BiConsumer;

/**
 * Collects the status code (key 0) and message (key 1) reported through a callback.
 */
public final class StatusCollector implements BiConsumer {
        public Integer statusCode;
        public String message;

        @Override
        public final void accept(Object key, Object value) {
            int k = (int) key;
            switch (k) {
                case 0 -> statusCode = (Integer) value;
                case 1 -> message = (String) value;
                default -> {
                    // Unknown non-negative keys are ignored, while a negative key throws. For
                    // example, key 7 is skipped but -1 fails.
                    if (k >= 0) return;
                    throw new UnsupportedOperationException("The current AndroidX version doesn't support this callback value: " + key);
                }
            }
        }
}
