package com.rallerex.dumptruck.app.model;

/**
 * Base abstract class for operations which belong to some remote server path.
 */
public abstract class PathBasedOperation<T> extends ResultBasedOperation<T> {

    /**
     * Resource path (relative to mapped server folder).
     */
    protected String relativePath;

    /**
     * The path is stored as given, with no normalisation or null check.
     */
    public PathBasedOperation(String relativePath, OperationResultListener callback) {
        super(callback);
        this.relativePath = relativePath;
    }

    public String getRelativePath() {
        return relativePath;
    }
}
