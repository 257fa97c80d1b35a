/*
 * Marks PackageInstaller session parameters as requiring the user to confirm the install.
 */
package app.update;

import android.content.pm.PackageInstaller;

public abstract class SessionParamsHelper {
  public static void requireUserAction(PackageInstaller.SessionParams params) {
    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
  }
}
