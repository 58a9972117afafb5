package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.Result;

/**
 * Base abstract class for all operations. The resulting object (an implementation of {@link com.rallerex.dumptruck.app.commons.Result})
 * is saved in {@link Operation#result} member variable.
 *
 * @see com.rallerex.dumptruck.app.model.ResultBasedOperation
 * @see com.rallerex.dumptruck.app.model.PathBasedOperation
 *
 */
public abstract class Operation<T> implements Runnable {

    /**
     * Means that operation type was not specified, and is not relevant for this operation
     */
    public final static int TYPE_UNSPECIFIED = -1;

    /**
     * Static counter starting at 0, so the first operation gets id 0, the next 1, and so on.
     */
    private static int sOpId = 0;

    /**
     * Operation id. Newly created operation gets the value which is by 1 greater than id of previously created operation.
     */
    protected int id = sOpId++;

    /**
     * Operation type.
     */
    protected int type = TYPE_UNSPECIFIED;

    /**
     * {@link com.rallerex.dumptruck.app.commons.Result} object which will hold operation result.
     */
    protected Result<T> result;

    /**
     * Flag which is set when work cancellation is requested.
     */
    protected volatile boolean isCancelled;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public void cancel() {
        // The flag is volatile so a cancel from another thread is visible to the worker. It only
        // sets the flag, so work stops only where the flag is polled.
        isCancelled = true;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public Result<T> getResult() {
        return result;
    }

    /**
     * Subclasses create their result in the constructor. Replacing it here changes what getResult
     * hands to listeners.
     */
    public void setResult(Result<T> result) {
        this.result = result;
    }

}
