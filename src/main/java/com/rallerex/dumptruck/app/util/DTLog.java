/*
 * Keeps every log call in a memory buffer capped by character count and, for levels at or above
 * MIN_LOG_LEVEL, also writes it to the Android log. Each level method passes its message to
 * defaultLog for the Android side and to addLogItem for the buffer. addLogItem trims the oldest
 * entries through adjustSize, then tells each registered LogListener what was added and removed.
 * The buffer, its size counter and the listener list are all guarded by the monitor of logItems.
 */
package com.rallerex.dumptruck.app.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DTLog {
    /**
     * Globals
     */
    private static final String TAG = DTLog.class.getName();

    public static final int VERBOSE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;

    /**
     * With WARN as the floor, only warn and error calls reach Logcat; every level still enters the
     * buffer, since addLogItem skips this check.
     */
    public static final int MIN_LOG_LEVEL = WARN;

    /**
     * Cap on the summed LogItem sizes, counted in characters of tag, message and stack trace, not
     * in items.
     */
    private static int maxSize = 500000; // 500K characters
    private static int currentSize;

    private static LinkedList<LogItem> logItems = new LinkedList<LogItem>();

    private static List<LogListener> logListeners = new ArrayList<LogListener>();

    /**
     * Registering the same listener twice has no effect, so it hears of each change once.
     */
    public static void addLogListener(LogListener listener) {
        synchronized (logItems) {
            if (!logListeners.contains(listener)) logListeners.add(listener);
        }
    }

    public static void removeLogListener(LogListener listener) {
        synchronized (logItems) {
            logListeners.remove(listener);
        }
    }

    /**
     * Listeners run on the logging thread while the lock is held, so a listener that blocks stalls
     * every other logging call.
     */
    private static void addLogItem(LogItem logItem) {
        synchronized (logItems) {
            logItems.add(logItem);
            currentSize += logItem.getSize();
            List<LogItem> removed = adjustSize();

            for (LogListener logListener : logListeners) {
                logListener.onUpdate(logItem, removed);
            }
        }
    }

    /**
     * Remove the oldest log items to keep logItems under maxSize
     */
    private static List<LogItem> adjustSize() {
        synchronized (logItems) {
            List<LogItem> removedItems = new ArrayList<LogItem>(2);
            // Example: with currentSize at 499,990, a 30-character item lifts it to 500,020, so
            // the oldest items are dropped until the total is at most 500,000. An item larger than
            // maxSize on its own is dropped as well, leaving the buffer empty.
            while (currentSize > maxSize) {
                LogItem item = logItems.remove();
                currentSize -= item.getSize();
                removedItems.add(item);
            }
            return removedItems;
        }
    }

    public static void clear() {
        synchronized (logItems) {
            logItems.clear();
            currentSize = 0;

            for (LogListener logListener : logListeners) {
                logListener.onClear();
            }
        }
    }

    /**
     * Returns a shallow copy, so callers can iterate without the lock while the buffer keeps
     * changing; the LogItem objects themselves are shared.
     */
    public static LinkedList<LogItem> getLogItems() {
        synchronized (logItems) {
            return (LinkedList<LogItem>) logItems.clone();
        }
    }

    /**
     * Gets log items by priority
     *
     * @param higher Whether to retrieve log items of this priority and higher
     * @return LinkedList of LogItems
     */
    public static LinkedList<LogItem> getLogItems(int priority, boolean higher) {
        LinkedList<LogItem> retVal = new LinkedList<LogItem>();
        synchronized (logItems) {
            for (LogItem item : logItems) {
                // Example: priority WARN with higher true keeps WARN and ERROR items; with higher
                // false, only WARN.
                if (item.getPriority() == priority || (item.getPriority() > priority && higher))
                    retVal.add(item);
            }
        }
        return retVal;
    }

    /**
     * Record of one log call, stamped with the time it was built; its size feeds the buffer's
     * character cap.
     */
    public static class LogItem {

        private int priority;
        private String tag;
        private String message;
        private String stackTrace;
        private long time;
        private int size;

        public LogItem(int priority, String tag, String message, StringBuilder stackTrace) {
            this.priority = priority;
            this.tag = tag;
            this.message = message;
            // The builder is turned into a String once, so later changes to it do not alter the
            // stored trace.
            this.stackTrace = stackTrace != null ? stackTrace.toString() : null;
            this.time = System.currentTimeMillis();

            // get size
            int size = 0;
            size += tag != null ? tag.length() : 0;
            size += message != null ? message.length() : 0;
            size += this.stackTrace != null ? this.stackTrace.length() : 0;
            this.size = size;
        }

        public int getPriority() {
            return priority;
        }

        public String getTag() {
            return tag;
        }

        public String getStackTrace() {
            return stackTrace;
        }

        public String getMessage() {
            return message;
        }

        public int getSize() {
            return size;
        }

        public long getTime() {
            return time;
        }
    }

    /**
     * Called under the DTLog lock; removedItems lists entries evicted by the cap, oldest first.
     */
    public static interface LogListener {

        void onUpdate(LogItem newItem, List<LogItem> removedItems);

        void onClear();
    }

    /**
     * An untagged debug entry, which is below MIN_LOG_LEVEL, so it only lands in the buffer.
     */
    public static void log(String msg) {
        defaultLog(DEBUG, null, msg, null);
        addLogItem(new LogItem(DEBUG, null, msg, null));
    }

    public static void v(String tag, String msg) {
        defaultLog(VERBOSE, tag, msg, null);
        addLogItem(new LogItem(VERBOSE, tag, msg, null));
    }

    public static void v(String tag, String msg, Throwable tr) {
        // The trace is built once and shared by the Logcat message and the stored item.
        StringBuilder trace = Helper.getStackTrace(tr);
        defaultLog(VERBOSE, tag, msg, trace);
        addLogItem(new LogItem(VERBOSE, tag, msg, trace));
    }

    public static void d(String tag, String msg) {
        defaultLog(DEBUG, tag, msg, null);
        addLogItem(new LogItem(DEBUG, tag, msg, null));
    }

    public static void d(String tag, String msg, Throwable tr) {
        StringBuilder trace = Helper.getStackTrace(tr);
        defaultLog(DEBUG, tag, msg, trace);
        addLogItem(new LogItem(DEBUG, tag, msg, trace));
    }

    public static void i(String tag, String msg) {
        defaultLog(INFO, tag, msg, null);
        addLogItem(new LogItem(INFO, tag, msg, null));
    }

    public static void i(String tag, String msg, Throwable tr) {
        StringBuilder trace = Helper.getStackTrace(tr);
        defaultLog(INFO, tag, msg, trace);
        addLogItem(new LogItem(INFO, tag, msg, trace));
    }

    public static void w(String tag, String msg) {
        defaultLog(WARN, tag, msg, null);
        addLogItem(new LogItem(WARN, tag, msg, null));
    }

    public static void w(String tag, String msg, Throwable tr) {
        StringBuilder trace = Helper.getStackTrace(tr);
        defaultLog(WARN, tag, msg, trace);
        addLogItem(new LogItem(WARN, tag, msg, trace));
    }

    public static void e(String tag, String msg) {
        defaultLog(ERROR, tag, msg, null);
        addLogItem(new LogItem(ERROR, tag, msg, null));
    }

    public static void e(String tag, String msg, Throwable tr) {
        StringBuilder trace = Helper.getStackTrace(tr);
        defaultLog(ERROR, tag, msg, trace);
        addLogItem(new LogItem(ERROR, tag, msg, trace));
    }

    private static void defaultLog(int level, String tag, String msg, StringBuilder trace) {
        if (level < MIN_LOG_LEVEL) return;

        // A null tag becomes an empty string, and any trace is appended on its own line after the
        // message.
        tag = tag != null ? tag : "";
        msg = (trace != null) ? (msg + "\n" + trace.toString()) : msg;
        // A level above ERROR passes the floor but matches no case, so it prints nothing.
        switch (level) {
            case VERBOSE:
                Log.v(tag, msg);
                break;
            case DEBUG:
                Log.d(tag, msg);
                break;
            case INFO:
                Log.i(tag, msg);
                break;
            case WARN:
                Log.w(tag, msg);
                break;
            case ERROR:
                Log.e(tag, msg);
                break;
        }
    }
}
