package com.rallerex.dumptruck.app.model;

/**
 * Interface which may be implemented by clients in order to get notified of operation completion.
 *
 * @see com.rallerex.dumptruck.app.commons.Result
 *
 */
public interface OperationResultListener {

    /**
     * Gets called when operation result is known.
     *
     * @param operation
     *            originating operation
     */
    public void onOperationResult(ResultBasedOperation<?> operation);
}
