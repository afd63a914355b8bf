package unnamed

enum class GmState { SHOWING, FINISH, DESTROY }

data class BdpGmConfigs(
    val appId: String,
    val interstitialPreload: Boolean? = null,
    val interstitialShow: Boolean? = null
)

data class SplashParams(val id: String, val maxCount: Long? = null)

/** What the Flutter front end calls on the native side. */
interface GmSdkHostApi {
    fun bootstrap(callback: (Result<Boolean>) -> Unit)
    fun preInit(configs: BdpGmConfigs, callback: (Result<Boolean>) -> Unit)
    fun init(configs: InitConfigs, callback: (Result<Boolean>) -> Unit)
    fun updateConfigs(configs: BdpGmConfigs, callback: (Result<Boolean>) -> Unit)
    fun getBaseParams(isAll: Boolean, forSourceTag: String, callback: (Result<Map<String, String>>) -> Unit)
    fun showInterstitialGM(id: String, extras: Map<String?, String?>, callback: (Result<Boolean>) -> Unit)
    fun showRewardGM(id: String, callback: (Result<Boolean>) -> Unit)
    fun getConfigsFromCache(callback: (Result<InitConfigs>) -> Unit)
    fun getOAIDFromCache(callback: (Result<String>) -> Unit)
    fun setAgreement(isAgree: Boolean, callback: (Result<Boolean>) -> Unit)
    fun showSplash(params: SplashParams, callback: (Result<Boolean>) -> Unit)
}

/** What the native side sends back to the Flutter front end; handed in by the host. */
interface GmFlutterApi {
    fun onResult(result: GMResult, callback: (Result<Unit>) -> Unit)
}
