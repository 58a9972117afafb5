/*
 * Renames or moves a remote resource only if the destination path is free. The availability check
 * on the new path sets the fields that later choose between two results. RESOURCE_RENAMED carries
 * both paths, and RESOURCE_NAME_USED carries whether the existing resource is a folder. The base
 * run reads these fields after the call returns.
 */
package com.rallerex.dumptruck.app.model.remoteops;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.model.WebOps;
import com.rallerex.dumptruck.app.util.DTLog;

import java.io.IOException;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavServletResponse;

public class RenameRemoteResource extends AbstractRemoteOperation {

    private String oldResourcePath;
    private String newResourcePath;
    private boolean isResourceNameAlreadyUsed;
    private boolean isRemoteResourceAFolder;

    public RenameRemoteResource(String oldPath, String newPath){
        this.oldResourcePath = oldPath;
        this.newResourcePath = newPath;
    }

    @Override
    protected int callRemoteDavOperation() throws IOException {
        int serverResponse = WebOps.getResourceNameAvailability(newResourcePath);
        // let's check if the server has already another resource at same path
        if (serverResponse == DavServletResponse.SC_OK) {
            isResourceNameAlreadyUsed = true;
            try{
                isRemoteResourceAFolder = WebOps.isFolder(newResourcePath);
            }
            catch (DavException e){
                DTLog.e("", "", e);
            }
        }
        else if (serverResponse == DavServletResponse.SC_NOT_FOUND){
            return WebOps.renameResource(oldResourcePath, newResourcePath);
        }

        return 0;
    }

    @Override
    protected void prepareEventData(Bundle dataBundle) {
        // This branch is also taken after a network error, since the flag is set only after a 200
        // response.
        if (isResourceNameAlreadyUsed == false){
            dataBundle.putString("param.remote.operation.path", oldResourcePath);
            dataBundle.putString("param.remote.operation.new.path", newResourcePath);
        }
        else
            dataBundle.putBoolean("param.remote.resorce.is.folder", isRemoteResourceAFolder);
    }

    @Override
    protected EventType getResultEvent() {
        return isResourceNameAlreadyUsed == false ?
                EventType.RESOURCE_RENAMED : EventType.RESOURCE_NAME_USED;
    }

}
