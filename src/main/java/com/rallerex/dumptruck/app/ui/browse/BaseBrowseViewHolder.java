package com.rallerex.dumptruck.app.ui.browse;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base class representing table view elements.
 */
public class BaseBrowseViewHolder {
    /**
     * root view of the view holder
     */
    public View rootView;

    /**
     * whether the table row represents a folder or not
     */
    public boolean isFolder;

    /**
     * icon for the content
     */
    public ImageView fileIcon;

    /**
     * name of file/folder represented in the row
     */
    public TextView fileNameTV;

    /**
     * description (or date/size/extension detail) of file/folder
     */
    public TextView descriptionTV;

    /**
     * icon representing details
     */
    public ImageView detailsIcon;

    public ImageView favoriteBadge;

    public ViewPosition viewPosition;

    /**
     * Holds the row's child position in a mutable object, so it can be updated in place after the
     * holder is built.
     */
    public static class ViewPosition {
        public int childPosition;
    }

}
