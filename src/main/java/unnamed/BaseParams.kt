/*
 * Fills the parameter maps that getBaseParams answers with. appendCommon gives the package name
 * and version, appendFull the device fields, and appendExtra the AppConfig values. SensorReader
 * suspends for one accelerometer reading, SensorCache keeps the last one, and BusinessLauncher
 * starts the business activity by its class name.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqManager
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlinx.coroutines.suspendCancellableCoroutine

object BaseParams {
    fun appendCommon(params: MutableMap<String, String>) {
        val context = DispatcherXqManager.appContext()
        params["pkg"] = context.packageName
        // versionName may be null, and "" is stored then.
        params["ver"] = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    fun appendFull(params: MutableMap<String, String>) {
        params["brand"] = Build.BRAND
        params["model"] = Build.MODEL
        // "" until the user has agreed.
        params["oaid"] = DeviceManager.oaid
    }

    fun appendExtra(params: MutableMap<String, String>) {
        params["black"] = AppConfig.isBlack
        params["bt"] = AppConfig.blackType
        params["bid"] = AppConfig.businessId
    }

    /**
     * 1.234 becomes 123.4, rounds to 123 and gives 1.23; -3.456 gives -345.6, then -346, then
     * -3.46.
     */
    fun roundSensorValue(v: Float): Float = (v * 100).roundToInt() / 100f
}

object SensorReader {
    /** The accelerometer's first reading; with no accelerometer it waits until cancelled. */
    suspend fun read(context: Context): Triple<Float, Float, Float> = suspendCancellableCoroutine { cont ->
        val manager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // With no accelerometer, no listener is registered, so the coroutine stays suspended until
        // it is cancelled.
        val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return@suspendCancellableCoroutine
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Unregistering on the first event means only one reading is ever used.
                manager.unregisterListener(this)
                // Resuming a cancelled continuation is not allowed, so the isActive check skips
                // it.
                if (cont.isActive) cont.resume(Triple(event.values[0], event.values[1], event.values[2]))
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }
        // Cancellation removes the listener, so none is left registered.
        cont.invokeOnCancellation { manager.unregisterListener(listener) }
        manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }
}

object SensorCache {
    /**
     * Volatile, so a reading saved on one thread is seen on others.
     */
    @Volatile
    private var last: Triple<Float, Float, Float>? = null

    fun save(reading: Triple<Float, Float, Float>) {
        last = reading
    }
}

object BusinessLauncher {
    /** Starts the app's activity whose class name is the businessId. */
    fun start(activity: Activity, businessId: String) {
        // The class must be an activity of this app; otherwise startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(Intent().setClassName(activity, businessId))
    }
}
