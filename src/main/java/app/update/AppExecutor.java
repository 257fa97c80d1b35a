/*
 * Routes each task by mode: mode 0 posts it to the Handler held in target, and any other mode
 * passes it to TA310Application.loadInBackground.
 */
package app.update;

import android.os.Handler;

import cn.lormetix.duty.TA310Application;

import java.util.concurrent.Executor;

public final class AppExecutor implements Executor {
    public final int mode; public final Object target;
    public AppExecutor(Object target,int mode){this.mode=mode;this.target=target;}
    @Override public void execute(Runnable runnable){ switch(mode){ case 0:
 ((Handler)target).post(runnable); return;
 default: ((TA310Application)target).loadInBackground(runnable); return; }}
}
