package com.lanrelor.beaconmanager.utils;

/**
 * Identity of a beacon as the server knows it: uuid, major and minor.
 */
public class BeaconInfo {

    private String uuid;
    private String major;
    private String minor;

    public BeaconInfo(String uuid, String major, String minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return "BeaconInfo uuid: " + uuid + ", major: " + major + ", minor: " + minor;
    }
}
