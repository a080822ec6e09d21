/*
 * Shows a short toast with a fixed message on the given activity, so the toast can be posted with
 * runOnUiThread from a camera callback.
 */
package app.camera;

import android.app.Activity;
import android.widget.Toast;

public final class ToastRunnable implements Runnable {
    public final Activity activity;
    public final String message;

    public ToastRunnable(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, this.message, Toast.LENGTH_SHORT).show();
    }
}
