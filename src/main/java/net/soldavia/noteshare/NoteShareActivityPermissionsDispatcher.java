/*
 * Runs three NoteShareActivity actions only once the storage permission each needs is held. Each
 * WithCheck method calls its action directly when the permission is already granted. Otherwise it
 * asks the system for the permission under its own request code. The activity has to pass its
 * onRequestPermissionsResult on to this class so the matching action runs after a grant.
 */
package net.soldavia.noteshare;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class NoteShareActivityPermissionsDispatcher {
  /**
   * Request codes 0, 1 and 2 tie a permission result back to its action, so they must stay
   * distinct.
   */
  private static final int REQUEST_CREATEANDSHOWSHAREMENU = 0;

  /**
   * The share menu and the upload store both need write access, while loading from the gallery
   * needs read access.
   */
  private static final String[] PERMISSION_CREATEANDSHOWSHAREMENU = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_IMAGEFROMGALLERY = 1;

  private static final String[] PERMISSION_IMAGEFROMGALLERY = new String[] {"android.permission.READ_EXTERNAL_STORAGE"};

  private static final int REQUEST_STOREIMAGEFORUPLOAD = 2;

  private static final String[] PERMISSION_STOREIMAGEFORUPLOAD = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private NoteShareActivityPermissionsDispatcher() {
  }

  static void createAndShowShareMenuWithCheck(NoteShareActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CREATEANDSHOWSHAREMENU)) {
      target.createAndShowShareMenu();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_CREATEANDSHOWSHAREMENU, REQUEST_CREATEANDSHOWSHAREMENU);
    }
  }

  static void imageFromGalleryWithCheck(NoteShareActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_IMAGEFROMGALLERY)) {
      target.imageFromGallery();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_IMAGEFROMGALLERY, REQUEST_IMAGEFROMGALLERY);
    }
  }

  static void storeImageForUploadWithCheck(NoteShareActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STOREIMAGEFORUPLOAD)) {
      target.storeImageForUpload();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STOREIMAGEFORUPLOAD, REQUEST_STOREIMAGEFORUPLOAD);
    }
  }

  /**
   * The request code selects the action, which runs only if verifyPermissions reports the results
   * as granted; a denial or an unknown code does nothing.
   */
  static void onRequestPermissionsResult(NoteShareActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CREATEANDSHOWSHAREMENU:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.createAndShowShareMenu();
      }
      break;
      case REQUEST_IMAGEFROMGALLERY:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.imageFromGallery();
      }
      break;
      case REQUEST_STOREIMAGEFORUPLOAD:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.storeImageForUpload();
      }
      break;
      default:
      break;
    }
  }
}
