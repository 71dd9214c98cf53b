package com.selvitro.filtercamera.utils;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Reads the settings that the settings screen saves.
 */
public class SettingsUtils {

    private Context mContext;

    public SettingsUtils(Context context) {
        mContext = context;
    }

    /**
     * The directory tree picked for external saving, saved under "UriDir"; null when none is saved.
     */
    public Uri GetDir() {
        String strUri = PreferenceManager.getDefaultSharedPreferences(mContext).getString("UriDir", "");
        if (strUri == null || strUri.equals(""))
            return null;
        return Uri.parse(strUri);
    }
}
