/*
 * Keeps one JSON state in private preferences and derives every side effect from it: alarms,
 * reminder notifications and calendar events. The state's alarms list, sent keys and
 * calendarEvents map record what was set up, so later calls can cancel, skip or update it, and
 * clearAll can undo it before wiping the store. Plans come from the duty API over HTTPS with a
 * bearer token and are validated event by event before use. scheduleAlarms is the step shown here
 * that commits the state; syncCalendarEvents only changes the object it is given.
 */
package app.update;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import app.util.AppUtils;

import cn.lormetix.duty.DutyReminderReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the duty plan and its reminder state, schedules one alarm per future reminder, shows the
 * reminders and mirrors the plan into the phone's calendar. Its work runs on worker.
 */
public final class ReminderScheduler {
    private static final String CHANNEL = "duty-reminders";
    /**
     * One shared id for every reminder; notifications differ by their key, passed as tag, so
     * notify and cancel must give both.
     */
    private static final int NOTIFICATION_ID = 310;
    /**
     * One thread, so syncs, refreshes and clears run one after another.
     */
    public static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Raised under the class lock by reminder-clear. A sync that read an older value gives up
     * before it writes anything.
     */
    public static long syncGeneration;

    public final Context appContext;
    public final SharedPreferences prefs;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ReminderScheduler(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("ta310-duty-reminders", Context.MODE_PRIVATE);
    }

    /**
     * The stored state: accountId, auth, enabled, plan, sent keys, alarms and calendarEvents.
     */
    public JSONObject loadStoredState() throws JSONException {
        // With nothing stored this is an empty object, so readers see no plan and no alarms, and
        // optBoolean gives enabled as false.
        return new JSONObject(prefs.getString("state", "{}"));
    }

    /**
     * Cancels the state's alarms, notifications and calendar events, then empties the store.
     */
    public void clearAll(JSONObject state) {
        AlarmManager alarms = appContext.getSystemService(AlarmManager.class);
        JSONArray scheduled = state.optJSONArray("alarms");
        for (int index = 0; scheduled != null && index < scheduled.length(); index++) {
            // alarmIntent rebuilds an equal PendingIntent from the key alone, which is what lets
            // cancel match the alarm scheduleAlarms set.
            alarms.cancel(alarmIntent(scheduled.optString(index)));
        }
        NotificationManager notifications = appContext.getSystemService(NotificationManager.class);
        // Only keys in the sent list are known to have been shown, so only those notifications are
        // cancelled.
        for (String key : readSentKeys(state)) notifications.cancel(key, NOTIFICATION_ID);
        JSONObject events = state.optJSONObject("calendarEvents");
        if (events != null) {
            try {
                for (Iterator<String> keys = events.keys(); keys.hasNext(); ) {
                    // Each map value is a calendar row id keyed by "date/slot"; a non-numeric
                    // value reads as 0.
                    appContext.getContentResolver().delete(ContentUris.withAppendedId(
                        CalendarContract.Events.CONTENT_URI, events.optLong(keys.next())), null, null);
                }
            } catch (RuntimeException calendarGone) {
                // Without calendar access the events can no longer be reached.
            }
        }
        // commit writes synchronously, so the store is already empty when this returns.
        prefs.edit().clear().commit();
    }

    /**
     * The auth the page sends with a command: {"auth":{"accountId":…,"token":…}}.
     */
    public static JSONObject validateCredentials(JSONObject request) throws JSONException {
        JSONObject auth = request.getJSONObject("auth");
        String accountId = auth.getString("accountId");
        String token = auth.getString("token");
        // accountId must be 1 to 64 letters, digits, underscores or hyphens; token 1 to 2048
        // printable ASCII characters without spaces, so it fits an Authorization header as is.
        if (!accountId.matches("[A-Za-z0-9_-]{1,64}") || !token.matches("[\\x21-\\x7e]{1,2048}")) {
            throw new JSONException("Invalid reminder credentials");
        }
        // A fresh object with only the two checked fields, so nothing else from the request is
        // kept.
        return new JSONObject().put("accountId", accountId).put("token", token);
    }

