/*
 * Carries out on Android the host calls that GmSdkHostApi declares, answering each through its
 * callback and sending ad events back through a GmFlutterApi. Most calls hand their work to
 * DispatcherXqManager, AppConfig, DeviceManager or AdManager and then answer. The host supplies
 * the two pieces of shared state: an Activity through attachActivity and the Flutter API through
 * setGmFlutterApi. Calls that need the activity skip their work while it is null. init answers
 * only after the manager's init state flow reaches a settled state.
 */
package com.lanvevex.qckgxxk.dispatcher_xq

import android.app.Activity
import android.content.Intent
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqManager.InitState
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import unnamed.AdManager
import unnamed.AdUtil
import unnamed.AppConfig
import unnamed.BaseParams
import unnamed.BdpGmConfigs
import unnamed.BusinessLauncher
import unnamed.DeviceManager
import unnamed.GMResult
import unnamed.GmFlutterApi
import unnamed.GmSdkHostApi
import unnamed.GmState
import unnamed.InitConfigs
import unnamed.InterstitialAdHolder
import unnamed.LogUtil
import unnamed.RewardAdHolder
import unnamed.SensorCache
import unnamed.SensorReader
import unnamed.SplashParams
import unnamed.SplashParamsConverter

class DispatcherBridge : GmSdkHostApi {
    /**
     * Set by attachActivity and cleared by detachActivity, so every use goes through a safe call
     * or a local copy taken at the start of the call.
     */
    private var activity: Activity? = null
    /**
     * Where sendEvent delivers results. While it is null, ad events are dropped. init also passes
     * the value it holds at that moment on to the manager.
     */
    private var gmFlutterApi: GmFlutterApi? = null

    // Passes on only the settled init states: ready, failed or pending.
    private class SettledInitStateFlow(private val upstream: Flow<InitState>) : Flow<InitState> {
        /**
         * Each collect call collects the upstream once, wrapping the caller's collector so that
         * filtering happens as values pass through.
         */
        override suspend fun collect(collector: FlowCollector<InitState>) {
            upstream.collect(InitStateFilter(collector))
        }
    }

    private class InitStateFilter(private val downstream: FlowCollector<InitState>) :
        FlowCollector<InitState> {
        /**
         * Other InitState subtypes are swallowed, so a first() call waits past them. For example,
         * an upstream that emits some other state and then Failed gives Failed as the first value.
         */
        override suspend fun emit(value: InitState) {
            when (value) {
                is InitState.Ready, is InitState.Failed, is InitState.Pending -> downstream.emit(
                    value
                )

                else -> Unit
            }
        }
    }

    /**
     * Queues the business start on the UI thread and reports success at once, without waiting for
     * it. With no activity attached, only the success is reported.
     */
    private fun runInitOnUiThread(
        callback: (Result<Boolean>) -> Unit
    ) {
        activity?.runOnUiThread { showBusinessAd() }
        callback(Result.success(true))
    }

    private fun showBusinessAd() {
        // With no business id yet, each id later emitted on the flow starts the business screen
        // using whatever activity is attached at that moment.
        if (AppConfig.businessId.isEmpty()) {
            LogUtil.d("TAG", "businessId is empty , start to observe flow.")
            // Launched in the manager's scope, so the collection outlives this call.
            DispatcherXqManager.scope().launch {
                AppConfig.businessIdFlow.collectLatest {
                    activity?.let { activity ->
                        BusinessLauncher.start(activity, it)
                    }
                }
            }
        } else {
            activity?.let { activity ->
                BusinessLauncher.start(activity, AppConfig.businessId)
            }
        }
    }

    /**
     * A negative ecpm means there is no price and becomes a null cpm. Zero or more is widened to
     * Long, so 150 becomes 150L. The default of -1 therefore sends no cpm.
     */
    private fun sendEvent(
        id: String,
        state: GmState,
        describe: String = "",
        hasRewarded: Boolean? = null,
        ecpm: Int = -1
    ) {
        gmFlutterApi?.onResult(
            GMResult(
                id = id,
                state = state,
                describe = describe,
                hasRewarded = hasRewarded,
                cpm = if (ecpm >= 0) ecpm.toLong() else null
            )
        ) {
            // Runs when the Flutter side acknowledges the result. The outcome is only logged.
            LogUtil.i("TAG", "callGmFlutterApi complete")
        }
    }

