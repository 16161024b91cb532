package com.dallatix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.dallatix.updater.misc.Constants;
import com.dallatix.updater.service.UpdateCheckService;
import com.dallatix.updater.utils.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Starts UpdateActivity as a launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class UpdaterTestBase
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    ActivityController<UpdateActivity> controller;
    UpdateActivity activity;
    HttpServer server;
    final String sdCardPath = Constants.EXT_SDCARD_PATH;

    @After
    public void stopServer()
    {
        if (server != null)
        {
            server.stop(0);
        }
        Constants.EXT_SDCARD_PATH = sdCardPath;
    }

    /** Points Constants.EXT_SDCARD_PATH at a new folder, as if a card were in; stopServer puts it back. */
    File insertSdCard() throws IOException
    {
        File card = temp.newFolder("ext_sdcard");
        Constants.EXT_SDCARD_PATH = card.getPath();
        return card;
    }

    static int port()
    {
        return Uri.parse(app().getString(R.string.conf_update_server_url)).getPort();
    }

    /** Starts the update-server stand-in of stubs/ on the port of conf_update_server_url. */
    File startServer(File folder) throws Exception
    {
        server = (HttpServer) Class.forName("UpdateServer").getMethod("start", File.class, int.class)
                .invoke(null, folder, port());
        return folder;
    }

    /** An OTA zip with its metadata and changelog, as the server's folder holds it. */
    static File updateZip(File dir, String name, long date, String changelog) throws IOException
    {
        dir.mkdirs();
        File zip = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            out.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            out.write(("post-timestamp=" + date + "\npost-build-incremental=" + name + "\n").getBytes());
        }
        Files.write(new File(dir, name + ".changelog").toPath(), changelog.getBytes());
        return zip;
    }

    /** Makes the device's recovery folders, which the install writes to. */
    static void prepareRecovery()
    {
        new File(BuildConfig.LOCAL_OTA_PATH).mkdirs();
        Utils.COMMAND_FILE.getParentFile().mkdirs();
    }

    /** The recovery command that the install wrote, after checking that it rebooted into recovery. */
    static String recoveryCommand() throws Exception
    {
        PowerManager pm = (PowerManager) app().getSystemService(Context.POWER_SERVICE);
        assertEquals(Collections.singletonList("recovery"), shadowOf(pm).getRebootReasons());
        String command = UpdateActivity.getStringFromFile(Utils.COMMAND_FILE.getPath());
        Utils.COMMAND_FILE.delete();
        return command;
    }

    /** Runs the service that the screen started, as Android would. */
    static UpdateCheckService runStartedService()
    {
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(UpdateCheckService.class, intent).create().startCommand(0, 1).get();
    }

    /** Taps "check for updates" and waits until the screen has the check's answer. */
    void checkForUpdates() throws Exception
    {
        activity.onButtonClick(activity.actionButton);
        runStartedService();
        waitFor(() -> dialog() == null || !dialog().isShowing());
    }

    UpdateActivity launch(Intent intent)
    {
        controller = Robolectric.buildActivity(UpdateActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    UpdateActivity launch()
    {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), UpdateActivity.class));
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    MenuItem menuItem(int id)
    {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void selectMenuItem(int id)
    {
        activity.onOptionsItemSelected(menuItem(id));
        idle();
    }

    static AlertDialog dialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button)
    {
        dialog().getButton(button).performClick();
        idle();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            idle();
            if (condition.call())
            {
                idle();
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
