/*
 * Drives the update screen. It checks for updates through UpdateCheckService, starts downloads by
 * broadcasting to DownloadReceiver, polls DownloadManager once a second for progress, and passes
 * finished or locally picked zip files to Utils to start the install. The integer mState, chosen
 * by refreshUi, sets both the button label and what onButtonClick does, moving between unknown,
 * new, downloading, downloaded and installed. mDownloadId, mDownloading, mUpdateInfo and
 * mCurrentDownload are shared by the lifecycle callbacks, the broadcast receiver and the polling
 * runnable, all on the main thread. mReceiver is registered in onStart and unregistered in onStop,
 * so check results and download start notices reach the screen only while it is started.
 */
package com.dallatix.updater;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallatix.updater.misc.Constants;
import com.dallatix.updater.misc.State;
import com.dallatix.updater.misc.UpdateInfo;
import com.dallatix.updater.receiver.DownloadReceiver;
import com.dallatix.updater.service.UpdateCheckService;
import com.dallatix.updater.utils.UpdateFilter;
import com.dallatix.updater.utils.Utils;
import com.dallatix.updater.utils.ZipFilePickerActivity;

import com.nononsenseapps.filepicker.FilePickerActivity;

import io.kimo.konamicode.KonamiCode;
import io.kimo.konamicode.KonamiCodeLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.LinkedList;

public class UpdateActivity extends AppCompatActivity
{
    /**
     * Extras read by checkForDownloadCompleted from the intent that starts or resumes this screen.
     * The install prompt appears only when the path is present and the id is non-negative.
     */
    public static final String EXTRA_FINISHED_DOWNLOAD_PATH = "download_path";
    public static final String EXTRA_FINISHED_DOWNLOAD_ID = "download_id";
    public static final String EXTRA_FINISHED_DOWNLOAD_INCREMENTAL_FOR = "download_incremental_for";
    /**
     * Screen states stored in mState. onButtonClick maps each state except STATE_INSTALLED to an
     * action, and setState maps each one except STATE_INSTALLED to a button label and title.
     */
    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_NEW = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_DOWNLOADED = 3;
    public static final int STATE_INSTALLED = 4;
    public static final String EXTRA_UPDATE_LIST_UPDATED = "update_list_updated";
    /**
     * File picker request codes. onActivityResult sends REQUEST_CODE_LOCAL picks straight to
     * Utils.triggerUpdate and sends REQUEST_CODE_SDCARD picks through the /sdcard/ path remapping.
     */
    private static final int REQUEST_CODE_LOCAL = 4919;
    private static final int REQUEST_CODE_SDCARD = 4920;
    private static String TAG = "UpdateActivity";
    /**
     * Absolute path of the external SD card, or null when none is found. It is refreshed in
     * onStart and handleIntent, decides whether the SD menu entry is shown, and tells whether a
     * picked file lies on the card.
     */
    private String SD_PATH = null;
    /**
     * Current screen state, written by setState; package visible.
     */
    int mState = STATE_UNKNOWN;

    /**
     * True while the apply-update dialog from onStartUpdate is open, so repeated button presses do
     * not stack dialogs.
     */
    private boolean mStartUpdateVisible = false;
    /**
     * True while a DownloadManager download is tracked. The polling runnable and onStartDownload
     * both check it before acting.
     */
    private boolean mDownloading = false;

    Button actionButton;
    TextView message;
    ProgressBar progressBar;
    private UpdateInfo mCurrentDownload;
    /**
     * DownloadManager id of the tracked download, or -1 when none. It is restored from preferences
     * in onStart and set from the DOWNLOAD_STARTED broadcast.
     */
    private long mDownloadId;
    private DownloadManager mDownloadManager;
    private SharedPreferences mPrefs;
    private ProgressDialog mProgressDialog;
    private BroadcastReceiver mMediaReceiver;
    /**
     * The update the screen shows. refreshUi sets it to the first saved update, and onStart sets
     * it to the one matching a still running download; it is null when there is none.
     */
    private UpdateInfo mUpdateInfo;

