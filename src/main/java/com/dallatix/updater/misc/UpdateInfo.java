/*
 * Holds one update's metadata as the server's JSON lists it: display name, file name, download
 * URL, MD5, size, build date and incremental. Every field except the download URL is fixed at
 * construction. writeToParcel and CREATOR must handle the fields in the same order, because a
 * Parcel carries no field names.
 */
package com.dallatix.updater.misc;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;

/**
 * One update as the update server lists it. Parcelable to travel in intents, Serializable for State.
 */
public class UpdateInfo implements Parcelable, Serializable
{
    /**
     * If this number differs from the one in a saved file, reading fails and State.loadState falls
     * back to an empty list.
     */
    private static final long serialVersionUID = 1L;

    private final String mName;
    private final String mFileName;
    /**
     * The only field that is not final, so setDownloadUrl can replace it after construction.
     */
    private String mDownloadUrl;
    private final String mMd5;
    private final long mFilesize;
    private final long mDate;
    private final String mIncremental;

    public UpdateInfo(String name, String fileName, String downloadUrl, String md5, long filesize, long date,
                      String incremental)
    {
        mName = name;
        mFileName = fileName;
        mDownloadUrl = downloadUrl;
        mMd5 = md5;
        mFilesize = filesize;
        mDate = date;
        mIncremental = incremental;
    }

    public String getName()
    {
        return mName;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public String getDownloadUrl()
    {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl)
    {
        mDownloadUrl = downloadUrl;
    }

    public String getMd5()
    {
        return mMd5;
    }

    public long getFilesize()
    {
        return mFilesize;
    }

    /**
     * @return the build date in UTC seconds, as ro.build.date.utc
     */
    public long getDate()
    {
        return mDate;
    }

    public String getIncremental()
    {
        return mIncremental;
    }

    public File getChangeLogFile(Context context)
    {
        // The changelog is kept in the cache directory under the update's file name plus
        // ".changelog", so new.zip gives new.zip.changelog. UpdateCheckService writes this file
        // during each check.
        return new File(context.getCacheDir(), mFileName + ".changelog");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(mName);
        out.writeString(mFileName);
        out.writeString(mDownloadUrl);
        out.writeString(mMd5);
        out.writeLong(mFilesize);
        out.writeLong(mDate);
        out.writeString(mIncremental);
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR = new Parcelable.Creator<UpdateInfo>()
    {
        @Override
        public UpdateInfo createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the reads run in the order writeToParcel
            // wrote them: four strings, two longs, then one string.
            return new UpdateInfo(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readLong(), in.readLong(), in.readString());
        }

        @Override
        public UpdateInfo[] newArray(int size)
        {
            return new UpdateInfo[size];
        }
    };
}
