/*
 * Empties the cache and then measures the bytes still used, storing that count as the data of a
 * result created with OK status.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.model.cache.CacheInfoData;
import com.rallerex.dumptruck.app.model.cache.CacheManager;

public class CacheClearOperation extends ResultBasedOperation<CacheInfoData> {

    public CacheClearOperation(int callerId, OperationResultListener resultListener) {
        super(resultListener);
        this.type = TYPE_CACHE_CLEAR;
        this.callerId = callerId;
        this.result = new Result<CacheInfoData>(Result.STATUS_OK);
    }

    @Override
    public void run() {
        // Holding the cache manager's lock through the inherited run keeps the clear and the
        // measurement from interleaving with the info and resize operations, which lock it too.
        synchronized(CacheManager.getInstance().getLock()) {
            super.run();
        }
    }

    @Override
    public void doWork() {
        CacheManager.getInstance().clearCache();
        CacheInfoData data = new CacheInfoData(CacheManager.getInstance().calculateUsedCacheBytes());
        this.result.setData(data);
    }
}
