/*
 * Runs a chain of splash ads, one after another, until the count from the host's splash params is
 * reached. A collector started in onCreate calls loadSplash when a Load event arrives on the
 * host's ad flow. Each finished ad bumps the shared count, reports FINISH and loads the next one.
 * Once the count reaches the maximum, DESTROY is reported and its callback closes the activity.
 * The ad is held weakly and destroyed in onDestroy.
 */
package com.lanvevex.qckgxxk.dispatcher_xq

import android.os.Build
import android.os.Bundle
import androidx.activity.addCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import unnamed.Ad
import unnamed.AdManager
import unnamed.AppLogger
import unnamed.GMResult
import unnamed.GmState
import unnamed.ShowTime
import unnamed.SplashView
import unnamed.SplashViewImpl
import unnamed.enableEdgeToEdge

class DispatcherXqActivity : FragmentActivity() {

    private lateinit var splashView: SplashView
    private var loadedAd = WeakReference<Ad>(null)
    private val splashState = SplashState()

    private fun startCollecting() {
        lifecycleScope.launch {
            // With State.CREATED the collector stays active from creation until the activity is
            // destroyed, so Load events are handled even while the activity is stopped.
            repeatOnLifecycle(Lifecycle.State.CREATED) {
                splashState.adEvents.collectLatest { event ->
                    if (event is SplashHost.AdEvent.Load) {
                        loadSplash()
                    }
                }
            }
        }
    }

    class SplashState {
        val adEvents get() = SplashHost.adFlow()
        /**
         * Counts finished splash ads; only onFinished increments it, and loadSplash compares it
         * against getMaxCount().
         */
        var count = 0
    }

    private fun getSplashParams() = SplashHost.splashParams()

    /**
     * With no params or no maxCount the chain is a single ad.
     */
    private fun getMaxCount(): Int = getSplashParams()?.maxCount() ?: 1

    /**
     * With maxCount 3, count 2 (the third ad) is the last load, so only that ad's onShown preloads
     * the interstitial and notifies the view.
     */
    private fun isLastLoad(): Boolean = splashState.count == getMaxCount() - 1

    private fun loadSplash() {
        AppLogger.info("TAG.Lo.Splash", "loSplash for count ${splashState.count}，" + " total ${getMaxCount()}")
        // With maxCount 2, after two finishes count is 2, so DESTROY is reported instead of
        // loading a third ad.
        if (splashState.count >= getMaxCount()) {
            destroySplashWith(GmState.DESTROY)
            return
        }
        // onFinished increments count before calling destroySplashWith and loadSplash again, so
        // the recursive call sees the new count and either loads the next ad or ends the chain.
        AdManager.showSplashAd(
            activity = this,
            container = splashView.container,
            showTime = true,
            onLoaded = { ad ->
                AppLogger.info("TAG.Lo.Splash", "splash  loed ")
                loadedAd = WeakReference(ad)
            },
            onShown = {
                ShowTime.setLastShown(System.currentTimeMillis())
                AppLogger.info("TAG.Lo.Splash", "splash  showed.")
                if (isLastLoad()) {
                    // Comparing with != false lets a null config value enable the preload.
                    if (SplashHost.bridge().config().interstitialPreload() != false) {
                        val activity = SplashHost.currentActivity()
                        if (activity != null) {
                            AppLogger.info("TAG.Lo.Splash", "prelo interstitial .")
                            AdManager.preloadInterstitial(activity)
                        }
                    }
                    splashView.notifyShown()
                }
            },
            onFinished = {
                AppLogger.info("TAG.Lo.Splash", "splash  finished.")
                loadedAd.clear()
                splashState.count += 1
                destroySplashWith(GmState.FINISH)
                loadSplash()
            })
    }

    private fun destroySplashWith(state: GmState) {
        // If gmApi() returns null, nothing is reported and the callback never runs, so
        // finishActivity is not reached from here.
        SplashHost.gmApi()?.onResult(
            GMResult(
                id = getSplashParams()?.id() ?: "", state = state, describe = "destroy"
            )
        ) {
            // A FINISH result leaves the activity open for the next ad in the chain.
            if (state == GmState.DESTROY) {
                finishActivity()
            }
            AppLogger.info("TAG.Lo.Splash", "destroy callback.")
        }
    }

    private fun finishActivity() {
        finish()
        // On API 34 and above the close transition is set with overrideActivityTransition; older
        // versions use overridePendingTransition with the same fades.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) overrideActivityTransition(
            OVERRIDE_TRANSITION_CLOSE, android.R.anim.fade_in, android.R.anim.fade_out
        )
        else @Suppress("DEPRECATION") overridePendingTransition(
            android.R.anim.fade_in, android.R.anim.fade_out
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The empty callback consumes every back press, so back cannot close the activity.
        onBackPressedDispatcher.addCallback {
            // back presses are swallowed while the splash runs
        }
        val splashParams = getSplashParams()

        // Returning here skips startCollecting, so the lateinit splashView is never read before it
        // is set.
        if (null == splashParams) {
            AppLogger.error("TAG.Lo.Splash", "splashParams is null")
            finish()
            return
        }
        splashView = SplashViewImpl(splashParams)
        setContentView(splashView.createView(this))
        splashView.start()

        // Collection starts only after splashView is assigned, because loadSplash reads
        // splashView.container.
        startCollecting()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.loadedAd.get()?.destroy()
        this.loadedAd.clear()
    }

}
