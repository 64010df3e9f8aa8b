package o3;

import android.text.TextUtils;

/**
 * Checks on registered modules.
 */
public final class ModuleCheck {
    private ModuleCheck() {
    }

    /** A module is valid when its canonical class name is not empty; an anonymous class has none. */
    public static boolean isValid(String canonicalName) {
        // TextUtils.isEmpty treats null like "", so a null name is invalid too.
        return !TextUtils.isEmpty(canonicalName);
    }
}
