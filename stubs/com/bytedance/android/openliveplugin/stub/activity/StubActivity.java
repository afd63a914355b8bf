// Stand-in for the live plug-in SDK's stub activities (no registry serves the SDK).
package com.bytedance.android.openliveplugin.stub.activity;

import android.app.Activity;
import android.os.Bundle;
import com.byazt.mt.k;

public class StubActivity {
    public static final String EXTRA_TARGET = "target_activity";

    /** Hosts the plug-in activity whose class its launching intent names. */
    public static class SuperActivity extends Activity {
        public Activity mTargetActivity;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String target = getIntent().getStringExtra(EXTRA_TARGET);
            if (target == null) return;
            try {
                mTargetActivity = (Activity) Class.forName(target).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                k.i(e);
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            getWindow().getDecorView().post(new ReportFocusChangeRunnable(this));
        }
    }
}
