/*
 * Immutable result of GeoUtils.getLocation; the coordinates are boxed Doubles, and address is null
 * when geocoding found nothing.
 */
package ir.dorravo.utils;

/** A location: latitude, longitude and its address, if one was found. */
public final class LocationInfo {
    public final Double lat;
    public final Double lon;
    public final AddressInfo address;

    public LocationInfo(Double lat, Double lon, AddressInfo address) {
        this.lat = lat;
        this.lon = lon;
        this.address = address;
    }
}
