package com.rallerex.dumptruck.app.control;

import android.os.Handler;
import android.os.Looper;

import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.CacheRecordProperty;
import com.rallerex.dumptruck.app.commons.DirListEventData;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.DtFileChange;
import com.rallerex.dumptruck.app.commons.DtResourceChange;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.commons.PropUpdateEventData;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.model.CacheClearOperation;
import com.rallerex.dumptruck.app.model.CacheRequestInfoOperation;
import com.rallerex.dumptruck.app.model.CacheSizeChangeOperation;
import com.rallerex.dumptruck.app.model.DirListOperation;
import com.rallerex.dumptruck.app.model.DtNodeChange;
import com.rallerex.dumptruck.app.model.LogoutOperation;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.OperationResultListener;
import com.rallerex.dumptruck.app.model.PropRetrieveOperation;
import com.rallerex.dumptruck.app.model.PropRetrieveResultData;
import com.rallerex.dumptruck.app.model.ResultBasedOperation;
import com.rallerex.dumptruck.app.model.Tree;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <code>Controller</code> is the central class of control. It can initialize the needed threads and
 * listen for events from the Model and deliver it to all registered listeners in a synchronized way.
 * Should be implemented as a singleton.
 */
public class Controller extends com.rallerex.dumptruck.app.core.event.Controller implements OperationResultListener {
    /**
     * Created eagerly, but its fields stay unset until initialize() runs.
     */
    private static final Controller instance = new Controller();
    private static volatile boolean initialized = false;

    private List<EventListener> eventListeners;
    private Handler handler;

    private ExecutorService oneThreadExecutor;
    private List<ResultBasedOperation<?>> sCurrentOperations;


    /**
     * Get a singleton instance of the <code>Controller</code>, initializing it on first use.
     *
     * @return the instance of the controller
     */
    public static Controller getInstance() {
        // Unlocked fast path; initialize() rechecks the flag under the lock, so only one caller
        // builds the fields. The first call must come from the main thread.
        if (!initialized) {
            instance.initialize();
        }

        return instance;
    }

