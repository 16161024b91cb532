package com.dallatix.updater.utils;

import android.net.Uri;

import com.nononsenseapps.filepicker.AbstractFilePickerFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;

/**
 * A file picker that shows folders and update zips only, and hands back the picked file as a file:// Uri.
 */
public class ZipFilePickerActivity extends FilePickerActivity
{
    private static final UpdateFilter ZIP_FILTER = new UpdateFilter(".zip");

    @Override
    protected AbstractFilePickerFragment<File> getFragment(String startPath, int mode, boolean allowMultiple,
                                                           boolean allowCreateDir, boolean allowExistingFile,
                                                           boolean singleClick)
    {
        // Passes the picker's arguments on unchanged; only the fragment class differs.
        AbstractFilePickerFragment<File> fragment = new ZipFilePickerFragment();
        fragment.setArgs(startPath, mode, allowMultiple, allowCreateDir, allowExistingFile, singleClick);
        return fragment;
    }

    public static class ZipFilePickerFragment extends FilePickerFragment
    {
        @Override
        protected boolean isItemVisible(File file)
        {
            // The match is case-sensitive, so "update.ZIP" stays hidden. Folders stay visible
            // whenever the library shows them, so the user can still browse.
            return super.isItemVisible(file) && (file.isDirectory() || ZIP_FILTER.accept(file.getParentFile(), file.getName()));
        }

        @Override
        public Uri toUri(File file)
        {
            return Uri.fromFile(file);
        }
    }
}
