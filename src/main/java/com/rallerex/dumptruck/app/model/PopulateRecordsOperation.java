/*
 * Stores the given records as this operation's result data, then hands that same list to
 * CacheManager for synchronous population when the operation runs. The base run method calls
 * doWork, and this class wraps that call in the CacheManager lock, so population and any other
 * holder of that lock never overlap.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import java.util.List;

/**
 * Simply populates cache records synchronously
 */
public class PopulateRecordsOperation extends ResultBasedOperation<List<CacheRecord>> {

    public PopulateRecordsOperation(List<CacheRecord> records, int callerId, OperationResultListener callback) {
        super(callback);
        this.callerId = callerId;
        this.type = TYPE_CM_POPULATE_RECORDS;
        this.result = new PopulateRecordsOperationResult();
        this.result.setData(records);
    }

    /**
     * Holds the same lock LogoutOperation takes before hard-clearing the cache, so a logout waits
     * until population finishes, and population waits until a logout finishes.
     */
    @Override
    public void run() {
        // ensuring that cache won't get hard cleared in the meantime
        synchronized (CacheManager.getInstance().getLock()) {
            super.run();
        }
    }

    @Override
    public void doWork() {
        // attempting to populate records
        CacheManager.getInstance().populateRecordsSynchronously(result.getData());
    }

    public static class PopulateRecordsOperationResult extends Result<List<CacheRecord>> {

        public static final int STATUS_OK = 0;

        public static final int DESCRIPTION_UNSPECIFIED = -1;

    }
}
