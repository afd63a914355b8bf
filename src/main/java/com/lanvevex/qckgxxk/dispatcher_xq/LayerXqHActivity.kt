/*
 * Shows a single splash ad with showTime set to false and a back press that does nothing. When the
 * ad finishes, the activity closes and, unless the config turns it off, shows an interstitial on
 * the host's current activity. onDestroy destroys the weakly held ad and releases the host's hot
 * state.
 */
package com.lanvevex.qckgxxk.dispatcher_xq

import android.os.Bundle
import androidx.activity.addCallback
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import unnamed.Ad
import unnamed.AdManager
import unnamed.AppLogger
import unnamed.ShowTime
import unnamed.SplashView
import unnamed.SplashViewImpl
import unnamed.enableEdgeToEdge

class LayerXqHActivity : FragmentActivity() {

    private var hotAd = WeakReference<Ad>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val splashParams = SplashHost.splashParams()

        if (null == splashParams) {
            AppLogger.error("TAG.Lo.Splash", "splashParams is null")
            finish()
            return
        }
        val splashView: SplashView = SplashViewImpl(splashParams)
        setContentView(splashView.createView(this))

        onBackPressedDispatcher.addCallback {
            // back presses are swallowed
        }

        //  hot show splash
        splashView.start()
        // Unlike the chained splash, this shows one ad only, and onFinished ends the activity
        // directly.
        AdManager.showSplashAd(activity = this,
            container = splashView.container,
            showTime = false,
            onLoaded = { ad ->
                hotAd = WeakReference(ad)
                AppLogger.info("TAG.Lo.Splash", "hot splash  onLoed")
            },
            onShown = {
                AppLogger.info("TAG.Lo.Splash", "hot splash  onShow")
                ShowTime.setLastShown(System.currentTimeMillis())
                splashView.notifyShown()
            },
            onFinished = {
                AppLogger.info("TAG.Lo.Splash", "hot splash  onFinished")
                splashView.notifyFinished()
                finish()
                // show interstitial
                if (SplashHost.bridge().config().interstitialShow() != false) {
                    // interstitialShow() != false treats a null config value as enabled. The
                    // interstitial goes to the host's current activity and is skipped when there
                    // is none.
                    val activity = SplashHost.currentActivity()
                    if (null != activity) {
                        AdManager.showInterstitial(activity)
                    }
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        hotAd.get()?.destroy()
        // This also runs when onCreate finished early for missing params, so the hot state is
        // released even if no ad was shown.
        SplashHost.hotState().release()
        hotAd.clear()
    }
}
