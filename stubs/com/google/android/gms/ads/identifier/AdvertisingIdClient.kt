// Stand-in for Google Play services' advertising-id client (an ad service, not served here): it
// gives this device one random id of its own, kept in the app's preferences, with tracking allowed.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

class AdvertisingIdClient {
  class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

  companion object {
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
      val prefs = context.getSharedPreferences("advertising_id_stand_in", Context.MODE_PRIVATE)
      // Never throws and never reports limited tracking, unlike the Play services client, which
      // can.
      val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
      return Info(id, false)
    }
  }
}
