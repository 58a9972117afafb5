package com.rallerex.dumptruck.app.model;

import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.network.DecoHttpInputStream;
import com.rallerex.dumptruck.app.core.network.HttpClientFactory;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.webdav.lib.methods.SearchMethod;

/**
 * WebOps, an abbreviation for web operations, defines the web operations which
 * could be performed by an {@link Operation}.
 */
public class WebOps {

    /**
     * Retrieve the list of resources in the <code>remoteParentPath</code> directory.
     *
     * @param remoteParentPath path of the parent resource
     * @return list of immediate under the parent
     * @throws IOException        error occurred during communication with the server
     * @throws DavException       error occurred in validating the webdav input stream, the contents
     *                            are in bad format.
     */
    public static ArrayList<DtNode> listDavResource(String remoteParentPath) throws IOException

            , DavException {
        ArrayList<DtNode> childNodes = new ArrayList<DtNode>();
        //defining Directory node to hold the properties to be retrieved for children
        //of the remoteParentPath.
        DavPropertyNameSet properties = new DavPropertyNameSet();
        // resource-id is not a standard WebDAV property, so it is requested by name. It feeds
        // DtNode.setResourceID, which Tree compares to detect a replaced folder.
        properties.add(DavPropertyName.create("resource-id"));
        properties.add(DavPropertyName.DISPLAYNAME);
        properties.add(DavPropertyName.GETCONTENTTYPE);
        properties.add(DavPropertyName.GETCONTENTLENGTH);
        properties.add(DavPropertyName.GETETAG);
        properties.add(DavPropertyName.GETLASTMODIFIED);


        // A Depth 1 PROPFIND returns the collection itself along with its immediate members, so
        // the parent also appears in the returned list.
        DavMethod pFindMethod = new PropFindMethod(Helper.getCompleteEncodedUrl(remoteParentPath),
                properties, DavConstants.DEPTH_1);
        HttpClient httpClient = HttpClientFactory.get3xClient();
        try {
            httpClient.executeMethod(pFindMethod);
            MultiStatus multiStatus = pFindMethod.getResponseBodyAsMultiStatus();


            for (int i = 0; i < multiStatus.getResponses().length; i++) {

                MultiStatusResponse multiStatusResponse = multiStatus.getResponses()[i];
                // Each response starts as a fresh node with only name and path set; the properties
                // are applied afterwards.
                DtNode tempNode = new DtNode(null);

                String href = multiStatus.getResponses()[i].getHref();
                // Assumes every href starts with USER_PATH. The prefix is cut off to get a path
                // relative to the user root, and that path is then decoded.
                href = href.substring(GlobalVariables.USER_PATH.length());
                String unescapedHref = Helper.decodePath(href);
                tempNode.setName(Helper.getLastPathSegment(unescapedHref));
                tempNode.setPath(unescapedHref);

                // Only properties the server returned with status 200 are applied; any others
                // leave the node's own values in place.
                DavPropertySet propertySet = multiStatusResponse.getProperties(HttpStatus.SC_OK);


                childNodes.add(initNodeFromDavProps(tempNode,
                        (Collection) propertySet.getContent()));
            }
        } finally {
            // release connection, also when the call failed (e.g. a status other than 207)
            pFindMethod.releaseConnection();
            HttpClientFactory.recycle(httpClient);
        }
        return childNodes;
    }

