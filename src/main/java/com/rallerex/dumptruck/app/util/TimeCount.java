/*
 * Times repeated intervals in milliseconds under a tag and reports the last one or their average
 * through DTLog at WARN. Calls must alternate begin and end; isEndCalledLast, true from
 * construction, enforces this by throwing on a repeat.
 */
package com.rallerex.dumptruck.app.util;

import java.util.ArrayList;
import java.util.List;

public class TimeCount {

    private String tag;

    private List<Long> values;

    private long timeBegin;
    private long timeEnd;

    private boolean isEndCalledLast;

    private TimeCount(String tag) {
        values = new ArrayList<Long>();
        isEndCalledLast = true;
        this.tag = tag;
    }

    public static TimeCount generateNew(String tag) {
        TimeCount tc = new TimeCount(tag);
        return tc;
    }

    public void begin() {
        if(!isEndCalledLast) {
            throw new RuntimeException("Can only call begin after object init or if end was called last");
        }
        isEndCalledLast = false;
        timeBegin = System.currentTimeMillis();
    }

    public void end() {
        if(isEndCalledLast) {
            throw new RuntimeException("Can only call end if begin was called last");
        }
        isEndCalledLast = true;
        timeEnd = System.currentTimeMillis();
        // Every finished interval is kept, so getMedia averages all begin/end pairs since
        // creation.
        values.add(getTimePassed());
    }

    public long getTimePassed() {
        return timeEnd - timeBegin;
    }

    public double getMedia() {
        long totalPassedTime = 0;
        for (Long value : values) {
            totalPassedTime += value;
        }
        // Example: intervals of 10 and 20 ms give 15.0; with none recorded this is 0/0, giving
        // NaN.
        double media = (double) totalPassedTime / values.size();
        return media;
    }

    public long getLastValue() {
        // Throws IndexOutOfBoundsException if end has never been called.
        return values.get(values.size() - 1);
    }

    public void logLastValue() {
        DTLog.w("", "timeCount tag: " + this.tag + ", last value: " + getLastValue());
    }

    public void logMedia() {
        DTLog.w("", "timeCount tag: " + this.tag + ", medium value: " + getMedia());
    }
}
