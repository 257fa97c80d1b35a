/*
 * Consumer that hands the caller a fresh result holder to fill, then posts it to the main thread
 * for the ProviderCallback. Kind 0 fills a StartupResultData and delivers it through
 * MainThreadTask kind 1. Any other kind fills a StatusCollector and reports its message wrapped in
 * a BridgeException.
 */
package callbacks;

import android.os.Handler;
import android.os.Looper;

import app.update.ProviderCallback;

import webbridge.BridgeException;
import webbridge.ReportTask;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Collects a result through the given consumer and posts it to the main thread.
 */
public final class MainThreadPoster implements Consumer {

    public final int kind;
    public final ProviderCallback owner;

    public MainThreadPoster(ProviderCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0 -> {
                var data = new StartupResultData();
                // Both lists start empty, so the filler can append timings without checking for
                // null.
                data.taskTimes = new ArrayList<>();
                data.uiTimes = new ArrayList<>();
                ((Consumer<StartupResultData>) value).accept(data);
                new Handler(Looper.getMainLooper()).post(new MainThreadTask(owner, data, 1));
            }
            default -> {
                // The message may still be null if the filler never reported key 1.
                StatusCollector status = new StatusCollector();
                ((Consumer<StatusCollector>) value).accept(status);
                new Handler(Looper.getMainLooper()).post(
                        new ReportTask(owner, new BridgeException(status.message)));
            }
        }
    }
}
