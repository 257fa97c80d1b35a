/*
 * Mode 0 validates credentials, loads stored state, fetches the plan, and may add a previewed
 * event. It then stores the plan and schedules alarms under the ReminderScheduler class lock,
 * requests a readiness proof, and posts one JSON result to the callback through mainHandler. Mode
 * 1 refetches the plan or falls back to the stored one, shows due notifications for a fired
 * reminder key, prunes sent keys, reschedules alarms and always runs its done callback. Both modes
 * skip their writes when generation no longer equals ReminderScheduler.syncGeneration.
 */
package app.update;

import app.util.AppUtils;

import java.util.HashSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Background work for ReminderScheduler: answering a reminder request, and refreshing the stored plan. */
public final class ReminderSyncTask implements Runnable {
    /**
     * generation is the syncGeneration captured at creation. argument and callback hold the
     * request and a Consumer in mode 0, or a reminder key and a completion Runnable in mode 1.
     */
    public final int mode; public final ReminderScheduler scheduler; public final Object argument; public final Object callback; public final long generation;
    public ReminderSyncTask(ReminderScheduler o, JSONObject a, Consumer<JSONObject> c, long g){mode=0;scheduler=o;argument=a;callback=c;generation=g;}
    public ReminderSyncTask(ReminderScheduler o, long g, String a, DispatchTask c){mode=1;scheduler=o;generation=g;argument=a;callback=c;}
    @Override public void run(){ switch(mode){ case 0: { JSONObject req = (JSONObject) argument; Consumer<JSONObject> cb = (Consumer<JSONObject>) callback;
        JSONObject r = new JSONObject();
        // Every failure below lands in a catch block, so the callback gets one result object; it
        // carries the request id whenever that field was readable.
        try {
            r.put("id", req.getString("id"));
            String type = req.getString("type");
            JSONObject auth = ReminderScheduler.validateCredentials(req); JSONObject state = scheduler.loadStoredState();
            // emptyPlan applies only to reminder-sync requests and skips the permission checks and
            // the readiness call.
            boolean emptyPlan = "reminder-sync".equals(type) && req.optBoolean("emptyPlan");
            // An empty-plan sync with no stored auth has nothing to update and succeeds without
            // fetching a plan.
            if (emptyPlan && !state.has("auth")) {
                r.put("ok", true);
                scheduler.mainHandler.post(new ResultDelivery(cb, r, 0));
                return;
            }
            // When the stored account differs from the authenticated one, the old state is cleared
            // and restarted, so the previous account's data is not carried over.
            if (!state.optString("accountId").isEmpty() && !state.optString("accountId").equals(auth.getString("accountId"))) { scheduler.clearAll(state); state = new JSONObject(); }
            state.put("accountId", auth.getString("accountId")).put("auth", auth);
            // Permissions are required only for non-empty plans, and calendar permission only when
            // a calendar provider resolves.
            if (!emptyPlan && !scheduler.notificationsEnabled()) throw new Exception("Notification permission required");
            boolean calendar = scheduler.appContext.getPackageManager().resolveContentProvider("com.android.calendar", 0) != null;
            if (!emptyPlan && calendar && !scheduler.hasCalendarPermission()) throw new Exception("Calendar permission required");
            JSONObject plan = scheduler.fetchPlan(auth);
            // Reconcile requests take the fetched plan as is; other types keep provisional events
            // merged in from stored state.
            if (!"reminder-reconcile".equals(type)) ReminderScheduler.mergeProvisionalEvents(state, plan);
            JSONArray events = plan.getJSONArray("events");
            if (req.has("date")) {
                // The previewed event is added provisionally when the plan does not contain it yet.
                JSONObject preview = new JSONObject()
                    .put("date", req.getString("date"))
                    .put("slotIndex", req.getInt("slotIndex"));
                if (req.has("revision")) preview.put("revision", req.getInt("revision"));
                if (req.has("substitutionId")) preview.put("substitutionId", req.getString("substitutionId"));
                JSONObject previewResponse = scheduler.sendApiRequest(auth, "/api/student/duty-reminder-preview", preview);
                JSONObject validated = previewResponse.getJSONObject("event");
                ReminderScheduler.validateEvent(validated);
                boolean represented = false;
                // An event already counts as represented when any plan event shares its date and
                // slotIndex.
                for (int i=0;i<events.length();i++) {
                    JSONObject old = events.getJSONObject(i);
                    if (old.getString("date").equals(validated.getString("date")) &&
                        old.getInt("slotIndex") == validated.getInt("slotIndex")) represented = true;
                }
                if (!represented) {
                    // A provisional event lasts 300_000 ms, five minutes: added at now 1,000,000
                    // it is provisional until 1,300,000.
                    validated.put("provisionalUntil", System.currentTimeMillis() + 300_000L);
                    events.put(validated);
                }
            }
            synchronized (ReminderScheduler.class) {
                // Identity check, state write and alarm scheduling happen under the scheduler lock.
                if (generation != ReminderScheduler.syncGeneration) throw new Exception("Identity changed");
                state.put("enabled", true).put("plan", plan);
                // A missing calendar sets calendar to false, so the response reports the calendar
                // as unsupported instead of failing.
                if (calendar) { try { scheduler.syncCalendarEvents(state, plan); } catch (NoCalendarException ignored) { calendar = false; } }
                scheduler.scheduleAlarms(System.currentTimeMillis(), state);
            }
            if (emptyPlan) {
                r.put("ok", true);
                // Empty-plan syncs finish after storing the plan and scheduling alarms, without
                // requesting a readiness proof.
                scheduler.mainHandler.post(new ResultDelivery(cb, r, 1));
                return;
            }
            JSONObject readiness = new JSONObject()
                .put("notificationsEnabled", true)
                .put("calendarConfirmed", calendar)
                .put("policyRevision", plan.getJSONObject("settings").getInt("revision"));
            if (!calendar) readiness.put("calendarUnsupported", "no-calendar-provider");
            // Copies whichever preview identifiers the request carried into the readiness payload.
            for (String key : new String[] {"date", "slotIndex", "revision", "substitutionId"}) if (req.has(key)) readiness.put(key, req.get(key));
            JSONObject response = scheduler.sendApiRequest(auth, "/api/student/duty-reminder-readiness", readiness);
            // count includes a provisional event appended above.
            r.put("reminderProof", response.getString("reminderProof")).put("calendarSupported", calendar).put("count", events.length());
            // The message text depends on whether calendar events were written.
            r.put("ok", true).put("enabled", true).put("exact", scheduler.canScheduleExact()).put("message", calendar ? "系统提醒已开启，全部未来班次已写入手机日历。" : "系统提醒已开启；这台手机没有可写入的日历，按设备能力例外处理。");
        } catch (AuthException e) {
            // Rejected credentials: drop the locally stored reminder state.
            try { scheduler.clearAll(scheduler.loadStoredState()); } catch (Exception ignored) {}
            try { r.put("ok", false).put("message", "登录已失效或账号服务受限，本机提醒已撤销，请重新登录。"); } catch (Exception ignored) {}
        } catch (Exception e) {
            // Any other failure, including the permission and identity checks thrown above, yields
            // ok=false with one generic message.
            try { r.put("ok", false).put("message", "提醒未完成。请允许TA310值班的通知和日历权限，并检查网络；完成前不能报名。"); } catch (Exception ignored) {}
        }
        // Reached after either catch block as well as on success, so each path that does not
        // return early posts exactly one result.
        scheduler.mainHandler.post(new ResultDelivery(cb, r, 2));
        return;
 }
 // key names the reminder that fired; null or "refresh" means only resync and reschedule.
 default: { String key = (String) argument; Runnable done = (Runnable) callback;
        try {
            JSONObject s = scheduler.loadStoredState();
            if (s.has("auth")) {
                boolean stale; JSONObject plan;
                // A successful fetch merges provisional events and replaces the stored plan,
                // leaving stale false.
                try { plan = scheduler.fetchPlan(s.getJSONObject("auth")); ReminderScheduler.mergeProvisionalEvents(s, plan); s.put("plan", plan); stale=false; }
                catch (AuthException e) { scheduler.clearAll(s); return; }
                // Server unreachable: continue with the stored plan.
                catch (Exception e) { plan = s.optJSONObject("plan"); stale=true; }
                synchronized (ReminderScheduler.class) {
                    // After an identity change nothing is written; finally still runs done.
                    if (generation != ReminderScheduler.syncGeneration) return;
                    // The calendar is synced only from a freshly fetched plan, never from the
                    // stored fallback.
                    if (!stale && plan != null) { try { scheduler.syncCalendarEvents(s, plan); } catch (NoCalendarException ignored) {} }
                    if (key != null && !"refresh".equals(key) && s.optBoolean("enabled") && plan != null) {
                        JSONArray events = plan.getJSONArray("events"); long now=System.currentTimeMillis(); HashSet<String> sent=ReminderScheduler.readSentKeys(s);
                        for (int e=0;e<events.length();e++){JSONObject ev=events.getJSONObject(e);JSONArray offs=ev.getJSONArray("offsets");
                        // A notification is shown only for the event offset whose built key equals
                        // the fired key, that is not provisional and not yet sent, that has valid
                        // offset minutes, and only when now is at or after its reminder time and
                        // before the event starts.
                        for(int i=0;i<offs.length();i++){int off=offs.getInt(i);String k=AppUtils.buildReminderKey(ev.getInt("slotIndex"),ev.getString("date"),off);if(ev.has("provisionalUntil")||!k.equals(key)||sent.contains(key))continue;long start=ev.getLong("startsAt");if(AppUtils.isValidReminderMinutes(off)&&now>=AppUtils.computeReminderTime(off,start)&&now<start){scheduler.showNotification(k,ev,stale);sent.add(k);}}}
                        // Keeps only sent keys of at least ten characters whose first ten sort at
                        // or after the plan's startDate, so keys from before the plan are dropped.
                        JSONArray arr=new JSONArray(); String start=plan.optString("startDate",""); for(String k:sent)if(k.length()>=10&&k.substring(0,10).compareTo(start)>=0)arr.put(k); s.put("sent",arr);
                    }
                    // Alarms are rescheduled on every run that passes the identity check, even
                    // when working from a stale plan.
                    scheduler.scheduleAlarms(System.currentTimeMillis(), s);
                }
            }
        } catch (Exception ignored) {}
        finally { done.run(); }
        return;
 }
}}
}
