/*
 * Runnable that reports a window focus change to the live room service, passing the wrapped
 * activity's mToken value and its target activity's canonical class name.
 */
package com.bytedance.android.openliveplugin.stub.activity;

import com.byazt.mt.k;
import com.bytedance.android.live.base.api.IOuterLiveRoomService;
import com.bytedance.android.live.base.api.JavaCallsUtils;
import com.bytedance.android.openliveplugin.LivePluginHelper;

class ReportFocusChangeRunnable implements Runnable {
    final StubActivity.SuperActivity superActivity;

    ReportFocusChangeRunnable(StubActivity.SuperActivity superActivity) {
        this.superActivity = superActivity;
    }

    @Override
    public void run() {
        IOuterLiveRoomService iOuterLiveRoomService = LivePluginHelper.getLiveRoomService();
        // Does nothing when the service or target activity is missing.
        if (iOuterLiveRoomService != null && superActivity.mTargetActivity != null) {
            // Any Throwable from the field lookup or the call is caught and passed to k.i instead
            // of escaping run.
            try {
                iOuterLiveRoomService.callExpandMethod("report_window_focus_change",
                        JavaCallsUtils.getField(superActivity, "mToken"),
                        superActivity.mTargetActivity.getClass().getCanonicalName());
            } catch (Throwable t) {
                k.i(t);
            }
        }
    }
}
