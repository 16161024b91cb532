package com.dallatix.updater.utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with the given extension.
 */
public class UpdateFilter implements FilenameFilter
{
    private final String mExtension;

    public UpdateFilter(String extension)
    {
        mExtension = extension;
    }

    @Override
    public boolean accept(File dir, String name)
    {
        return name.endsWith(mExtension);
    }
}
