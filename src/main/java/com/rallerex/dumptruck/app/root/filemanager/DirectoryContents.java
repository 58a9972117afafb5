package com.rallerex.dumptruck.app.root.filemanager;

import java.util.List;

/** Object containing the results of
 * a directory scan
 */
public class DirectoryContents {
    /** The list of subdirectories */
    public List<IconifiedText> listDir;
    /** The list of files */
    public List<IconifiedText> listFile;
    /** The list of SD cards */
    public List<IconifiedText> listSdCard;
    /** Whether a .nomedia file was found in this directory */
    boolean noMedia;
}
