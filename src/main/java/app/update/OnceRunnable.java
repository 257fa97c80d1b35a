/*
 * Wraps an action so it runs at most once, whether posted to mainHandler or called directly, and
 * skips it once the controller is stopped.
 */
package app.update;

public final class OnceRunnable implements Runnable {
    public final RelayDiscovery controller;
    public final Runnable action;
    public boolean done;
    public OnceRunnable(RelayDiscovery c, Runnable r){controller=c;action=r;}
    @Override public void run(){
        if (done) return; done=true; controller.mainHandler.removeCallbacks(this);
        if (action != null && !controller.stopped) action.run();
    }
}
