/*
 * Runnable that carries a target and a payload and, when run, makes one of eight calls chosen by
 * kind, casting both to the types that kind expects. Kinds 5 and 6 run a stored task only while
 * the updater or diagnostic has not been destroyed or stopped. Kind 6 turns its failures into
 * diagnostic status codes, and the default kind forwards a status JSON to the activity behind the
 * diagnostic's listener.
 */
package callbacks;

import cn.lormetix.duty.MainActivity;
import cn.lormetix.duty.TA310Application;

import app.update.ConnectAttempt;
import app.update.NativeUpdater;
import app.update.ProviderCallback;
import app.update.RelayDiscovery;
import app.update.Task;
import app.update.WifiDiagnostic;

import webbridge.ResultForwarder;

import org.json.JSONObject;

/**
 * Runnable whose work is selected by {@code kind}.
 */
public final class MainThreadTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;

    public MainThreadTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                ((ResultForwarder) target).dispatch((StartupResultAdapter) payload);
            }
            case 1 -> {
                ((ProviderCallback) target).deliverResult((StartupResultData) payload);
            }
            case 2 -> {
                ((RelayDiscovery) target).completeAttempt((ConnectAttempt) payload, null);
            }
            case 3 -> {
                ((MainActivity) target).applyWifiDiagnosticStatus((JSONObject) payload);
            }
            case 4 -> {
                ((TA310Application) target).runSafely((Runnable) payload);
            }
            case 5 -> {
                final var updater = (NativeUpdater) target;
                final var task = (Runnable) payload;
                // A destroyed updater drops the queued task silently.
                if (!updater.destroyed) {
                    task.run();
                }
            }
            case 6 -> {
                final var diagnostic = (WifiDiagnostic) target;
                final var task = (Task) payload;
                if (!diagnostic.stopped) {
                    try {
                        task.run();
                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the thread's interrupt flag, so it
                        // is set again for code further up this thread.
                        Thread.currentThread().interrupt();
                    } catch (SecurityException e) {
                        // A SecurityException is reported as android_network_unavailable, and any
                        // other exception as storage_failed.
                        diagnostic.setStatus("error", "android_network_unavailable");
                    } catch (Exception e) {
                        diagnostic.setStatus("error", "storage_failed");
                    }
                }
            }
            // Every kind above 6 lands here. A stopped diagnostic sends nothing.
            default -> {
                final var diagnostic = (WifiDiagnostic) target;
                final var status = (JSONObject) payload;
                if (!diagnostic.stopped) {
                    ((MainActivity) diagnostic.listener.target).sendWifiDiagnosticStatus(status);
                }
            }
        }

    }
}
