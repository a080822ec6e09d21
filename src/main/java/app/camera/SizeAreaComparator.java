package app.camera;

import android.util.Size;

import java.util.Comparator;

public final class SizeAreaComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        final Size LHS = (Size) o1;
        final Size RHS = (Size) o2;
        // Areas are multiplied as long so large sizes cannot overflow int. signum reduces the
        // result to -1, 0 or 1.
        return Long.signum(
                (long) LHS.getWidth() * LHS.getHeight() - (long) RHS.getWidth() * RHS.getHeight());
    }
}
