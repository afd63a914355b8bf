/*
 * Fold step that hands each thread context element, with the value its updateThreadContext
 * returns, to the accumulating ThreadState's append.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object ElementApplier : Function2<ThreadState, CoroutineContext.Element, ThreadState> {

    override fun invoke(state: ThreadState, element: CoroutineContext.Element): ThreadState {
        if (element is ThreadContextElement<*>) {
            // Thread context elements logic -- prepare for updating
            state.append(element, element.updateThreadContext(state.context))
        }
        // Other elements leave the state as it is, and the same instance is returned.
        return state
    }
}
