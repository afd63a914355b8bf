/*
 * Holds settings made of four strings, a numeric blackType and two optional fields, and converts
 * them to and from a positional list whose order toList and decode share.
 */
package unnamed

data class InitConfigs(
    val isBlack: String,
    val isCompliant: String,
    val compliantAdInit: String,
    val businessId: String,
    val blackType: Long,
    val gmEnableInfo: String?,
    val isAgree: Boolean?
) {

    fun toList(): List<Any?> {
        return listOf(isBlack, isCompliant, compliantAdInit, businessId, blackType, gmEnableInfo, isAgree)
    }

    companion object InitConfigsCodec {
        /**
         * Needs seven entries in toList order, and only the last two may be null; blackType must
         * arrive as a Long, since a boxed Int fails the cast.
         */
        fun decode(pigeonVar_list: List<Any?>): InitConfigs {
            return InitConfigs(
                pigeonVar_list[0] as String,
                pigeonVar_list[1] as String,
                pigeonVar_list[2] as String,
                pigeonVar_list[3] as String,
                pigeonVar_list[4] as Long,
                pigeonVar_list[5] as String?,
                pigeonVar_list[6] as Boolean?
            )
        }
    }

}
