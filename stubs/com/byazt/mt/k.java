// Stand-in for the live plug-in SDK's error logger.
package com.byazt.mt;

import android.util.Log;

public final class k {
    public static void i(Throwable t) {
        Log.e("LivePlugin", "error", t);
    }
}
