/*
 * Fold step that yields the first thread context element met while folding a coroutine context,
 * keeping it over later ones, or null when none.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object ElementFinder :
    Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> {

    override fun invoke(previous: ThreadContextElement<*>?, element: CoroutineContext.Element): ThreadContextElement<*>? =
        if (previous != null) previous
        else element as? ThreadContextElement<*>
}
