/*
 * Stand-in for Fabric, the crash-reporting service's starter: it only notes the kits it starts.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final String TAG = "Fabric";

    public static Fabric with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
