/*
 * Robolectric tests of installing a zip from storage: the full flow through the real
 * ZipFilePickerActivity, cancelling the install, picking from the SD card, and the USB menu item.
 * Each install is checked by the recovery command it writes.
 */
package com.dallatix.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallatix.updater.utils.Utils;
import com.dallatix.updater.utils.ZipFilePickerActivity;
import com.nononsenseapps.filepicker.FilePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LocalUpdateTest extends UpdaterTestBase
{
    /** Picks the menu item, continues past the warning and returns the picker's intent. */
    Intent openPicker(int menuItem)
    {
        selectMenuItem(menuItem);
        press(DialogInterface.BUTTON_POSITIVE);
        // Peeks at the last activity started for a result, without removing it, and asserts that
        // it is the zip picker.
        Intent picker = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(ZipFilePickerActivity.class.getName(), picker.getComponent().getClassName());
        return picker;
    }

    void pickFile(Intent picker, File file)
    {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    static void listItems(View view, Map<String, View> items)
    {
        // Maps each TextView's text to its row, the ancestor whose parent is the RecyclerView.
        // Every TextView walked must sit inside such a row, and a repeated text keeps the last row
        // found.
        if (view instanceof TextView)
        {
            View item = view;
            while (!(item.getParent() instanceof RecyclerView))
            {
                item = (View) item.getParent();
            }
            items.put(((TextView) view).getText().toString(), item);
        }
        // Recurses depth first into every child of a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            listItems(((ViewGroup) view).getChildAt(i), items);
        }
    }

    @Test
    public void localUpdateIsPickedAndInstalled() throws Exception
    {
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "folder").mkdirs();
        Files.write(new File(storage, "notes.txt").toPath(), "notes".getBytes());
        updateZip(storage, "update.zip", 2000, "");
        launch();
        Intent pickerIntent = openPicker(R.id.action_local_update);

        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZipFilePickerActivity picker = Robolectric.buildActivity(ZipFilePickerActivity.class, pickerIntent).setup().get();
        RecyclerView list = picker.findViewById(android.R.id.list);
        Map<String, View> items = new HashMap<>();
        // The list may fill only after setup, so the walk is repeated until update.zip appears.
        waitFor(() -> {
            items.clear();
            listItems(list, items);
            return items.containsKey("update.zip");
        });
        assertTrue(items.containsKey("folder"));
        // The folder stays visible and the text file is hidden, as
        // ZipFilePickerFragment.isItemVisible decides.
        assertFalse(items.containsKey("notes.txt"));
        items.get("update.zip").performClick();
        // Forwards the picker's own result to the activity that started it.
        shadowOf(activity).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();

        prepareRecovery();
        press(DialogInterface.BUTTON_POSITIVE);
        // A successful delete proves that the copy was made and also cleans it up. The command
        // names that copy with no wipe flags.
        assertTrue(new File(BuildConfig.LOCAL_OTA_PATH, "update.zip").delete());
        assertEquals("--update_package=" + BuildConfig.LOCAL_OTA_PATH + "update.zip\n", recoveryCommand());
    }

    @Test
    public void cancelOfTheLocalInstallLeavesTheScreen() throws Exception
    {
        launch();
        pickFile(openPicker(R.id.action_local_update), updateZip(temp.getRoot(), "update.zip", 2000, ""));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog().isShowing());
        assertEquals("System up to date", text(R.id.toolbar_title));
        assertEquals("Check for updates", text(R.id.button_action));
        // Cancelling writes no recovery command.
        assertFalse(Utils.COMMAND_FILE.exists());
    }

    @Test
    public void sdCardUpdateInstallsFromTheCardOnly() throws Exception
    {
        File card = insertSdCard();
        launch();
        assertTrue(menuItem(R.id.action_local_sd_update).isVisible());
        Intent picker = openPicker(R.id.action_local_sd_update);
        // The SD picker starts at the card directory that insertSdCard returned.
        assertEquals(card.getPath(), picker.getStringExtra(FilePickerActivity.EXTRA_START_PATH));

        prepareRecovery();
        pickFile(picker, updateZip(card, "sd.zip", 2000, ""));
        // A card file is installed under its /sdcard path with the cache wiped, unlike the local
        // install.
        assertEquals("--update_package=/sdcard/sd.zip\n--wipe_cache\n", recoveryCommand());

        // A file from outside the card is refused with a toast.
        pickFile(openPicker(R.id.action_local_sd_update), updateZip(temp.getRoot(), "other.zip", 2000, ""));
        assertEquals("Unable to install this file. Make sure to pick a file from the sdcard!",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbUpdateStartsThePickerOnTheUsbMount() throws Exception
    {
        File mounts = new File("target/df-mounts");
        // A df-style line naming a usb0 mount. The test expects the USB item to be shown and the
        // picker to start at that mount, and the finally block deletes the file so it cannot
        // affect other tests.
        Files.write(mounts.toPath(), "/mnt/media_rw/usb0   7.5G   1.2G   6.3G   4096\n".getBytes());
        try
        {
            launch();
            assertTrue(menuItem(R.id.action_local_usb_update).isVisible());
            assertEquals("/mnt/media_rw/usb0", openPicker(R.id.action_local_usb_update).getStringExtra(FilePickerActivity.EXTRA_START_PATH));
        } finally
        {
            mounts.delete();
        }
    }
}
