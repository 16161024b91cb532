package com.dallatix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.dallatix.updater.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ScreenTest extends UpdaterTestBase
{
    @Test
    public void startShowsTitleLastCheckVersionButtonAndMenu()
    {
        launch();
        assertEquals("System up to date", text(R.id.toolbar_title));
        assertEquals("Last update check: never", text(R.id.text_message));
        assertEquals("Current version: " + Utils.getIncremental(), text(R.id.text_version));
        assertEquals("Check for updates", text(R.id.button_action));
        for (int id : new int[]{R.id.action_local_update, R.id.action_clear_cache, R.id.action_about})
        {
            assertTrue(menuItem(id).isVisible());
        }
        assertFalse(menuItem(R.id.action_local_sd_update).isVisible());
        assertFalse(menuItem(R.id.action_local_usb_update).isVisible());
    }

    @Test
    public void downloadedUpdateIsInstalledThroughRecovery() throws Exception
    {
        File served = updateZip(new File(startServer(temp.getRoot()), CheckTest.DEVICE + "/0"), "new.zip", 2000, "New fixes");
        Files.copy(served.toPath(), new File(Utils.makeUpdateFolder(app()), "new.zip").toPath());
        launch();
        checkForUpdates();
        assertEquals("Reboot and update", text(R.id.button_action));

        prepareRecovery();
        activity.onButtonClick(activity.actionButton);
        press(DialogInterface.BUTTON_POSITIVE);
        File installed = new File(BuildConfig.LOCAL_OTA_PATH, "new.zip");
        assertTrue(installed.delete());
        assertEquals("--update_package=" + installed.getPath() + "\n", recoveryCommand());
    }

    @Test
    public void installIntentInstallsAnExistingFileOnly() throws Exception
    {
        prepareRecovery();
        Intent intent = new Intent("com.dallatix.updater.action.INSTALL_LOCAL_UPDATE");
        launch(intent.putExtra("file", new File(temp.getRoot(), "missing.zip").getPath()));
        assertFalse(Utils.COMMAND_FILE.exists());

        File local = updateZip(temp.getRoot(), "local.zip", 2000, "");
        activity.onNewIntent(intent.putExtra("file", local.getPath()));
        assertTrue(new File(BuildConfig.LOCAL_OTA_PATH, "local.zip").delete());
        assertEquals("--update_package=" + BuildConfig.LOCAL_OTA_PATH + "local.zip\n", recoveryCommand());
    }

    @Test
    public void installIntentThatStartsTheScreenInstallsFromTheSdCard() throws Exception
    {
        prepareRecovery();
        File onCard = updateZip(insertSdCard(), "sd.zip", 2000, "");
        launch(new Intent("com.dallatix.updater.action.INSTALL_LOCAL_UPDATE").putExtra("file", onCard.getPath()));
        assertEquals("--update_package=/sdcard/sd.zip\n--wipe_cache\n", recoveryCommand());
    }

    @Test
    public void clearCacheDeletesAndCountsTheFiles() throws Exception
    {
        prepareRecovery();
        launch();
        File[] files = {new File(BuildConfig.LOCAL_OTA_PATH, "old.zip"),
                new File(Utils.makeUpdateFolder(app()), "old.zip"), new File(app().getCacheDir(), "old.changelog")};
        for (File file : files)
        {
            Files.write(file.toPath(), new byte[500]);
        }
        selectMenuItem(R.id.action_clear_cache);
        assertEquals("Deleted 3 files (1.5 kB)", ShadowToast.getTextOfLatestToast());
        for (File file : files)
        {
            assertFalse(file.exists());
        }
    }

    @Test
    public void recoveryLogsAreExported() throws Exception
    {
        prepareRecovery();
        File lastLog = new File(Utils.COMMAND_FILE.getParentFile(), "last_log");
        Files.write(lastLog.toPath(), "log".getBytes());
        launch();
        activity.onLogExportClick(null);
        assertTrue(lastLog.delete());
        assertEquals("Export log files:\n - last_log copied\n - last_kmsg NOT copied\n - command NOT copied\n",
                ShadowToast.getTextOfLatestToast());
        File exported = new File(Environment.getExternalStorageDirectory(), "osupdater/logs/last_log");
        assertEquals("log\n", UpdateActivity.getStringFromFile(exported.getPath()));
    }

    @Test
    public void aboutShowsTheVersion()
    {
        launch();
        selectMenuItem(R.id.action_about);
        assertEquals("About Handheld OTA", shadowOf(dialog()).getTitle());
    }
}
