/*
 * Exposes `PerspectiveAdjustActivity` under this package without adding or overriding anything.
 */
package com.dw.dunacapture;

import app.camera.PerspectiveAdjustActivity;

public class PerspectiveAdjustmentActivityApi extends PerspectiveAdjustActivity {
}
