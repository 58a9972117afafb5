/*
 * Builds the event from a rename result by copying its path, new path and remote-folder flag into
 * a new object.
 */
package com.rallerex.dumptruck.app.commons;

import com.rallerex.dumptruck.app.model.RenameOperationResultData;

public class RenameEventData extends RenameOperationResultData {
    public RenameEventData(RenameOperationResultData originalResult) {
        super(originalResult.getPath());

        setNewPath(originalResult.getNewPath());
        setIsRemoteFolder(originalResult.isRemoteFolder());
    }
}
