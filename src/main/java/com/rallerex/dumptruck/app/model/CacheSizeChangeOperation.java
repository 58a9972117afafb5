/*
 * Applies a new maximum cache size and returns the used bytes afterwards. doWork writes the limit
 * into the application config, calls the cache manager's record management with a null argument,
 * then measures. run holds the cache manager's lock across all three steps, the same lock the
 * clear and info operations take.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.model.cache.CacheInfoData;
import com.rallerex.dumptruck.app.model.cache.CacheManager;

/**
 * Operation that alters the maximum cache size and then lets the cache manager
 * manage its records against the new limit.
 *
 */
public class CacheSizeChangeOperation extends ResultBasedOperation<CacheInfoData> {

    private long cacheSizeInBytes;

    public CacheSizeChangeOperation(long cacheSizeInBytes, int callerId,
                                    OperationResultListener resultListener) {
        super(resultListener);
        this.type = TYPE_CACHE_CHANGE;
        this.cacheSizeInBytes = cacheSizeInBytes;
        this.callerId = callerId;
        this.result = new Result<CacheInfoData>(Result.STATUS_OK);
    }

    @Override
    public void run() {
        synchronized(CacheManager.getInstance().getLock()) {
            super.run();
        }
    }

    @Override
    public void doWork() {
        // The size is stored as given, with no range check, and it is stored before manageRecords
        // so that call runs once the new limit is in the config.
        DTApplication.getInstance().getApplicationConfigData().setMaxCacheSize(this.cacheSizeInBytes);
        CacheManager.getInstance().manageRecords(null);
        CacheInfoData data = new CacheInfoData(CacheManager.getInstance().calculateUsedCacheBytes());
        this.result.setData(data);
    }
}
