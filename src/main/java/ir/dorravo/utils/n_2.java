package ir.dorravo.utils;

/** A location: latitude, longitude and its address, if one was found. */
public final class n_2 {
    public final Double a;
    public final Double b;
    public final m c;

    public n_2(Double a, Double b, m c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
