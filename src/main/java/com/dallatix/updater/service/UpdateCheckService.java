/*
 * Runs one update check at a time on its own thread. The check builds the server URL from the
 * device property and the chosen update type, parses the JSON array answer into UpdateInfo objects
 * and writes each changelog to the cache. The thread stored in mCheck acts as the cancel token:
 * CANCEL_CHECK clears it, and a thread that no longer finds itself there neither saves State nor
 * broadcasts. The service stops itself after each finished or cancelled check.
 */
package com.dallatix.updater.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dallatix.updater.BuildConfig;
import com.dallatix.updater.R;
import com.dallatix.updater.UpdateActivity;
import com.dallatix.updater.misc.Constants;
import com.dallatix.updater.misc.State;
import com.dallatix.updater.misc.UpdateInfo;
import com.dallatix.updater.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

/**
 * Asks the update server for the updates of this device, keeps them in State and broadcasts
 * UPDATE_CHECK_FINISHED with the number of updates newer than the installed build, -1 when the check failed.
 */
public class UpdateCheckService extends Service
{
    private static final String TAG = "UpdateCheckService";
    /**
     * Non-null while a check runs. It is volatile because the main thread writes it and the check
     * thread reads it.
     */
    private volatile Thread mCheck;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancelling does not interrupt the thread: the connection runs on until it returns or
        // fails, and only its result is dropped.
        if ("com.dallatix.updater.action.CANCEL_CHECK".equals(intent.getAction()))
        {
            mCheck = null;
            stopSelf();
        } else if (mCheck == null)
        {
            // A start that arrives while a check runs is ignored. The thread passes itself so
            // check can later compare it with mCheck.
            mCheck = new Thread()
            {
                @Override
                public void run()
                {
                    check(this);
                }
            };
            mCheck.start();
        }
        return START_NOT_STICKY;
    }

    private void check(Thread self)
    {
        // Read once per check, so a type changed during a check applies only from the next one.
        int type = PreferenceManager.getDefaultSharedPreferences(this)
                .getInt(Constants.UPDATE_TYPE_PREF, Constants.UPDATE_TYPE_RELEASE);
        LinkedList<UpdateInfo> updates = new LinkedList<UpdateInfo>();
        int count = 0;
        try
        {
            // For example, device "abc" and type 0 add ?device=abc&type=0 to the configured URL.
            Uri uri = Uri.parse(getString(R.string.conf_update_server_url)).buildUpon()
                    .appendQueryParameter("device", SystemProperties.get(BuildConfig.DEVICE_PROP_KEY))
                    .appendQueryParameter("type", String.valueOf(type))
                    .build();
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            JSONArray answer;
            try
            {
                answer = new JSONArray(UpdateActivity.convertStreamToString(connection.getInputStream()));
            } finally
            {
                connection.disconnect();
            }
            long installedDate = Utils.getInstalledBuildDate(this);
            for (int i = 0; i < answer.length(); i++)
            {
                JSONObject update = answer.getJSONObject(i);
                // A missing required key throws JSONException and fails the whole check. Only
                // "changelog" is optional; optString writes an empty string when it is absent.
                UpdateInfo ui = new UpdateInfo(update.getString("name"), update.getString("filename"),
                        update.getString("url"), update.getString("md5"), update.getLong("size"),
                        update.getLong("date"), update.getString("incremental"));
                try (FileWriter writer = new FileWriter(ui.getChangeLogFile(this)))
                {
                    writer.write(update.optString("changelog"));
                }
                updates.add(ui);
                // Every listed update is kept, but only those built later than the installed build
                // are counted. An installed date of 1500 with listed dates 1000 and 2000 saves two
                // and reports 1.
                if (ui.getDate() > installedDate)
                {
                    count++;
                }
            }
        } catch (Exception e)
        {
            Log.e(TAG, "update check failed", e);
            // -1 marks failure; State is not written, so the list from the last good check stays
            // saved.
            count = -1;
        }
        // Another thread or null in mCheck means this check was cancelled or replaced, so its
        // result is dropped.
        if (mCheck != self)
        {
            return; // cancelled
        }
        if (count >= 0)
        {
            State.saveState(this, updates);
        }
        Intent finished = new Intent("com.dallatix.updater.action.UPDATE_CHECK_FINISHED");
        finished.putExtra("new_update_count", count);
        sendBroadcast(finished);
        mCheck = null;
        stopSelf();
    }
}