    /**
     * Initialize the single object of the controller. Has an effect only the first time.
     */
    public void initialize() {
        synchronized (this) {
            if (!initialized) {
                eventListeners = new ArrayList<>();

                oneThreadExecutor = Executors.newSingleThreadExecutor();
                sCurrentOperations = new ArrayList<>();

                // The no-argument Handler binds to the calling thread's Looper, and all events are
                // posted to it, so listeners run on the main thread. The throw comes before the
                // flag is set, so a later call from the main thread initializes again.
                if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                    throw new RuntimeException("The Controller handler must be registered on main thread");
                }
                handler = new Handler();

                initialized = true;
            }
        }
    }

    /**
     * Register a new <code>EventListener</code> for listening to events.
     *
     * @param listener the listener to be registered
     */
    public void addEventListener(EventListener listener) {
        // The same lock is held during delivery in sendEvent, which walks a copy of the list, so a
        // listener may register or unregister inside onEventReceived.
        synchronized (eventListeners) {
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    /**
     * Remove an already registered <code>EventListener</code>.
     *
     * @param listener the listener to be removed
     */
    public void removeEventListener(EventListener listener) {
        synchronized (eventListeners) {
            eventListeners.remove(listener);
        }
    }

    public int contentNeeded(List<DtFile> dtFiles, boolean isSamePriority, int callerId) {
        return CacheManager.getInstance().contentNeeded(dtFiles, isSamePriority, true, callerId);
    }

    public int checkIfOutdated(List<DtFile> dtFiles, int callerId) {
        return CacheManager.getInstance().contentNeeded(dtFiles, true, false, callerId);
    }

    public void populateRecords(List<CacheRecord> records, boolean shouldCloneInput, int callerId) {
        CacheManager.getInstance().populateRecords(records, shouldCloneInput, callerId);
    }

    public void cacheRequestInfo(int callerId) {
        CacheRequestInfoOperation operation = new CacheRequestInfoOperation(callerId, this);

        // Registered before it is queued so that cancelOperation can find it. The single-thread
        // executor runs operations one at a time, in submission order.
        addOperation(operation);
        oneThreadExecutor.execute(operation);
    }

    /**
     * Notifies cache manager to set a new user-requested limit.  Request either
     * granted or denied by sending event.
     *
     * @param newLimitInBytes cache limit to be set
     * @param callerId        unique ID associated with this request
     */
    public void cacheSetLimit(long newLimitInBytes, int callerId) {
        CacheSizeChangeOperation operation = new CacheSizeChangeOperation(newLimitInBytes, callerId, this);
        addOperation(operation);
        oneThreadExecutor.execute(operation);
    }

    /**
     * Notifies cache manager to clear cache.  Responds with success or failed (sending error with message)
     *
     * @param callerId unique ID associated with this request
     */
    public void cacheClear(int callerId) {
        CacheClearOperation operation = new CacheClearOperation(callerId, this);
        addOperation(operation);
        oneThreadExecutor.execute(operation);
    }

    /**
     * Starts a logout operation; its result is sent as an event.
     *
     * @param callerId unique ID associated with this request
     */
    public void logout(int callerId) {

        LogoutOperation operation = new LogoutOperation(callerId, this);
        addOperation(operation);
        oneThreadExecutor.execute(operation);
    }

    /**
     * Both events are posted to the same handler, so listeners get the original event before any
     * TYPE_BAD_PASSWORD event it triggers.
     */
    private void readyForSending(final Event<?> event) {
        sendEvent(event);
        checkForAuthorizationErrors(event);
    }

    private void sendEvent(final Event<?> event) {
        // Callable from executor threads; delivery always happens on the handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (eventListeners) {
                    for (EventListener listener : new ArrayList<>(eventListeners)) {
                        listener.onEventReceived(event);
                    }
                }
            }
        });
    }

    /**
     * Add a new operation to the list of current operations.
     *
     * @param operation the operation to be added
     */
    private void addOperation(ResultBasedOperation<?> operation) {
        synchronized (sCurrentOperations) {
            if (!sCurrentOperations.contains(operation)) {
                sCurrentOperations.add(operation);
            }
        }
    }

    /**
     * Remove an already existing operation from the list of current operations.
     *
     * @param operation the operation to be removed
     */
    private void removeOperation(ResultBasedOperation<?> operation) {
        synchronized (sCurrentOperations) {
            sCurrentOperations.remove(operation);
        }
    }

    /**
     * Cancels only the first operation with a matching id; an unknown id does nothing.
     */
    public void cancelOperation(int operationId) {
        synchronized (sCurrentOperations) {
            for (ResultBasedOperation<?> operation : sCurrentOperations) {
                if (operation.getId() == operationId) {
                    operation.cancel();
                    // Removing from the list being iterated is only safe because the loop breaks
                    // right after, before the iterator advances.
                    removeOperation(operation);
                    break;
                }
            }
        }
    }

    @Override
    public void onOperationResult(ResultBasedOperation<?> operation) {

        switch (operation.getType()) {
            // property retrieval
            case ResultBasedOperation.TYPE_PROP_RETRIEVE: {
                PropRetrieveOperation prOp = (PropRetrieveOperation) operation;
                PropRetrieveOperation.PropRetrieveResult prResult = (PropRetrieveOperation.PropRetrieveResult) operation
                        .getResult();
                PropUpdateEventData puEventData = new PropUpdateEventData(prOp.getRelativePath());

                // puEventData is already attached here and filled in below; the event shares that
                // object, so listeners see the changes.
                Event<PropUpdateEventData> event = new Event<>(EventType.TYPE_PROP_UPDATE, prResult.getStatus(), prResult
                        .getDescription(), puEventData);
                event.setCallerId(operation.getCallerId());

                if (prResult.getStatus() == Result.STATUS_OK) {
                    PropRetrieveResultData data = ((PropRetrieveResultData) operation.getResult().getData());
                    // The tree is updated before the cache, and both before the event is sent.
                    List<DtNodeChange> nodeChanges = Tree.update(prOp.getRelativePath(), data.getParentNode(), data
                            .getChildNodes());
                    CacheManager.getInstance().onPropRetrieveUpdate(data.getParentNode(), data.getChildNodes());

                    List<DtFileChange> fileChanges = new ArrayList<>();
                    for (DtNodeChange nodeChange : nodeChanges) {
                        fileChanges.add(NodeUtils.fromDtNodeToDtFileChange(nodeChange));
                    }
                    puEventData.setChanges(fileChanges);
                } else if (prResult.getDescription() == PropRetrieveOperation.PropRetrieveResult.DESCRIPTION_NOT_FOUND) {
                    // retry the retrieval on the parent folder
                    new PropRetrieveOperation(Helper.getParentPath(prOp.getRelativePath()), Event.CALLER_ID_UNSPECIFIED, this).run();
                }

                readyForSending(event);
                break;
            }

            // directory listing
            case ResultBasedOperation.TYPE_DIR_LIST: {
                DirListOperation dirListOp = (DirListOperation) operation;
                DirListOperation.DirListOperationResult result = (DirListOperation.DirListOperationResult) operation.getResult();
                // Stays null when the status is not 0, so listeners receive a TYPE_DIR_LIST event
                // with null data on failure.
                DirListEventData eventData = null;
                if (result.getStatus() == Result.STATUS_OK) {
                    DtFile parentFolder = result.getData();
                    eventData = new DirListEventData(dirListOp.getRelativePath(), result.getData());
                    List<CacheRecord> fileRecords = new ArrayList<>(parentFolder.getChildFiles().size());
                    for (DtFile file : parentFolder.getChildFiles()) {
                        fileRecords.add(new CacheRecord(file));
                    }
                    // Records are populated before the event is sent, so listeners receive them
                    // already filled.
                    CacheManager.getInstance().populateRecordsSynchronously(fileRecords);
                    eventData.setFileRecords(fileRecords);
                }

                Event<DirListEventData> event = new Event<>(EventType.TYPE_DIR_LIST, result.getStatus(), result
                        .getDescription(), eventData);
                event.setCallerId(operation.getCallerId());
                readyForSending(event);
                break;
            }

            // cache operations
            case ResultBasedOperation.TYPE_CACHE_CHANGE:
            case ResultBasedOperation.TYPE_CACHE_INFO:
            case ResultBasedOperation.TYPE_CACHE_CLEAR: {
                Event<Object> event = new Event<>(EventType.TYPE_CACHE_CHANGED);
                event.setCallerId(operation.getCallerId());
                event.setData(operation.getResult().getData());
                readyForSending(event);
                break;
            }

            // logout
            case ResultBasedOperation.TYPE_LOGOUT: {
                Event<Object> event = new Event<>(EventType.TYPE_LOGOUT);
                event.setCallerId(operation.getCallerId());
                readyForSending(event);
                break;
            }
        }

        // Runs for every type, including types no case handles.
        removeOperation(operation);
    }

    public void onCacheManagerEvent(final Event<?> event) {
        // The listed types are forwarded unchanged; any other type is dropped.
        switch (event.getType()) {
            case TYPE_CM_RECORDS_CHANGE: {
                readyForSending(event);
                break;
            }

            case TYPE_CM_FAVORITE: {
                readyForSending(event);
                break;
            }

            case TYPE_CM_CONTENT_NEEDED: {
                readyForSending(event);
                break;
            }

            case TYPE_CM_POPULATE_RECORDS: {
                readyForSending(event);
                break;
            }

            case TYPE_CM_LIST_FAVORITES: {
                readyForSending(event);
                break;
            }
        }
    }

    /**
     * This method checks the event for authorization errors and, if one is found, sends a bad-password event
     * to the listeners.
     *
     * @param dtEvent the event to check
     */
    private void checkForAuthorizationErrors(Event<?> dtEvent) {
        boolean foundAuthorizationError = false;

        // Checked on every event sent through readyForSending, whatever its type.
        if (dtEvent.getDescription() == Result.DESCRIPTION_AUTHORIZATION_ERROR) {
            foundAuthorizationError = true;
        } else if (dtEvent.getType() == EventType.TYPE_CM_RECORDS_CHANGE) {
            // Unchecked cast: TYPE_CM_RECORDS_CHANGE events must carry a non-null
            // List<CacheRecordChange>, or this throws.
            Event<List<CacheRecordChange>> cmRecordChangeEvent = (Event<List<CacheRecordChange>>) dtEvent;
            List<CacheRecordChange> recordChanges = cmRecordChangeEvent.getData();

            for (CacheRecordChange change : recordChanges) {
                if (change.getType() == DtResourceChange.Type.UPDATE && change.getProperty(CacheRecordProperty.ID_DOWNLOAD_STATUS) != null) {
                    if (change.getProperty(CacheRecordProperty.ID_DOWNLOAD_STATUS).getValue() == FileInfo.DownloadStatus.ERROR_AUTH) {
                        foundAuthorizationError = true;
                        break;
                    }
                }
            }
        }

        // At most one TYPE_BAD_PASSWORD event is sent per checked event, however many changes
        // match.
        if (foundAuthorizationError) {
            // Let the UI know about the authorization error. Pass no data along
            Event<Object> errorEvent = new Event<>(EventType.TYPE_BAD_PASSWORD);
            // Goes through sendEvent rather than readyForSending, so the error event is not itself
            // checked.
            sendEvent(errorEvent);
        }
    }

    @Override
    public boolean onEvent(Event event) {
        return super.onEvent(event);
    }
}
