package com.rallerex.dumptruck.app.model;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.MessageChannel;

/**
 * This type of {@link Operation} holds a listener that will receive the 
 * operation result.
 * <p>
 * This class also provides an optional caller ID that could be used to identify the results
 * when multiple instances of the same operation are executed concurrently.
 */
public abstract class ResultBasedOperation <T> extends Operation<T> {

    /**
     * Used by sub-classes to identify the type of operation
     */
    public static final int TYPE_PROP_RETRIEVE = 0;
    public static final int TYPE_DIR_LIST = 1;
    public static final int TYPE_DELETE = 2;
    public static final int TYPE_CREATE_FOLDER = 3;
    public static final int TYPE_RENAME = 4;
    public static final int TYPE_SEARCH_LIST = 5;
    public static final int TYPE_REMOTE_SEARCH = 6;
    public static final int TYPE_CM_DOWNLOAD = 7;
    public static final int TYPE_CM_FAVORITE = 8;
    public static final int TYPE_CM_CONTENT_NEEDED = 9;
    public static final int TYPE_CM_POPULATE_RECORDS = 10;
    public static final int TYPE_CM_LIST_FAVORITES = 11;
    public static final int TYPE_CACHE_CHANGE = 12;
    public static final int TYPE_CACHE_INFO = 13;
    public static final int TYPE_CACHE_CLEAR = 14;
    public static final int TYPE_UM_UPLOAD = 15;
    public static final int TYPE_LOGOUT = 16;
    public static final int TYPE_LOGIN = 17;


    /**
     * Default for callerId, meaning no caller was set. A real caller id must differ from -1 to be
     * told apart from it.
     */
    public static final int NO_CALLER_ID = -1;

    /**
     * Optional listener used for forwarding the operation result.
     */
    protected OperationResultListener resultListener;

    /**
     * Optional caller ID.
     */
    protected int callerId = NO_CALLER_ID;

    /**
     * Volatile, so a thread polling isFinished sees the write made by the thread that ran the
     * operation.
     */
    protected volatile boolean finished;

    /**
     * Creates an operation with no result listener.
     */
    public ResultBasedOperation() {
        this(null);
    }

    /**
     * Creates an operation that sends the result to the specified result listener.
     *
     * @param resultListener the result listener.
     */
    public ResultBasedOperation(OperationResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Sets the optional caller ID.
     * <p>
     * The caller ID can be used to identify the result when a certain operation is executed
     * concurrently more than once.
     *
     * @param callerId the optional caller ID.
     */
    public void setCallerId(int callerId) {
        this.callerId = callerId;
    }

    /**
     * Gets the optional caller ID.
     * <p>
     *
     * @return the optional caller ID.
     */
    public int getCallerId() {
        return callerId;
    }

    /**
     * {@inheritDoc}
     * <p>
     * Runs {@link #doWork()} and then forwards the result, unless the
     * operation has been cancelled.
     */
    @Override
    public void run() {
        // Cancellation is checked again after doWork. Cancelling while the work runs therefore
        // drops the result, even though the work completed.
        if (!isCancelled) {
            doWork();
        }
        if (!isCancelled) {
            sendResult();
        }
        // This is also set when the operation was cancelled before starting, so it means run
        // returned, not that the work succeeded. If doWork or the listener throws, it stays false.
        finished = true;
    }

    /**
     * Sends the operation result to the result listener, if one is set.
     */
    protected void sendResult() {
        // With no listener the result is simply dropped. Events sent through dispatchDataEvent do
        // not depend on the listener.
        if (resultListener != null) {
            resultListener.onOperationResult(this);
        }
    }

    /**
     * This method dispatches the given data bundle
     * through the {@link Event} class.
     *
     * @param dataEvent the data event
     * @param dataObject the data object
     */
    protected void dispatchDataEvent(EventType dataEvent, Bundle dataObject) {
        // publish the event on the data event channel
        DTApplication.getMessageManager().publishMessage(MessageChannel.DATA_EVENT.ordinal(),
                new Event<Bundle>(dataEvent, dataObject));
    }

    /**
     * Whether this {@link Operation} is finished.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * Performs the actual work of the operation.
     */
    public abstract void doWork();

}
