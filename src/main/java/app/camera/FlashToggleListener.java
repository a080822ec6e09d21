/*
 * Handles the flashlight toggle. If the selected camera has a flash, the checked state goes to the
 * static setFlashEnabled of the Camera2 or the legacy fragment, chosen by cameraInfo.useCamera2.
 * Otherwise a dialog is shown whose OK button finishes the activity.
 */
package app.camera;

import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.dw.dunacapture.R;
import com.dw.dunacapture.activities.CameraConnectionFragment;
import com.dw.dunacapture.activities.LegacyCameraConnectionFragment;

import app.detection2.CameraSelector;

public final class FlashToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final CameraActivity activity;

    public FlashToggleListener(final CameraActivity activity) {
        this.activity = activity;
    }


    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean enabled) {
        // cameraInfo is filled by openCamera, which onCreate calls after attaching this listener;
        // the toggle depends on that call having run.
        final CameraSelector cameraInfo = this.activity.cameraInfo;
        if (cameraInfo.flashAvailable) {
            if (cameraInfo.useCamera2) {
                CameraConnectionFragment.setFlashEnabled(enabled);
            } else {
                LegacyCameraConnectionFragment.setFlashEnabled(enabled);
            }
        } else {
            final AlertDialog dialog=new AlertDialog.Builder(this.activity).create();
            dialog.setTitle("Oops!");
            dialog.setMessage(this.activity.getString(R.string.flash_error_message));
            // FinishOnClickListener closes the whole camera activity, not just the dialog.
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new FinishOnClickListener(this.activity));
            dialog.show();
        }
    }
}
