/*
 * Plain holder for thumbnail grid sizing: width, columns, margins, spacing.
 */
package com.rallerex.dumptruck.app.ui.thumbnails;

public class ThumbsSizingInfo {
    public int thumbnailWidth;
    public int columnsCount;
    public int leftMargin;
    public int rightMargin;
    public int spacing;
}
