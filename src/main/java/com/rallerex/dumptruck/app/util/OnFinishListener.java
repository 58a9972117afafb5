package com.rallerex.dumptruck.app.util;

/**
 * An interface for the callbacks to finish a task
 */
public interface OnFinishListener {
    /**
     * Called when the task is done; no result or error is passed.
     */
    public void onFinish();
}
