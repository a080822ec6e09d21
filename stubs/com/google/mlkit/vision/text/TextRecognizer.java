// Stand-in for ML Kit's TextRecognizer (com.google.mlkit.vision.text). ML Kit's recognizer is
// native Android code that cannot run on this JVM; see TextRecognition for what runs instead.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

public interface TextRecognizer {

    /** Recognizes the text of the image; the result arrives through the returned Task. */
    Task<Text> process(InputImage image);

    /** Releases the client. The stand-in holds nothing native, so nothing is left to release. */
    default void close() {
    }
}