    override fun preInit(
        configs: BdpGmConfigs,
        callback: (Result<Boolean>) -> Unit
    ) {
        // runInitOnUiThread runs inside the manager's completion lambda, so the callback fires
        // only after the manager invokes it.
        DispatcherXqManager.preInit(configs) {
            runInitOnUiThread(callback)
        }
    }

    override fun init(
        configs: InitConfigs,
        callback: (Result<Boolean>) -> Unit
    ) {
        DispatcherXqManager.initSdk(configs, gmFlutterApi)
        DispatcherXqManager.scope().launch {
            // Suspends until the first settled state. The answer is true only for Ready and false
            // for Failed or Pending.
            val state = SettledInitStateFlow(DispatcherXqManager.initStateFlow())
                .first()
            LogUtil.i("TAG", "InitState:$state")
            callback(Result.success(state == InitState.Ready))
        }
    }

    override fun updateConfigs(
        configs: BdpGmConfigs,
        callback: (Result<Boolean>) -> Unit
    ) {
        // Answers true without checking any outcome of the update.
        DispatcherXqManager.updateConfigs(configs)
        callback(Result.success(true))
    }

    override fun getBaseParams(
        isAll: Boolean,
        forSourceTag: String,
        callback: (Result<Map<String, String>>) -> Unit
    ) {
        LogUtil.i("TAG", "$forSourceTag getBaseParams isAll:$isAll")
        // Built on the IO dispatcher because the sensor read below can take up to its timeout. The
        // result is delivered back on Main.
        DispatcherXqManager.scope().launch(Dispatchers.IO) {
            val params = HashMap<String, String>()
            BaseParams.appendCommon(params)
            // Common params are always present. Full, sensor and extra entries are added only when
            // isAll is true.
            if (isAll) {
                BaseParams.appendFull(params)
                // Sensors are read when isBlack is exactly the string "0" or the user has agreed.
                // Any other isBlack value without agreement skips the read.
                val sensorInfoAppendable =
                    AppConfig.isBlack == "0" || DeviceManager.isAgree
                LogUtil.i("TAG", "sensorInfoAppendable:$sensorInfoAppendable")
                if (sensorInfoAppendable) {
                    // After 600 ms the block yields null, so no "s" key is written and nothing is
                    // cached. A read that finishes in time is cached before it is used.
                    withTimeoutOrNull(600) {
                        SensorReader.read(DispatcherXqManager.appContext()).also {
                            SensorCache.save(it)
                        }
                    }?.let {
                        // Each of the three values is rounded by BaseParams and the three are
                        // joined with pipes, so x, y and z become "x|y|z".
                        params["s"] =
                            listOf(
                                BaseParams.roundSensorValue(it.first).toString(),
                                BaseParams.roundSensorValue(it.second).toString(),
                                BaseParams.roundSensorValue(it.third).toString()
                            ).joinToString("|")
                    }
                }
                // Runs whether or not the sensor step added anything.
                BaseParams.appendExtra(params)
            }
            withContext(Dispatchers.Main) {
                callback(Result.success(params))
            }
        }
    }

    override fun bootstrap(callback: (Result<Boolean>) -> Unit) {
        // With no activity or application, nothing is initialised and the callback is not called.
        activity?.application?.let {
            DispatcherXqManager.init(it, activity!!)
            // The extra from the launching intent, when present, goes to DeviceManager unchanged.
            activity?.intent?.let { intent -> intent.getStringExtra("gm_abc_info")?.let { enableInfo ->
                DeviceManager.setEnableInfo(
                    enableInfo
                )
            } }
            callback(Result.success(true))
        }
    }

