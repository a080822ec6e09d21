/*
 * Fixes the activity's requested orientation to the one it is currently shown in, so later turns
 * of the device do not rotate the screen. The single static method reads the portrait/landscape
 * configuration and the display rotation, and that pair picks one of four ActivityInfo orientation
 * constants.
 */
package app.detection2;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;

public abstract class OrientationLock {

  /**
   * A configuration orientation other than portrait or landscape, such as ORIENTATION_UNDEFINED,
   * matches no inner case and leaves the request unchanged.
   */
  public static void lockOrientation(Activity activity) {

    final int screenOrientation = activity.getResources().getConfiguration().orientation;

    final WindowManager wm = activity.getWindowManager();
    final Display display = wm.getDefaultDisplay();
    final int displayRotation = display.getOrientation();

    // The reverse variant is requested for the display rotation that turns the device over, so the
    // screen stays as it is. Display rotations other than these four leave the request unchanged.
    switch (displayRotation) {
    case Surface.ROTATION_90:
    case Surface.ROTATION_270:
      switch (screenOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:

          activity.setRequestedOrientation(displayRotation == Surface.ROTATION_90 ? SCREEN_ORIENTATION_REVERSE_PORTRAIT : SCREEN_ORIENTATION_PORTRAIT);
          break;
        case Configuration.ORIENTATION_LANDSCAPE:

          // Unlike the portrait case, ROTATION_90 maps to plain LANDSCAPE here and ROTATION_270
          // maps to the reverse one.
          activity.setRequestedOrientation(displayRotation == Surface.ROTATION_90 ? SCREEN_ORIENTATION_LANDSCAPE : SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          break;
      }
      break;
    case Surface.ROTATION_0:
    case Surface.ROTATION_180:
      switch (screenOrientation) {
        case Configuration.ORIENTATION_PORTRAIT:

          // From the natural rotation, only ROTATION_180 picks a reverse variant, while ROTATION_0
          // keeps the plain one.
          activity.setRequestedOrientation(displayRotation == Surface.ROTATION_180 ? SCREEN_ORIENTATION_REVERSE_PORTRAIT : SCREEN_ORIENTATION_PORTRAIT);
          break;
        case Configuration.ORIENTATION_LANDSCAPE:

          activity.setRequestedOrientation(displayRotation == Surface.ROTATION_180 ? SCREEN_ORIENTATION_REVERSE_LANDSCAPE : SCREEN_ORIENTATION_LANDSCAPE);
          break;
      }
      break;
    }

  }
}
