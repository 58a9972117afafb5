/*
 * Reports the cache's used bytes, wrapped in CacheInfoData, as result data; the result starts with
 * OK status and the cache is not changed.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.model.cache.CacheInfoData;
import com.rallerex.dumptruck.app.model.cache.CacheManager;

/**
 * Operation that collects information about data being stored in the cache
 *
 */
public class CacheRequestInfoOperation extends ResultBasedOperation<CacheInfoData> {

    public CacheRequestInfoOperation(int callerId, OperationResultListener resultListener) {
        super(resultListener);
        this.type = TYPE_CACHE_INFO;
        this.callerId = callerId;
        this.result = new Result<CacheInfoData>(Result.STATUS_OK);
    }

    @Override
    public void run() {
        // The cache manager's lock is held through the inherited run, so the count cannot be taken
        // halfway through a clear or resize, which lock the same object.
        synchronized(CacheManager.getInstance().getLock()) {
            super.run();
        }
    }

    @Override
    public void doWork() {
        CacheInfoData data = new CacheInfoData(CacheManager.getInstance().calculateUsedCacheBytes());
        this.result.setData(data);
    }

}
