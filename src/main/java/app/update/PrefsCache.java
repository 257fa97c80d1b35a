/*
 * Holds SharedPreferences and a route string that is volatile for reads across threads.
 */
package app.update;

import android.content.SharedPreferences;

public final class PrefsCache {
    public SharedPreferences prefs;
    public volatile String route;
}
