/*
 * Robolectric tests of DispatcherBridge driven through Host, each with a new Host whose launching
 * intent carries "gm_abc_info". The manager, AppConfig and DeviceManager are process-wide objects,
 * so a test sets whatever it relies on, such as businessId or agreement, instead of assuming
 * earlier tests left them clean.
 */
package com.lanvevex.qckgxxk

import adsdk.AdSdk
import android.content.Intent
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqManager
import com.lanvevex.qckgxxk.dispatcher_xq.DispatcherXqManager.InitState
import com.lanvevex.qckgxxk.dispatcher_xq.SplashHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.AppConfig
import unnamed.BdpGmConfigs
import unnamed.DeviceManager
import unnamed.GMResult
import unnamed.GmState
import unnamed.InitConfigs

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * bootstrap copies "abc" into DeviceManager.enableInfo.
     */
    private val host = Host(Intent().putExtra("gm_abc_info", "abc"))
    private val bridge = host.bridge

    @Test
    fun bootstrapTakesTheEnableInfoOfTheLaunchingIntent() {
        assertTrue(host.await { bridge.bootstrap(it) })
        assertEquals("abc", DeviceManager.enableInfo)
        // bootstrap hands the front activity's application to the manager.
        assertEquals(host.front.get().application, DispatcherXqManager.appContext())
    }

    @Test
    fun preInitLaunchesTheBusinessNowOrWhenItsIdArrives() {
        // Cleared because an earlier test may have left an id in the shared AppConfig.
        AppConfig.businessId = ""
        host.start(configs = configs(businessId = ""))
        // An empty businessId launches nothing.
        assertNull(host.nextStarted())
        host.await { bridge.init(configs(businessId = "a.Later"), it) }
        // Setting the id through init starts the activity it names.
        assertEquals("a.Later", host.nextStarted()!!.component!!.className)
        host.await { bridge.preInit(BdpGmConfigs("app"), it) }
        // preInit starts the business activity again with the current id.
        assertEquals("a.Later", host.nextStarted()!!.component!!.className)
    }

    @Test
    fun initIsTrueOnlyWhenTheSdkStarts() {
        // start runs bootstrap, preInit and init, and returns what init answered.
        assertTrue(host.start())
        // Compliant without ad init answers false and leaves the state Pending.
        assertFalse(host.await { bridge.init(configs(isCompliant = "1"), it) })
        assertEquals(InitState.Pending, DispatcherXqManager.initStateFlow().value)
        host.await { bridge.preInit(BdpGmConfigs(" "), it) }
        assertFalse(host.await { bridge.init(configs(isCompliant = "1", adInit = "1"), it) })
        // A blank app id lets the compliant start with ad init fail, so init answers false as
        // well.
        assertEquals(InitState.Failed(AdSdk.ERROR_BLANK_APP_ID, "blank app id"), DispatcherXqManager.initStateFlow().value)
    }

    @Test
    fun updateConfigsReplacesWhatTheSplashScreensRead() {
        host.start()
        // Null because the BdpGmConfigs given to preInit left interstitialShow unset.
        assertNull(SplashHost.bridge().config().interstitialShow())
        host.await { bridge.updateConfigs(BdpGmConfigs("app", interstitialShow = false), it) }
        assertEquals(false, SplashHost.bridge().config().interstitialShow())
    }

    @Test
    fun baseParamsAddFullParamsSensorAndExtrasOnlyForAllAndTheSensorOnlyWhenAllowed() {
        host.start(configs = configs(businessId = "b.Id"))
        // Without isAll, only the common keys come back.
        assertEquals(setOf("pkg", "ver"), host.await<Map<String, String>> { bridge.getBaseParams(false, "t", it) }.keys)
        val device = host.accelerometer(1.234f, 2f, -3.456f)
        // The accelerometer lambda runs at each wait turn until the reading arrives.
        val all = host.await(device) { bridge.getBaseParams(true, "t", it) }
        // Each axis is rounded to two places: 1.234 gives 1.23, 2 prints as 2.0, and -3.456 gives
        // -3.46.
        assertEquals("1.23|2.0|-3.46", all["s"])
        assertEquals("b.Id", all["bid"])
        host.await { bridge.init(InitConfigs("1", "0", "0", "b.Id", 2L, null, false), it) }
        val blocked = host.await(device) { bridge.getBaseParams(true, "t", it) }
        // With the first field "1" instead of "0", the full keys remain but "s" is missing.
        assertEquals(setOf("pkg", "ver", "brand", "model", "oaid", "black", "bt", "bid"), blocked.keys)
    }

    @Test
    fun configsFromCacheAreWhatInitStored() {
        // Every field is set, agreement and enable info included, so the cache must give each one
        // back.
        val stored = InitConfigs("1", "1", "1", "b.Id", 3L, "info", true)
        host.start(configs = stored)
        assertEquals(stored, host.await { bridge.getConfigsFromCache(it) })
    }

    @Test
    fun oaidIsEmptyUntilTheUserAgrees() {
        // agree false calls setAgreement(false).
        host.start(configs = configs(agree = false))
        assertEquals("", host.await { bridge.getOAIDFromCache(it) })
        host.await { bridge.setAgreement(true, it) }
        // After agreement, the OAID is read from OaidService and is not empty.
        assertTrue(host.await { bridge.getOAIDFromCache(it) }.isNotEmpty())
    }

    @Test
    fun listsDecodeBackToEqualObjects() {
        val result = GMResult("r", GmState.FINISH, "d", true, 12L, mapOf("k" to "v"))
        // toList followed by decode must give an equal object for both message types.
        assertEquals(result, GMResult.decode(result.toList()))
        val configs = configs(agree = true)
        assertEquals(configs, InitConfigs.decode(configs.toList()))
    }

    @Test
    fun interstitialShowsWithItsEcpmThenFinishesOnClose() {
        host.start()
        host.await { bridge.showInterstitialGM("i", mapOf("k" to "v"), it) }
        // The show sends one SHOWING result whose cpm is at least 1.
        assertTrue(host.results.single().cpm!! >= 1)
        closeDialog()
        assertEquals(listOf(GmState.SHOWING, GmState.FINISH), host.results.map { it.state })
    }

    @Test
    fun rewardShowsThenFinishesRewardedOnClose() {
        host.start()
        host.await { bridge.showRewardGM("r", it) }
        assertTrue(host.results.single().cpm!! >= 1)
        closeDialog()
        // Closing a reward ad finishes with the "Reward success" text and rewarded true.
        assertEquals(GMResult("r", GmState.FINISH, "Reward success", true), host.results.last())
    }

    @Test
    fun rewardBeforeTheSdkStartsFinishesUnrewardedWithTheErrorCode() {
        // A blank app id keeps the SDK from starting, so the reward load fails with
        // ERROR_NOT_STARTED.
        host.start(appId = " ")
        host.await { bridge.showRewardGM("r", it) }
        assertEquals(GMResult("r", GmState.FINISH, "Reward-errorCode:${AdSdk.ERROR_NOT_STARTED}", false), host.results.single())
    }
}
