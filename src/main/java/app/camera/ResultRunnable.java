/*
 * Delayed final step once a keyword was found: closes the progress dialog, swallowing any
 * exception from dismiss, and hands back the intent carrying orientation and JSON as RESULT_OK
 * before finishing.
 */
package app.camera;

import android.app.Activity;
import android.content.Intent;

public final class ResultRunnable implements Runnable {
    public final DocumentCaptureActivity2 activity;
    public final Intent intent;

    public ResultRunnable(DocumentCaptureActivity2 activity, Intent intent) {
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