    /**
     * Check whether the path represents a folder of a file.
     *
     * @param remotePath
     * @return True if the path represents a folder, otherwise false
     * @throws IOException  Exception associated with communication with the server
     * @throws DavException Exception associated to the server
     */
    public static boolean isFolder(String remotePath) throws IOException, DavException {
        boolean result = false;
        //defining Directory node to hold the properties to be retrieved for
        //the resource.
        DavPropertyNameSet properties = new DavPropertyNameSet();
        properties.add(DavPropertyName.create("resource-id"));
        properties.add(DavPropertyName.GETCONTENTTYPE);

        // Depth 0 limits the response to the resource itself.
        DavMethod pFindMethod = new PropFindMethod(Helper.getCompleteEncodedUrl(remotePath),
                properties, DavConstants.DEPTH_0);
        HttpClient httpClient = HttpClientFactory.get3xClient();
        try {
            httpClient.executeMethod(pFindMethod);
            MultiStatus multiStatus = pFindMethod.getResponseBodyAsMultiStatus();


            for (int i = 0; i < multiStatus.getResponses().length; i++) {

                MultiStatusResponse multiStatusResponse = multiStatus.getResponses()[i];
                DtNode tempNode = new DtNode(null);

                DavPropertySet propertySet = multiStatusResponse.getProperties(HttpStatus.SC_OK);

                tempNode = initNodeFromDavProps(tempNode, (Collection) propertySet.getContent());

                // An empty content type is taken to mean a folder. The result is true if any
                // response has one.
                if (tempNode.getContentType().equals("")) {
                    result = true;
                }
            }
        } finally {
            // release connection, also when the call failed (e.g. a status other than 207)
            pFindMethod.releaseConnection();
            HttpClientFactory.recycle(httpClient);
        }
        return result;
    }

    /**
     * Performs a search query on the remote folder.
     *
     * @param query search query in the form of XML String
     * @return a {@link Result#getData()} representing the query in the xml format
     * any exception associated inputstream will be set in the {@link Result#getDescription()}.
     * @throws HttpException error occurred during protocol processing
     * @throws IOException   error occurred during transmission of data
     */
    public static Result<String> searchDavResource(String query) throws HttpException

            , IOException {
        Result<String> result = new Result<String>(Result.STATUS_FAIL);
        String searchResponseXml = "";
        SearchMethod m = new SearchMethod(GlobalVariables.USER_URL, query);
        // SearchMethod sends the body in UTF-8, so the length is counted in those bytes
        m.setRequestHeader("Content-Length", query.getBytes("UTF-8").length + "");

        HttpClient httpClient = HttpClientFactory.get3xClient();
        int respCode = httpClient.executeMethod(m);

        // multi-status and not-found both count as a successful query
        if (respCode == HttpStatus.SC_MULTI_STATUS || respCode == HttpStatus.SC_NOT_FOUND) {
            // Only 207 and 404 set status 0. A 404 leaves the data unset, so callers see success
            // with no data.
            result.setStatus(Result.STATUS_OK);
        } else if (respCode == HttpStatus.SC_UNAUTHORIZED) {
            result.setDescription(Result.DESCRIPTION_AUTHORIZATION_ERROR);
        } else if (respCode == 429) {
            // Any other code leaves status and description as constructed.
            result.setDescription(Result.DESCRIPTION_SERVER_OVERLOAD);
        }

        if (respCode == HttpStatus.SC_MULTI_STATUS) {
            Enumeration e = m.getResponses();

            // The response elements are joined with no separator into one string.
            while (e.hasMoreElements()) {
                searchResponseXml = searchResponseXml + e.nextElement().toString();
            }

            result.setData(searchResponseXml);
        }

        m.releaseConnection();
        HttpClientFactory.recycle(httpClient);
        return result;
    }

    /**
     * Deletes a remote resource located at <code>remotePath</code> in the
     * user's account.
     *
     * @param remotePath absolute path relative to the user's remoteParentPath, of
     *                   the resource to delete.
     * @return response code of the server.
     * @throws HttpException error occurred during protocol processing
     * @throws IOException   error occurred during transmission of data
     */
    public static int deleteResource(String remotePath) throws HttpException, IOException {
        DavMethod m = new DeleteMethod(Helper.getCompleteEncodedUrl(remotePath));

        HttpClient httpClient = HttpClientFactory.get3xClient();
        int respCode = httpClient.executeMethod(m);
        // release connection and return response code
        m.releaseConnection();
        HttpClientFactory.recycle(httpClient);

        return respCode;
    }

