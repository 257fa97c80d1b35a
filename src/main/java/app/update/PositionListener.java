/*
 * Listens for location updates for one request id and ignores them unless that request is still
 * active and the activity is in the foreground. It keeps the most accurate valid fix, completes
 * the request once a fix is accurate enough, and fails the request when location is switched off.
 */
package app.update;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import app.util.AppUtils;

import cn.lormetix.duty.MainActivity;

public final class PositionListener implements LocationListener {
    public final MainActivity activity;
    public final String requestId;

    public PositionListener(MainActivity activity, String requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override public void onLocationChanged(Location location) {
        if (!requestId.equals(activity.positionRequestId) || !activity.foreground) return;
        if (!activity.validNewLocation(location)) {
            // Outside the request's time window, a rejected fix marks the request as having seen a
            // stale location.
            if (location != null && !AppUtils.isValidTimeWindow(activity.requestStartedNanos, location.getElapsedRealtimeNanos(), SystemClock.elapsedRealtimeNanos())) activity.sawStaleLocation = true;
            return;
        }
        // The best fix is replaced when it is missing, less accurate, or no longer valid, and it
        // is stored as a copy of the delivered Location.
        if (activity.bestLocation == null || location.getAccuracy() < activity.bestLocation.getAccuracy() || !activity.validNewLocation(activity.bestLocation)) activity.bestLocation = new Location(location);
        // The threshold is the tighter of 50 m and the requested accuracy. With 100 m requested, a
        // 30 m fix completes and a 60 m fix does not.
        if (location.getAccuracy() <= Math.min(50d, activity.requestedAccuracy)) activity.completePosition(location);
    }
    @Override public void onProviderDisabled(String provider) {
        // Fails the request only when every location service is off, not when a single provider is
        // disabled.
        if (requestId.equals(activity.positionRequestId) && !activity.locationManager.isLocationEnabled()) activity.failPosition(2, "location_disabled", "手机定位被关闭，尚未打卡。请打开系统定位后重试。", true);
    }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
