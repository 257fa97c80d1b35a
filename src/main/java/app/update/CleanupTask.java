/*
 * Runs one of two updater housekeeping jobs: operation zero restores a pending install
 * confirmation, and any other value clears the installed-state record, deletes day-old package
 * files from the update directory and then marks the installer resumed.
 */
package app.update;

import java.io.File;

public final class CleanupTask implements Runnable {
  public static final int COMPLETE_RESTORE_IF_HANDOFF_READY = 0;
  public final int operation;
  public final NativeUpdater installer;

  public CleanupTask(NativeUpdater installer, int operation) {
    this.operation = operation;
    this.installer = installer;
  }

  @Override
  public void run() {
    switch (operation) {
      case COMPLETE_RESTORE_IF_HANDOFF_READY:
        installer.restorePendingConfirmation();
        return;
      default: {
        // A failure in getPackageInfo skips clearInstalledState, but the file cleanup below still
        // runs.
        try { installer.getPackageInfo(); installer.clearInstalledState(); } catch (Exception e) {}
        // The cutoff is one day back, so a file modified 25 hours ago is deleted and one modified
        // 23 hours ago is kept.
        long expiry = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
        File[] files = installer.updateDir.listFiles();
        // Only regular files named verified.apk, download.part or download-<36 hex or dash
        // characters>.part are removed, which matches the UUID-named partials that DownloadTask
        // writes.
        if (files != null) for (File file : files) { String name = file.getName(); if (("verified.apk".equals(name) || "download.part".equals(name) || name.matches("download-[a-f0-9-]{36}\\.part")) && file.isFile() && file.lastModified() < expiry) file.delete(); }
        installer.resumed = true;
      }
    }
  }
}
