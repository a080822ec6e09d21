/*
 * Exposes `DocumentCaptureActivity2` under this package without adding or overriding anything.
 */
package com.dw.dunacapture;

import app.camera.DocumentCaptureActivity2;

public class TextRecognitionActivityApi extends DocumentCaptureActivity2 {
}
