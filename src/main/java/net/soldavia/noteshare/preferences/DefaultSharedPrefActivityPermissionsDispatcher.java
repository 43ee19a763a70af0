/*
 * Gates the activity's backup and restore behind the WRITE_EXTERNAL_STORAGE runtime permission.
 * Each WithCheck method runs its action at once if the permission is already held; otherwise it
 * requests it under its own request code. onRequestPermissionsResult maps that code back to the
 * action and runs it only when the results verify as granted.
 */
package net.soldavia.noteshare.preferences;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class DefaultSharedPrefActivityPermissionsDispatcher {
  /**
   * Codes 3 and 4 tell the result callback which action to resume, even though both ask for the
   * same permission.
   */
  private static final int REQUEST_BACKUP = 3;

  private static final String[] PERMISSION_BACKUP = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_REPLAYBACKUP = 4;

  private static final String[] PERMISSION_REPLAYBACKUP = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private DefaultSharedPrefActivityPermissionsDispatcher() {
  }

  static void backupWithCheck(DefaultSharedPrefActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_BACKUP)) {
      target.backup();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_BACKUP, REQUEST_BACKUP);
    }
  }

  static void replayBackupWithCheck(DefaultSharedPrefActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REPLAYBACKUP)) {
      target.replayBackup();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_REPLAYBACKUP, REQUEST_REPLAYBACKUP);
    }
  }

  static void onRequestPermissionsResult(DefaultSharedPrefActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_BACKUP:
      // A denial runs nothing and shows nothing, so the user must tap the button again.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.backup();
      }
      break;
      case REQUEST_REPLAYBACKUP:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.replayBackup();
      }
      break;
      // Result codes from any other request are ignored.
      default:
      break;
    }
  }
}
