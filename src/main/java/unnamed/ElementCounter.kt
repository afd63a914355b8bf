package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object ElementCounter : Function2<Any?, CoroutineContext.Element, Any?> {
    // Folds to 0 when there are no thread context elements, to the element itself when there is
    // exactly one, and to their count when there are more
    override fun invoke(countOrElement: Any?, element: CoroutineContext.Element): Any? =
        if (element is ThreadContextElement<*>) {
            // Number of encountered thread context elements -- need to put them into the thread context
            val count = (countOrElement as? Int ?: 1)
            // Example: 0 becomes the first element; that element reads as 1 and becomes 2; the
            // next makes 3.
            if (count != 0) count + 1 else element
        } else countOrElement
}
