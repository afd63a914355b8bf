package com.lanvevex.qckgxxk

import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherBridge
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import unnamed.BdpGmConfigs
import unnamed.GMResult
import unnamed.GmFlutterApi
import unnamed.InitConfigs

/** Plays the Flutter host: a plain activity as the front end's, and a GmFlutterApi that keeps each result. */
class Host(intent: Intent = Intent(), private val report: (GMResult) -> Unit = {}) {
    val front = Robolectric.buildActivity(Activity::class.java, intent).setup()
    val bridge = DispatcherBridge()
    val results = mutableListOf<GMResult>()

    init {
        bridge.attachActivity(front.get())
        bridge.setGmFlutterApi(object : GmFlutterApi {
            override fun onResult(result: GMResult, callback: (Result<Unit>) -> Unit) {
                results += result
                report(result)
                callback(Result.success(Unit))
            }
        })
    }

    /** Runs the main looper, and [each] at each turn, until the callback has its value. */
    fun <T> await(each: () -> Unit = {}, call: ((Result<T>) -> Unit) -> Unit): T {
        var result: Result<T>? = null
        call { result = it }
        while (result == null) {
            each()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    fun start(appId: String = "app", configs: InitConfigs = configs()): Boolean {
        await { bridge.bootstrap(it) }
        await { bridge.preInit(BdpGmConfigs(appId), it) }
        return await { bridge.init(configs, it) }
    }

    /** Plays the device: an accelerometer that reads [xyz] once a listener is registered. */
    fun accelerometer(vararg xyz: Float): () -> Unit {
        val sensors = shadowOf(front.get().getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        return { if (sensors.listeners.isNotEmpty()) sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, xyz).build()) }
    }

    fun nextStarted(): Intent? = shadowOf(front.get()).nextStartedActivity
}

fun configs(isCompliant: String = "0", adInit: String = "0", businessId: String = "", agree: Boolean? = null) =
    InitConfigs("0", isCompliant, adInit, businessId, 2L, "info", agree)

/** Plays the user: closes the last ad dialog. */
fun closeDialog() {
    tap(ShadowDialog.getLatestDialog().window!!.decorView)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Plays the user: clicks the first view in the tree that waits for a click. */
fun tap(view: View): Boolean = if (view.hasOnClickListeners()) view.performClick()
else view is ViewGroup && (0 until view.childCount).any { tap(view.getChildAt(it)) }
