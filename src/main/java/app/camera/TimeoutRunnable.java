/*
 * Runs when the 10-second timer set in onCreate expires before buildResult cancels it. It logs a
 * warning through the activity's shared TaggedLogger, dismisses the progress dialog, and finishes
 * with RESULT_OK, orientation "0" and an empty information string.
 */
package app.camera;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import app.logging.TaggedLogger;

public final class TimeoutRunnable implements Runnable {
    public final DocumentCaptureActivity2 activity;

    public TimeoutRunnable(DocumentCaptureActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        TaggedLogger logger = DocumentCaptureActivity2.logger;
        Log.w(logger.tag, logger.prefix + "TextRecognition Timeout!");

        activity.progressDialog.dismiss();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("DOCUMENT_CORRECT_ORIENTATION", "0");
        returnIntent.putExtra("DOCUMENT_INFORMATION_DETECTED", "");
        activity.setResult(Activity.RESULT_OK, returnIntent);
        activity.finish();
    }
}
