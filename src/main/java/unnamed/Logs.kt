/*
 * Two thin objects that pass each call straight to android.util.Log and return its int result.
 */
package unnamed

import android.util.Log

object LogUtil {
    fun d(tag: String, msg: String) = Log.d(tag, msg)
    fun i(tag: String, msg: String) = Log.i(tag, msg)
    fun e(tag: String, msg: String) = Log.e(tag, msg)
}

object AppLogger {
    fun info(tag: String, msg: String) = Log.i(tag, msg)
    fun error(tag: String, msg: String) = Log.e(tag, msg)
}
