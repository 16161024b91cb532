/*
 * Holds the updater's shared preference keys, download keys and numeric codes, and fixes the
 * external SD card path once, when the class is first loaded, from the device product name.
 */
package com.dallatix.updater.misc;

import android.os.Build;

public class Constants {

    // Storage constants
    public static String EXT_SDCARD_PATH;
    public static final String UPDATES_FOLDER = "osupdater";

    // Preference keys
    public static final String LAST_UPDATE_CHECK_PREF = "pref_last_update_check";
    public static final String UPDATE_CHECK_PREF = "pref_update_local";
    public static final String UPDATE_TYPE_PREF = "pref_update_types";


    public static final String BOOT_CHECK_COMPLETED = "boot_check_completed";

    // Download constants
    public static final String DOWNLOAD_ID = "download_id";
    public static final String DOWNLOAD_FILE_NAME = "download_file_name";
    public static final String DOWNLOAD_MD5 = "download_md5";
    public static final String DOWNLOAD_INCREMENTAL_FOR = "download_incremental_for";


    /**
     * Custom is negative; the other types count up from zero.
     */
    public static final int UPDATE_TYPE_CUSTOM = -1;
    public static final int UPDATE_TYPE_RELEASE = 0;
    public static final int UPDATE_TYPE_EXTRA = 1;
    public static final int UPDATE_TYPE_BETA = 2;

    /**
     * The negative values are markers, not intervals; the positive ones are seconds, e.g. daily is
     * 24 × 60 × 60 = 86400.
     */
    public static final int UPDATE_FREQ_AT_BOOT = -1;
    public static final int UPDATE_FREQ_NONE = -2;
    public static final int UPDATE_FREQ_DAILY = 86400;
    public static final int UPDATE_FREQ_TWICE_DAILY = 43200;
    public static final int UPDATE_FREQ_WEEKLY = 604800;
    public static final int UPDATE_FREQ_BI_WEEKLY = 1209600;
    /**
     * This is 28 days (2419200 / 86400), not a calendar month.
     */
    public static final int UPDATE_FREQ_MONTHLY = 2419200;


    // The external SD card mount point differs per device
    static {
        String device = Build.PRODUCT;
        switch (device) {
            case "nautiz_x1":
                EXT_SDCARD_PATH = "/mnt/ext_sdcard/";
                break;
            case "nautiz_x4":
                EXT_SDCARD_PATH = "/mnt/sd_ext/";
                break;
            // Same path as nautiz_x1, so only nautiz_x4 gets a different path.
            default:
                EXT_SDCARD_PATH = "/mnt/ext_sdcard/";
                break;
        }
    }
}
