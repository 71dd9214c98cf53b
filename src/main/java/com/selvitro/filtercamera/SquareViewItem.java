package com.selvitro.filtercamera;

import android.net.Uri;

import java.util.Date;

/**
 * One recorded file as the galleries show it. Sorting a list of these puts the newest first.
 */
public class SquareViewItem implements Comparable<SquareViewItem> {

    public String AbsolutePath;
    public String FileName;
    public String LastModDate;
    public String File_size;
    public String Length;
    public Uri uri;
    private Date mDateTime;

    public void setDateTime(Date dateTime) {
        mDateTime = dateTime;
    }

    @Override
    public int compareTo(SquareViewItem other) {
        // newest first
        return other.mDateTime.compareTo(mDateTime);
    }
}
