package o3;

import android.os.Build;

/**
 * Device checks.
 */
public final class e3_2 {
    private e3_2() {
    }

    /** Whether the device runs at least SDK version {@code version}. */
    public static boolean g(int version) {
        return Build.VERSION.SDK_INT >= version;
    }
}
