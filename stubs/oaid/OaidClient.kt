// Stand-in for the OAID (open anonymous device id) service's client (an ad service, not served
// here): it gives this device one random id of its own, kept in the app's preferences, unlimited.
package oaid

import android.content.Context
import java.util.UUID

class OaidClient private constructor(val oaid: String, val isLimited: Boolean) {
  companion object {
    fun get(context: Context): OaidClient {
      val prefs = context.getSharedPreferences("oaid_stand_in", Context.MODE_PRIVATE)
      val id = prefs.getString("oaid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("oaid", it).apply() }
      return OaidClient(id, false)
    }
  }
}
