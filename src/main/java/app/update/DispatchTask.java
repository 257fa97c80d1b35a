/*
 * Runs one small deferred action, chosen by operation, against an untyped target that is cast to
 * the type that operation expects. Constants 0 to 3 clear reminder state, finish a broadcast's
 * pending result, destroy a web view, or stop a frame monitor. Any other value treats the target
 * as a WifiDiagnostic and advances it. Passing a target of the wrong type for the operation fails
 * with a ClassCastException at run time.
 */
package app.update;

import android.content.BroadcastReceiver;
import android.webkit.WebView;

public final class DispatchTask implements Runnable {
        public static final int CLEAR_REMINDER_STATE = 0;
        public static final int FINISH_RECEIVER_PENDING_RESULT = 1;
        public static final int DESTROY_WEB_VIEW = 2;
        static final int STOP_FRAME_MONITOR = 3;

        public final int operation;
        public final Object target;

        public DispatchTask(Object target, int operation) {
            this.operation = operation;
            this.target = target;
        }

        @Override public void run() {
            switch (operation) {
                default:
                    WifiDiagnostic diagnostic = (WifiDiagnostic) target;
                    // This pending retry has now fired, so the diagnostic's reference to it is
                    // cleared before anything else runs, even when the diagnostic is already
                    // stopped.
                    diagnostic.retryTask = null;
                    if (!diagnostic.stopped) try {
                        diagnostic.advance();
                    } catch (InterruptedException exception) {
                        // The interrupt flag is set again so that code further up this thread can
                        // still see the interruption.
                        Thread.currentThread().interrupt();
                    } catch (SecurityException exception) {
                        // Failures are mapped to status codes: a SecurityException reports network
                        // unavailable, and any other exception reports storage_failed.
                        diagnostic.setStatus("error", "android_network_unavailable");
                    } catch (Exception exception) {
                        diagnostic.setStatus("error", "storage_failed");
                    }
                    return;
                case STOP_FRAME_MONITOR:
                    ((FrameMonitor) target).stop();
                    return;
                case FINISH_RECEIVER_PENDING_RESULT:
                    ((BroadcastReceiver.PendingResult) target).finish();
                    return;
                case DESTROY_WEB_VIEW:
                    ((WebView) target).destroy();
                    return;
                case CLEAR_REMINDER_STATE:
                    ReminderScheduler scheduler = (ReminderScheduler) target;
                    try {
                        scheduler.clearAll(scheduler.loadStoredState());
                    } catch (Exception exception) {
                        // When the stored state cannot be loaded or cleared, every key in the
                        // reminder preferences is erased synchronously.
                        scheduler.prefs.edit().clear().commit();
                    }
            }
        }
    }
