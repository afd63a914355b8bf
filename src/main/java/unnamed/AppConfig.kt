/*
 * Holds process-wide flags. AppConfig keeps what initSdk copies from InitConfigs, and
 * DeviceManager keeps the enable info, the user's agreement and a cached OAID.
 */
package unnamed

import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqManager
import device.oaid.OaidService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filter

object AppConfig {
    var isBlack = ""
    var isCompliant = false
    var adInit = false
    var blackType = ""
    /**
     * StateFlow drops an equal value, so setting the same id twice makes businessIdFlow emit once.
     */
    private val businessIdState = MutableStateFlow("")
    var businessId: String
        get() = businessIdState.value
        set(value) {
            businessIdState.value = value
        }

    /** Each non-empty businessId, as it is set. */
    val businessIdFlow: Flow<String> = businessIdState.filter { it.isNotEmpty() }
}

object DeviceManager {
    var enableInfo: String? = null
        private set
    /**
     * False until setAgreement(true).
     */
    var isAgree = false
        private set
    /**
     * Read on first use after agreement and kept; if agreement is withdrawn, oaid goes back to ""
     * but the cache stays.
     */
    private var deviceOaid: String? = null

    /** "" until the user has agreed; then the device's OAID, read once. */
    val oaid: String
        get() = if (!isAgree) "" else deviceOaid
            ?: OaidService.getOaid(DispatcherXqManager.appContext()).also { deviceOaid = it }

    fun setEnableInfo(enableInfo: String) {
        this.enableInfo = enableInfo
    }

    fun setAgreement(isAgree: Boolean) {
        this.isAgree = isAgree
    }
}
