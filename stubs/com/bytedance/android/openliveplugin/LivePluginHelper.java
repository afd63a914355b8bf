// Stand-in for the live plug-in SDK's helper (no registry serves the SDK): its live room service
// logs each call and keeps the last one.
package com.bytedance.android.openliveplugin;

import android.util.Log;
import com.bytedance.android.live.base.api.IOuterLiveRoomService;
import java.util.Arrays;

public final class LivePluginHelper {
    public static String lastMethod;
    public static Object[] lastArgs;

    private static final IOuterLiveRoomService SERVICE = (method, args) -> {
        Log.i("LiveRoomService", method + " " + Arrays.toString(args));
        lastMethod = method;
        lastArgs = args;
    };

    public static IOuterLiveRoomService getLiveRoomService() {
        return SERVICE;
    }
}
