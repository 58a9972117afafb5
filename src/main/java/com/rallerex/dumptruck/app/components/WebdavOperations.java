/*
 * Wraps WebDAV copy, move, property update and existence checks against the user's server, using
 * Jackrabbit method objects sent through commons-httpclient. Copy, move and the existence check
 * turn a relative path into a full URL with getCompleteUrl, which prefixes USER_URL. Each request
 * borrows a client from HttpClientFactory, executes one DavMethod, then in a finally block
 * releases the method's connection and recycles the client. Failures are logged, never thrown, so
 * callers only see a boolean or nothing.
 */
package com.rallerex.dumptruck.app.components;

import static com.rallerex.dumptruck.app.core.GlobalVariables.USER_URL;

import com.rallerex.dumptruck.app.core.network.HttpClientFactory;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PropPatchMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;

public class WebdavOperations {

    /**
     * Copies with overwrite set, so an existing destination is replaced. Returns whether the copy
     * happened (201 or 204); failures are logged and return false.
     */
    public static boolean copyAFile(String srcPath, String destPath) {
        DavMethod copy = new CopyMethod(getCompleteUrl(srcPath), getCompleteUrl(destPath), true);
        HttpClient client = HttpClientFactory.get3xClient();

        try {
            int status = client.executeMethod(copy);
            return status == HttpStatus.SC_CREATED || status == HttpStatus.SC_NO_CONTENT;
        } catch (HttpException e) {
            DTLog.w("", "", e);
        } catch (IOException e) {
            DTLog.d("", "", e);
        } finally {
            // This runs whether the request succeeds or throws, so the connection and the pooled
            // client are always handed back.
            copy.releaseConnection();
            HttpClientFactory.recycle(client);
        }
        return false;
    }

    /**
     * Sends a PROPPATCH that sets one string property in the DAV namespace and removes none. The
     * path goes to the request as given, the response status is ignored and I/O failures are only
     * logged, so callers cannot tell whether the property was stored.
     */
    public static void setPropertyOfFile(String resPath, String property, String propertyValue) {
        DavPropertySet newProps = new DavPropertySet();
        DavPropertyNameSet removeProperties = new DavPropertyNameSet();
        DavProperty addProp = new DefaultDavProperty<String>(property, propertyValue, DavConstants.NAMESPACE);
        newProps.add(addProp);
        HttpClient client = HttpClientFactory.get3xClient();
        // It stays null if the constructor throws, which is why the finally block checks it before
        // releasing.
        PropPatchMethod proPatch = null;

        try {
            proPatch = new PropPatchMethod(resPath, newProps, removeProperties);
            client.executeMethod(proPatch);
        } catch (IOException e) {
            DTLog.d("", "", e);
        } finally {
            if (proPatch != null) {
                proPatch.releaseConnection();
            }
            HttpClientFactory.recycle(client);
        }
    }

    public static boolean moveAFile(String srcPath, String destPath) {
        boolean success = true;

        // The true argument allows overwrite, which is what makes the 204 replaced-destination
        // status possible.
        DavMethod move = new MoveMethod(getCompleteUrl(srcPath), getCompleteUrl(destPath), true);
        HttpClient client = HttpClientFactory.get3xClient();

        try {
            client.executeMethod(move);
            DTLog.d("move.getStatusCode() : ", move.getStatusCode() + "");
            // 201 (new destination) and 204 (replaced destination) count as success; any other
            // status, and any exception, returns false.
            if(move.getStatusCode() == HttpStatus.SC_CREATED || move.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                return success;
            }
        } catch (HttpException e) {
            DTLog.w("", "", e);
        } catch (IOException e) {
            DTLog.d("", "", e);
        } finally {
            move.releaseConnection();
            HttpClientFactory.recycle(client);
        }
        return false;
    }

    /**
     * Returns USER_URL for null or blank input. It returns the input unchanged if it already
     * contains USER_URL anywhere. Otherwise it joins the two with exactly one slash. Example: base
     * "root/" with "/a.txt" gives "root/a.txt", and base "root" with "a.txt" also gives
     * "root/a.txt".
     */
    public static String getCompleteUrl(String partialURL) {
        if (partialURL != null && !partialURL.trim().equalsIgnoreCase("")) {
            if (!partialURL.contains(USER_URL)) {
                if (!partialURL.startsWith("/")) {
                    // True when USER_URL already ends in a slash, so none is added.
                    if (USER_URL.lastIndexOf('/') == (USER_URL.length() - 1)) {
                        partialURL = USER_URL + partialURL;
                    } else {
                        partialURL = USER_URL + "/" + partialURL;
                    }
                } else {
                    if (USER_URL.lastIndexOf('/') == (USER_URL.length() - 1)) {
                        // Drops the input's leading slash so the joined result has no double
                        // slash.
                        partialURL = USER_URL + partialURL.substring(1, partialURL.length());
                    } else {
                        partialURL = USER_URL + partialURL;
                    }
                }
            }
        } else {
            partialURL = USER_URL;
        }
        return partialURL;
    }

    /**
     * Sends a depth-0 PROPFIND for all properties and returns true only when the request completes
     * and the body parses as a multistatus. Any exception while sending, parsing or reading the
     * responses yields false.
     */
    public static boolean checkResourceExists(String rpath) {
        boolean status = true;
        HttpClient client = HttpClientFactory.get3xClient();
        DavMethod pFind = null;
        try {
            // Only the relative path is encoded, before USER_URL is prefixed, so the base URL
            // itself is never encoded.
            pFind = new PropFindMethod(getCompleteUrl(Helper.encodePath(rpath)), DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_0);
            client.executeMethod(pFind);
            MultiStatus multiStatus = pFind.getResponseBodyAsMultiStatus();
            for (int responseIndex = 1; responseIndex < multiStatus.getResponses().length; responseIndex++) {
                DavPropertySet prop = multiStatus.getResponses()[responseIndex].getProperties(HttpStatus.SC_OK);
            }
        } catch (FileNotFoundException e) {
            status = false;
            DTLog.d("", "", e);
        } catch (HttpException e) {
            status = false;
            DTLog.d("", "", e);
        } catch (DavException e) {
            status = false;
            DTLog.d("", e.toString());
        } catch (IOException e) {
            status = false;
            DTLog.d("", "", e);
        } catch (Exception e) {
            status = false;
            DTLog.d("", "", e);
        } finally {
            if (pFind != null) {
                pFind.releaseConnection();
            }
            HttpClientFactory.recycle(client);
        }

        return status;
    }
}
