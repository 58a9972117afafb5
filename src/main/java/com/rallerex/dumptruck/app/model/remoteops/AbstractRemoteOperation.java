/*
 * Runs one remote WebDAV operation and reports its outcome as a single data event. run checks the
 * network, lets the subclass send its request through callRemoteDavOperation, then builds the
 * event bundle from the subclass data in prepareEventData plus an error flag and a status code,
 * and sends it under the event type from getResultEvent. Subclasses can set fields during the call
 * that steer the event type and bundle, since both are read only after the call returns.
 */
package com.rallerex.dumptruck.app.model.remoteops;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.util.DTLog;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;

public abstract class AbstractRemoteOperation implements Runnable {

    @Override
    public void run() {
        try {
            if (DTApplication.isNetworkReady()) {
                int status = callRemoteDavOperation();
                sendRemoteOperationDoneEvent(false, status);
            } else {
                sendRemoteOperationDoneEvent(true, 0);
            }
        } catch (HttpException e) {
            DTLog.w("", "", e);
            sendRemoteOperationDoneEvent(true, 0);
        } catch (IOException e) {
            DTLog.d("", "", e);
            sendRemoteOperationDoneEvent(true, 0);
        }
    }

    private void sendRemoteOperationDoneEvent(boolean isNetworkError, int opsStatusCode) {
        Bundle dataBundle = new Bundle();
        // Subclass data is put in first, so the error and status puts that follow overwrite any
        // entries with the same keys.
        prepareEventData(dataBundle);
        dataBundle.putBoolean("param.remote.operation.error", isNetworkError);
        dataBundle.putInt("param.remote.operation.status", opsStatusCode);

        DTMessageManager.dispatchDataEvent(getResultEvent(), dataBundle);
    }



    protected abstract int callRemoteDavOperation() throws IOException;

    protected abstract void prepareEventData(Bundle dataBundle);

    protected abstract EventType getResultEvent();

}
