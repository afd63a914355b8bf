/*
 * Checks that StubActivity.SuperActivity reports a window focus change to LivePluginHelper only
 * when its launching intent names a target. focus builds the activity, gives it focus, runs the
 * main looper, and returns the arguments of the last report.
 */
package com.lanvevex.qckgxxk

import android.content.Intent
import android.os.Looper
import com.bytedance.android.openliveplugin.LivePluginHelper
import com.bytedance.android.openliveplugin.stub.activity.StubActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveFocusTest {
    private fun focus(target: String?): Array<Any?>? {
        // Cleared first, so a missing report reads as null rather than the previous call's
        // arguments.
        LivePluginHelper.lastArgs = null
        val intent = Intent().putExtra(StubActivity.EXTRA_TARGET, target)
        Robolectric.buildActivity(StubActivity.SuperActivity::class.java, intent).setup().windowFocusChanged(true)
        // Lets anything the focus change queued on the main looper run before the arguments are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return LivePluginHelper.lastArgs
    }

    @Test
    fun focusReportsTheTokenAndTheTargetOnlyWithATarget() {
        val args = focus("android.app.Activity")!!
        // The first argument is a token and must be present.
        assertNotNull(args[0])
        assertArrayEquals(arrayOf("report_window_focus_change", "android.app.Activity"), arrayOf(LivePluginHelper.lastMethod, args[1]))
        // With no target, nothing is reported.
        assertNull(focus(null))
    }
}
