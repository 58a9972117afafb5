/*
 * Deletes one remote resource and reports RESOURCE_DELETED with its path. Before that, it
 * dispatches an event that invalidates cached listings of the parent folder.
 */
package com.rallerex.dumptruck.app.model.remoteops;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.WebOps;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;

public class DeleteRemoteResource extends AbstractRemoteOperation {

    private String resourcePath;

    public DeleteRemoteResource(String viewItemFullPath) {
        resourcePath = viewItemFullPath;
    }

    @Override
    protected int callRemoteDavOperation() throws IOException {
        int statusCode = WebOps.deleteResource(resourcePath);

        Bundle dataBundle = new Bundle();
        // Sent whatever status the delete returns, and skipped only if deleteResource throws; a
        // slash is appended to the parent path. Because this runs inside callRemoteDavOperation,
        // it is dispatched before the base class sends its result event.
        dataBundle.putString("param.browse.new.path", Helper.getParentPath(resourcePath) + "/");
        DTMessageManager.dispatchDataEvent(EventType.INVALIDATE_BROWSING_CACHE, dataBundle);

        return statusCode;
    }

    @Override
    protected void prepareEventData(Bundle dataBundle) {
        dataBundle.putString("param.remote.operation.path", resourcePath);
    }

    @Override
    protected EventType getResultEvent() {
        return EventType.RESOURCE_DELETED;
    }

}
