package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

@JvmField
val NO_THREAD_ELEMENTS = Symbol("NO_THREAD_ELEMENTS")

private val COUNT_ELEMENTS: Function2<Any?, CoroutineContext.Element, Any?> = ElementCounter
private val FIND_ELEMENT: Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> =
        ElementFinder
private val APPLY_ELEMENT: Function2<ThreadState, CoroutineContext.Element, ThreadState> = ElementApplier

@Suppress("UNCHECKED_CAST")
public fun updateThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return // very fast path when there are no thread context elements
    // slow path otherwise -- restore statically-typed contexts
    when (oldState) {
        is ThreadState -> oldState.restore(context)
        else -> {
            // With exactly one thread context element, the finder returns that same element, whose
            // saved value is oldState.
            val threadContextElement = context.fold(null, FIND_ELEMENT) as ThreadContextElement<Any?>
            threadContextElement.restoreThreadContext(context, oldState)
        }
    }
}

/**
 * Never null: the fold starts at 0 and only ever yields an Int or an element.
 */
public fun countThreadElements(context: CoroutineContext): Any =
        context.fold(0, COUNT_ELEMENTS)!!

@Suppress("UNCHECKED_CAST")
public fun prepareThreadContext(context: CoroutineContext, oldState: Any?): Any? {
    // A non-null oldState is a count or element already computed by countThreadElements, so the
    // fold is skipped.
    val countOrElement = oldState ?: countThreadElements(context)
    return when {
        countOrElement === 0 -> NO_THREAD_ELEMENTS // very fast path when there are no thread context elements
        // Two or more elements: each one's value from updateThreadContext is collected in
        // ThreadState for restore.
        countOrElement is Int -> context.fold(ThreadState(context, countOrElement), APPLY_ELEMENT)
        else -> { // slow path otherwise -- prepare replacements for statically-typed contexts
            val threadContextElement = countOrElement as ThreadContextElement<Any?>
            threadContextElement.updateThreadContext(context)
        }
    }
}
