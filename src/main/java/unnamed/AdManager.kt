/*
 * Puts callbacks around AdSdk's splash, interstitial and reward ads. Each loaded SDK ad is wrapped
 * in a holder that implements Ad, so callers can destroy it without knowing its kind. An
 * interstitial can be preloaded into a shared field that the next show uses up, while splash and
 * reward ads are loaded when they are asked for.
 */
package unnamed

import adsdk.AdSdk
import adsdk.FullScreenAd
import adsdk.SplashAd
import android.app.Activity
import android.view.ViewGroup

interface Ad {
    fun destroy()
}

class SplashAdHolder(val ttAd: SplashAd) : Ad {
    override fun destroy() = ttAd.destroy()
}

class InterstitialAdHolder(val ttAd: FullScreenAd) : Ad {
    override fun destroy() = ttAd.destroy()
}

class RewardAdHolder(val ttAd: FullScreenAd) : Ad {
    override fun destroy() = ttAd.destroy()
}

/**
 * parseEcpm truncates toward zero: "12.7" gives 12, while null or "abc" gives -1.
 */
object AdUtil {
    /** The ecpm as a whole number, -1 when absent or not a number. */
    fun parseEcpm(ecpm: String?): Int = ecpm?.toDoubleOrNull()?.toInt() ?: -1
}

object AdManager {
    private const val TAG = "TAG.Lo.Ad"
    /**
     * Holds at most one preloaded ad. A later preload overwrites it, and a failed one leaves it as
     * it was.
     */
    internal var interstitial: FullScreenAd? = null
    /**
     * Shared by preload and show; a failure is only logged.
     */
    private val interstitialFailed: (Int, String) -> Unit = { code, message ->
        LogUtil.e(TAG, "interstitial failed $code $message")
    }

    /** onFinished comes whether the splash was skipped, timed out or failed to load. */
    fun showSplashAd(
        activity: Activity,
        container: ViewGroup,
        showTime: Boolean,
        onLoaded: (Ad) -> Unit,
        onShown: () -> Unit,
        onFinished: () -> Unit
    ) {
        LogUtil.i(TAG, "load splash for ${activity.localClassName}")
        // onLoaded comes before show so the caller holds the ad. The failure branch also calls
        // onFinished, so the caller's flow moves on.
        AdSdk.loadSplash({ ad ->
            onLoaded(SplashAdHolder(ad))
            ad.show(container, showTime, onShown, onFinished)
        }) { code, message ->
            LogUtil.e(TAG, "splash failed $code $message")
            onFinished()
        }
    }

    fun preloadInterstitial(activity: Activity) {
        LogUtil.i(TAG, "preload interstitial for ${activity.localClassName}")
        // Uses the same loader that showReward calls with true.
        AdSdk.loadFullScreen(false, { interstitial = it }, interstitialFailed)
    }

    /** Shows the preloaded interstitial, or loads one and shows it. */
    fun showInterstitial(
        activity: Activity,
        map: Map<String?, String?> = emptyMap(),
        onAdShow: (Ad) -> Unit = {},
        onAdDismiss: () -> Unit = {}
    ) {
        // Clears the shared field before showing, so a preloaded ad is shown at most once.
        val show = { ad: FullScreenAd ->
            interstitial = null
            val holder = InterstitialAdHolder(ad)
            ad.show(activity, map, { onAdShow(holder) }) { onAdDismiss() }
        }
        val preloaded = interstitial
        // When an on-demand load fails, neither onAdShow nor onAdDismiss is called.
        if (preloaded != null) show(preloaded) else AdSdk.loadFullScreen(false, show, interstitialFailed)
    }

    fun showReward(activity: Activity, onAdShow: (Ad) -> Unit, onReward: () -> Unit, onError: (Int) -> Unit) {
        AdSdk.loadFullScreen(true, { ad ->
            val holder = RewardAdHolder(ad)
            // onReward runs only when the SDK reports the reward as earned; an unrewarded close
            // calls nothing.
            ad.show(activity, emptyMap(), { onAdShow(holder) }) { rewarded -> if (rewarded) onReward() }
        }) { code, message ->
            LogUtil.e(TAG, "reward failed $code $message")
            // Only the code reaches the caller; the message is only logged.
            onError(code)
        }
    }
}
