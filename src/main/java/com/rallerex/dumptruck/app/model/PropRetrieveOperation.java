/*
 * Runs a PROPFIND for relativePath through WebOps and splits the returned node list into the
 * resource itself and its children. The status starts as failed, and only a completed listing sets
 * it to OK. Every failure path instead records a description code: no network, a connectivity
 * description, authorization, not found, or unspecified.
 */
package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;
import java.util.List;

import org.apache.jackrabbit.webdav.DavException;

/**
 * Used to retrieve info about some resource and its children from their props.
 */
public class PropRetrieveOperation extends PathBasedOperation<PropRetrieveResultData> {

    /**
     * @param relativePath
     * @param callerId
     * @param listener
     */
    public PropRetrieveOperation(String relativePath, int callerId, OperationResultListener listener) {
        super(relativePath, listener);
        this.result = new PropRetrieveResult();
        this.type = TYPE_PROP_RETRIEVE;
        this.callerId = callerId;
    }

    @Override
    public void doWork() {
        // Set first so that the offline branch and both exception handlers leave a failed status
        // without setting it themselves.
        result.setStatus(Result.STATUS_FAIL);
        try {
            if (DTApplication.isNetworkReady()) {
                // doing PROPFIND
                List<DtNode> nodes = WebOps.listDavResource(relativePath);
                result.setStatus(Result.STATUS_OK);

                // packing the data into result
                PropRetrieveResultData data = new PropRetrieveResultData(nodes.get(0), nodes.subList(1, nodes.size()));
                // The first node listed is taken as the parent and the rest as its children. For a
                // listing [dir, a, b] this gives parent dir and children [a, b]. The children list
                // is a subList view of the returned list.
                result.setData(data);
            }
            else {
                result.setDescription(PropRetrieveResult.DESCRIPTION_NETWORK_ERROR);
            }
        }
        catch (IOException e) {
            DTLog.d("", relativePath, e);
            result.setDescription(Helper.generateConnectivityErrorDescription());
        }
        catch (DavException e) {
            // Authorization is detected by comparing the exception message case-insensitively,
            // before the error code is looked at. A 404 maps to not found, and any other
            // DavException is logged as a warning and left unspecified.
            if ("Authorization Required".equalsIgnoreCase(e.getMessage())) {
                DTLog.d("", "", e);
                result.setDescription(PropRetrieveResult.DESCRIPTION_AUTHORIZATION_ERROR);
            }
            else if (e.getErrorCode() == 404) {
                DTLog.d("", "", e);
                result.setDescription(PropRetrieveResult.DESCRIPTION_NOT_FOUND);
            }
            else {
                DTLog.w("", "", e);
                result.setDescription(PropRetrieveResult.DESCRIPTION_UNSPECIFIED);
            }
        }
    }

    /**
     * Description codes stored by doWork. Its IOException branch uses Helper's connectivity
     * description instead of one of these.
     */
    public static class PropRetrieveResult extends Result<PropRetrieveResultData> {

        public static final int DESCRIPTION_UNSPECIFIED = -1;

        /**
         * Used when client device does not have valid Internet connection
         */
        public static final int DESCRIPTION_NETWORK_ERROR = 0;

        /**
         * Server side error
         */
        public static final int DESCRIPTION_SERVER_ERROR = 1;

        /**
         * Used when the server requires authorization
         */
        public static final int DESCRIPTION_AUTHORIZATION_ERROR = 2;

        /**
         * Used when DtNode was not found
         */
        public static final int DESCRIPTION_NOT_FOUND = 4;

    }
}
