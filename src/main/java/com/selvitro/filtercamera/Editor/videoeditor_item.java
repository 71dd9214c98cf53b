/*
 * Holds one entry of the video editor list: a display name, which setName can change later, and a
 * filter type fixed at construction.
 */
package com.selvitro.filtercamera.Editor;

import com.selvitro.filtercamera.Constants;

public class videoeditor_item
{
    private String TAG = "filtercameraTAG";

    private String name;

    private Constants.VideoEditor_FilterType mFilter;

    public videoeditor_item(String name, Constants.VideoEditor_FilterType Filter)
    {
        this.name = name;
        this.mFilter = Filter;
    }
    public String getName()
    {
        return name;
    }

    public Constants.VideoEditor_FilterType getFilter() {
        return mFilter;
    }

    public void setName(String name) {
        this.name = name;
    }


}
