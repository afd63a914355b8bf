// Stand-in for the mediation ad SDK (not served by any registry): no network. A splash ad is a
// solid-colour view with a word on it; interstitial and reward ads are dialogs with a word that
// closes them. Each ad is priced with a random ecpm.
package adsdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import kotlin.random.Random

object AdSdk {
    const val ERROR_NOT_INITIALISED = 4001
    const val ERROR_BLANK_APP_ID = 4002
    const val ERROR_NOT_STARTED = 4003
    private var appId: String? = null
    private var started = false

    fun init(context: Context, appId: String) {
        this.appId = appId
        Log.i("AdSdk", "init ${context.packageName} with $appId")
    }

    fun start(onSuccess: () -> Unit, onFail: (code: Int, message: String) -> Unit) {
        val id = appId
        started = !id.isNullOrBlank()
        when {
            id == null -> onFail(ERROR_NOT_INITIALISED, "not initialised")
            id.isBlank() -> onFail(ERROR_BLANK_APP_ID, "blank app id")
            else -> onSuccess()
        }
    }

    fun loadSplash(onLoad: (SplashAd) -> Unit, onError: (code: Int, message: String) -> Unit) =
        if (started) onLoad(SplashAd()) else onError(ERROR_NOT_STARTED, "sdk not started")

    fun loadFullScreen(reward: Boolean, onLoad: (FullScreenAd) -> Unit, onError: (code: Int, message: String) -> Unit) =
        if (started) onLoad(FullScreenAd(reward)) else onError(ERROR_NOT_STARTED, "sdk not started")
}

class ShowEcpm(val ecpm: String?)

class MediationManager(val showEcpm: ShowEcpm?)

abstract class StubAd {
    val mediationManager: MediationManager? =
        MediationManager(ShowEcpm((Random.nextInt(100, 100_000) / 100.0).toString()))

    abstract fun destroy()

    protected fun label(context: Context, word: String, color: Int) = TextView(context).apply {
        text = word
        textSize = 24f
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        setBackgroundColor(color)
    }
}

/** Ends when tapped or when its five-second countdown runs out; showTime shows the countdown. */
class SplashAd : StubAd() {
    private val handler = Handler(Looper.getMainLooper())
    private var end: () -> Unit = {}

    fun show(container: ViewGroup, showTime: Boolean, onShow: () -> Unit, onEnd: () -> Unit) {
        val view = label(container.context, "Skip", Color.rgb(25, 90, 160))
        var left = 5
        val tick = object : Runnable {
            override fun run() {
                if (showTime) view.text = "Skip $left"
                if (left-- == 0) end() else handler.postDelayed(this, 1000)
            }
        }
        end = {
            end = {}
            destroy()
            onEnd()
        }
        view.setOnClickListener { end() }
        container.addView(view)
        onShow()
        tick.run()
    }

    override fun destroy() = handler.removeCallbacksAndMessages(null)
}

/** Closing a reward ad after it showed verifies the reward. */
class FullScreenAd(private val reward: Boolean) : StubAd() {
    private var dialog: Dialog? = null

    fun show(activity: Activity, extra: Map<String?, String?>, onShow: () -> Unit, onClose: (rewarded: Boolean) -> Unit) {
        Log.i("AdSdk", "show ${if (reward) "reward" else "interstitial"} with $extra")
        val color = if (reward) Color.rgb(20, 120, 60) else Color.rgb(150, 40, 40)
        dialog = Dialog(activity).apply {
            setContentView(label(activity, "Close", color).also { it.setOnClickListener { dismiss() } })
            setOnDismissListener { onClose(reward) }
            show()
        }
        onShow()
    }

    override fun destroy() {
        dialog?.dismiss()
    }
}
