/*
 * Robolectric tests of the cold splash in DispatcherXqActivity and the hot splash in
 * LayerXqHActivity, driven through Host. coldSplash clears the shared preloaded interstitial,
 * starts the SDK, sets configs, asks for a splash of two ads, runs the recorded intent's activity
 * for twelve clock seconds and then destroys it. returnToForeground stops and restarts the front
 * activity and plays any hot splash that this starts.
 */
package com.lanvevex.qckgxxk

import android.R.anim.fade_out
import android.app.Activity.OVERRIDE_TRANSITION_CLOSE
import android.os.Looper
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqActivity
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqManager
import com.lanvevex.qckgxxk.dispatcher_xq.LayerXqHActivity
import com.lanvevex.qckgxxk.dispatcher_xq.SplashHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.AdManager
import unnamed.BdpGmConfigs
import unnamed.GmState
import unnamed.SplashParams

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    private val looper = shadowOf(Looper.getMainLooper())
    private val host = Host()

    // Shows a cold splash of two ads that run out their countdowns, then ends its activity's life.
    private fun coldSplash(configs: BdpGmConfigs): DispatcherXqActivity {
        // Shared across tests, so it is cleared to let the preload checks reflect this test only.
        AdManager.interstitial = null
        host.start()
        host.await { host.bridge.updateConfigs(configs, it) }
        host.await { host.bridge.showSplash(SplashParams("s1", 2), it) }
        val splash = Robolectric.buildActivity(DispatcherXqActivity::class.java, host.nextStarted()).setup()
        // Twelve seconds let both ads' countdowns run out.
        looper.idleFor(Duration.ofSeconds(12))
        // Destroying the activity sends the DESTROY result.
        return splash.pause().stop().destroy().get()
    }

    @Test
    fun coldSplashShowsMaxCountAdsThenFinishesAndPreloadsAnInterstitial() {
        val splash = coldSplash(BdpGmConfigs("app"))
        assertTrue(splash.isFinishing)
        // The splash closes with the platform's fade_out animation.
        assertEquals(fade_out, shadowOf(splash).getOverriddenActivityTransition(OVERRIDE_TRANSITION_CLOSE)?.exitAnim)
        // One FINISH for each of the two ads, then DESTROY from the destroyed activity.
        assertEquals(listOf(GmState.FINISH, GmState.FINISH, GmState.DESTROY), host.results.map { it.state })
        assertTrue(host.results.all { it.id == "s1" })
        // interstitialPreload left null still preloads; only false turns it off.
        assertNotNull(AdManager.interstitial)
    }

    @Test
    fun coldSplashPreloadsNothingWhenPreloadIsOffAndFinishesAtOnceWithoutParams() {
        coldSplash(BdpGmConfigs("app", interstitialPreload = false))
        assertNull(AdManager.interstitial)
        DispatcherXqManager.splashParams = null
        // With no splash settings, the activity finishes during setup without loading an ad.
        assertTrue(Robolectric.buildActivity(DispatcherXqActivity::class.java).setup().get().isFinishing)
    }

    // Sends the app to the background and back; true when that started a hot splash, played to its end.
    private fun returnToForeground(): Boolean {
        host.front.pause().stop().restart().resume()
        // With no intent, no hot splash was started, for example while another one still holds the
        // hot state.
        val intent = host.nextStarted() ?: return false
        assertEquals(LayerXqHActivity::class.java.name, intent.component!!.className)
        val hot = Robolectric.buildActivity(LayerXqHActivity::class.java, intent).setup()
        // Six seconds cover the single ad of a hot splash.
        looper.idleFor(Duration.ofSeconds(6))
        assertTrue(hot.get().isFinishing)
        // Destroying the hot splash releases the hot state; the second returnToForeground below
        // depends on that.
        hot.pause().stop().destroy()
        return true
    }

    @Test
    fun hotSplashEndsInAnInterstitialOnTheCurrentActivityAndFreesItsState() {
        coldSplash(BdpGmConfigs("app"))
        assertTrue(returnToForeground())
        // The splash activities are not recorded, so the current activity is still the front one.
        assertSame(host.front.get(), SplashHost.currentActivity())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        closeDialog()
        // interstitialShow false stops the next hot splash from showing an interstitial.
        host.await { host.bridge.updateConfigs(BdpGmConfigs("app", interstitialShow = false), it) }
        assertTrue(returnToForeground())
        // The latest dialog is still the one closed above, so no new interstitial appeared.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
