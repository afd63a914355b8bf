package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.WindowCompat

/** The native splash settings that SplashParamsConverter makes from the front end's SplashParams. */
class SplashSettings(private val id: String, private val maxCount: Int) {
    fun id() = id
    fun maxCount() = maxCount
}

object SplashParamsConverter {
    fun convert(params: SplashParams) = SplashSettings(params.id, params.maxCount?.toInt() ?: 1)
}

interface SplashView {
    val container: ViewGroup
    fun createView(activity: Activity): View
    fun start()
    fun notifyShown()
    fun notifyFinished()
}

/** A full-screen layout: the ad container under a plain solid cover. */
class SplashViewImpl(params: SplashSettings) : SplashView {
    override lateinit var container: ViewGroup
    private lateinit var cover: View

    override fun createView(activity: Activity): View {
        container = FrameLayout(activity)
        cover = View(activity).apply { setBackgroundColor(Color.rgb(245, 245, 245)) }
        return FrameLayout(activity).apply {
            addView(container)
            addView(cover)
        }
    }

    override fun start() {
        cover.visibility = View.VISIBLE
    }

    override fun notifyShown() {
        cover.visibility = View.GONE
    }

    override fun notifyFinished() = container.removeAllViews()
}

object ShowTime {
    private var lastShown = 0L

    fun setLastShown(ms: Long) {
        lastShown = ms
    }
}

/** Lays the window out edge to edge: transparent system bars, content behind them. */
fun Activity.enableEdgeToEdge() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    window.navigationBarColor = Color.TRANSPARENT
}
