/*
 * Saves and reloads the update list of the last check as one Java-serialized file in the app's
 * private files directory. saveState replaces the whole file on each call. loadState returns an
 * empty list, not an exception, when the file is missing, unreadable or of another class.
 */
package com.dallatix.updater.misc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;

/**
 * The list of updates of the last check, newest first, kept in the app's own storage.
 */
public class State
{
    private static final String TAG = "State";
    private static final String FILE_NAME = "updates.state";

    public static void saveState(Context context, LinkedList<UpdateInfo> updates)
    {
        try (ObjectOutputStream out = new ObjectOutputStream(
                new FileOutputStream(new File(context.getFilesDir(), FILE_NAME))))
        {
            out.writeObject(updates);
        } catch (IOException e)
        {
            Log.e(TAG, "saveState failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    public static LinkedList<UpdateInfo> loadState(Context context)
    {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // With no file yet, as before the first successful check, the result is an empty list, the
        // same as a failed read.
        if (!file.exists())
        {
            return new LinkedList<UpdateInfo>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            // The unchecked cast holds as long as saveState is the only writer of this file.
            return (LinkedList<UpdateInfo>) in.readObject();
        } catch (IOException | ClassNotFoundException e)
        {
            Log.e(TAG, "loadState failed", e);
            return new LinkedList<UpdateInfo>();
        }
    }
}
