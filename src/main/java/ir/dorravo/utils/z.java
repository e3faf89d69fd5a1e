package ir.dorravo.utils;

/** One snapshot of the screen: layout size, width, height, density, orientation and format. */
public final class z {
    public final String a;
    public final int b;
    public final int c;
    public final Integer d;
    public final String e;
    public final String f;

    public z(String a, int b, int c, Integer d, String e, String f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
