/*
 * Immutable screen snapshot filled by DeviceInfoHelper.getScreenInfo. layoutSize is small, normal,
 * large, xlarge or undefined, and screenFormat is long or normal. Width and height are the common
 * helper's screen size.
 */
package ir.dorravo.utils;

/** One snapshot of the screen: layout size, width, height, density, orientation and format. */
public final class ScreenInfo {
    public final String layoutSize;
    public final int width;
    public final int height;
    public final Integer density;
    public final String orientation;
    public final String screenFormat;

    public ScreenInfo(String layoutSize, int width, int height, Integer density, String orientation, String screenFormat) {
        this.layoutSize = layoutSize;
        this.width = width;
        this.height = height;
        this.density = density;
        this.orientation = orientation;
        this.screenFormat = screenFormat;
    }
}
