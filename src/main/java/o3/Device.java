package o3;

import android.os.Build;

/**
 * Device checks.
 */
public final class Device {
    private Device() {
    }

    /** Whether the device runs at least SDK version {@code version}. */
    public static boolean sdkAtLeast(int version) {
        // An equal level counts as met, since SDK_INT is the API level of the running system.
        return Build.VERSION.SDK_INT >= version;
    }
}
