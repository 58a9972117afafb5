package com.rallerex.dumptruck.app.model;

import android.os.Bundle;

import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.network.HttpClientFactory;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.HeadMethod;

/**
 * This {@link Operation} class makes a HEAD request on a file URL
 * and reads the session details from the cookie headers.
 * The authenticated file URL is dispatched as a data event.
 * @see Operation
 */
public class RequestAuthTokenOperation extends ResultBasedOperation<Object> {
    private static final String DUMP_TRUCK_INFO_LABEL = "DumpTruck-Info";
    private static final String DUMP_TRUCK_TOKEN_LABEL = "DumpTruck-Token";
    private static final String FILE_URL_AUTH_STRUCT = "%1$s?dt-info=%2$s&dt-token=%3$s";
 		
    private String mFileUrl;
    private String mOperationInitiator;

    /**
     * Constructor to initialize the store session request
     * operation.
     * 
     * @param fileUrl The file URL
     * @param operationInitiator The operation initiator type
     */
    public RequestAuthTokenOperation(String fileUrl, String operationInitiator) {
        mFileUrl = fileUrl;
        mOperationInitiator = operationInitiator;
    }


    /**
     * Extracts the corresponding value of the key name, in 
     * the header text returned.
     * 
     * @param name name of the key in the response header data
     * @param text response header data
     * @return the value of the key 
     */
    public String extractNamedValue(String name, String text) {
        // The name must occur in the text, followed by an "="; the value ends at the next ";", or
        // at the end of the text (line break trimmed) when it is the last entry. For
        // "DumpTruck-Info=abc; DumpTruck-Token=xyz" the names give "abc" and "xyz".
        String extractedValue = text.substring(text.indexOf(name), text.length());
        int valueEnd = extractedValue.indexOf(";");
        return extractedValue.substring(extractedValue.indexOf("=") + 1,
                valueEnd < 0 ? extractedValue.length() : valueEnd).trim();
    }

    /**
     * This operation makes a HEAD request with the file URL.
     * The data is returned in the form of response header.
     */
    @Override
    public void doWork() {
        // retrieve an instance of the client
        HttpClient lHttpClient = HttpClientFactory.get3xClient();
        // create a head method incorporating the URL needed for requesting a store token
        HeadMethod lHeadMethod = new HeadMethod(mFileUrl);
        Bundle bundle = new Bundle();
        // The initiator id goes into every bundle this method sends, on success or error, so
        // listeners can tell which caller an event belongs to.
        bundle.putString("param.call.initiator.id", mOperationInitiator);
        try {
            // initiate a HEAD request to the appropriate URL
            int lResult = lHttpClient.executeMethod(lHeadMethod);


            // Any status other than 200 is reported as a server error.
            if (lResult == HttpStatus.SC_OK) {
                Header lResponseHeader;
                // get the cookie header, falling back to the response header
                if ((lResponseHeader = lHeadMethod.getRequestHeader("Cookie")) == null) {
                    lResponseHeader = lHeadMethod.getResponseHeader("Set-Cookie");
                }

                // if the header was retrieved correctly
                if (lResponseHeader != null) {
                    // parse the info and the token from the header
                    String response = lResponseHeader.toString();
                    // Both values are parsed from the same header string, so both names must be
                    // present in it.
                    String lDumpTruckInfo = extractNamedValue(DUMP_TRUCK_INFO_LABEL, response);
                    String lDumpTruckToken = extractNamedValue(DUMP_TRUCK_TOKEN_LABEL, response);

                    String urlStr = String
                            .format(FILE_URL_AUTH_STRUCT, mFileUrl, lDumpTruckInfo, lDumpTruckToken);

                    // push the auth token url to the bundle to be sent out to other operations
                    bundle.putString("param.auth.token.url", urlStr);
                    // dispatch data event
                    this.dispatchDataEvent(EventType.AUTH_TOKEN_RECEIVED, bundle);
                } else {
                    // A 200 response with no cookie header is reported the same way as a non-200
                    // status.
                    bundle.putString("param.error.type", "server");
                    // dispatch data event
                    this.dispatchDataEvent(EventType.AUTH_TOKEN_ERROR, bundle);
                }
            } else {
                // else, notify that an error has occurred
                bundle.putString("param.error.type", "server");
                // dispatch data event
                this.dispatchDataEvent(EventType.AUTH_TOKEN_ERROR, bundle);
            }
        }catch (IOException e) {
            // Network failures get a connectivity error type instead of "server", so listeners can
            // tell the two causes apart.
            bundle.putString("param.error.type",
                    Helper.generateConnectivityErrorType());
            // dispatch data event
            this.dispatchDataEvent(EventType.AUTH_TOKEN_ERROR, bundle);
        }
    }
}