    override fun showInterstitialGM(
        id: String,
        extras: Map<String?, String?>,
        callback: (Result<Boolean>) -> Unit
    ) {
        // With no activity attached, the method returns before showing anything and never calls
        // the callback.
        val activity = activity ?: return
        AdManager.showInterstitial(
            activity = activity,
            map = extras,
            onAdShow = { ad ->
                (ad as? InterstitialAdHolder)?.let { interstitial ->
                    val ecpm = interstitial.ttAd.mediationManager?.showEcpm?.ecpm
                    // The price is read null-safely from the ad's mediation data and converted by
                    // AdUtil.parseEcpm. An ad that is not an InterstitialAdHolder only logs an
                    // error and sends no event.
                    sendEvent(
                        id,
                        GmState.SHOWING,
                        "Interstitial onShow",
                        ecpm = AdUtil.parseEcpm(ecpm)
                    )
                } ?: LogUtil.e("TAG.Lo.Insert", "interstitial  is not Interstitial")
            },
            onAdDismiss = {
                sendEvent(id, GmState.FINISH, "Interstitial onFinished")
            },
        )
        // The answer is true as soon as the show is requested. Display and dismissal arrive later
        // as SHOWING and FINISH events.
        callback(Result.success(true))
    }

    override fun showRewardGM(
        id: String,
        callback: (Result<Boolean>) -> Unit
    ) {
        val activity = activity ?: return
        AdManager.showReward(
            activity = activity,
            onAdShow = { ad ->
                (ad as? RewardAdHolder)?.let { reward ->
                    val ecpm = reward.ttAd.mediationManager?.showEcpm?.ecpm
                    // Sends SHOWING with the price. The reward path sends FINISH with hasRewarded
                    // true, and the error path sends FINISH with false and the error code.
                    sendEvent(
                        id,
                        GmState.SHOWING,
                        "Reward onShow",
                        ecpm = AdUtil.parseEcpm(ecpm)
                    )
                } ?: LogUtil.e("TAG.Lo.Reward", "reward  is not Reward")
            },
            onReward = {
                sendEvent(id, GmState.FINISH, "Reward success", hasRewarded = true)
            },
            onError = { errorCode ->
                sendEvent(
                    id,
                    GmState.FINISH,
                    "Reward-errorCode:$errorCode",
                    hasRewarded = false
                )
            }
        )
        // Answered right after the request, before any reward or error event.
        callback(Result.success(true))
    }

    /**
     * Booleans are sent as "1" or "0" strings. A blackType that does not parse as a Long, such as
     * "" or "x", becomes 0.
     */
    override fun getConfigsFromCache(callback: (Result<InitConfigs>) -> Unit) {
        callback(
            Result.success(
                InitConfigs(
                    isBlack = AppConfig.isBlack,
                    isCompliant = if (AppConfig.isCompliant) "1" else "0",
                    compliantAdInit = if (AppConfig.adInit) "1" else "0",
                    businessId = AppConfig.businessId,
                    blackType = AppConfig.blackType.toLongOrNull() ?: 0L,
                    gmEnableInfo = DeviceManager.enableInfo,
                    isAgree = DeviceManager.isAgree
                )
            )
        )
    }

    override fun getOAIDFromCache(callback: (Result<String>) -> Unit) {
        callback(Result.success(DeviceManager.oaid))
    }

    override fun setAgreement(
        isAgree: Boolean,
        callback: (Result<Boolean>) -> Unit
    ) {
        DeviceManager.setAgreement(isAgree)
        callback(Result.success(true))
    }

    override fun showSplash(
        params: SplashParams,
        callback: (Result<Boolean>) -> Unit
    ) {
        activity?.let {
            // The converted params are stored in the manager before DispatcherXqActivity is
            // started. True is answered once the start is requested.
            DispatcherXqManager.setSplashParams(SplashParamsConverter.convert(params))
            it.startActivity(Intent(it, DispatcherXqActivity::class.java))
            callback(Result.success(true))
        }
    }

    fun attachActivity(activity: Activity) {
        // Until this is called, bootstrap, the show calls and showSplash do nothing.
        this.activity = activity
    }

    fun detachActivity() {
        // Also clears the Flutter API, so events raised after detaching are dropped until
        // setGmFlutterApi is called again.
        this.activity = null
        this.gmFlutterApi = null
    }

    fun setGmFlutterApi(gmFlutterApi: GmFlutterApi) {
        this.gmFlutterApi = gmFlutterApi
    }
}
