/*
 * Handles two broadcasts. START_DOWNLOAD enqueues the update with DownloadManager into a
 * ".partial" file and records the download id, expected MD5 and file name in the default shared
 * preferences. DOWNLOAD_COMPLETE for that recorded id clears those keys, then a worker thread
 * checks the status and MD5. When both pass it renames the file to its final name; otherwise it
 * deletes the file. Both outcomes post under the same notification id, and tapping it opens
 * UpdateActivity.
 */
package com.dallatix.updater.receiver;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dallatix.updater.R;
import com.dallatix.updater.UpdateActivity;
import com.dallatix.updater.misc.Constants;
import com.dallatix.updater.misc.UpdateInfo;
import com.dallatix.updater.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Starts update downloads with DownloadManager and checks and names them when they finish.
 */
public class DownloadReceiver extends BroadcastReceiver
{
    public static final int NOTIFICATION_ID = 1;
    private static final String TAG = "DownloadReceiver";
    /**
     * Used while the download runs, so the bare file name appears in the update folder only after
     * the MD5 matched.
     */
    private static final String PARTIAL_SUFFIX = ".partial";

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if ("com.dallatix.updater.action.START_DOWNLOAD".equals(intent.getAction()))
        {
            startDownload(context, prefs, intent.getParcelableExtra("update_info"));
        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
        {
            final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Completion broadcasts for other downloads, or with no id (-1), are ignored. Only the
            // id that startDownload stored goes on.
            if (id < 0 || id != prefs.getLong(Constants.DOWNLOAD_ID, -1))
            {
                return;
            }
            // goAsync keeps the broadcast alive while hashing runs off the main thread. finish
            // must be called once the thread is done, or the system treats the receiver as still
            // running.
            final PendingResult result = goAsync();
            new Thread()
            {
                @Override
                public void run()
                {
                    downloadCompleted(context, prefs, id);
                    result.finish();
                }
            }.start();
        }
    }

    private void startDownload(Context context, SharedPreferences prefs, UpdateInfo ui)
    {
        // Downloaded under another name: the update folder's <file name> counts as a finished download
        File partial = new File(Utils.makeUpdateFolder(context), ui.getFileName() + PARTIAL_SUFFIX);
        // Removes a leftover from an earlier try, since DownloadManager is given this exact path
        // as its destination.
        partial.delete();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ui.getDownloadUrl()))
                .setTitle(ui.getName())
                .setDestinationUri(Uri.fromFile(partial));
        long id = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
        // These three keys are the only record of the running download; downloadCompleted reads
        // them and then removes them.
        prefs.edit()
                .putLong(Constants.DOWNLOAD_ID, id)
                .putString(Constants.DOWNLOAD_MD5, ui.getMd5())
                .putString(Constants.DOWNLOAD_FILE_NAME, ui.getFileName())
                .apply();

        Intent started = new Intent("com.dallatix.updater.action.DOWNLOAD_STARTED");
        started.putExtra("extra_download_id", id);
        context.sendBroadcast(started);
    }

    private void downloadCompleted(Context context, SharedPreferences prefs, long id)
    {
        Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE))
                .query(new DownloadManager.Query().setFilterById(id));
        // Success needs a row for this id with STATUS_SUCCESSFUL. A null cursor or no row, for
        // example after the download was removed, counts as failure.
        boolean successful = c != null && c.moveToFirst()
                && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
        if (c != null)
        {
            c.close();
        }
        String fileName = prefs.getString(Constants.DOWNLOAD_FILE_NAME, null);
        String md5 = prefs.getString(Constants.DOWNLOAD_MD5, null);
        // The keys are removed before either outcome, so no download counts as running afterwards,
        // even when the file then fails its check.
        prefs.edit()
                .remove(Constants.DOWNLOAD_ID)
                .remove(Constants.DOWNLOAD_MD5)
                .remove(Constants.DOWNLOAD_FILE_NAME)
                .apply();

        File folder = Utils.makeUpdateFolder(context);
        File partial = new File(folder, fileName + PARTIAL_SUFFIX);
        if (!successful)
        {
            partial.delete();
            return;
        }
        File update = new File(folder, fileName);
        Intent intent = new Intent(context, UpdateActivity.class);
        try
        {
            // The comparison ignores case, so an upper-case server MD5 matches the lower-case hex
            // from md5(). The rename runs only after the hash matched, and a failed rename falls
            // through to the mismatch path.
            if (md5(partial).equalsIgnoreCase(md5) && partial.renameTo(update))
            {
                intent.putExtra(UpdateActivity.EXTRA_FINISHED_DOWNLOAD_ID, id);
                intent.putExtra(UpdateActivity.EXTRA_FINISHED_DOWNLOAD_PATH, update.getAbsolutePath());
                showNotification(context, R.string.download_finished, fileName, intent);
                return;
            }
        } catch (IOException e)
        {
            Log.e(TAG, "md5 of " + partial + " failed", e);
        }
        // Reached on an MD5 mismatch, a failed rename or a read error. The intent then carries no
        // finished-download extras.
        partial.delete();
        showNotification(context, R.string.download_md5_mismatch, fileName, intent);
    }

    private static void showNotification(Context context, int title, String text, Intent intent)
    {
        // With request code 0 and FLAG_UPDATE_CURRENT, a newer notification's extras replace those
        // of the earlier pending intent. Auto-cancel removes the notification once it is tapped.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(title))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private static String md5(File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            // Signum 1 makes BigInteger read the 16 digest bytes as a positive number, and %032x
            // pads with leading zeros. A digest starting with byte 0x0a therefore still gives 32
            // digits beginning "0a", not 31.
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }
}
