/*
 * Drives the duty reminder feature under Robolectric. A reminder-sync message posted on the page's
 * port makes the app fetch the plan from the local DutyApiServer, schedule one alarm per offset,
 * write calendar rows and reply. Each test starts from setUp's clock and a plan with one event,
 * opens MainActivity through the App helpers, then checks the alarm, notification, preference and
 * calendar shadows. Fired alarms and boot are replayed through receive, which runs
 * DutyReminderReceiver and waits for its pending result. Tests that check calendar rows register
 * the nested CalendarProvider with calendar() before open().
 */
package cn.lormetix.duty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.Settings;

import app.update.ReminderScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import standin.DutyApiServer;

/** Duty reminders: sync from the page, alarms, notifications, the calendar and clear. */
@RunWith(RobolectricTestRunner.class)
// The reminder code reads the wall clock (System.currentTimeMillis); instrumenting its package
// puts that clock under SystemClock.setCurrentTimeMillis.
@Config(instrumentedPackages = "app.update")
public class ReminderTest {
    static final long START = 1797552000000L; // 2026-12-18 08:00 in Beijing
    /**
     * The auth pair matches the token t1 that setUp maps to account s1, so the server accepts this
     * sync until a test clears its tokens.
     */
    static final String SYNC =
        "{\"type\":\"reminder-sync\",\"id\":\"1\",\"auth\":{\"accountId\":\"s1\",\"token\":\"t1\"}}";
    /**
     * Key carried by the first alarm's intent: the event's date, its slot index and the 30-minute
     * offset, joined by slashes, as in the event setUp puts in the plan.
     */
    static final String KEY = "2026-12-18/2/30";

    final Application app = RuntimeEnvironment.getApplication();
    DutyApiServer server;
    MainActivity activity;
    RoboWebMessagePort page;

