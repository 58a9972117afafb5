package com.rallerex.dumptruck.app.commons;

/**
 * Base for results and event data that concern one resource path. The path is set once by the
 * constructor and is kept as given (no normalising).
 */
public class PathBasedResultData {
    private final String path;

    public PathBasedResultData(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
