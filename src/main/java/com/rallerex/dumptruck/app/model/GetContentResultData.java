/*
 * Carries a content stream and a start and end range index through plain setters and getters;
 * nothing here checks that start precedes end, and nothing here opens or closes the stream.
 */
package com.rallerex.dumptruck.app.model;

import java.io.InputStream;

public class GetContentResultData {

    private InputStream contentStream;
    private long startRangeIndex;
    private long endRangeIndex;

    public void setStartRangeIndex(long startIndex) {
        startRangeIndex = startIndex;
    }

    public long getStartRangeIndex() {
        return startRangeIndex;
    }

    public void setEndRangeIndex(long endIndex) {
        endRangeIndex = endIndex;
    }

    public long getEndRangeIndex() {
        return endRangeIndex;
    }

    public void setContentStream(InputStream stream) {
        contentStream = stream;
    }

    public InputStream getContentStream() {
        return contentStream;
    }
}
