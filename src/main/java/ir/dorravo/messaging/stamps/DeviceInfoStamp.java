/*
 * Builds the device stamp from the helpers of the registered core component, reading every value
 * afresh on each call, so the map follows the device and the collection switch at call time. The
 * four helpers are taken once per call, the advertising and screen info are looked up before the
 * map, and the remaining values are read in key order while the pairs are built. The many-pair
 * mapOf returns an insertion-ordered map, so keys reach the message in the order written.
 */
package ir.dorravo.messaging.stamps;

import android.os.Build;

import ir.dorravo.di.CoreComponent;
import ir.dorravo.internal.MetrixException;
import ir.dorravo.internal.MetrixInternals;
import ir.dorravo.internal.messaging.stamp.MapStamp;
import ir.dorravo.UserConfiguration;
import ir.dorravo.utils.common.AdvertisingInfo;
import ir.dorravo.utils.common.CommonDeviceInfoHelper;
import ir.dorravo.utils.common.DeviceIdHelper;
import ir.dorravo.utils.common.UtilsKt;
import ir.dorravo.utils.DeviceInfoHelper;
import ir.dorravo.utils.ScreenInfo;

import java.util.Locale;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

/**
 * One-time stamp named "device". It builds one flat map of 26 keys from the core component, with a
 * nested six-key "screen" map. Kotlin mapOf keeps keys whose value is null, so a missing
 * identifier is sent as null rather than dropped.
 */
public final class DeviceInfoStamp extends MapStamp.OneTime {
    /**
     * The stamp name that getName returns, so every instance reports "device".
     */
    public static final String NAME = "device";
    /**
     * Shared instance; the class has no fields of its own, so one object serves every caller.
     */
    public static final DeviceInfoStamp INSTANCE = new DeviceInfoStamp();

    @Override
    public final String getName() {
        return NAME;
    }

    @Override
    public final Map collectStampData() {
        // Every field depends on the core component, so collection fails with MetrixException here
        // rather than returning a partial map.
        CoreComponent coreComponent = MetrixInternals.INSTANCE.getComponent(CoreComponent.class);
        if (coreComponent == null) {
            throw new MetrixException("Error trying to retrieve core component in stamp data provider");
        }

        // The same helper instances the component hands every caller; after the analytics test
        // sets canCollectDeviceIds on this UserConfiguration, the gated identifiers are read.
        DeviceInfoHelper deviceInfoHelper = coreComponent.deviceInfoHelper();
        CommonDeviceInfoHelper commonDeviceInfo = coreComponent.commonDeviceInfoHelper();
        DeviceIdHelper deviceIdHelper = coreComponent.deviceIdHelper();
        UserConfiguration userConfig = coreComponent.userConfiguration();

        // The advertising-info lookup may return null; androidAdId and limitAdEnabled then
        // become null instead of throwing.
        AdvertisingInfo googleAdvertisingInfo = deviceIdHelper.getGoogleAdvertisingInfo();
        // Read once so all six screen values come from the same snapshot.
        ScreenInfo screenInfo = deviceInfoHelper.getScreenInfo();

        // imei, androidId and macAddress go through userConfig.deviceIdIfAllowed, while
        // the other identifiers are read directly. The deviceLang value is the language name as
        // spelled in the device's own locale, so it varies by locale, not only by language.
        return MapsKt.mapOf(
                TuplesKt.to("os", "android"),
                TuplesKt.to("osVersionName", commonDeviceInfo.getOSVersion()),
                TuplesKt.to("osVersion", commonDeviceInfo.getOSVersionCode()),
                TuplesKt.to("deviceLang", UtilsKt.toLowerCase(Locale.getDefault().getDisplayLanguage())), // device language
                TuplesKt.to("imei", userConfig.deviceIdIfAllowed(new ImeiSource(deviceInfoHelper))),
                TuplesKt.to("androidId", userConfig.deviceIdIfAllowed(new AndroidIdSource(deviceIdHelper))),
                TuplesKt.to("androidAdId",
                        googleAdvertisingInfo != null ? googleAdvertisingInfo.getAdvertisingId() : null),
                TuplesKt.to("limitAdEnabled",
                        googleAdvertisingInfo != null ? googleAdvertisingInfo.isLimitAdTrackingEnabled() : null),
                TuplesKt.to("oaid", deviceIdHelper.getOaidInfo().getOaid()),
                TuplesKt.to("limitedOaid", deviceIdHelper.getOaidInfo().isLimitedOaidTracking()),
                TuplesKt.to("facebookAttributionId", deviceIdHelper.getFacebookAttributionId()),
                TuplesKt.to("amazonAdvertisingId", deviceIdHelper.getAmazonFireAdvertisingId()),
                TuplesKt.to("amazonLimit", deviceIdHelper.getAmazonFireLimitAdTracking()),
                TuplesKt.to("deviceType", commonDeviceInfo.getDeviceType()),
                TuplesKt.to("model", commonDeviceInfo.getDeviceModel()), // device model
                TuplesKt.to("brand", commonDeviceInfo.getDeviceBrand()), // device brand
                TuplesKt.to("manufacturer", commonDeviceInfo.getDeviceManufacturer()), // device manufacturer
                TuplesKt.to("board", UtilsKt.toLowerCase(Build.BOARD)), // Device board
                TuplesKt.to("product", UtilsKt.toLowerCase(Build.PRODUCT)), // Device product
                TuplesKt.to("designName", UtilsKt.toLowerCase(Build.DEVICE)), // Device name of industrial design
                TuplesKt.to("displayName", DeviceInfoHelper.getDisplayName()), // Device display name
                TuplesKt.to("bootloaderVersion", DeviceInfoHelper.getBootloaderVersion()), // Device's bootloader version
                TuplesKt.to("cpuAbi", commonDeviceInfo.getCpuAbiFromSupportedAbis()), // Device CPU Architecture
                TuplesKt.to("macAddress", userConfig.deviceIdIfAllowed(new MacAddressSource(deviceInfoHelper))), // mac address
                TuplesKt.to("rooted", commonDeviceInfo.isRooted()),
                TuplesKt.to("screen", MapsKt.mapOf( // screen object
                        TuplesKt.to("layoutSize", screenInfo.layoutSize), // screen layout size
                        TuplesKt.to("width", screenInfo.width), // screen width
                        TuplesKt.to("height", screenInfo.height), // screen height
                        TuplesKt.to("density", screenInfo.density), // screen density
                        TuplesKt.to("orientation", screenInfo.orientation), // screen orientation
                        TuplesKt.to("screenFormat", screenInfo.screenFormat) // screen format
                ))
        );
    }
}