    @Before
    public void setUp() throws Exception {
        // Two hours (7_200_000 ms) before the event, so both reminders, 30 and 10 minutes before
        // it, still lie in the future when a sync schedules them.
        SystemClock.setCurrentTimeMillis(START - 7_200_000L);
        server = new DutyApiServer();
        server.tokens.put("t1", "s1");
        // The single plan event has offsets 30 and 10, which is why one sync yields two alarms.
        server.plans.put("s1", new JSONObject().put("startDate", "2026-12-14")
            .put("settings", new JSONObject().put("revision", 1))
            .put("events", new JSONArray().put(event("2026-12-18", 2, START, 30, 10))));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Offsets are minutes before startsAt: offset 30 becomes an alarm at START - 30 × 60_000 =
     * START - 1_800_000. Passing no offsets gives an empty array.
     */
    static JSONObject event(String date, int slot, long startsAt, int... offsets) throws JSONException {
        return new JSONObject().put("date", date).put("slotIndex", slot).put("startsAt", startsAt)
            .put("offsets", new JSONArray(offsets));
    }

    /**
     * Every test runs this before posting, since send and the direct App.post calls use the port
     * stored here.
     */
    void open() {
        activity = App.start();
        App.open(activity, App.ENTRY);
        page = App.updateChannel(activity);
    }

    /** The page sends command; returns the app's next message to it. */
    JSONObject send(String command) {
        // Counting before posting means a fast reply is still seen; the first message past that
        // count is returned even if more follow it.
        int before = App.received(page).size();
        App.post(page, command);
        App.idleUntil(() -> App.received(page).size() > before);
        return App.received(page).get(before);
    }

    List<ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    Intent fired(int index) {
        return shadowOf(alarms().get(index).operation).getSavedIntent();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    boolean stateEmpty() {
        return app.getSharedPreferences("ta310-duty-reminders", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    /** The system delivers intent to the receiver; waits until its pending result is finished. */
    void receive(Intent intent) {
        // A pending result built by hand takes the system's place, so the receiver can keep the
        // broadcast open while its work runs elsewhere.
        BroadcastReceiver.PendingResult result =
            new BroadcastReceiver.PendingResult(0, null, null, 0, false, false, null, 0, 0);
        DutyReminderReceiver receiver = new DutyReminderReceiver();
        receiver.setPendingResult(result);
        receiver.onReceive(app, intent);
        ShadowBroadcastPendingResult shadow = Shadow.extract(result);
        // Returning only once the future completes, when the receiver has finished the result,
        // keeps the asserts from racing its background work.
        App.idleUntil(shadow.getFuture()::isDone);
    }

    /** Registers the phone's calendar provider and grants calendar access. */
    CalendarProvider calendar() {
        ProviderInfo info = new ProviderInfo();
        info.authority = CalendarContract.AUTHORITY;
        info.name = CalendarProvider.class.getName();
        info.packageName = app.getPackageName();
        // Registering the authority makes the content resolver route CalendarContract URIs to
        // CalendarProvider.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // create(info) runs onCreate, so the one calendar row exists before the app looks for a
        // calendar.
        return Robolectric.buildContentProvider(CalendarProvider.class).create(info).get();
    }

    @Test
    public void syncRepliesWithTheServersProofAndSchedulesTheRemindersAndCalendar() throws Exception {
        CalendarProvider calendar = calendar();
        open();
        JSONObject reply = send(SYNC);
        assertTrue(reply.toString(), reply.getBoolean("ok"));
        assertEquals("reminder-status", reply.getString("type"));
        // The proof must equal what the server computes over the readiness record it stored for
        // s1.
        assertEquals(server.proof("s1", server.readiness.get("s1")), reply.getString("reminderProof"));
        assertEquals(1, reply.getInt("count"));
        assertTrue(new JSONObject(server.readiness.get("s1")).getBoolean("calendarConfirmed"));
        assertEquals(2, alarms().size());
        // Offset 30 gives START - 1_800_000 at index 0; offset 10 gives START - 600_000 at index
        // 1.
        assertEquals(START - 1_800_000L, alarms().get(0).triggerAtTime);
        assertEquals(KEY, fired(0).getStringExtra("key"));
        assertEquals(START - 600_000L, alarms().get(1).triggerAtTime);
        // Ids come from one counter shared by all tables, so the first event row gets id 2 after
        // the calendar's id 1; firstEntry returns that row.
        ContentValues written = calendar.table(CalendarContract.Events.CONTENT_URI).firstEntry().getValue();
        assertEquals(START, (long) written.getAsLong(CalendarContract.Events.DTSTART));
        // The title shows the number 3 for slot index 2.
        assertEquals("TA310值班 第 3 班", written.getAsString(CalendarContract.Events.TITLE));
    }

    @Test
    public void firedAlarmNotifiesOnceForItsKey() throws Exception {
        open();
        send(SYNC);
        Intent alarm = fired(0);
        // Moving the clock to the trigger time makes the delivery look like the alarm firing on
        // time.
        SystemClock.setCurrentTimeMillis(alarms().get(0).triggerAtTime);
        receive(alarm);
        assertEquals(1, notifications().size());
        assertTrue(notifications().get(0).extras.getString(Notification.EXTRA_TEXT).contains("第 3 班"));
        // Cancelling first means an empty list after the second delivery shows the repeat posted
        // nothing, rather than replacing the same notification.
        app.getSystemService(NotificationManager.class).cancelAll();
        receive(alarm);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void bootReschedulesTheAlarms() throws Exception {
        open();
        send(SYNC);
        // The list is copied so that cancelling does not change what the loop walks over.
        for (ScheduledAlarm alarm : new ArrayList<>(alarms())) {
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        // With every alarm gone, the two that come back can only be rebuilt from the state the
        // sync stored.
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, alarms().size());
        assertEquals(KEY, fired(0).getStringExtra("key"));
    }

    @Test
    public void clearRemovesEverythingAndAQueuedSyncGivesUp() throws Exception {
        CalendarProvider calendar = calendar();
        open();
        send(SYNC);
        // Firing the 30-minute alarm on time leaves the 10-minute one as the only alarm, which the
        // next two asserts check.
        SystemClock.setCurrentTimeMillis(START - 1_800_000L);
        receive(fired(0));
        assertEquals(1, notifications().size());
        assertEquals(1, alarms().size());
        CountDownLatch hold = new CountDownLatch(1);
        // The wait is bounded at one minute, so the worker is not blocked for good if the test
        // fails before countDown.
        ReminderScheduler.worker.submit(() -> hold.await(1, TimeUnit.MINUTES)); // the next sync stays queued
        int before = App.received(page).size();
        // Both commands go in while the worker is still blocked, so clear is handled before the
        // queued sync gets to run.
        App.post(page, SYNC);
        App.post(page, "{\"type\":\"reminder-clear\",\"id\":\"2\"}");
        hold.countDown();
        // Waits for both the sync's reply and emptied preferences, since either may come last.
        App.idleUntil(() -> App.received(page).size() > before && stateEmpty());
        // The first new message is the queued sync's reply, and it reports failure.
        assertFalse(App.received(page).get(before).getBoolean("ok"));
        assertTrue(alarms().isEmpty());
        assertTrue(notifications().isEmpty());
        // Clearing also deletes the calendar row the sync wrote, through the provider's delete.
        assertTrue(calendar.table(CalendarContract.Events.CONTENT_URI).isEmpty());
    }

    @Test
    public void rejectedTokenDropsTheLocalStateWithTheFailureMessage() throws Exception {
        open();
        assertTrue(send(SYNC).getBoolean("ok"));
        // The server no longer knows t1, so the next sync is refused.
        server.tokens.clear();
        JSONObject reply = send(SYNC);
        assertFalse(reply.getBoolean("ok"));
        assertEquals("登录已失效或账号服务受限，本机提醒已撤销，请重新登录。", reply.getString("message"));
        // A refused login removes the alarms and the stored state, not just the reply's ok flag.
        assertTrue(alarms().isEmpty());
        assertTrue(stateEmpty());
    }

    @Test
    public void notificationsNotAllowedAreRequestedThenTheCommandRuns() throws Exception {
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        open();
        App.post(page, SYNC);
        // With notifications off, the sync makes the activity request POST_NOTIFICATIONS with code
        // 351 instead of replying.
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(351, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // The command is held: nothing is replied while the request is open.
        assertTrue(App.received(page).isEmpty());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // Delivering the grant by hand plays the system's callback, which lets the held sync go
        // on.
        activity.onRequestPermissionsResult(351, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        App.idleUntil(() -> App.last(page, "reminder-status") != null);
        assertTrue(App.last(page, "reminder-status").getBoolean("ok"));
        assertEquals(2, alarms().size());
    }

    @Test
    public void exactCommandOpensTheExactAlarmSettingsAndRepliesOk() throws Exception {
        // Exact alarms are not allowed, so the command has to send the user to the system setting.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        open();
        JSONObject reply = send("{\"type\":\"reminder-exact\",\"id\":\"1\"}");
        assertTrue(reply.getBoolean("ok"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The data URI names the app's own package, so the setting opens for this app.
        assertEquals("package:cn.lormetix.duty", settings.getDataString());
    }

    @Test
    public void planRulesCheckEventsAndCarryOverOnlyLiveProvisionalOnes() throws Exception {
        // Slot 5 and offsets 1 and 43200 are the edge values that still pass.
        ReminderScheduler.validateEvent(event("2026-12-18", 5, START, 1, 43200));
        // Each bad event breaks one rule: slot 6, a date not written as year-month-day, startsAt
        // 0, and offsets 0 and 43201 just outside the accepted 1 to 43200.
        for (JSONObject bad : new JSONObject[] {event("2026-12-18", 6, START, 30),
                event("18.12.2026", 2, START, 30), event("2026-12-18", 2, 0, 30),
                event("2026-12-18", 2, START, 0), event("2026-12-18", 2, START, 43201)}) {
            assertThrows(bad.toString(), Exception.class, () -> ReminderScheduler.validateEvent(bad));
        }
        // A plan event without offsets is checked too: a slot outside 0-5 fails the sync.
        CalendarProvider calendar = calendar();
        server.plans.get("s1").put("events", new JSONArray().put(event("2026-12-18", 6, START)));
        open();
        // The whole sync fails, so no calendar row or alarm is written for any of the plan.
        assertFalse(send(SYNC).getBoolean("ok"));
        assertTrue(calendar.table(CalendarContract.Events.CONTENT_URI).isEmpty());
        assertTrue(alarms().isEmpty());
        // Same instant setUp put on the clock, so now + 300_000 is five minutes ahead and now - 1
        // has just passed.
        long now = START - 7_200_000L;
        // State events: a live provisional one on another day, an expired one, a live one
        // repeating the plan's slot-2 event, and one without provisionalUntil.
        JSONObject state = new JSONObject().put("plan", new JSONObject().put("events", new JSONArray()
            .put(event("2026-12-19", 1, START, 30).put("provisionalUntil", now + 300_000))
            .put(event("2026-12-20", 1, START, 30).put("provisionalUntil", now - 1))
            .put(event("2026-12-18", 2, START, 30).put("provisionalUntil", now + 300_000))
            .put(event("2026-12-21", 1, START, 30))));
        JSONObject plan = new JSONObject().put("events", new JSONArray().put(event("2026-12-18", 2, START, 30)));
        ReminderScheduler.mergeProvisionalEvents(state, plan);
        JSONArray events = plan.getJSONArray("events");
        // Only the live provisional event on another day is carried over, appended after the
        // plan's own event: 1 + 1 = 2.
        assertEquals(2, events.length());
        assertEquals("2026-12-19", events.getJSONObject(1).getString("date"));
    }

    /** The phone's calendar provider: one writable, visible calendar and the rows written to it. */
    public static final class CalendarProvider extends ContentProvider {
        /**
         * Rows per table, keyed by the URI's first path segment, so calendars and events live in
         * separate maps; TreeMap keeps rows in id order.
         */
        final Map<String, TreeMap<Long, ContentValues>> tables = new HashMap<>();
        /**
         * One id counter serves every table; the calendar inserted in onCreate takes 1.
         */
        long next = 1;

        TreeMap<Long, ContentValues> table(Uri uri) {
            // A table is created empty on first access, so reading one never written gives an
            // empty map, not null.
            return tables.computeIfAbsent(uri.getPathSegments().get(0), name -> new TreeMap<>());
        }

        @Override
        public boolean onCreate() {
            ContentValues calendar = new ContentValues();
            // Owner access and visible = 1 make the only calendar both writable and shown.
            calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                CalendarContract.Calendars.CAL_ACCESS_OWNER);
            calendar.put(CalendarContract.Calendars.VISIBLE, 1);
            insert(CalendarContract.Calendars.CONTENT_URI, calendar);
            return true;
        }

        /** Selections are "column op ?" terms joined by AND, op one of = and >=. */
        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Result columns are exactly those asked for; a column a row lacks comes back null.
            MatrixCursor cursor = new MatrixCursor(columns);
            // A null selection has no terms, so every row matches.
            String[] terms = selection == null ? new String[0] : selection.split(" AND ");
            rows:
            for (ContentValues row : table(uri).values()) {
                for (int index = 0; index < terms.length; index++) {
                    // term[0] is the column and term[1] the operator; args match by position, so
                    // the i-th term takes args[i].
                    String[] term = terms[index].split(" ");
                    long value = row.getAsLong(term[0]);
                    long wanted = Long.parseLong(args[index]);
                    // Any operator other than >= means equality; for "dtstart >= ?" with arg 1000,
                    // a row with dtstart 900 is skipped.
                    if (term[1].equals(">=") ? value < wanted : value != wanted) continue rows;
                }
                Object[] values = new Object[columns.length];
                for (int column = 0; column < columns.length; column++) values[column] = row.get(columns[column]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The caller's values are copied and given the id, so later changes to them do not
            // reach the stored row.
            ContentValues row = new ContentValues(values);
            row.put(CalendarContract.Events._ID, next);
            table(uri).put(next, row);
            // Returns the URI with the new id, then advances the counter; update and delete take
            // that id URI.
            return ContentUris.withAppendedId(uri, next++);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Selection and args are ignored; the target row comes only from the id at the end of
            // the URI.
            ContentValues row = table(uri).get(ContentUris.parseId(uri));
            // putAll merges, so columns the update does not name keep their values.
            if (row != null) row.putAll(values);
            return row == null ? 0 : 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes by id only: 1 if a row was there, 0 otherwise.
            return table(uri).remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
