/*
 * Forwards each successful recognition result to the activity's buildResult, which decides whether
 * to retry at another rotation or finish; a JSONException raised there is only printed.
 */
package app.camera;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.text.Text;

import org.json.JSONException;

public final class TextSuccessListener implements OnSuccessListener<Text> {
    public final DocumentCaptureActivity2 activity;

    public TextSuccessListener(DocumentCaptureActivity2 activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(Text result) {
        try {
            activity.buildResult(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
