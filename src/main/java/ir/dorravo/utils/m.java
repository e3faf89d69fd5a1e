package ir.dorravo.utils;

import android.location.Address;

/** The fields of a geocoded address that the location stamp sends. */
public final class m {
    public final String a, b, c, d, e, f, g, h, i, j, k;
    public final double l, m;

    public m(Address address) {
        a = address.getFeatureName();
        b = address.getAdminArea();
        c = address.getSubAdminArea();
        d = address.getLocality();
        e = address.getSubLocality();
        f = address.getThoroughfare();
        g = address.getSubThoroughfare();
        h = address.getPremises();
        i = address.getPostalCode();
        j = address.getCountryCode();
        k = address.getCountryName();
        l = address.getLatitude();
        m = address.getLongitude();
    }
}
