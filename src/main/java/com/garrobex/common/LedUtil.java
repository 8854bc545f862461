/*
 * Works out what kind of notification LED the device has by looking it up in a fixed two-level
 * table. The outer map is keyed by lowercased manufacturer and holds an inner map keyed by
 * lowercased device name, whose values are LedSupport kinds. getLedFunctionality lowercases
 * Build.MANUFACTURER and Build.DEVICE with Locale.US, then walks both levels, falling back to
 * UNKNOWN at either miss. DeviceInformation stores the result in its ledSupport field.
 */
package com.garrobex.common;

import android.os.Build;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;

/**
 * A helper for LED related information
 */
public class LedUtil {

    /**
     * Public, and listed under two manufacturers with the same RYG value, so the device is
     * recognised under either.
     */
    public static final String IRIS_DEVICE = "bbc100";
    private static final String BLACKBERRY_MANUFACTURER = "blackberry";
    private static final String HUAWEI_MANUFACTURER = "Huawei";
    private static final String LG_MANUFACTURER = "LGE";
    private static final String MOTOROLA_MANUFACTURER = "motorola";
    private static final String SAMSUNG_MANUFACTURER = "samsung";
    private static final String NUBIA_MANUFACTURER = "Nubia";
    private static final String TCL_MANUFACTURER = "TCL Communication Ltd.";
    private static final String NEON_DEVICES = "hamburg";
    private static final String PRIV_DEVICES = "venice";
    private static final String ARGON_DEVICES = "argon";
    private static final String MERCURY_DEVICES = "bbb100";
    private static final String NEXUS6P_DEVICES = "angler";
    private static final String S6_DEVICES = "zeroflte";
    private static final String S6_EDGE_DEVICES = "zerolte";
    private static final String NOTE_EDGE_DEVICES = "tblte";
    private static final String NEXUS6_DEVICES = "shamu";
    private static final String G4_DEVICES = "p1";
    private static final String NEXUS5X_DEVICES = "bullhead";

    /**
     * Declared with a raw inner map type, so entries read back are untyped and must be cast to
     * LedSupport on lookup.
     */
    private static final ImmutableMap<String, ImmutableMap> LED_SUPPORT_MAP;

    static {
        // Every key is lowercased with Locale.US to match the same lowercasing in
        // getLedFunctionality. A key with capitals in its constant would otherwise never be found.
        final ImmutableMap<String, LedSupport> blackberryMap = ImmutableMap.<String, LedSupport>builder()
                .put(PRIV_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .put(NEON_DEVICES.toLowerCase(Locale.US), LedSupport.MONOCHROMATIC)
                .put(ARGON_DEVICES.toLowerCase(Locale.US), LedSupport.MONOCHROMATIC)
                .put(IRIS_DEVICE.toLowerCase(Locale.US), LedSupport.RYG)
                .put(MERCURY_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .build();

        // Each inner map rejects duplicate keys at build time, so a device name can appear only
        // once per manufacturer.
        final ImmutableMap<String, LedSupport> nubiaMap = ImmutableMap.<String, LedSupport>builder()
                .put(IRIS_DEVICE.toLowerCase(Locale.US), LedSupport.RYG)
                .build();

        final ImmutableMap<String, LedSupport> huaweiMap = ImmutableMap.<String, LedSupport>builder()
                .put(NEXUS6P_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .build();

        final ImmutableMap<String, LedSupport> lgMap = ImmutableMap.<String, LedSupport>builder()
                .put(G4_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .put(NEXUS5X_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .build();

        final ImmutableMap<String, LedSupport> motorolaMap = ImmutableMap.<String, LedSupport>builder()
                .put(NEXUS6_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .build();

        final ImmutableMap<String, LedSupport> samsungMap = ImmutableMap.<String, LedSupport>builder()
                .put(S6_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .put(S6_EDGE_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .put(NOTE_EDGE_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .build();

        // MERCURY_DEVICES appears here and in the map for BLACKBERRY_MANUFACTURER, both as RGB.
        final ImmutableMap<String, LedSupport> tclMap = ImmutableMap.<String, LedSupport>builder()
                .put(MERCURY_DEVICES.toLowerCase(Locale.US), LedSupport.RGB)
                .build();

        // The manufacturer key is compared whole after lowercasing, so TCL_MANUFACTURER only
        // matches a Build.MANUFACTURER containing the same spaces and trailing period.
        LED_SUPPORT_MAP = ImmutableMap.<String, ImmutableMap>builder()
                .put(BLACKBERRY_MANUFACTURER.toLowerCase(Locale.US), blackberryMap)
                .put(HUAWEI_MANUFACTURER.toLowerCase(Locale.US), huaweiMap)
                .put(LG_MANUFACTURER.toLowerCase(Locale.US), lgMap)
                .put(MOTOROLA_MANUFACTURER.toLowerCase(Locale.US), motorolaMap)
                .put(SAMSUNG_MANUFACTURER.toLowerCase(Locale.US), samsungMap)
                .put(NUBIA_MANUFACTURER.toLowerCase(Locale.US), nubiaMap)
                .put(TCL_MANUFACTURER.toLowerCase(Locale.US), tclMap)
                .build();
    }

    /**
     * The supported types of LEDs
     */
    public enum LedSupport {
        /**
         * LED functionality is unknown, or the device has no functional LED.
         */
        UNKNOWN, NONE,
        /**
         * Single colour LED (e.g. a white/red/blue LED)
         */
        MONOCHROMATIC,
        /**
         * LED with red, green and blue pigment
         */
        RGB,
        /**
         * LED with red, yellow and green pigment
         */
        RYG
    }

    /**
     * Returns the type of LED provided by the device. Returns
     * {@link LedSupport#UNKNOWN} if unknown what the functionality is.
     *
     * @return the type of LED the device contains
     */
    public static LedSupport getLedFunctionality() {
        // Returned unchanged when either lookup misses. The only possible results are UNKNOWN or a
        // table value, which here is MONOCHROMATIC, RGB or RYG; NONE is never produced.
        LedSupport led = LedSupport.UNKNOWN;
        // The manufacturer is checked before its inner map is fetched, so get never returns null
        // at the next step.
        if (LED_SUPPORT_MAP.containsKey(Build.MANUFACTURER.toLowerCase(Locale.US))) {
            ImmutableMap manufacturerMap = LED_SUPPORT_MAP.get(Build.MANUFACTURER.toLowerCase(Locale.US));
            // Example: a manufacturer lowercasing to MOTOROLA_MANUFACTURER with device
            // NEXUS6_DEVICES gives RGB, while any other device from that manufacturer stays
            // UNKNOWN.
            if (manufacturerMap.containsKey(Build.DEVICE.toLowerCase(Locale.US))) {
                // The cast is needed because the inner map is raw; every value put into the table
                // is a LedSupport.
                led = (LedSupport) manufacturerMap.get(Build.DEVICE.toLowerCase(Locale.US));
            }
        }

        return led;
    }
}
