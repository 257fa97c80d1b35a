/*
 * Runnable that makes one deferred call on the activity with the stored argument: kind 0 shows a
 * relay toast if the activity is alive, and any other kind closes the update channel if it
 * matches.
 */
package app.update;

import cn.lormetix.duty.MainActivity;

/**
 * Runnable that calls back into the activity, selected by {@code kind}.
 */
public final class ActivityTask implements Runnable {

    public final int kind;
    public final MainActivity activity;
    public final String argument;

    public ActivityTask(MainActivity activity, String argument, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0 -> activity.showRelayToastIfAlive(argument);
            default -> activity.closeUpdateChannelIfMatches(argument);
        }
    }
}
