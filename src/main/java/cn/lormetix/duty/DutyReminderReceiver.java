/*
 * Handles reminder, boot, package-replaced, clock, time-zone and exact-alarm-permission broadcasts
 * by starting a background resync of reminders. It keeps the broadcast alive with goAsync and
 * reads the current sync generation under the ReminderScheduler class lock. It then queues a
 * ReminderSyncTask on the scheduler's worker, together with a DispatchTask that finishes the
 * pending result.
 */
package cn.lormetix.duty;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.update.DispatchTask;
import app.update.ReminderSyncTask;
import app.update.ReminderScheduler;

public final class DutyReminderReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Any other action returns before goAsync is called, so no pending result is left open.
    if (!"cn.lormetix.duty.REMINDER".equals(action) && !"android.intent.action.BOOT_COMPLETED".equals(action) && !"android.intent.action.MY_PACKAGE_REPLACED".equals(action) && !"android.intent.action.TIME_SET".equals(action) && !"android.intent.action.TIMEZONE_CHANGED".equals(action) && !"android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED".equals(action)) {
      return;
    }
    PendingResult pendingResult = goAsync();
    String key = intent.getStringExtra("key");
    DispatchTask dispatchTask = new DispatchTask(pendingResult, DispatchTask.FINISH_RECEIVER_PENDING_RESULT);
    ReminderScheduler reminderScheduler = new ReminderScheduler(context);
    final long syncStamp;
    synchronized (ReminderScheduler.class) {
      syncStamp = ReminderScheduler.syncGeneration;
    }
    ReminderScheduler.worker.execute(new ReminderSyncTask(reminderScheduler, syncStamp, key, dispatchTask));
  }
}