    /**
     * Polls DownloadManager for the tracked download and reposts itself every second until the
     * download fails. It returns without rescheduling when nothing is tracked or the views are not
     * bound, so polling only keeps going once mDownloadId holds a real id.
     */
    private Runnable mUpdateProgress = new Runnable()
    {
        @Override
        public void run()
        {
            if (!mDownloading || mDownloadId < 0)
            {
                return;
            }
            if (progressBar == null)
            {
                return;
            }
            if (actionButton == null)
            {
                return;
            }
            actionButton.setEnabled(true);

            // A missing row is treated as a failure, which also keeps the RUNNING and PAUSED
            // branch from reading a null cursor.
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(mDownloadId);
            Cursor c = mDownloadManager.query(q);
            int status;
            if (c != null && c.moveToFirst())
            {
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            } else
            {
                status = DownloadManager.STATUS_FAILED;
            }

            progressBar.setVisibility(View.VISIBLE);

            switch (status)
            {
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_PAUSED:
                    int soFar = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    int total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                    // A total of -1 means the size is not yet known, so the bar spins instead of
                    // showing a fraction. For example, 52428800 of 209715200 bytes fills a quarter
                    // of the bar.
                    if (total < 0)
                    {
                        progressBar.setIndeterminate(true);
                    } else
                    {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(total);
                        progressBar.setProgress(soFar);
                    }
                    break;
                // On success polling stops, tracking is reset, and onStart runs again so the saved
                // state is reloaded and the layout is redrawn for the finished file.
                case DownloadManager.STATUS_SUCCESSFUL:
                    mUpdateHandler.removeCallbacks(mUpdateProgress);
                    resetDownloadState();
                    onStart();
                    break;
                // A failed download clears the tracked id. Because the status is FAILED, the
                // runnable is not reposted below.
                case DownloadManager.STATUS_FAILED:
                    resetDownloadState();
                    break;
                case DownloadManager.STATUS_PENDING:
                    progressBar.setIndeterminate(true);
                    break;
            }
            if (c != null)
            {
                c.close();
            }
            if (status != DownloadManager.STATUS_FAILED)
            {
                mUpdateHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Created during activity construction on the main thread, so the polling runnable runs on the
     * UI thread and can touch the views directly.
     */
    private Handler mUpdateHandler = new Handler();
    /**
     * Receives check results from UpdateCheckService and notices that a download has started. It
     * is registered only between onStart and onStop.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dallatix.updater.action.DOWNLOAD_STARTED".equals(action))
            {
                // The id arrives only after DownloadReceiver has enqueued the download, and this
                // is the first point at which polling can find a row.
                mDownloadId = intent.getLongExtra("extra_download_id", -1);
                mUpdateHandler.post(mUpdateProgress);
            } else if ("com.dallatix.updater.action.UPDATE_CHECK_FINISHED".equals(action))
            {
                // A null dialog means no check started from this screen is pending. The toast and
                // the last-check time are then skipped, but the layout is still refreshed from
                // saved state.
                if (mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    progressBar.setVisibility(View.GONE);

                    // -1 signals a failed check and is also the default when the extra is missing.
                    // Only a non-negative count stores the check time that showLastCheckTime
                    // displays.
                    int count = intent.getIntExtra("new_update_count", -1);
                    if (count < 0)
                    {
                        Toast.makeText(UpdateActivity.this, R.string.update_check_failed, Toast.LENGTH_LONG).show();
                    } else
                    {
                        mPrefs.edit().putLong(Constants.LAST_UPDATE_CHECK_PREF, System.currentTimeMillis()).apply();
                        if (count == 0)
                        {
                            Toast.makeText(UpdateActivity.this, R.string.no_updates_found, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                updateLayout();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_toolbar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false); // the title shows in toolbar_title

        // Entering the Konami code switches the update channel preference to beta. onCreate writes
        // release on every creation, so the switch lasts only until the activity is created again.
        new KonamiCode.Installer(this).on(this).callback(new KonamiCodeLayout.Callback()
        {
            @Override
            public void onFinish()
            {
                Toast.makeText(UpdateActivity.this, "Switching to Beta channel. Please check again", Toast.LENGTH_SHORT).show();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UpdateActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(Constants.UPDATE_TYPE_PREF, Constants.UPDATE_TYPE_BETA);
                editor.apply();
            }
        }).install();

        message = findViewById(R.id.text_message);
        progressBar = findViewById(R.id.progressBar);
        actionButton = findViewById(R.id.button_action);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        progressBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.INVISIBLE);

        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mPrefs.edit().putInt(Constants.UPDATE_TYPE_PREF, Constants.UPDATE_TYPE_RELEASE).apply();

        // Logs the identity that shell commands run under; getUsbPath and onClearCacheClick also
        // go through Utils.runShellCommand.
        Log.i(TAG, "shell id: "+ Utils.runShellCommand("id"));

        IntentFilter filter=new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
        // Only logs media mounts and USB accessory attachments. It is registered here and
        // unregistered in onDestroy, matching the activity's create and destroy pair.
        mMediaReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive: "+ intent.getAction());
            }
        };
        registerReceiver(mMediaReceiver, filter);

        // Handles an INSTALL_LOCAL_UPDATE intent that created the activity; later ones arrive
        // through onNewIntent.
        handleIntent(getIntent());

        // Self-test that logs each requested permission the package has not been granted. Any
        // exception is only printed and never stops startup.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            //---get the permissions---
            if (info.requestedPermissions != null) {
                boolean allgranted = true;
                for (String p: info.requestedPermissions) {
                    if (getPackageManager().checkPermission(p, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
                        Log.w("Self-Test", "Permission "+ p +" has state PERMISSION_DENIED");
                        allgranted = false;
                    }
                }
                if (allgranted) {
                    Log.i("Self-Test", "All permissions granted");
                }
                else {
                    Log.w("Self-Test", "NOT all permissions granted");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs df and returns the text before the first space of the first line that starts with
     * /mnt/media_rw/. For example, the line /mnt/media_rw/ABCD 7.5G 1.2G gives /mnt/media_rw/ABCD.
     * Returns null when no such line exists. It spawns a shell on every call, including each time
     * the options menu is prepared.
     */
    public static String getUsbPath() {
        String res = Utils.runShellCommand("df");

        String[] lines = res.split("\n");
        for (String str : lines) {
            str = str.trim();
            if (TextUtils.isEmpty(str)) {
                continue;
            }

            if ( str.startsWith("/mnt/media_rw/")) {
                return str.substring(0, str.indexOf(" "));
            }
        }
        return null;
    }


    /**
     * To convert the InputStream to String we use the
     * BufferedReader.readLine() method. We iterate until the BufferedReader
     * return null which means there's no more data to read. Each line will
     * appended to a StringBuilder and returned as String.
     *
     * @param is
     *            InputStream
     * @return The Contents of an InputStream as a String.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Each line gets a newline appended, so a non-empty result always ends with one, and
            // CRLF line endings become plain LF.
            sb.append(line + "\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Reads the whole file as text through convertStreamToString. The reader has already closed
     * the stream by the time fin.close runs.
     */
    public static String getStringFromFile(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

    /**
     * Installs the zip named by the file extra of an INSTALL_LOCAL_UPDATE intent and ignores other
     * actions. A file under the external SD card path goes to recovery by its name under /sdcard/,
     * so /storage/ext/u.zip becomes /sdcard/u.zip. Any other file goes to Utils.triggerUpdate.
     */
    private void handleIntent(Intent intent)
    {
        if (intent == null) return;
        Log.i(TAG, "handleIntent: action="+ intent.getAction());
        if ("com.dallatix.updater.action.INSTALL_LOCAL_UPDATE".equals(intent.getAction()))
        {
            String filePath = intent.getStringExtra("file");
            File file = new File(filePath);
            Log.i(TAG, "handleIntent: try to install "+ file.getAbsolutePath());

            if (!file.exists()) {
                Log.e(TAG, "handleIntent: "+ intent.getAction() + ": "+ file.getAbsolutePath() + " doesn't exist");
                return;
            }
            File extSd = Utils.getExternalSdCardDir(getApplicationContext());
            // Recomputed here because handleIntent can run from onCreate before onStart has filled
            // in SD_PATH.
            SD_PATH = (extSd == null) ? null : extSd.getAbsolutePath();
            if (!TextUtils.isEmpty(SD_PATH) && file.getAbsolutePath().startsWith(SD_PATH)) {
                File fileOnSDcard = new File("/sdcard/", file.getName());
                Log.i(TAG, "handleIntent: the path indicates a ext. sdcard so we'll install from "+
                        fileOnSDcard.getAbsolutePath());
                try {
                    Utils.triggerUpdateRecovery(this, fileOnSDcard.getPath(), false, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.install_failed, Toast.LENGTH_LONG).show();
                }
            } else {
                Log.i(TAG, "handleIntent: the path indicates int. storage so we'll move the file to /data/fota/");
                Utils.triggerUpdate(this, file, null);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // setIntent keeps getIntent current, so the next onStart can still see the
        // finished-download extras of the new intent.
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        setTitle(getString(R.string.system_up_to_date));

        //check last update check time etc.
        showLastCheckTime();

        File extSd = Utils.getExternalSdCardDir(getApplicationContext());
        SD_PATH = (extSd == null) ? null : extSd.getAbsolutePath();
        // The id of a download started earlier is kept in preferences, so reopening the screen
        // resumes tracking it.
        mDownloadId = mPrefs.getLong(Constants.DOWNLOAD_ID, -1);
        if (mDownloadId >= 0)
        {
            Cursor c = mDownloadManager.query(new DownloadManager.Query().setFilterById(mDownloadId));
            if (c != null && c.moveToFirst())
            {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                Uri uri = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)));
                // Only a download that is still pending, running or paused is matched back to its
                // saved UpdateInfo, by comparing its URI with each saved download URL. A finished
                // or failed download leaves mUpdateInfo and mCurrentDownload unchanged.
                switch (status)
                {
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                    case DownloadManager.STATUS_PAUSED:
                        LinkedList<UpdateInfo> updateInfos = State.loadState(this);
                        for (final UpdateInfo ui : updateInfos)
                        {
                            if (ui.getDownloadUrl().equals(uri.toString()))
                            {
                                mCurrentDownload = ui;
                                mUpdateInfo = ui;
                                break;
                            }
                        }
                }
                // Set for any row found, whatever its status, unless the reset below clears it. A
                // finished or failed download is then handled by the first run of mUpdateProgress.
                mDownloading = true;
            } else
            {
                Toast.makeText(this, R.string.download_not_found, Toast.LENGTH_LONG).show();
            }
            if (c != null)
            {
                c.close();
            }
        }

        // Without a matching update there is nothing to show progress for, so tracking is cleared
        // before the layout is chosen.
        if (mDownloadId < 0 || mUpdateInfo == null)
        {
            resetDownloadState();
        }
        updateLayout();

        // Registered after updateLayout, so check results or start notices broadcast before this
        // point are not received by this instance.
        IntentFilter filter = new IntentFilter("com.dallatix.updater.action.UPDATE_CHECK_FINISHED");
        filter.addAction("com.dallatix.updater.action.DOWNLOAD_STARTED");
        registerReceiver(mReceiver, filter);

        // Offer to install an update whose download has just finished
        checkForDownloadCompleted(getIntent());
        // Clearing the intent means the finished-download prompt is offered once, not on every
        // return to the screen.
        setIntent(null);

        ((TextView) findViewById(R.id.text_version)).setText(getString(R.string.current_version, Utils.getIncremental()));


        // Starts polling; the runnable returns at once if no download is tracked.
        mUpdateHandler.post(mUpdateProgress);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        ((TextView)findViewById(R.id.toolbar_title)).setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Both local-install entries are shown first and then hidden again when no SD card path or
        // USB mount is found, so the menu follows media changes each time it is prepared.
        menu.findItem(R.id.action_local_sd_update).setVisible(true);
        menu.findItem(R.id.action_local_usb_update).setVisible(true);

        if (TextUtils.isEmpty(SD_PATH))
        {
            menu.findItem(R.id.action_local_sd_update).setVisible(false);
        }
        if (TextUtils.isEmpty(getUsbPath()))
        {
            menu.findItem(R.id.action_local_usb_update).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_local_sd_update:
                onInstallSdClick(null);
                return true;
            case R.id.action_local_usb_update:
                onInstallUsbClick(null);
                return true;
            case R.id.action_local_update:
                onInstallClick(null);
                return true;
            case R.id.action_about:
                onAboutClick(null);
                return true;
            case R.id.action_clear_cache:
                onClearCacheClick(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The button's meaning follows mState. STATE_INSTALLED has no case, so the button does nothing
     * in that state.
     */
    public void onButtonClick(View view)
    {
        switch (mState)
        {
            case STATE_DOWNLOADING:
                onStopDownload();
                break;
            case STATE_DOWNLOADED:
                onStartUpdate();
                break;
            case STATE_NEW:
                onStartDownload();
                break;
            case STATE_UNKNOWN:
                checkForUpdates();
                break;
        }
    }

    /**
     * Deletes every entry directly inside three folders: the local OTA path, the update download
     * folder and the app cache. Each size is read before its delete, so the toast reports what was
     * found rather than what was actually removed. For example, two files of 1 MB and 3 MB report
     * 2 files and 4 MB. Entries in the OTA folder are also removed with a shell rm.
     */
    public void onClearCacheClick(View view)
    {
        File dir;
        long total = 0;
        int files = 0;
        dir = new File(BuildConfig.LOCAL_OTA_PATH);
        File[] allFiles = dir.listFiles();
        if (allFiles != null) {
            for (File f: allFiles) {
                files++;
                total += f.length();
                boolean s = f.delete();
                Utils.runShellCommand("rm " + f);
                Log.i(TAG, "ls "+ dir.getAbsolutePath()+": "+f.getAbsolutePath()+" - "+f.length() + " > "+ s);
            }
        }
        File updateFolder = Utils.makeUpdateFolder(this);
        allFiles = updateFolder.listFiles();
        if (allFiles != null) {
            for (File f: allFiles) {
                files++;
                total += f.length();
                boolean s = f.delete();
                Log.i(TAG, "ls "+ updateFolder.getAbsolutePath()+": "+f.getAbsolutePath()+" - "+f.length() + " > "+ s);
            }
        }
        File cacheDirectory=getCacheDir();
        allFiles = cacheDirectory.listFiles();
        if (allFiles != null) {
            for (File f: allFiles) {
                files++;
                total += f.length();
                boolean s = f.delete();
                Log.i(TAG, "ls "+ cacheDirectory.getAbsolutePath()+": "+f.getAbsolutePath()+" - "+f.length() + " > "+ s);
            }
        }

        Toast.makeText(this, String.format(getString(R.string.clean_cache_toast),
                getResources().getQuantityString(R.plurals.files, files, files),
                Utils.humanReadableByteCount(total, true)), Toast.LENGTH_LONG).show();

        // The downloaded files are gone, so the screen returns to the check-for-updates state.
        setState(STATE_UNKNOWN);
    }

    /**
     * Copies the recovery logs and the command file to osupdater/logs on external storage and
     * records for each file whether the copy succeeded. It then scans the folder so the copies
     * show over MTP.
     */
    public void onLogExportClick(View view) {
        File log, kmsg;
        log = new File("/cache/recovery/last_log");
        kmsg = new File("/cache/recovery/last_kmsg");
        Log.i(TAG, log.getPath() + ": "+ log.exists() + "," + log.canRead() + "\n"+
                kmsg.getPath() + ": "+ kmsg.exists() + "," + kmsg.canRead() + "\n" +
                Utils.COMMAND_FILE.getPath() + ": "+ Utils.COMMAND_FILE.exists() + ","+Utils.COMMAND_FILE.canRead());

        File logDir = new File(Environment.getExternalStorageDirectory(), "osupdater/logs");
        logDir.mkdirs();

        File[] files = { log, kmsg, Utils.COMMAND_FILE };

        StringBuilder report = new StringBuilder();
        report.append("Export log files:\n");

        for (File file : files) {
            try {
                Utils.copy(file, new File(logDir, file.getName()));
                report.append(" - ").append(file.getName()).append(" copied");
            } catch (IOException e) {
                report.append(" - ").append(file.getName()).append(" NOT copied");
            }
            report.append("\n");
        }

        scanFiles(logDir);

        Toast.makeText(this, report.toString(), Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the media scanner to make the given folder and the files below it visible over MTP
     */
    private void scanFiles(File file){
        try {
            ArrayList<String> filesToAddToMTP = recursiveAddFiles(file);

            MediaScannerConnection.scanFile(
                    getApplicationContext(),
                    filesToAddToMTP.toArray(new String[filesToAddToMTP.size()]),
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            Log.i("MTP", "onScanCompleted: "+ s);
                        }
                    });
        } catch (IOException e) {
            Log.e("MTP", "scanFiles failed", e);
        }
    }

    /**
     * Returns the folder itself, every file under it, and every subfolder. A subfolder holding a
     * .nomedia file is listed but not searched. Recursion uses the canonical path, so paths below
     * the first level come back resolved.
     */
    private ArrayList<String> recursiveAddFiles(File dir) throws IOException {
        ArrayList<String> filesToAddToMTP = new ArrayList<>();
        filesToAddToMTP.add(dir.toString());

        File[] files = dir.listFiles();
        if (files == null) return filesToAddToMTP;

        for (File file : files) {
            if (file.isDirectory() && !(new File(file, ".nomedia").exists())) {
                filesToAddToMTP.addAll(recursiveAddFiles(file.getCanonicalFile()));
            } else {
                filesToAddToMTP.add(file.toString());
            }
        }
        return filesToAddToMTP;
    }

    public void onAboutClick(View view)
    {
        // Shows the version name, application id and git hash taken from BuildConfig.
        new AlertDialog.Builder(this)
                .setTitle("About Handheld OTA")
                .setMessage(String.format("Version: %s\n\nPackage: %s\n\nBuild: %s\n\n ",
                        BuildConfig.VERSION_NAME, BuildConfig.APPLICATION_ID, BuildConfig.GIT_HASH))
                .setPositiveButton(R.string.dialog_ok, null)
                .show();
    }

    public void onInstallClick(View view)
    {
        installFromFilePicker(Environment.getExternalStorageDirectory().getPath(), REQUEST_CODE_LOCAL);
    }

    public void onInstallSdClick(View view)
    {
        installFromFilePicker(SD_PATH, REQUEST_CODE_SDCARD);
    }

    public void onInstallUsbClick(View view)
    {
        // USB picks use REQUEST_CODE_LOCAL, so they install through Utils.triggerUpdate rather
        // than through the SD card remapping.
        installFromFilePicker(getUsbPath(), REQUEST_CODE_LOCAL);
    }

    /**
     * Shows a warning first and opens the zip picker only if the user continues. The picker starts
     * in startPath with single-file, single-click selection and no folder creation, and its result
     * returns to onActivityResult under requestCode.
     */
    public void installFromFilePicker(final String startPath, final int requestCode)
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_local_title)
                .setMessage(R.string.update_local_warning)
                .setPositiveButton(R.string.update_local_continue, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(UpdateActivity.this, ZipFilePickerActivity.class);
                        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
                        intent.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
                        intent.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);
                        intent.putExtra(FilePickerActivity.EXTRA_SINGLE_CLICK, true);
                        intent.putExtra(FilePickerActivity.EXTRA_START_PATH, startPath);
                        startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Both branches act only on RESULT_OK. A local pick asks for confirmation and then passes
        // the file to Utils.triggerUpdate with no UpdateInfo. An SD card pick is accepted only
        // under SD_PATH and goes to recovery by name under /sdcard/, without a confirmation
        // dialog.
        if (requestCode == REQUEST_CODE_LOCAL && resultCode == RESULT_OK)
        {
            Uri uri = data.getData();
            final File localUpdate = new File(uri.getPath());
            final String message = getString(R.string.apply_update_dialog_text, localUpdate.getName());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.apply_update_dialog_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Utils.triggerUpdate(UpdateActivity.this, localUpdate, null);
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        } else if (requestCode == REQUEST_CODE_SDCARD && resultCode == RESULT_OK)
        {
            Uri uri = data.getData();
            final File localUpdate = new File(uri.getPath());
            if (localUpdate.getAbsolutePath().startsWith(SD_PATH)) {
                File fileOnSDcard = new File("/sdcard/", localUpdate.getName());
                try
                {
                    Utils.triggerUpdateRecovery(this, fileOnSDcard.getPath(), false, true);
                } catch (IOException e)
                {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.install_failed, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "Unable to install this file. Make sure to pick a file from the sdcard!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void checkForUpdates()
    {
        // mProgressDialog doubles as the pending-check flag: a non-null dialog means a check is
        // running, so repeated taps do nothing. Cancelling the dialog tells UpdateCheckService to
        // stop and clears the flag, which also makes mReceiver ignore the late result.
        if (mProgressDialog != null)
        {
            return;
        }

        if (!Utils.isOnline(this))
        {
            Toast.makeText(this, R.string.data_connection_required, Toast.LENGTH_SHORT).show();
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.checking_for_updates);
        mProgressDialog.setMessage(getString(R.string.checking_for_updates));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                Intent cancelIntent = new Intent(UpdateActivity.this, UpdateCheckService.class);
                cancelIntent.setAction("com.dallatix.updater.action.CANCEL_CHECK");
                startService(cancelIntent);
                mProgressDialog = null;
            }
        });
        Intent intent = new Intent(this, UpdateCheckService.class);
        intent.setAction("com.dallatix.updater.action.CHECK");
        startService(intent);
        mProgressDialog.show();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the screen from saved state and the download folder. A saved update whose file name
     * is already present in the folder, as listed through UpdateFilter(".zip"), has its download
     * URL cleared in memory, and refreshUi then reads it as downloaded.
     */
    private void updateLayout()
    {
        LinkedList<String> existing = new LinkedList<String>();

        File updateFolder = Utils.makeUpdateFolder(this);
        File[] files = updateFolder.listFiles(new UpdateFilter(".zip"));
        if (updateFolder.exists() && updateFolder.isDirectory() && files != null)
        {
            for (File file : files)
            {
                if (file.isFile())
                {
                    existing.add(file.getName());
                }
            }
        }

        Utils.cancelNotification(this);

        final LinkedList<UpdateInfo> updates = State.loadState(this);
        LinkedList<UpdateInfo> availableUpdates = new LinkedList<UpdateInfo>();
        for (UpdateInfo ui : updates){
            if (existing.contains(ui.getFileName())) {
                ui.setDownloadUrl(null);
            }
            availableUpdates.add(ui);
        }

        refreshUi(availableUpdates);

        // On a background thread, deletes cached changelog files whose names do not start with the
        // file name of any saved update, so changelogs of known updates are kept.
        new Thread()
        {
            @Override
            public void run()
            {
                // Cleanup old changelog files
                File cacheDir = getCacheDir();
                File[] cleanupFiles = cacheDir.listFiles(new UpdateFilter(".changelog"));
                if (cleanupFiles == null)
                {
                    return;
                }
                for (File changelog : cleanupFiles)
                {
                    boolean found = false;
                    for (UpdateInfo ui : updates)
                    {
                        if (changelog.getName().startsWith(ui.getFileName()))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        changelog.delete();
                    }
                }
            }
        }.start();
    }

    /**
     * Looks only at the first update, and the checks run in order: the update being downloaded,
     * then a build date equal to the installed one, then a download URL that is still set, and
     * otherwise a file already downloaded. So an installed build shows as installed even if its
     * zip is still present.
     */
    private void refreshUi(LinkedList<UpdateInfo> availableUpdates)
    {
        if (availableUpdates.size() < 1)
        {
            setState(STATE_UNKNOWN);
        } else
        {
            mUpdateInfo = availableUpdates.get(0);
            if (mUpdateInfo == null)
                return;
            if (mCurrentDownload != null && mUpdateInfo.getFileName().equals(mCurrentDownload.getFileName()))
            {
                setState(STATE_DOWNLOADING);
            } else if (mUpdateInfo.getDate() == Utils.getInstalledBuildDate(this))
            {
                setState(STATE_INSTALLED);
            } else if (mUpdateInfo.getDownloadUrl() != null)
            {
                setState(STATE_NEW);
            } else
            {
                setState(STATE_DOWNLOADED);
            }
        }
    }

    /**
     * Refuses when offline, when a download is already tracked, or when the update is larger than
     * the usable space in the update folder. The download itself is started by DownloadReceiver.
     * The button stays disabled until mUpdateProgress, restarted by the DOWNLOAD_STARTED
     * broadcast, enables it again.
     */
    public void onStartDownload()
    {
        final Context context = this;
        if (!Utils.isOnline(context))
        {
            Toast.makeText(context, R.string.data_connection_required, Toast.LENGTH_SHORT).show();
            return;
        }
        if (mDownloading)
        {
            Toast.makeText(context, R.string.download_already_running, Toast.LENGTH_LONG).show();
            return;
        }
        long available = Utils.makeUpdateFolder(context).getUsableSpace();
        if (mUpdateInfo.getFilesize() > available)
        {
            Toast.makeText(context, R.string.download_not_enough_space, Toast.LENGTH_LONG).show();
            return;
        }

        setState(STATE_DOWNLOADING);
        progressBar.setIndeterminate(true);
        actionButton.setEnabled(false);

        mDownloading = true;

        Log.v(TAG, "Start DownloadReceiver for " + mUpdateInfo.getFileName());
        Intent intent = new Intent(UpdateActivity.this, DownloadReceiver.class);
        intent.setAction("com.dallatix.updater.action.START_DOWNLOAD");
        intent.putExtra("update_info", (Parcelable) mUpdateInfo);
        sendBroadcast(intent);

        // mDownloading is now true, but mDownloadId is normally still -1 until DOWNLOAD_STARTED
        // supplies it, so this post then returns at once.
        mUpdateHandler.post(mUpdateProgress);
    }

    /**
     * Prompts to install the current UpdateInfo's file from the update folder. mStartUpdateVisible
     * stops a second prompt from opening, and only Cancel clears it.
     */
    public void onStartUpdate()
    {
        setState(STATE_DOWNLOADED);

        final UpdateInfo ui = getUpdateInfo();

        if (mStartUpdateVisible) return;

        mStartUpdateVisible = true;
        String msg = getString(R.string.apply_update_dialog_text, ui.getName());
        new AlertDialog.Builder(this)
                .setTitle(R.string.apply_update_dialog_title)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        File file = new File(Utils.makeUpdateFolder(UpdateActivity.this), ui.getFileName());
                        Utils.triggerUpdate(UpdateActivity.this, file, ui);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mStartUpdateVisible = false;
                        setState(STATE_DOWNLOADED);
                    }
                }).show();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Stops polling and unregisters mReceiver to balance onStart. Cancelling a pending check
        // dialog also runs its cancel listener, which tells the service to stop.
        mUpdateHandler.removeCallbacks(mUpdateProgress);
        unregisterReceiver(mReceiver);
        if (mProgressDialog != null)
        {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(mMediaReceiver);
        super.onDestroy();
    }

    private UpdateInfo getUpdateInfo()
    {
        return mUpdateInfo;
    }

    /**
     * When no download is really tracked, the button just falls back to the new-update state.
     * Otherwise, after confirmation, the download is removed from DownloadManager, polling stops,
     * and the DOWNLOAD_ID and DOWNLOAD_MD5 preferences are dropped so onStart will not resume it.
     */
    public void onStopDownload()
    {
        if (!mDownloading || mUpdateInfo == null || mDownloadId < 0)
        {
            setState(STATE_NEW);
            resetDownloadState();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_download_cancelation_dialog_title)
                .setMessage(R.string.confirm_download_cancelation_dialog_message)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        setState(STATE_NEW);
                        mDownloadManager.remove(mDownloadId);
                        mUpdateHandler.removeCallbacks(mUpdateProgress);
                        resetDownloadState();
                        mPrefs.edit()
                                .remove(Constants.DOWNLOAD_ID)
                                .remove(Constants.DOWNLOAD_MD5)
                                .apply();

                        Toast.makeText(UpdateActivity.this, R.string.download_cancelled, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null).show();
    }

    /**
     * Clears tracking and hides the progress bar. The state falls back to new only when an update
     * is known; otherwise mState is left for the caller to set.
     */
    private void resetDownloadState()
    {
        mDownloadId = -1;
        mDownloading = false;
        progressBar.setVisibility(View.GONE);

        if (mUpdateInfo != null)
        {
            setState(STATE_NEW);
        }
    }

    /**
     * STATE_INSTALLED has no case, so only mState changes and the button text, title and message
     * keep their previous values.
     */
    public void setState(int state)
    {
        mState = state;
        switch (mState)
        {
            case STATE_DOWNLOADED:
                actionButton.setText(R.string.reboot_and_update);
                setTitle(R.string.ready_to_install);
                showChangeLog();
                break;
            case STATE_DOWNLOADING:
                actionButton.setText(R.string.cancel_download);
                setTitle(R.string.downloading_update);
                progressBar.setVisibility(View.VISIBLE);
                showChangeLog();
                break;
            case STATE_UNKNOWN:
                actionButton.setText(R.string.check_for_updates);
                setTitle(R.string.system_up_to_date);
                showLastCheckTime();
                break;
            case STATE_NEW:
                actionButton.setText(R.string.download_updates);
                setTitle(R.string.new_update_available_title);
                showChangeLog();
                break;
        }
    }

    /**
     * Fills the message with the incremental, size and changelog text of mUpdateInfo, which must
     * be non-null. If the changelog file cannot be read, the message keeps its old text.
     */
    public void showChangeLog()
    {
        File changelog = mUpdateInfo.getChangeLogFile(this);
        try
        {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(changelog)));
            String line;
            StringBuilder contents = new StringBuilder();
            while ((line = br.readLine()) != null)
            {
                contents.append(line).append("\n");
            }
            br.close();

            message.setText(getString(R.string.new_update_body,
                    mUpdateInfo.getIncremental(),
                    Utils.humanReadableByteCount(mUpdateInfo.getFilesize(), true),
                    contents.toString()));
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void showLastCheckTime() {
        // A stored time of 0 means no check has been recorded. Otherwise formatSameDayTime shows
        // only the time for a check made today and the date for an older one.
        long lastCheck = mPrefs.getLong(Constants.LAST_UPDATE_CHECK_PREF, 0);
        if (lastCheck == 0) {
            message.setText(getString(R.string.last_update_check, getString(R.string.last_update_check_never)));
        }
        else {
            long now = System.currentTimeMillis();
            message.setText(getString(R.string.last_update_check,
                    DateUtils.formatSameDayTime(lastCheck, now, DateFormat.LONG, DateFormat.SHORT)));
        }
    }

    /**
     * Runs only for an intent carrying a non-negative download id and a path. The path is not used
     * further, since onStartUpdate installs mUpdateInfo's file from the update folder.
     */
    private void checkForDownloadCompleted(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        long downloadId = intent.getLongExtra(EXTRA_FINISHED_DOWNLOAD_ID, -1);
        if (downloadId < 0)
        {
            return;
        }

        String downloadPath = intent.getStringExtra(EXTRA_FINISHED_DOWNLOAD_PATH);
        if (downloadPath == null)
        {
            return;
        }

        resetDownloadState();
        setState(STATE_DOWNLOADED);
        onStartUpdate();
    }
}
