/*
 * Walks the whole native flow once, in order, and prints each answer instead of asserting it. Host
 * stands in for the front end's activity and its GmFlutterApi, and call waits on the main looper
 * for each DispatcherBridge method. startNext turns the intents the front activity recorded into
 * running splash activities. The steps build on each other: a blank app id and a compliant init
 * with no ad init leave the SDK unstarted, and then a valid preInit and init let the splash,
 * interstitial and reward calls find it ready.
 */
package com.lanvevex.qckgxxk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.bytedance.android.openliveplugin.LivePluginHelper
import com.bytedance.android.openliveplugin.stub.activity.StubActivity
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqActivity
import com.lanvevex.qckgxxk.dispatcher_xq.LayerXqHActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.BdpGmConfigs
import unnamed.SplashParams

/** The example host: plays Android, the Flutter front end, the device and the user. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val looper = shadowOf(Looper.getMainLooper())
    private val app = RuntimeEnvironment.getApplication()

    // Plays Android: builds the activity that was started last.
    private fun <T : Activity> startNext(host: Host, type: Class<T>): ActivityController<T> {
        // Takes the oldest intent the front activity started. The !! throws when nothing was
        // started, so this must follow the call that starts the activity.
        val intent = host.nextStarted()!!
        println("started ${intent.component?.className}")
        return Robolectric.buildActivity(type, intent).setup()
    }

    @Test
    fun run() {
        // Gives the emulated device an ANDROID_ID for any code that reads it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "host-device")
        // bootstrap copies the "gm_abc_info" extra of this launching intent into
        // DeviceManager.enableInfo, and every GMResult the native side reports is printed.
        val host = Host(Intent().putExtra("gm_abc_info", "enable-info")) { println("GMResult $it") }
        val bridge = host.bridge
        // Prints each call's value. await rethrows a failed Result through getOrThrow, so a
        // failing call ends the run.
        fun <T> call(name: String, call: ((Result<T>) -> Unit) -> Unit) = println("$name -> ${host.await(call = call)}")

        call("bootstrap") { bridge.bootstrap(it) }
        // A blank app id makes the next init's AdSdk.start fail, so the reward request right after
        // reports an error code instead of an ad.
        call("preInit(blank app id)") { bridge.preInit(BdpGmConfigs(" "), it) }
        call("init") { bridge.init(configs(businessId = "com.example.Business"), it) }
        call("showRewardGM(r0), SDK not started") { bridge.showRewardGM("r0", it) }
        // isCompliant "1" with ad init left at "0" sets the state to Pending and never calls
        // AdSdk.start.
        call("init(compliant, no ad init)") { bridge.init(configs(isCompliant = "1", businessId = "com.example.Business"), it) }
        call("preInit") { bridge.preInit(BdpGmConfigs("host-app"), it) }
        call("init") { bridge.init(configs(businessId = "com.example.Business"), it) }
        // Each init with a businessId started that business activity. Draining them here leaves
        // the splash intent as the next one startNext takes.
        generateSequence { host.nextStarted() }.forEach { println("started ${it.component?.className}") }
        call("getBaseParams(false)") { bridge.getBaseParams(false, "host", it) }
        // The returned lambda runs at every await turn and sends 0.123, 9.806 and -0.456 once a
        // listener is registered. Rounded to two places, the reading becomes 0.12, 9.81 and -0.46.
        val device = host.accelerometer(0.123f, 9.806f, -0.456f)
        println("getBaseParams(true) -> ${host.await(device) { bridge.getBaseParams(true, "host", it) }}")
        call("getConfigsFromCache") { bridge.getConfigsFromCache(it) }
        // Empty before setAgreement(true), and filled after it.
        call("getOAIDFromCache") { bridge.getOAIDFromCache(it) }
        call("setAgreement(true)") { bridge.setAgreement(true, it) }
        call("getOAIDFromCache") { bridge.getOAIDFromCache(it) }
        // interstitialPreload true makes the cold splash preload the interstitial that
        // showInterstitialGM then uses.
        call("updateConfigs") { bridge.updateConfigs(BdpGmConfigs("host-app", interstitialPreload = true), it) }
        call("showSplash(s1, 2)") { bridge.showSplash(SplashParams("s1", 2), it) }
        val splash = startNext(host, DispatcherXqActivity::class.java)
        println("user taps the first splash ad: ${tap(splash.get().window.decorView)}")
        // Advancing the clock six seconds lets the second ad's countdown run out, which ends the
        // splash activity.
        looper.idleFor(Duration.ofSeconds(6))
        println("second splash ad timed out; splash activity finishing: ${splash.get().isFinishing}")
        // Destroying the splash activity sends its DESTROY result.
        splash.pause().stop().destroy()
        call("showInterstitialGM(i1)") { bridge.showInterstitialGM("i1", mapOf("scene" to "home"), it) }
        println("user closes the interstitial")
        closeDialog()
        call("showRewardGM(r1)") { bridge.showRewardGM("r1", it) }
        println("user closes the reward ad")
        closeDialog()

        println("app goes to the background and back")
        // Stopping the front activity drops the started count to zero, so its restart counts as a
        // return to the foreground and starts the hot splash.
        host.front.pause().stop().restart().resume()
        val hot = startNext(host, LayerXqHActivity::class.java)
        looper.idleFor(Duration.ofSeconds(6))
        // interstitialShow was left null, so the hot splash ends in an interstitial on the front
        // activity.
        println("hot splash finishing: ${hot.get().isFinishing}; interstitial showing: ${ShadowDialog.getLatestDialog().isShowing}")
        // Destroying the hot splash releases its hold, so a later return can start another one.
        hot.pause().stop().destroy()

        // A window focus change on the stub activity, when the intent names a target, makes it
        // report to LivePluginHelper with a token and that target.
        Robolectric.buildActivity(
            StubActivity.SuperActivity::class.java,
            Intent().putExtra(StubActivity.EXTRA_TARGET, "android.app.Activity")
        ).setup().windowFocusChanged(true)
        looper.idle()
        println("live report: ${LivePluginHelper.lastMethod} ${LivePluginHelper.lastArgs?.toList()}")
    }
}
