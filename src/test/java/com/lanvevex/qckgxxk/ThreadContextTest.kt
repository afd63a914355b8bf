/*
 * Tests that a context of ThreadLocal elements sets their values on the current thread when
 * prepareThreadContext runs, and that updateThreadContext, given what prepareThreadContext
 * returned, restores the earlier values; countThreadElements gives the lone element for one
 * element and the count 2 for two.
 */
package com.lanvevex.qckgxxk

import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.asContextElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import unnamed.NO_THREAD_ELEMENTS
import unnamed.countThreadElements
import unnamed.prepareThreadContext
import unnamed.updateThreadContext

class ThreadContextTest {
    @Test
    fun elementsAreInstalledOnTheThreadAndRestored() {
        val a = ThreadLocal<String>()
        val b = ThreadLocal<String>()
        assertSame(NO_THREAD_ELEMENTS, prepareThreadContext(EmptyCoroutineContext, null))
        val one = a.asContextElement("a1")
        val two = one + b.asContextElement("b1")
        assertSame(one, countThreadElements(one))
        assertEquals(2, countThreadElements(two))
        // Context one leaves b at b0, so only the ThreadLocals that a context carries get set.
        for ((context, installed) in listOf(one to listOf("a1", "b0"), two to listOf("a1", "b1"))) {
            a.set("a0")
            b.set("b0")
            val old = prepareThreadContext(context, null)
            assertEquals(installed, listOf(a.get(), b.get()))
            updateThreadContext(context, old)
            assertEquals(listOf("a0", "b0"), listOf(a.get(), b.get()))
        }
    }
}
