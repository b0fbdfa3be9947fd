package com.fendeno.emilocker.coreui;

import android.content.Context;
import android.os.Build;

/**
 * This device's label, maker and model, sent with logins and the session list.
 */
public abstract class DeviceLabel {
    public static String get(Context ctx) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