    /**
     * Renames a remote resource located at <code>rrPath</code> and assigns it the new name
     * <code>newName</code>.
     *
     * @param rrPath  absolute path relative to the user's remoteParentPath, of
     *                the remote resource to rename.
     * @param newName absolute name of the resource relative to the user's remoteParentPath.
     * @return response code of the server.
     * @throws HttpException error occurred during protocol processing
     * @throws IOException   error occurred during transmission of data
     */
    public static int renameResource(String rrPath, String newName) throws HttpException

            , IOException {
        // The third argument allows overwrite, so a resource already at the new name is replaced.
        DavMethod m = new MoveMethod(Helper.getCompleteEncodedUrl(rrPath),
                Helper.getCompleteEncodedUrl(newName), true);

        HttpClient httpClient = HttpClientFactory.get3xClient();

        int respCode = httpClient.executeMethod(m);

        // release connection and return response code
        m.releaseConnection();
        HttpClientFactory.recycle(httpClient);

        return respCode;
    }

    /**
     * Creates a directory with the name <code>dirName</code> in the specified directory.
     *
     * @param dirName absolute folder name relative to the user's remoteParentPath.
     * @return response code of the server.
     * @throws HttpException error occurred during protocol processing
     * @throws IOException   error occurred during transmission of data
     */
    public static int createDir(String dirName) throws HttpException, IOException {
        // Create a new method object
        DavMethod m = new MkColMethod(Helper.getCompleteEncodedUrl(dirName));

        HttpClient httpClient = HttpClientFactory.get3xClient();
        httpClient.executeMethod(m);

        // release connection and return response code
        m.releaseConnection();
        HttpClientFactory.recycle(httpClient);

        int responseStatus = m.getStatusCode();
        return responseStatus;
    }

    /**
     * this method put a head request on the remotePath  and returns
     * a response code
     */
    public static int getResourceNameAvailability(String remotePath) {
        // Stays 0 when no response was received; otherwise it holds the HTTP status of the HEAD
        // request.
        int responseCode = 0;
        try {
            HttpClient client = HttpClientFactory.get3xClient();
            HeadMethod head = new HeadMethod();
            String uri1 = Helper.getCompleteEncodedUrl(remotePath);
            head.setURI(new URI(uri1, true));
            responseCode = client.executeMethod(head);
            HttpClientFactory.recycle(client);
        } catch (URIException e) {
            DTLog.e("", "", e);
        } catch (HttpException e) {
            DTLog.e("", "", e);
        } catch (IOException e) {
            DTLog.e("", "", e);
        }
        return responseCode;
    }

