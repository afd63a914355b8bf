/*
 * Records the thread-context elements a coroutine updated, each with its saved value, so they can
 * be put back later. At most n appends fit in the fixed arrays. restore walks them backwards, so
 * the element updated last is restored first.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

class Symbol(val symbol: String)

internal class ThreadState(@JvmField val context: CoroutineContext, n: Int) {
    private val values = arrayOfNulls<Any>(n)
    private val elements = arrayOfNulls<ThreadContextElement<Any?>>(n)
    /**
     * Count of appended pairs, and the next free slot.
     */
    private var i = 0

    @Suppress("UNCHECKED_CAST")
    fun append(element: ThreadContextElement<*>, value: Any?) {
        values[i] = value
        elements[i++] = element as ThreadContextElement<Any?>
    }

    // Restores in the reverse order of the updates.
    fun restore(context: CoroutineContext) {
        // After appending A and then B, B is restored before A.
        for (k in i - 1 downTo 0) elements[k]!!.restoreThreadContext(context, values[k])
    }
}
