// Stand-in for the device's OAID service (no registry serves one): the id is made from the
// device's Settings.Secure ANDROID_ID.
package device.oaid

import android.content.Context
import android.provider.Settings
import java.util.UUID

object OaidService {
    fun getOaid(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        return UUID.nameUUIDFromBytes((androidId ?: "").toByteArray()).toString()
    }
}
