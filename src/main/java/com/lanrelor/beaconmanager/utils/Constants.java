package com.lanrelor.beaconmanager.utils;

/**
 * Scan defaults, the request timeout and the beacon parser layouts.
 */
public class Constants {

    /** Seconds between scans. */
    public static final int DEF_FREQ_ESCANEO = 10;
    /** Metres: closer than this is near. */
    public static final int DEF_DIST_NEAR = 3;
    /** Metres: closer than this is immediate. */
    public static final int DEF_DIST_IMMEDIATE = 1;
    /** Seconds without a sighting before a beacon is reported as left. */
    public static final int DEF_TIME_LEAVE_BEACON = 30;
    /** Seconds between two requests for the same beacon and proximity. */
    public static final int DEF_FORWARDING_TIME = 600;
    /** Milliseconds before a request is given up. */
    public static final int PETITION_TIMEOUT = 30000;

    /** Beacon layouts, looked up by the field name stored in the "beaconType" preference. */
    public static final String IBEACON = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    private static int petitionTimeout = PETITION_TIMEOUT;

    public static int getPetitionTimeout() {
        return petitionTimeout;
    }

    public static void setPetitionTimeout(int timeout) {
        petitionTimeout = timeout;
    }
}
