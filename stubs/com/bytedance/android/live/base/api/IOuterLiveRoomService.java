// Stand-in for the live plug-in SDK's live room service interface.
package com.bytedance.android.live.base.api;

public interface IOuterLiveRoomService {
    void callExpandMethod(String method, Object... args);
}