    /**
     * Retrieves the content of a resource located at <code>remotePath</code> starting at
     * <code>startRange</code>.
     *
     * @param dtFile     the dt.file used to get the remoteParentPath and the updMilli and the etag
     * @param startRange starting index to begin retrieving content.
     * @return the server's response to the GET HTTP 1.1 operation off the remotePath.
     */
    public static Result<GetContentResultData> getResourceContent(DtFile dtFile, long startRange) {
        Result<GetContentResultData> result = new Result<GetContentResultData>();
        GetContentResultData cfd = new GetContentResultData();

        result.setData(cfd);
        //build the GET request
        GetMethod downMethod = new GetMethod(Helper.getCompleteEncodedUrl(dtFile.getPath()));
        // "bytes=N-" asks for everything from offset N onward; for example, 1024 gives
        // "bytes=1024-".
        downMethod.setRequestHeader("Range", "bytes=" + startRange + "-");

        try {
            DefaultHttpClient httpClient = HttpClientFactory.get4xClient();
            HttpGet request = new HttpGet(Helper.getCompleteEncodedUrl(dtFile.getPath()));
            request.setHeader("Range", "bytes=" + startRange + "-");
            HttpResponse response = httpClient.execute(request);

            //evaluate status of response
            int statusCode = response.getStatusLine().getStatusCode();
            // 206 answers the ranged request; 200 means the server sent the whole body.
            if (statusCode == HttpStatus.SC_PARTIAL_CONTENT || statusCode == HttpStatus.SC_OK) {
                //parse the response headers
                Header[] lastModHeaders = response.getHeaders("Last-Modified");
                // Parsed with the same converter as the getlastmodified property, so equal server
                // times give equal millisecond values.
                String lastModString = lastModHeaders[0].getValue();
                long updMilli = Helper.convertStringToDate(lastModString, false).getTime();
                Header[] etagHeaders = response.getHeaders("ETag");
                String etag = etagHeaders[0].getValue();

                if (statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                    Header[] contRangeHeaders = response.getHeaders("Content-Range");
                    String contRangeString = contRangeHeaders[0].getValue();
                    // For "bytes 100-999/1000" the start is 100 and the end index is 1000.
                    String startRangeString = contRangeString.substring(contRangeString.indexOf(" ")
                            + 1, contRangeString.indexOf("-"));
                    cfd.setStartRangeIndex(Long.parseLong(startRangeString));
                    String endRangeString =
                            contRangeString.substring(contRangeString.indexOf("-") + 1,
                                    contRangeString.indexOf("/"));
                    // The +1 turns the inclusive last byte into an exclusive end. The check below
                    // then passes only if the range reaches the end of the file, for example 1000
                    // for a 1000-byte file.
                    cfd.setEndRangeIndex(Long.parseLong(endRangeString) + 1);
                } else {
                    Header[] contLengthHeaders = response.getHeaders("Content-Length");
                    String contLengthString = contLengthHeaders[0].getValue();
                    // On 200 the whole body is sent, so its length is the end index.
                    cfd.setEndRangeIndex(Long.parseLong(contLengthString));
                }

                //check that updMilli, etag & content-length are right
                if ((updMilli != dtFile.getUpdMillis()) || (!etag.equals(dtFile.getEtag()))
                        || (cfd.getEndRangeIndex() != dtFile.getContentLength())) {
                    // The server copy differs from dtFile in time, etag or size. This gets the
                    // same status and description as 416 and 405 below.
                    result.setStatus(Result.STATUS_FAIL);
                    result.setDescription(Result.DESCRIPTION_CONFLICT);
                } else {
                    result.setStatus(Result.STATUS_OK);
                    // The response stream stays open for the caller and is wrapped together with
                    // the client and request.
                    cfd.setContentStream(
                            new DecoHttpInputStream(response.getEntity().getContent(), httpClient, request));
                }
            } else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE
                    || statusCode == HttpStatus.SC_METHOD_NOT_ALLOWED) {
                result.setStatus(Result.STATUS_FAIL);
                result.setDescription(Result.DESCRIPTION_CONFLICT);
            } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
                result.setStatus(Result.STATUS_FAIL);
                result.setDescription(Result.DESCRIPTION_NOT_FOUND);
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                result.setStatus(Result.STATUS_FAIL);
                result.setDescription(Result.DESCRIPTION_AUTHORIZATION_ERROR);
            } else {
                result.setStatus(Result.STATUS_FAIL);
            }
            if (cfd.getContentStream() == null) {
                // No stream is handed on: abort releases the connection without reading the body
                request.abort();
            }
        } catch (HttpException e) {
            result.setStatus(Result.STATUS_FAIL);
            // Protocol and I/O failures map to the same connectivity description.
            result.setDescription(Helper.generateConnectivityErrorDescription());
        } catch (IOException e) {
            result.setStatus(Result.STATUS_FAIL);
            result.setDescription(Helper.generateConnectivityErrorDescription());
        }
        return result;
    }

    /**
     * Retrieves media details such as <code>resource-id</code>, <code>etag</code>,
     * <code>contentLength</code>, <code>content-type</code> and
     * <code>updMillis</code> from {@link DefaultDavProperty} parameter and
     * update it in the {@link DtNode} parameter.
     *
     * @param node
     * @param propSet
     * @return the formatted Node after being updated by properties
     */
    private static DtNode initNodeFromDavProps(DtNode node, Collection<DefaultDavProperty<?>> propSet) {
        // Unknown properties are skipped, and a later duplicate overwrites an earlier value.
        for (Iterator<DefaultDavProperty<?>> iterator = propSet.iterator(); iterator.hasNext();) {
            DefaultDavProperty<?> davProp = iterator.next();
            Object value = davProp.getValue();
            // Names are lowercased and matched by substring, so a namespace carried in the name
            // string does not affect matching.
            String key = davProp.getName().toString().toLowerCase();
            if (key.contains("resource-id")) {
                node.setResourceID(value.toString());
            } else if (key.contains("getetag")) {
                node.setEtag(value.toString());
            } else if (key.contains("getcontentlength")) {
                // A non-numeric length throws NumberFormatException out of this method.
                long contentLength = Long.parseLong(value.toString());
                node.setContentLength(contentLength);
            } else if (key.contains("getcontenttype")) {
                node.setContentType(value.toString());
            } else if (key.contains("getlastmodified")) {
                Date lastModified = Helper.convertStringToDate(value.toString(), false);
                node.setUpdMillis(lastModified.getTime());
            }
        }

        return node;
    }

    /**
     * Retrieves storage space on the remote server.
     *
     * @return a long array where the first entry holds the total bytes in use and the
     * second entry holds the quota-available-bytes value; -1 where unknown.
     */
    public static long[] getRemoteStorageQuotas() {
        // Each entry stays -1 if it could not be read, including when the network is not ready or
        // the status is not 207.
        long[] ret = new long[]{-1, -1};
        if (DTApplication.isNetworkReady()) {
            DavPropertyNameSet properties = new DavPropertyNameSet();
            properties.add(DavPropertyName.create("quota-used-bytes"));
            properties.add(DavPropertyName.create("quota-available-bytes"));

            try {
                DavMethod method = new PropFindMethod(GlobalVariables.USER_URL,
                        properties, DavConstants.DEPTH_0);
                HttpClient client = HttpClientFactory.get3xClient();
                int statusCode = client.executeMethod(method);
                if (statusCode == HttpStatus.SC_MULTI_STATUS) {
                    MultiStatus multiStatus = method.getResponseBodyAsMultiStatus();
                    MultiStatusResponse[] msro = multiStatus.getResponses();

                    if (msro.length > 0) {
                        // Only the first response is read; with Depth 0 that is the user root.
                        DavPropertySet dps = msro[0].getProperties(HttpStatus.SC_OK);
                        DavProperty<?> dp = dps.get("quota-used-bytes");
                        if (dp != null) {
                            ret[0] = Long.parseLong((String) dp.getValue());
                        }
                        dp = dps.get("quota-available-bytes");
                        if (dp != null) {
                            ret[1] = Long
                                    .parseLong((String) dp.getValue());
                        }
                    }
                }
                method.releaseConnection();
                HttpClientFactory.recycle(client);
            } catch (IOException e) {
                DTLog.d("", "", e);
            } catch (DavException e) {
                DTLog.w("", "", e);
            }
        }

        return ret;
    }

    /**
     * Computes available storage space for the user and returns that value.
     *
     * @return the available space in bytes, or -1 if unknown
     */
    public static long getAvailableSpace() {
        long available = -1;
        long[] space = getRemoteStorageQuotas();

        // Computed only when both values were read. For example, 300 in use and 1000 available
        // yields 700.
        if (space[0] != -1 && space[1] != -1) {
            available = space[1] - space[0];
        }
        return available;
    }
}
