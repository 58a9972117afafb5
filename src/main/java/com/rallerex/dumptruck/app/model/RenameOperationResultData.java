package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.PathBasedResultData;

/**
 * Result of a rename: the inherited path is the old location and newPath is the new one, so both
 * ends of the move travel in one object.
 */
public class RenameOperationResultData extends PathBasedResultData {
    /**
     * Stays null until setNewPath is called.
     */
    private String newPath;
    /**
     * Defaults to false when it is never set.
     */
    private boolean isRemoteFolder;

    /**
     * This constructor stores the old path
     * from which the folder is renamed.
     *
     * @param path The old path
     */
    public RenameOperationResultData(String path) {
        super(path);
    }

    /**
     * Sets the new path for the renamed item.
     *
     * @param newPath
     */
    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    /**
     * Returns the new path of the renamed item.
     *
     * @return
     */
    public String getNewPath() {
        return newPath;
    }

    /**
     * Sets a flag to indicate if the renamed
     * item is a remote folder or not.
     *
     * @param isRemoteFolder
     */
    public void setIsRemoteFolder(boolean isRemoteFolder) {
        this.isRemoteFolder = isRemoteFolder;
    }

    /**
     * Returns a flag which indicates if the renamed
     * item is a folder or not.
     *
     * @return The flag which indicates if the renamed
     * item is a folder, true if the item is a folder,
     * otherwise false
     */
    public boolean isRemoteFolder() {
        return isRemoteFolder;
    }
}
