/*
 * Robolectric tests of the download flow: enqueueing through DownloadReceiver, following a running
 * download across a relaunch, cancelling it, and finishing it with the right or wrong content.
 * finishDownload acts as DownloadManager: it writes the destination file, marks the request
 * successful and sends the completion broadcast with the stored id.
 */
package com.dallatix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.dallatix.updater.misc.Constants;
import com.dallatix.updater.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DownloadTest extends UpdaterTestBase
{
    File served;
    long downloadId;

    /** A check finds one update and the user taps "download update". */
    void startDownload() throws Exception
    {
        served = updateZip(new File(startServer(temp.getRoot()), CheckTest.DEVICE + "/0"), "new.zip", 2000, "New fixes");
        launch();
        checkForUpdates();
        activity.onButtonClick(activity.actionButton);
        idle();
        // The id that DownloadReceiver stored; -1 would mean nothing was enqueued.
        downloadId = prefs().getLong(Constants.DOWNLOAD_ID, -1);
    }

    static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static DownloadManager downloadManager()
    {
        return (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /** What DownloadManager does when the download ends: the file in place, the status, the broadcast. */
    void finishDownload(byte[] content) throws Exception
    {
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloadManager()).getRequest(downloadId));
        // The destination is the ".partial" file that DownloadReceiver requested, so the content
        // lands where the MD5 check reads it.
        Files.write(new File(request.getDestination().getPath()).toPath(), content);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId));
        // The receiver hashes on a worker thread. Both the finished path and the mismatch path
        // post one notification, so waiting for it covers either outcome.
        waitFor(() -> shadowOf(notificationManager()).size() == 1);
    }

    static NotificationManager notificationManager()
    {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadIsEnqueuedAndFollowed() throws Exception
    {
        startDownload();
        assertTrue(shadowOf(shadowOf(downloadManager()).getRequest(downloadId)).getUri().toString()
                .endsWith("/" + CheckTest.DEVICE + "/0/new.zip"));
        assertEquals("Downloading update", text(R.id.toolbar_title));
        assertEquals("Cancel download", text(R.id.button_action));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

        // A relaunch while the download still runs must show the same downloading state.
        shadowOf(shadowOf(downloadManager()).getRequest(downloadId)).setStatus(DownloadManager.STATUS_RUNNING);
        launch();
        assertEquals("Downloading update", text(R.id.toolbar_title));
    }

    @Test
    public void cancelRemovesTheDownload() throws Exception
    {
        startDownload();
        activity.onButtonClick(activity.actionButton);
        // Confirms the cancel dialog. The request, the stored id and the button all return to
        // their state before the download.
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, shadowOf(downloadManager()).getRequestCount());
        assertFalse(prefs().contains(Constants.DOWNLOAD_ID));
        assertEquals("Download cancelled", ShadowToast.getTextOfLatestToast());
        assertEquals("Download update", text(R.id.button_action));
    }

    @Test
    public void finishedDownloadIsCheckedAndOffersTheInstall() throws Exception
    {
        startDownload();
        finishDownload(Files.readAllBytes(served.toPath()));
        // After a matching MD5, the bare file name exists in the update folder.
        assertTrue(new File(Utils.makeUpdateFolder(app()), "new.zip").isFile());
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);

        controller.pause().stop(); // the user is elsewhere and taps the notification
        // Feeds the notification's saved intent to the stopped activity, as a tap would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume(); // restart runs onStart
        idle();
        assertEquals("Install update", shadowOf(dialog()).getTitle());
        // The install dialog appears, and by then the download notice has been cleared.
        assertEquals(0, shadowOf(notificationManager()).size());
    }

    @Test
    public void downloadWithWrongMd5IsDeleted() throws Exception
    {
        startDownload();
        finishDownload("damaged".getBytes());
        // The bytes of "damaged" do not match the served MD5, so the partial file is deleted, the
        // folder is left empty and the id key is gone.
        assertEquals(0, Utils.makeUpdateFolder(app()).listFiles().length);
        assertFalse(prefs().contains(Constants.DOWNLOAD_ID));
    }
}
