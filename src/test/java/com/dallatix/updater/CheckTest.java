/*
 * Robolectric tests of the update check as seen from the activity. They cover a served list with
 * two updates, an empty or unreachable server, an offline device, cancelling the progress dialog,
 * and a swipe sequence after which the check finds an update in folder "2". Updates are served
 * from DEVICE's folders below the local server's root.
 */
package com.dallatix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.view.MotionEvent;

import com.dallatix.updater.misc.State;
import com.dallatix.updater.service.UpdateCheckService;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

public class CheckTest extends UpdaterTestBase
{
    /**
     * The same device property the service sends as its device query parameter.
     */
    static final String DEVICE = SystemProperties.get(BuildConfig.DEVICE_PROP_KEY);

    @Test
    public void checkShowsTheNewestUpdateWithItsChangelog() throws Exception
    {
        File folder = startServer(temp.getRoot());
        updateZip(new File(folder, DEVICE + "/0"), "old.zip", 1000, "Old fixes");
        updateZip(new File(folder, DEVICE + "/0"), "new.zip", 2000, "New fixes");
        launch();
        checkForUpdates();
        assertEquals("New update available", text(R.id.toolbar_title));
        assertEquals("Download update", text(R.id.button_action));
        assertTrue(text(R.id.text_message).contains("New fixes"));
        // Both listed updates are saved, not only the newer one that is shown.
        assertEquals(2, State.loadState(app()).size());
    }

    @Test
    public void checkWithoutAnswerToastsWhy() throws Exception
    {
        launch();
        startServer(temp.getRoot());
        checkForUpdates();
        assertEquals("No updates found", ShadowToast.getTextOfLatestToast());

        server.stop(0);
        server = null;
        checkForUpdates();
        assertEquals("Update check failed", ShadowToast.getTextOfLatestToast());
        assertEquals("System up to date", text(R.id.toolbar_title));

        // With no active network, Utils.isOnline is false, so the button shows a toast instead of
        // starting a check.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onButtonClick(activity.actionButton);
        assertEquals("Data connection required", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheDialogStopsTheCheck() throws Exception
    {
        launch();
        // A socket that accepts connections but never answers keeps the check thread waiting in
        // its read, so the cancel arrives while the check still runs.
        try (ServerSocket silentServer = new ServerSocket(port()))
        {
            activity.onButtonClick(activity.actionButton);
            UpdateCheckService service = runStartedService();
            dialog().cancel();
            idle();
            Intent cancel = shadowOf(app()).getNextStartedService();
            assertEquals("com.dallatix.updater.action.CANCEL_CHECK", cancel.getAction());
            // Delivered by hand, because Robolectric only records the service start.
            service.onStartCommand(cancel, 0, 2);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
        // Closing the socket makes the waiting read fail, and the pause gives the thread time to
        // end. Because the check was cancelled, it must not broadcast UPDATE_CHECK_FINISHED.
        Thread.sleep(500);
        idle();
        for (Intent broadcast : shadowOf(app()).getBroadcastIntents())
        {
            assertFalse(broadcast.getAction().endsWith("UPDATE_CHECK_FINISHED"));
        }
    }

    @Test
    public void konamiCodeSwitchesTheNextCheckToBeta() throws Exception
    {
        File folder = startServer(temp.getRoot());
        updateZip(new File(folder, DEVICE + "/2"), "beta.zip", 2000, "Beta fixes");
        launch();
        // Eight swipes of 99 pixels from (160, 200): up, up, down, down, left, right, left, right.
        // A negative y moves up the screen.
        for (float[] swipe : new float[][]{{0, -99}, {0, -99}, {0, 99}, {0, 99}, {-99, 0}, {99, 0}, {-99, 0}, {99, 0}})
        {
            long time = SystemClock.uptimeMillis();
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 160, 200, 0));
            activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 160 + swipe[0], 200 + swipe[1], 0));
        }
        checkForUpdates();
        assertEquals("New update available", text(R.id.toolbar_title));
        assertTrue(text(R.id.text_message).contains("Beta fixes"));
    }
}
