/*
 * Holds the app's shared constants: preference key strings, integer filter codes, gallery menu
 * item kinds, a gesture timeout, resolution-list display option keys, video editor filter kinds
 * and media quality codes. Nested static classes and enums group them, and nothing here holds
 * state.
 */
package com.selvitro.filtercamera;

public class Constants {

    /**
     * Profile keys are split by camera index, 0 or 1, and the "Selected" keys are also split by
     * camera API, so each camera and API pair reads and writes its own entry.
     */
    public static class PreferenceKeys {
        public static final String Preference_List_CameraArray = "CameraListKey";
        public static final String Preference_List_AutoFocus = "CameraAutofocusListKey";
        public static final String Preference_List_ProfilesCamera2API  = "ProfilesListKey";
        public static final String Preference_Selected_ProfilesCamera2APICamera0  = "ProfilesSelectedCamera2APICamera0";
        public static final String Preference_List_ProfilesCamera2APICamera0 = "ProfilesListCamera2APICamera0";
        public static final String Preference_Selected_ProfilesCamera1APICamera0 = "ProfilesSelectedCamera1APICamera0";
        public static final String Preference_Selected_ProfilesCamera2APICamera1  = "ProfilesSelectedCamera2APICamera1";
        public static final String Preference_List_ProfilesCamera2APICamera1 = "ProfilesListCamera2APICamera1";
        public static final String Preference_Selected_ProfilesCamera1APICamera1 = "ProfilesSelectedCamera1APICamera1";

    }

    /**
     * The filter codes are distinct but not in declaration order: brightness is 2, exposure 7,
     * contrast 8 and edge detect 9. Code that switches on them must use the names and not assume a
     * sequence.
     */
    public static final int FILTER_NONE = 0;
    public static final int FILTER_BLACK_WHITE = 1;
    public static final int FILTER_SEPIA = 3;
    public static final int FILTER_SHARPEN = 4;
    public static final int FILTER_GAMMA = 5;
    public static final int FILTER_EMBOSS = 6;
    public static final int FILTER_BRIGHTNESS = 2;
    public static final int FILTER_EDGE_DETECT = 9;
    public static final int FILTER_EXPOSURE = 7;
    public static final int FILTER_CONTRAST = 8;
    public static final int FILTER_POSTERIZE = 10;

    public enum GALLERY_MENU_ITEM_ENUM {
        ITEM_TYPE_NORMAL, ITEM_TYPE_COMPAQ, ITEM_TYPE_DETAILS
    }

    /**
     * Separates a scaling gesture from a long click; the code that reads it sets the unit for the
     * value 500.
     */
    public static final int TimeoutBetweenUserScalingAndLongClick = 500;

    public static class Preference_ResolutionList_Show_Class {
        public static final String ShowAll = "Preference_ResolutionList_Show_Class.ShowAll";
        /**
         * This value ends in a trailing space, so a stored preference must match it including that
         * space.
         */
        public static final String ShowBasicProfiles = "Preference_ResolutionList_Show_Class.ShowBasicProfiles ";
        public static final String ShowLimitedBeta = "Preference_ResolutionList_Show_Class.ShowLimitedBeta";

    }


    public static enum VideoEditor_FilterType {
        None, ToneFilter, Brightness, Sepia, BlackWhite, Sharpen, Contrast, WaterMark, GammaCorrection
    }

    /**
     * Media quality constants definitions
     */
    public static class MediaQuality {

        /**
         * Codes 0 through 8 form one contiguous range, and QUALITY_HIGHEST_BETA at 2001 lies
         * outside it.
         */
        public static final int QUALITY_1080P = 6;
        public static final int QUALITY_2160P = 8;
        public static final int QUALITY_480P = 4;
        public static final int QUALITY_720P = 5;
        public static final int QUALITY_CIF = 3;
        public static final int QUALITY_HIGH = 1;
        public static final int QUALITY_LOW = 0;
        public static final int QUALITY_HIGHEST_BETA = 2001;
        public static final int QUALITY_QCIF = 2;
        public static final int QUALITY_QVGA = 7;
        /**
         * These private bounds mark the ends, 0 and 8, of that same contiguous range.
         */
        private static final int QUALITY_TIME_LAPSE_LIST_END = 8;
        private static final int QUALITY_TIME_LAPSE_LIST_START = 0;
    }
}
