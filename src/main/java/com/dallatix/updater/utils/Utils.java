/*
 * Static helpers shared by the updater: shell commands, network state, the external update folder
 * and SD card, build identity, byte formatting, file copy and installation. Installing copies the
 * package to BuildConfig.LOCAL_OTA_PATH, writes the recovery command file and then reboots into
 * recovery, in that order, so recovery finds both the file and its arguments.
 */
package com.dallatix.updater.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import com.dallatix.updater.BuildConfig;
import com.dallatix.updater.R;
import com.dallatix.updater.UpdateActivity;
import com.dallatix.updater.misc.Constants;
import com.dallatix.updater.misc.UpdateInfo;
import com.dallatix.updater.receiver.DownloadReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class Utils
{
    private static final String TAG = "Utils";
    /**
     * Android recovery reads its arguments from this file, one per line, when it next starts.
     */
    public static final File COMMAND_FILE = new File("/cache/recovery/command");

    /**
     * @return what the command printed, or an empty string when it could not run
     */
    public static String runShellCommand(String command)
    {
        try
        {
            Process process = Runtime.getRuntime().exec(command);
            // The output is read to its end before waitFor, so a command that fills its pipe
            // cannot stall while waiting for a reader.
            String output = UpdateActivity.convertStreamToString(process.getInputStream());
            process.waitFor();
            return output;
        } catch (Exception e)
        {
            Log.e(TAG, "runShellCommand " + command + " failed", e);
            return "";
        }
    }

    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network the result is false.
        return info != null && info.isConnected();
    }

    public static File makeUpdateFolder(Context context)
    {
        File folder = new File(Environment.getExternalStorageDirectory(), Constants.UPDATES_FOLDER);
        // mkdirs does nothing when the folder already exists.
        folder.mkdirs();
        return folder;
    }

    /**
     * @return the external SD card's mount point when the card is there, else null
     */
    public static File getExternalSdCardDir(Context context)
    {
        File dir = new File(Constants.EXT_SDCARD_PATH);
        return dir.isDirectory() ? dir : null;
    }

    public static String getIncremental()
    {
        // The key is chosen by SDK level: N and up, then M, then anything older. A null key for
        // that level falls back to Build.VERSION.INCREMENTAL.
        String key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? BuildConfig.INCREMENTAL_PROP_KEY_N
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? BuildConfig.INCREMENTAL_PROP_KEY_M
                : BuildConfig.INCREMENTAL_PROP_KEY_L;
        return key == null ? Build.VERSION.INCREMENTAL : SystemProperties.get(key);
    }

    /**
     * @return the installed build's date in UTC seconds (ro.build.date.utc), the unit of UpdateInfo.getDate()
     */
    public static long getInstalledBuildDate(Context context)
    {
        // Build.TIME is in milliseconds, so dividing by 1000 gives seconds, comparable with the
        // server's dates.
        return Build.TIME / 1000;
    }

    public static String humanReadableByteCount(long bytes, boolean si)
    {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
        {
            return bytes + " B";
        }
        // exp is the largest power of unit not above bytes. For 1536 with si false, exp is 1, the
        // prefix is "Ki" and the result is "1.5 KiB"; with si true, 1500 gives "1.5 kB". Values
        // below one unit have already returned, so exp is at least 1 here.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static void cancelNotification(Context context)
    {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id that DownloadReceiver posts under, so it removes that receiver's
        // finished or mismatch notice.
        nm.cancel(DownloadReceiver.NOTIFICATION_ID);
    }

    public static void copy(File src, File dst) throws IOException
    {
        // dst is created or overwritten, and both streams close even when a read or write fails.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
        {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Puts the update into BuildConfig.LOCAL_OTA_PATH and reboots into recovery to install it from there.
     */
    public static void triggerUpdate(Context context, File file, UpdateInfo ui)
    {
        // The copy keeps the source file's name, so update.zip lands in LOCAL_OTA_PATH as
        // update.zip.
        File otaFile = new File(BuildConfig.LOCAL_OTA_PATH, file.getName());
        try
        {
            copy(file, otaFile);
            // Neither data nor cache is wiped here.
            triggerUpdateRecovery(context, otaFile.getPath(), false, false);
        } catch (IOException e)
        {
            Log.e(TAG, "triggerUpdate " + file + " failed", e);
            // A failed copy or command write ends with this toast and no reboot.
            Toast.makeText(context, R.string.install_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the recovery command for the update package and reboots into recovery.
     */
    public static void triggerUpdateRecovery(Context context, String updatePath, boolean wipeData, boolean wipeCache)
            throws IOException
    {
        // The writer closes before the reboot call, so the command lines are written out first. A
        // write failure throws before any reboot.
        try (FileWriter writer = new FileWriter(COMMAND_FILE))
        {
            writer.write("--update_package=" + updatePath + "\n");
            if (wipeData)
            {
                writer.write("--wipe_data\n");
            }
            if (wipeCache)
            {
                writer.write("--wipe_cache\n");
            }
        }
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
    }
}
