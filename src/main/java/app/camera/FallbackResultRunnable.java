/*
 * Delayed final step when no keyword was read on any rotation: dismisses the activity's progress
 * dialog, ignoring any exception it throws, then returns the given intent with RESULT_OK and
 * finishes.
 */
package app.camera;

import android.app.Activity;
import android.content.Intent;

public final class FallbackResultRunnable implements Runnable {
    public final DocumentCaptureActivity2 activity;
    public final Intent intent;

    public FallbackResultRunnable(DocumentCaptureActivity2 activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        try {
            activity.progressDialog.dismiss();
        } catch (Exception ignored) {
        }

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
