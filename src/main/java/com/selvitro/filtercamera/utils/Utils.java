package com.selvitro.filtercamera.utils;

import android.os.Build;

public class Utils {

    /**
     * True when the device maker is Huawei.
     */
    public static boolean CheckIfHuawei() {
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
