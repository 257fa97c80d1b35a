/*
 * Unit of worker work that may throw InterruptedException or JSONException.
 */
package app.update;

import org.json.JSONException;

public interface Task { void run() throws InterruptedException, JSONException; }