    public JSONObject fetchPlan(JSONObject auth) throws Exception {
        // The request body is an empty object; one invalid event makes the whole plan fail with
        // JSONException.
        JSONObject plan = sendApiRequest(auth, "/api/student/duty-reminder-plan", new JSONObject());
        JSONArray events = plan.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) validateEvent(events.getJSONObject(index));
        return plan;
    }

    /**
     * POSTs body as JSON to the duty API with the account's token; 401 and 403 mean the
     * credentials are no longer accepted.
     */
    public JSONObject sendApiRequest(JSONObject auth, String path, JSONObject body) throws Exception {
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL("https://duty.example" + path).openConnection();
        try {
            // Redirects are not followed, so a 3xx answer reaches the status check and fails as an
            // IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + auth.getString("token"));
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact Content-Length instead of buffering or chunking
            // the body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // AuthException lets callers tell rejected credentials apart from other HTTP or
            // network failures.
            if (status == 401 || status == 403) throw new AuthException("HTTP " + status);
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The limit is checked before each chunk is kept, so the buffered answer never
                    // exceeds 262144 bytes.
                    if (answer.size() + read > 262144) throw new IOException("Answer too long");
                    answer.write(buffer, 0, read);
                }
                // An answer that is not a JSON object throws JSONException.
                return new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on success and on every exception, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * An event needs a start time, a yyyy-MM-dd date and a slot 0-5 (the reminder key's rules,
     * checked with or without offsets), and each offset must give a valid reminder key, or this
     * throws.
     */
    public static void validateEvent(JSONObject event) throws JSONException {
        if (event.getLong("startsAt") <= 0) throw new JSONException("Invalid duty start");
        // Offset 1 here only checks slot and date through buildReminderKey's own rules; the key is
        // discarded, so events with no offsets are checked too.
        AppUtils.buildReminderKey(event.getInt("slotIndex"), event.getString("date"), 1);
        JSONArray offsets = event.getJSONArray("offsets");
        for (int index = 0; index < offsets.length(); index++) {
            int minutes = offsets.getInt(index);
            // isValidReminderMinutes rejects an offset before it is used to build a key.
            if (!AppUtils.isValidReminderMinutes(minutes)) throw new JSONException("Invalid offset");
            AppUtils.buildReminderKey(event.getInt("slotIndex"), event.getString("date"), minutes);
        }
    }

    /**
     * Carries over the stored provisional events that are still within provisionalUntil and that
     * the new plan does not hold yet (same date and slot).
     */
    public static void mergeProvisionalEvents(JSONObject state, JSONObject plan) throws JSONException {
        JSONObject stored = state.optJSONObject("plan");
        JSONArray previous = stored == null ? null : stored.optJSONArray("events");
        JSONArray events = plan.getJSONArray("events");
        // Fixed before the loop, so carried-over events are compared only with the new plan's own
        // events, not with each other.
        int planned = events.length();
        long now = System.currentTimeMillis();
        for (int index = 0; previous != null && index < previous.length(); index++) {
            JSONObject event = previous.getJSONObject(index);
            // A missing provisionalUntil reads as 0, so events that were never provisional, or
            // have expired, are never carried over.
            if (event.optLong("provisionalUntil") <= now) continue;
            boolean present = false;
            for (int other = 0; other < planned; other++) {
                JSONObject current = events.getJSONObject(other);
                // Identity is date plus slotIndex: a stored provisional event whose date and slot
                // the new plan already holds is dropped in favour of the plan's version.
                present |= current.getString("date").equals(event.getString("date"))
                    && current.getInt("slotIndex") == event.getInt("slotIndex");
            }
            if (!present) events.put(event);
        }
    }

    public static HashSet<String> readSentKeys(JSONObject state) {
        HashSet<String> sent = new HashSet<>();
        JSONArray keys = state.optJSONArray("sent");
        // No sent list gives an empty set; duplicate keys collapse into one.
        for (int index = 0; keys != null && index < keys.length(); index++) sent.add(keys.optString(index));
        return sent;
    }

    /**
     * Replaces the stored alarms with one per reminder of the plan that lies after now and was not
     * shown yet, then stores the state.
     */
    public void scheduleAlarms(long now, JSONObject state) throws JSONException {
        AlarmManager alarms = appContext.getSystemService(AlarmManager.class);
        JSONArray previous = state.optJSONArray("alarms");
        // Every earlier alarm is cancelled first, so a reminder dropped from the plan or moved in
        // time cannot still fire.
        for (int index = 0; previous != null && index < previous.length(); index++) {
            alarms.cancel(alarmIntent(previous.getString(index)));
        }
        JSONArray scheduled = new JSONArray();
        JSONObject plan = state.optJSONObject("plan");
        // With no plan or reminders disabled, nothing is scheduled and an empty alarms list is
        // stored.
        if (plan != null && state.optBoolean("enabled")) {
            HashSet<String> sent = readSentKeys(state);
            // Without the exact-alarm grant the inexact call is used, which the system may deliver
            // later than at.
            boolean exact = canScheduleExact();
            JSONArray events = plan.getJSONArray("events");
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                JSONArray offsets = event.getJSONArray("offsets");
                for (int offset = 0; offset < offsets.length(); offset++) {
                    int minutes = offsets.getInt(offset);
                    String key = AppUtils.buildReminderKey(event.getInt("slotIndex"),
                        event.getString("date"), minutes);
                    long at = AppUtils.computeReminderTime(minutes, event.getLong("startsAt"));
                    // Reminders already due and keys already shown are skipped, so a rerun does
                    // not repeat a notification.
                    if (at <= now || sent.contains(key)) continue;
                    if (exact) {
                        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(key));
                    } else {
                        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(key));
                    }
                    scheduled.put(key);
                }
            }
        }
        // The stored list holds exactly the keys scheduled now, which the next call and clearAll
        // cancel.
        state.put("alarms", scheduled);
        prefs.edit().putString("state", state.toString()).commit();
    }

    private PendingIntent alarmIntent(String key) {
        // The key is in the data URI as well as the extra: intents that differ only in extras
        // count as equal, so the URI is what gives each key its own PendingIntent under request
        // code 0.
        Intent intent = new Intent(appContext, DutyReminderReceiver.class)
            .setAction("cn.lormetix.duty.REMINDER")
            .setData(Uri.fromParts("ta310-reminder", key, null))
            .putExtra("key", key);
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing intent; FLAG_IMMUTABLE keeps the
        // system from changing it.
        return PendingIntent.getBroadcast(appContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * One notification per key; a later one for the same key replaces it.
     */
    public void showNotification(String key, JSONObject event, boolean stale) throws JSONException {
        NotificationManager notifications = appContext.getSystemService(NotificationManager.class);
        // Creating an existing channel again does not reset the importance the user chose for it.
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL, "值班提醒",
            NotificationManager.IMPORTANCE_HIGH));
        String start = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA)
            .format(new Date(event.getLong("startsAt")));
        // slotIndex is 0-based and shown 1-based, so slot 0 reads as the first shift; when stale,
        // a note is appended asking the user to open the app and check.
        String text = start + " 开始第 " + (event.getInt("slotIndex") + 1) + " 班值班，请准时到岗。"
            + (stale ? "提醒数据未能联网更新，请打开 TA310值班 确认。" : "");
        notifications.notify(key, NOTIFICATION_ID, new Notification.Builder(appContext, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("TA310值班提醒")
            .setContentText(text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .build());
    }

    /**
     * Writes one calendar event per plan event into the first writable calendar, updating the ones
     * it wrote before and removing those the plan no longer holds.
     */
    public void syncCalendarEvents(JSONObject state, JSONObject plan)
            throws JSONException, NoCalendarException {
        ContentResolver resolver = appContext.getContentResolver();
        long calendarId = -1;
        // Picks a visible calendar with at least contributor access, the first row the provider
        // returns.
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[] {CalendarContract.Calendars._ID},
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ? AND "
                    + CalendarContract.Calendars.VISIBLE + " = ?",
                new String[] {String.valueOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR), "1"},
                null)) {
            // With no row calendarId stays -1, which the check below turns into
            // NoCalendarException.
            if (cursor != null && cursor.moveToFirst()) calendarId = cursor.getLong(0);
        } catch (RuntimeException unavailable) {
            // No provider, or no calendar permission: treated as no calendar.
        }
        if (calendarId < 0) throw new NoCalendarException("No writable calendar");
        JSONObject previous = state.optJSONObject("calendarEvents");
        if (previous == null) previous = new JSONObject();
        JSONObject written = new JSONObject();
        JSONArray events = plan.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            // Same identity as mergeProvisionalEvents: date and slotIndex, for example date/2 for
            // the third slot.
            String slot = event.getString("date") + "/" + event.getInt("slotIndex");
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE,
                "TA310值班 第 " + (event.getInt("slotIndex") + 1) + " 班");
            values.put(CalendarContract.Events.DTSTART, event.getLong("startsAt"));
            // Start and end are equal, so each duty shows as a zero-length event at its start
            // time.
            values.put(CalendarContract.Events.DTEND, event.getLong("startsAt"));
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            long id = previous.optLong(slot, -1);
            // Removing the slot from previous leaves only the slots the plan no longer holds,
            // which the loop below deletes.
            previous.remove(slot);
            // An update counts only if exactly one row changed; a missing id or a row deleted
            // meanwhile leads to a fresh insert.
            if (id < 0 || resolver.update(ContentUris.withAppendedId(
                    CalendarContract.Events.CONTENT_URI, id), values, null, null) != 1) {
                Uri inserted = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
                // A failed insert leaves the slot out of written, so the next sync tries to insert
                // it again.
                if (inserted == null) continue;
                id = ContentUris.parseId(inserted);
            }
            written.put(slot, id);
        }
        // Deletes the rows of slots missing from the new plan.
        for (Iterator<String> gone = previous.keys(); gone.hasNext(); ) {
            resolver.delete(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
                previous.getLong(gone.next())), null, null);
        }
        // Prefs are not written here; the map persists only once the state is committed, for
        // example by scheduleAlarms.
        state.put("calendarEvents", written);
    }

    public boolean notificationsEnabled() {
        return appContext.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public boolean hasCalendarPermission() {
        // Both read and write are required, since syncing queries calendars and also inserts,
        // updates and deletes events.
        return appContext.checkSelfPermission(Manifest.permission.READ_CALENDAR)
            == PackageManager.PERMISSION_GRANTED
            && appContext.checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
            == PackageManager.PERMISSION_GRANTED;
    }

    public boolean canScheduleExact() {
        // Below API 31 exact alarms need no special grant.
        return Build.VERSION.SDK_INT < 31
            || appContext.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }
}
