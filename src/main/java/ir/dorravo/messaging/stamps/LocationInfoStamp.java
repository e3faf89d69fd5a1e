package ir.dorravo.messaging.stamps;

import ir.dorravo.di.CoreComponent;
import ir.dorravo.internal.MetrixException;
import ir.dorravo.internal.MetrixInternals;
import ir.dorravo.internal.messaging.stamp.MapStamp;
import ir.dorravo.utils.m;
import ir.dorravo.utils.n_2;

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
        n_2 location = coreComponent.geoUtils().a();
        if (location != null) {
            // Stays null when the location has no address object; the "address" key is still
            // present, holding null.
            Map address = null;
            if (location.c != null) {
                m addressObj = location.c;
                // The address has its own lat and lon, kept apart from the top-level lat and lon.
                address = MapsKt.mapOf(
                        TuplesKt.to("featureName", addressObj.a), TuplesKt.to("adminArea", addressObj.b),
                        TuplesKt.to("subAdminArea", addressObj.c), TuplesKt.to("locality", addressObj.d),
                        TuplesKt.to("subLocality", addressObj.e), TuplesKt.to("thoroughfare", addressObj.f),
                        TuplesKt.to("subThoroughfare", addressObj.g), TuplesKt.to("premises", addressObj.h),
                        TuplesKt.to("postalCode", addressObj.i), TuplesKt.to("countryCode", addressObj.j),
                        TuplesKt.to("countryName", addressObj.k), TuplesKt.to("lat", Double.valueOf(addressObj.l)),
                        TuplesKt.to("lon", Double.valueOf(addressObj.m)));
            }
            Map response = MapsKt.mapOf(TuplesKt.to("lat", location.a), TuplesKt.to("lon", location.b),
                    TuplesKt.to("address", address));
            if (response == null) {
                response = MapsKt.emptyMap();
            }
            return response;
        } else {
            return MapsKt.emptyMap();
        }
    }
}
