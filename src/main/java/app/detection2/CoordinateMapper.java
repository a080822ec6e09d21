package app.detection2;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Maps coordinates between image pixels and view positions, and converts dp to pixels.
 */
public final class CoordinateMapper {

    /**
     * Maps value from the range inStart..inEnd to the range outStart..outEnd.
     */
    public static float map(float value, float outStart, float outEnd, float inStart, float inEnd) {
        return outStart + (value - inStart) * (outEnd - outStart) / (inEnd - inStart);
    }

    public static float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }
}
