/*
 * Exposes `DocumentCaptureActivity` under this package without adding or overriding anything.
 */
package com.dw.dunacapture;

import app.camera.DocumentCaptureActivity;

public class DetectorActivityApi extends DocumentCaptureActivity {
}
