/*
 * Creates a remote folder only if nothing exists yet at the target path. The availability check
 * decides the outcome. A free path leads to creation, and a taken path records whether the
 * existing resource is a folder. These fields then select the event type and the bundle contents
 * when the base run reports the result.
 */
package com.rallerex.dumptruck.app.model.remoteops;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.model.WebOps;
import com.rallerex.dumptruck.app.util.DTLog;

import java.io.IOException;

import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavServletResponse;

public class CreateRemoteDirectory extends AbstractRemoteOperation {

    private String newDirPath;
    private boolean isResourceNameAlreadyUsed;
    private boolean isRemoteResourceAFolder;

    public CreateRemoteDirectory(String folderPathToBeCreated){
        this.newDirPath = folderPathToBeCreated;
    }

    @Override
    protected int callRemoteDavOperation() throws IOException {
        int serverResponse = WebOps.getResourceNameAvailability(newDirPath);
        // let's check if the server has already another resource at same path
        if (serverResponse == DavServletResponse.SC_OK) {
            isResourceNameAlreadyUsed = true;
            try{
                isRemoteResourceAFolder = WebOps.isFolder(newDirPath);
            }
            catch (DavException e){
                DTLog.e("", "", e);
            }
        }
        else if (serverResponse == DavServletResponse.SC_NOT_FOUND)
            return WebOps.createDir(newDirPath);

        return 0;
    }

    @Override
    protected void prepareEventData(Bundle dataBundle) {
        // A network error also takes this branch, because the flag is set only after a 200
        // response.
        if (isResourceNameAlreadyUsed == false)
            dataBundle.putString("param.remote.operation.path", newDirPath);
        else
            dataBundle.putBoolean("param.remote.resorce.is.folder", isRemoteResourceAFolder);
    }

    @Override
    protected EventType getResultEvent() {
        return isResourceNameAlreadyUsed == false ?
                EventType.DIRECTORY_CREATED : EventType.RESOURCE_NAME_USED;
    }

}
