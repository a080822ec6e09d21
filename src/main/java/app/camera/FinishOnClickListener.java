/*
 * Dialog button listener that finishes the given CameraActivity whichever button was pressed.
 */
package app.camera;

import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final CameraActivity activity;

    public FinishOnClickListener(final CameraActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onClick(final DialogInterface dialogInterface, final int which) {
        this.activity.finish();
    }
}
