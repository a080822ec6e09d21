/*
 * Prints the stack trace of a failed recognition task and does nothing else, leaving the pending
 * timeout to end the activity.
 */
package app.camera;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;

public final class FailureLogger implements OnFailureListener {
    @Override
    public final void onFailure(@NonNull Exception exception) {
        exception.printStackTrace();
    }
}
