/*
 * Holds a result with an id, a GmState and optional details, and converts it to and from a
 * positional list, so toList and decode must keep the same field order.
 */
package unnamed

data class GMResult(val id: String,
                    val state: GmState,
                    val describe: String? = null,
                    val hasRewarded: Boolean? = null,
                    val cpm: Long? = null,
                    val extras: Map<*, *>? = null) {

    fun toList(): List<Any?> {
        return listOf(id, state, describe, hasRewarded, cpm, extras)
    }

    companion object GMResultCodec {
        /**
         * Needs at least six entries in toList order; a null id or state, or an entry of the wrong
         * type, makes a cast throw.
         */
        fun decode(pigeonVar_list: List<Any?>): GMResult {
            return GMResult(
                pigeonVar_list[0] as String,
                pigeonVar_list[1] as GmState,
                pigeonVar_list[2] as String?,
                pigeonVar_list[3] as Boolean?,
                pigeonVar_list[4] as Long?,
                pigeonVar_list[5] as Map<*, *>?
            )
        }
    }
}
