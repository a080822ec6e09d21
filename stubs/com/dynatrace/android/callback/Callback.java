// Stand-in for the Dynatrace monitoring agent's click callbacks (com.dynatrace.android.callback).
// The agent is not part of this build and monitors nothing here, so both calls do nothing.
package com.dynatrace.android.callback;

import android.view.View;

public final class Callback {

    public static void onClick_enter(View view) {
    }

    public static void onClick_exit() {
    }
}
