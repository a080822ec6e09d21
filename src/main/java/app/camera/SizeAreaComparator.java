/*
 * Orders Size objects by pixel area. The area is computed in long so large dimensions do not
 * overflow int, and signum reduces the difference to -1, 0 or 1; objects that are not Size throw
 * ClassCastException.
 */
package app.camera;

import android.util.Size;

import java.util.Comparator;

public final class SizeAreaComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        final Size lhs = (Size) o1;
        final Size rhs = (Size) o2;
        return Long.signum(
                (long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
    }
}
