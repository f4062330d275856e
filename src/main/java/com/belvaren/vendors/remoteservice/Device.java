/*
 * Lazily builds and caches the device model name, URL-encoded with the platform's default
 * encoding.
 */
package com.belvaren.vendors.remoteservice;

import android.os.Build;

import java.net.URLEncoder;

public class Device {
    private static String smsName;

    public static String getSmsName() {
        if (smsName == null) {
            smsName = URLEncoder.encode(Build.MODEL);
        }
        return smsName;
    }
}
