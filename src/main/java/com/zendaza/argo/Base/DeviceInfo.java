package com.zendaza.argo.Base;

import com.zendaza.argo.Utils.Utils;

import java.util.UUID;

/**
 * The device id the server keys devices by. Apps can no longer read the IMEI, so an id is made
 * once and kept in the shared preferences.
 */
public class DeviceInfo {
    private static final String PREF_DEVICE_ID = "pref_device_id";
    private static DeviceInfo mInstance;

    public static synchronized DeviceInfo getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceInfo();
        }
        return mInstance;
    }

    public String getImei() {
        String id = Utils.getSharedPrefString(PREF_DEVICE_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            Utils.putSharedPrefString(PREF_DEVICE_ID, id);
        }
        return id;
    }
}
