package com.lanrelor.beaconmanager.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifies this device to the promotions server.
 */
public class Device {

    /**
     * The device's ANDROID_ID, which needs no permission.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
