package o3;

import android.text.TextUtils;

/**
 * Checks on registered modules.
 */
public final class h2_2 {
    private h2_2() {
    }

    /** A module is valid when its canonical class name is not empty; an anonymous class has none. */
    public static boolean d(String canonicalName) {
        return !TextUtils.isEmpty(canonicalName);
    }
}
