package app.update;

/**
 * Runs on the main thread for one update status. Statuses of a superseded task are dropped; the
 * current one is recorded, and held back while the update page cannot show it.
 */
public final class StatusPoster implements Runnable {
    public final NativeUpdater updater;
    public final int id;
    public final String code;
    public final String message;
    public final int progress;

    public StatusPoster(NativeUpdater updater, int id, String code, String message, int progress) {
        this.updater = updater;
        this.id = id;
        this.code = code;
        this.message = message;
        this.progress = progress;
    }

    @Override
    public void run() {
        if (!updater.isCurrent(id)) return;
        updater.statusCode = code;
        updater.statusMessage = message;
        updater.statusProgress = progress;
        // resume() resends a held status once the page is back.
        updater.statusPending = !updater.activity.isUpdatePageTrusted();
        if (!updater.statusPending) updater.activity.sendUpdateStatus(code, message, progress);
    }
}
