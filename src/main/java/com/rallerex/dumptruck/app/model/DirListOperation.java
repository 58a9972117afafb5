/*
 * Produces a directory listing for relativePath from the local DtDb store, optionally running a
 * PropRetrieveOperation first. The listing itself always comes from DtDb; the retrieval's result
 * only chooses the description code. A found node gives OK status with a code saying whether the
 * server step succeeded or was skipped, or, copied from the retrieval, why it failed. A missing
 * node gives FAIL.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.model.cache.DtDb;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

public class DirListOperation extends PathBasedOperation<DtFile> {
    protected boolean useNetwork;

    public DirListOperation(String relativePath, boolean useNetwork, int callerId,
                            OperationResultListener resultListener) {
        super(relativePath, resultListener);
        this.type = TYPE_DIR_LIST;
        this.useNetwork = useNetwork;
        this.result = new DirListOperationResult();
        this.callerId = callerId;
    }
    
    @Override
    public void doWork() {
        PropRetrieveOperation.PropRetrieveResult propResult = null;
        if (useNetwork) {
            // run is called inline, so the retrieval completes before the database read below; it
            // shares this operation's caller id and listener.
            PropRetrieveOperation propRetrieve = new PropRetrieveOperation(relativePath, callerId,
                    resultListener);
            propRetrieve.run();
            propResult = (PropRetrieveOperation.PropRetrieveResult) propRetrieve.getResult();
        }

        DtNode resolvedNode = DtDb.getDirListing(relativePath);

        // A found node is OK even if the retrieval failed; the stored listing is returned with the
        // retrieval's description as the reason.
        if (resolvedNode != null) {
            DtFile file = NodeUtils.fromNodeToFile(resolvedNode, true);
            result.setData(file);
            result.setStatus(DirListOperationResult.STATUS_OK);
            if (useNetwork) {
                if (propResult.getStatus().intValue() == Result.STATUS_OK) {
                    result.setDescription(DirListOperationResult.DESCRIPTION_FROM_SERVER);
                } else {
                    result.setDescription(propResult.getDescription());
                }
            } else {
                result.setDescription(DirListOperationResult.DESCRIPTION_NOT_FROM_SERVER);
            }
        } else {
            // Without network, a missing node is logged with the current thread's stack trace and
            // reported as an internal error.
            result.setStatus(DirListOperationResult.STATUS_FAIL);
            if (useNetwork) {
                result.setDescription(propResult.getDescription());
            } else {
                DTLog.e("", Helper.getStackTrace(Thread.currentThread()).toString());
                result.setDescription(DirListOperationResult.DESCRIPTION_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Codes 0 to 4 give failure reasons, and 5 and 6 give the source of a good listing; doWork
     * sets 3, 5 and 6 itself and copies the others from the retrieval.
     */
    public static class DirListOperationResult extends Result<DtFile> {
        public static final int  DESCRIPTION_UNSPECIFIED = -1;
        public static final int  DESCRIPTION_NETWORK_ERROR = 0;
        public static final int  DESCRIPTION_SERVER_ERROR = 1;
        public static final int  DESCRIPTION_AUTHORIZATION_ERROR = 2;
        public static final int  DESCRIPTION_INTERNAL_ERROR = 3;
        public static final int  DESCRIPTION_NOT_FOUND = 4;
        public static final int  DESCRIPTION_NOT_FROM_SERVER = 5;
        public static final int  DESCRIPTION_FROM_SERVER = 6;

        public static final int  STATUS_OK = 0;
        public static final int  STATUS_FAIL = 1;
    }
}
