/*
 * Builds the location stamp from the core component's GeoUtils, asking getLocation again on every
 * call. A map is returned in one of three shapes: empty with no location; lat, lon and a null
 * address; or lat, lon and a 13-key address map.
 */
package ir.dorravo.messaging.stamps;

import ir.dorravo.di.CoreComponent;
import ir.dorravo.internal.MetrixException;
import ir.dorravo.internal.MetrixInternals;
import ir.dorravo.internal.messaging.stamp.MapStamp;
import ir.dorravo.utils.AddressInfo;
import ir.dorravo.utils.LocationInfo;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * One-time stamp named "location". It never returns null: with no location it returns an empty
 * map.
 */
public final class LocationInfoStamp extends MapStamp.OneTime {
    public static final String NAME = "location";
    public static final LocationInfoStamp INSTANCE = new LocationInfoStamp();

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final Map collectStampData() {
        // Without the core component there is no location source, so this fails rather than
        // reporting no location.
        CoreComponent coreComponent = MetrixInternals.INSTANCE.getComponent(CoreComponent.class);
        if (coreComponent == null) {
            throw new MetrixException("Error trying to retrieve Core component in stamp data provider");
        }
        // With no location, the else branch returns an empty map and no address lookup happens.
        LocationInfo location = coreComponent.geoUtils().getLocation();
        if (location != null) {
            // Stays null when the location has no address object; the "address" key is still
            // present, holding null.
            Map address = null;
            if (location.address != null) {
                AddressInfo addressObj = location.address;
                // The address has its own lat and lon, kept apart from the top-level lat and lon.
                address = MapsKt.mapOf(
                        TuplesKt.to("featureName", addressObj.featureName), TuplesKt.to("adminArea", addressObj.adminArea),
                        TuplesKt.to("subAdminArea", addressObj.subAdminArea), TuplesKt.to("locality", addressObj.locality),
                        TuplesKt.to("subLocality", addressObj.subLocality), TuplesKt.to("thoroughfare", addressObj.thoroughfare),
                        TuplesKt.to("subThoroughfare", addressObj.subThoroughfare), TuplesKt.to("premises", addressObj.premises),
                        TuplesKt.to("postalCode", addressObj.postalCode), TuplesKt.to("countryCode", addressObj.countryCode),
                        TuplesKt.to("countryName", addressObj.countryName), TuplesKt.to("lat", addressObj.lat),
                        TuplesKt.to("lon", addressObj.lon));
            }
            return MapsKt.mapOf(TuplesKt.to("lat", location.lat), TuplesKt.to("lon", location.lon),
                    TuplesKt.to("address", address));
        } else {
            // An empty immutable map, which callers must not try to add to.
            return MapsKt.emptyMap();
        }
    }
}
