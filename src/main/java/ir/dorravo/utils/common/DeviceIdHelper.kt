/*
 * Reads advertising and device identifiers from separate sources: the Play services advertising id
 * client, an OAID client, a content provider query, secure settings keys and the Android id. Each
 * read stands alone and absorbs its own failures, so one missing source never blocks the others.
 */
package ir.dorravo.utils.common

import android.content.Context
import android.net.Uri
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import oaid.OaidClient

class AdvertisingInfo(private val advertisingId: String?, private val limitAdTrackingEnabled: Boolean) {
    fun getAdvertisingId() = advertisingId

    fun isLimitAdTrackingEnabled() = limitAdTrackingEnabled
}

/**
 * A null isLimitedOaidTracking means the OAID lookup threw, which keeps it apart from a reported
 * false.
 */
class OaidInfo(val oaid: String?, val isLimitedOaidTracking: Boolean?)

/** The device's advertising and platform ids; each is null where its source is missing. */
internal class DeviceIdHelper(private val context: Context) {
    fun getGoogleAdvertisingInfo(): AdvertisingInfo? = try {
        // getAdvertisingIdInfo is a blocking call; any exception it throws becomes null.
        AdvertisingIdClient.getAdvertisingIdInfo(context).let { AdvertisingInfo(it.id, it.isLimitAdTrackingEnabled) }
    } catch (_: Exception) {
        null
    }

    fun getOaidInfo(): OaidInfo = try {
        OaidClient.get(context).let { OaidInfo(it.oaid, it.isLimited) }
    } catch (_: Exception) {
        OaidInfo(null, null)
    }

    /** Read from the Facebook app's attribution provider, when that app is installed. */
    val facebookAttributionId: String?
        get() = try {
            // Asks for the single column aid and reads only the first row. use closes the cursor,
            // and a null cursor or an empty one gives null.
            context.contentResolver.query(FACEBOOK_ATTRIBUTION, arrayOf("aid"), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (_: Exception) {
            null
        }

    val amazonFireAdvertisingId: String?
        get() = Settings.Secure.getString(context.contentResolver, "advertising_id")

    val amazonFireLimitAdTracking: Boolean?
        get() = try {
            // Any nonzero value reads as true. A missing key throws SettingNotFoundException and
            // gives null, so absent and false stay distinct.
            Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking") != 0
        } catch (_: Settings.SettingNotFoundException) {
            null
        }

    val androidId: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    private companion object {
        val FACEBOOK_ATTRIBUTION: Uri = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider")
    }
}
