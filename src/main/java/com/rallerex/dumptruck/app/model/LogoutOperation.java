package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Controller;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.DtDb;
import com.rallerex.dumptruck.app.util.DTLog;

/**
 * Logout wipes config, cache, preferences, in-memory credentials and the DB, then blocks until the
 * upload reset is reported complete. Only after that does it dispatch the browsing-cache clear.
 */
public class LogoutOperation extends ResultBasedOperation<Void> {

    private UploadsResetCompleteController uploadsResetCompleteController;
    private boolean uploadsResetComplete;

    public LogoutOperation(int callerId, OperationResultListener listener) {
        super(listener);
        this.type = TYPE_LOGOUT;
        this.callerId = callerId;
        this.result = new Result<Void>();
        uploadsResetCompleteController = new UploadsResetCompleteController();
    }

    @Override
    public void run() {
        // The whole run holds the cache lock, so operations that take the same lock, such as
        // PopulateRecordsOperation, cannot touch the cache while it is being cleared.
        synchronized (CacheManager.getInstance().getLock()) {
            super.run();
        }
    }

    @Override
    public void doWork() {
        DTLog.d("", "Logout initiated.");

        // clearing variables
        DTApplication.getInstance().getApplicationConfigData().resetDefaultValues();
        CacheManager.getInstance().hardClearCache();

        // remove user preferences
        DTApplication.getInstance().getUserPreferences().edit().clear().commit();

        //clear user credentials from memory
        GlobalVariables.initUserData("", "", "", "");

        //clearing db
        DtDb.clearDb();

        // initiating deleting all uploading data
        Runnable command = new Runnable() {
            @Override
            public void run() {
                // The listener is registered before the reset event is dispatched, on the same
                // control thread, so the completion event cannot arrive before anyone listens for
                // it.
                DTApplication.getInstance().getMainController().addChild(uploadsResetCompleteController);
                DTMessageManager.dispatchDataEvent(EventType.UPLOAD_RESET_INITIATED);
            }
        };
        DTApplication.getMessageManager().postOnControlThread(command);

        // waiting for response (finishing upload reset)
        synchronized (LogoutOperation.this) {
            // The flag is checked under the same monitor the controller uses to set it. A
            // completion that lands before wait() is therefore not missed, and a wakeup without
            // it waits again.
            while (!uploadsResetComplete) {
                try {
                    LogoutOperation.this.wait();
                }
                catch (InterruptedException e) {
                    // An interrupt is only logged, and logout then continues as if the reset had
                    // finished.
                    DTLog.e("", "", e);
                    break;
                }
            }
        }
        // browsing cache is cleared only after the upload reset has been handled
        DTMessageManager.dispatchDataEvent(EventType.CLEAR_BROWSING_CACHE);

        DTLog.d("", "Logout complete.");
        this.result.setStatus(Result.STATUS_OK);
    }

    /**
     * Controller used for receiving the upload reset complete event
     */
    private class UploadsResetCompleteController extends Controller {

        @Override
        public boolean onEvent(Event msg) {

            if (msg.getType() == EventType.UPLOAD_RESET_COMPLETE) {
                synchronized (LogoutOperation.this) {
                    uploadsResetComplete = true;
                    LogoutOperation.this.notifyAll();
                    // The controller unregisters itself on the first completion event, so later
                    // events of this type are not handled here.
                    DTApplication.getInstance().getMainController().removeChild(uploadsResetCompleteController);
                }
                return true;
            }
            return false;
        }
    }
}
