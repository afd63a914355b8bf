package com.lanvevex.qckgxxk.dispatcher_xq

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/** What the two splash activities read from DispatcherXqManager. */
object SplashHost {
    sealed class AdEvent {
        data object Load : AdEvent()
    }

    /** Held while a hot splash runs, so that only one starts. */
    class HotState {
        private val taken = AtomicBoolean()
        fun take() = taken.compareAndSet(false, true)
        fun release() = taken.set(false)
    }

    private val hotState = HotState()

    fun adFlow(): Flow<AdEvent> =
        DispatcherXqManager.initStateFlow().filter { it == DispatcherXqManager.InitState.Ready }.map { AdEvent.Load }

    fun splashParams() = DispatcherXqManager.splashParams

    fun bridge() = DispatcherXqManager

    fun currentActivity() = DispatcherXqManager.currentActivity()

    fun gmApi() = DispatcherXqManager.gmApi

    fun hotState() = hotState
}
