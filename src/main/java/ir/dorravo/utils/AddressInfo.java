/*
 * Copies one geocoded Address into immutable public fields at construction: eleven text parts and
 * the latitude and longitude as primitives. Each text part may be null when the geocoder left it
 * out. Later changes to the Address object are not seen here. LocationInfo holds it as the address
 * of a location.
 */
package ir.dorravo.utils;

import android.location.Address;

/** The fields of a geocoded address that the location stamp sends. */
public final class AddressInfo {
    public final String featureName, adminArea, subAdminArea, locality, subLocality, thoroughfare, subThoroughfare,
            premises, postalCode, countryCode, countryName;
    public final double lat, lon;

    public AddressInfo(Address address) {
        featureName = address.getFeatureName();
        adminArea = address.getAdminArea();
        subAdminArea = address.getSubAdminArea();
        locality = address.getLocality();
        subLocality = address.getSubLocality();
        thoroughfare = address.getThoroughfare();
        subThoroughfare = address.getSubThoroughfare();
        premises = address.getPremises();
        postalCode = address.getPostalCode();
        countryCode = address.getCountryCode();
        countryName = address.getCountryName();
        lat = address.getLatitude();
        lon = address.getLongitude();
    }
}
