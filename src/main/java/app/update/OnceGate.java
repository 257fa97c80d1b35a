/*
 * Admits non-strict callers until done is set. Strict callers are always refused. Once started is
 * set, the next non-strict caller passes and sets done.
 */
package app.update;

public final class OnceGate {
        public boolean started;
        public boolean done;
        public boolean tryEnter(boolean strict) {
            if (!strict) {
                boolean wasStarted = started;
                if (!wasStarted || !done) {
                    if (wasStarted) done = true;
                    return true;
                }
            }
            return false;
        }
    }
