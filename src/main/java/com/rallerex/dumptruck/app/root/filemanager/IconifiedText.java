package com.rallerex.dumptruck.app.root.filemanager;

import android.graphics.drawable.Drawable;

/**  The object stored in each list item.  */
public class IconifiedText implements Comparable<IconifiedText> {

    /** The file/folder name (sans the full path to it) */
    private String mText = "";

    /** The string describing folder contents or file size */
    private String mInfo = "";

    /** The graphic representing this file/folder */
    private Drawable mIcon;

    /** Whether this item represents a folder */
    private boolean misFolder;

    /** Whether this object is a link back to
     * the parent directory */
    private boolean isReturnToParent;

    /** Constructor
     * @param text	the file/folder name
     * @param info	the file size or folder contents string
     * @param icon	the graphic to display for this item
     * @param isFolder	whether this item represents a folder */
    public IconifiedText(String text, String info, Drawable icon, boolean isFolder) {
        // The constructor arguments replace the "" defaults, so a null text or info is stored as
        // null.
        mIcon = icon;
        mText = text;
        mInfo = info;
        misFolder = isFolder;
    }

    public boolean isFolder() {
            return misFolder;
        }

    public void setFolder(boolean isFolder) {
        this.misFolder = isFolder;
    }

    /** Gets the name of this file/folder */
    public String getText() {
        return mText;
    }

    /** Sets the name of this file/folder */
    public void setText(String mText) {
        this.mText = mText;
    }

    public String getInfo() {
        return mInfo;
    }

    public void setInfo(String info) {
        mInfo = info;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /** @return	The graphic representing this file/folder */
    public Drawable getIcon() {
        return mIcon;
    }

    /** Sets whether to display this object as a link
     * back to the parent directory */
    public void setReturnToParent(boolean ok) {
        isReturnToParent = ok;
    }

    /** Gets whether to display this object as a link
     * back to the parent directory */
    public boolean isReturnToParent() {
        return isReturnToParent;
    }

    /** Override to allow sorting */
    @Override
    public int compareTo(IconifiedText other) {
        // Unlike FileComparator, this ordering is case-sensitive, so "Banana" sorts before
        // "apple". A null name here throws IllegalArgumentException, while a null name in other
        // fails inside String.compareTo.
        if(mText != null)
            return mText.compareTo(other.getText());
        else
            throw new IllegalArgumentException();
    }
}
