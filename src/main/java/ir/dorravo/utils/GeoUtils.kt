/*
 * Finds a location without asking for updates. Among the enabled providers' cached fixes it keeps
 * the one with the newest time, then reverse-geocodes it to at most one address. A geocoder
 * failure still yields the location, only without an address.
 */
package ir.dorravo.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.LocationManager

internal class GeoUtils(private val context: Context) {
    val geocoder = Geocoder(context)

    /** The newest last known location with its address; null without a location permission or a location. */
    fun getLocation(): LocationInfo? {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Providers with no cached fix drop out. For example, a gps fix at time 100 and a network
        // fix at time 200 give the network one, and no fixes at all give null.
        val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            ?: return null
        val address = try {
            @Suppress("DEPRECATION")
            geocoder.getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull()
        } catch (_: Exception) {
            null
        }
        return LocationInfo(location.latitude, location.longitude, address?.let { AddressInfo(it) })
    }
}
