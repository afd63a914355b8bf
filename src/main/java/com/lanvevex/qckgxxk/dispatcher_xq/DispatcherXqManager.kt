/*
 * Holds the process-wide ad state: the application, the last BdpGmConfigs, the SDK's init state,
 * the GmFlutterApi and the splash settings. It also counts started activities to notice a return
 * to the foreground. init must run first, because appContext, preInit and the lifecycle tracking
 * all read the application it stores, and the lateinit throws before that. preInit hands the app
 * id to AdSdk. initSdk copies InitConfigs into AppConfig and DeviceManager, then either leaves the
 * state Pending or starts AdSdk, whose callbacks set Ready or Failed. The splash activities read
 * all of this through SplashHost.
 */
package com.lanvevex.qckgxxk.dispatcher_xq

import adsdk.AdSdk
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import unnamed.AppConfig
import unnamed.BdpGmConfigs
import unnamed.DeviceManager
import unnamed.GmFlutterApi
import unnamed.InitConfigs
import unnamed.SplashSettings

object DispatcherXqManager {
    /**
     * Idle until initSdk runs, Pending in compliant mode without ad init, and Ready or Failed once
     * AdSdk.start answers.
     */
    sealed class InitState {
        data object Idle : InitState()
        data object Ready : InitState()
        data class Failed(val code: Int, val message: String) : InitState()
        data object Pending : InitState()
    }

    /** What the splash screens read of the last BdpGmConfigs; null when none was given. */
    class Config(private val configs: BdpGmConfigs?) {
        fun interstitialPreload() = configs?.interstitialPreload
        fun interstitialShow() = configs?.interstitialShow
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A StateFlow, so a splash that subscribes late still sees Ready at once.
     */
    private val initState = MutableStateFlow<InitState>(InitState.Idle)
    private lateinit var application: Application
    private var configs: BdpGmConfigs? = null
    /**
     * Weak, so the manager does not keep a destroyed activity alive.
     */
    private var currentActivity = WeakReference<Activity>(null)
    /**
     * Activities started and not yet stopped; zero means the app is in the background.
     */
    private var startedActivities = 0
    internal var gmApi: GmFlutterApi? = null
    internal var splashParams: SplashSettings? = null

    // Keeps the activity that a splash returns to, and starts the hot splash when the app comes
    // back to the foreground.
    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            // The post-increment compares the old count, so only the step from 0 to 1 can start a
            // hot splash. take() comes last, so the hold is claimed only when the other checks
            // pass, and fails while a hot splash already holds it.
            if (startedActivities++ == 0 && initState.value == InitState.Ready && splashParams != null &&
                SplashHost.hotState().take()
            ) {
                activity.startActivity(Intent(activity, LayerXqHActivity::class.java))
            }
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
        }

        override fun onActivityResumed(activity: Activity) {
            // Splash activities are skipped, so this stays the activity a splash returns to and
            // shows an interstitial on.
            if (activity !is DispatcherXqActivity && activity !is LayerXqHActivity) {
                currentActivity = WeakReference(activity)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    fun scope() = scope

    fun appContext(): Context = application

    /** The activity that bootstraps is on screen: it counts as started. */
    fun init(application: Application, activity: Activity) {
        this.application = application
        currentActivity = WeakReference(activity)
        // The bootstrapping activity started before the callbacks existed. Without this, its stop
        // would take the count to -1 and the next start would never see zero.
        startedActivities = 1
        // Removing before adding keeps a repeated init from registering the callbacks twice, which
        // would count every start double.
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    fun currentActivity(): Activity? = currentActivity.get()

    fun preInit(configs: BdpGmConfigs, onDone: () -> Unit) {
        this.configs = configs
        AdSdk.init(application, configs.appId)
        // Called synchronously, right after AdSdk.init returns.
        onDone()
    }

    fun updateConfigs(configs: BdpGmConfigs) {
        // Only the stored configs change; AdSdk is not initialised again.
        this.configs = configs
    }

    /**
     * Wraps the configs held now; a later updateConfigs replaces the field but not this Config.
     */
    fun config() = Config(configs)

    fun initSdk(configs: InitConfigs, api: GmFlutterApi?) {
        AppConfig.isBlack = configs.isBlack
        // Only the exact string "1" counts; any other value is false.
        AppConfig.isCompliant = configs.isCompliant == "1"
        AppConfig.adInit = configs.compliantAdInit == "1"
        AppConfig.blackType = configs.blackType.toString()
        AppConfig.businessId = configs.businessId
        // A null field leaves the earlier value in DeviceManager as it was.
        configs.gmEnableInfo?.let { DeviceManager.setEnableInfo(it) }
        configs.isAgree?.let { DeviceManager.setAgreement(it) }
        // Replaced on every call, null included.
        gmApi = api
        // Compliant mode without compliant ad init leaves the SDK unstarted.
        if (AppConfig.isCompliant && !AppConfig.adInit) {
            // adFlow waits for Ready, so while the state is Pending a splash never loads an ad.
            initState.value = InitState.Pending
            return
        }
        // With a blank app id the failure branch runs; the tests see Failed(ERROR_BLANK_APP_ID,
        // "blank app id").
        AdSdk.start({ initState.value = InitState.Ready }) { code, message ->
            initState.value = InitState.Failed(code, message)
        }
    }

    fun initStateFlow(): StateFlow<InitState> = initState

    fun setSplashParams(params: SplashSettings) {
        splashParams = params
    }
}
