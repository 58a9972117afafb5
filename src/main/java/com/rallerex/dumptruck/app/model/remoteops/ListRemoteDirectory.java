/*
 * Fetches the listing of one remote folder and delivers it as a sorted, serialized list of cache
 * records. Each handled outcome becomes one FILES_LIST_RECEIVED or FILES_LIST_EXCEPTION event. The
 * network and login checks come first. The WebDAV listing then updates the cache, entries whose
 * paths fall within the current path are filtered out, and the remaining nodes become records that
 * are filled through the cache manager, sorted and dispatched.
 */
package com.rallerex.dumptruck.app.model.remoteops;

import android.os.Bundle;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.CacheRecordComparator;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.DtNode;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.WebOps;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.jackrabbit.webdav.DavException;

public class ListRemoteDirectory implements Runnable {

    private String currentPath;


    public ListRemoteDirectory(String path) {
        this.currentPath = path;
    }

    @Override
    public void run() {
        Bundle payload = new Bundle();

        if (!DTApplication.isNetworkReady()) {
            // The message comes from the app's string resources, so it follows the device locale.
            payload.putString("param.browse.exception", DTApplication.getInstance()
                    .getString(R.string.network_not_available));
            DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_EXCEPTION, payload);
        }
        else {
            try {
                // An empty user URL is treated as not logged in, and no request is sent.
                if (GlobalVariables.USER_URL.equals("")) {
                    Bundle b = new Bundle();
                    b.putString("param.browse.exception", "User not logged");
                    DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_EXCEPTION, b);
                }
                else {

                    // The first node is passed to the cache as the folder itself and the rest as
                    // its children, so the order of this list matters for the update below.
                    List<DtNode> nodeList = WebOps.listDavResource(currentPath);

                    // the following line is just to update cache.
                    CacheManager.getInstance().onPropRetrieveUpdate(nodeList.get(0), nodeList.subList(1, nodeList.size()));
                    // Drops every node whose path occurs as a substring of currentPath. For
                    // currentPath "/a/b/", a node "/a/b/" is removed while "/a/b/c.txt" stays.
                    // Removing through the iterator avoids a ConcurrentModificationException.
                    Iterator<DtNode> ite = nodeList.iterator();
                    while(ite.hasNext()){
                        DtNode oneNode = ite.next();
                        if(currentPath.contains(oneNode.getPath())){
                            ite.remove();
                        }
                    }
                    ArrayList<CacheRecord> listFile = new ArrayList<>();
                    for (DtNode node : nodeList) {
                        DtFile eachFile = NodeUtils.fromNodeToFile(node, false);
                        listFile.add(new CacheRecord(eachFile));
                    }

                    // Records are filled through the cache manager before they are sorted and
                    // serialized for dispatch.
                    CacheManager.getInstance().populateRecordsSynchronously(listFile);
                    Collections.sort(listFile, new CacheRecordComparator());

                    Bundle dataBundle = new Bundle();
                    // The items travel as one byte array from Helper.serializeToByteArray, so
                    // receivers must deserialize it back into the list.
                    dataBundle.putByteArray("param.browse.current.items", Helper.serializeToByteArray(listFile));
                    dataBundle.putString("param.browse.new.path", currentPath);

                    DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_RECEIVED, dataBundle);
                }

            } catch (IOException e) {
                DTLog.d("", "", e);
                // Only this exact host-resolution message, compared without regard to case, is
                // forwarded to listeners. Every other I/O failure sends the exception event with
                // no payload.
                if ("Unable to resolve host \"dav.filestore.example\": No address associated with hostname".equalsIgnoreCase(e.getMessage())) {
                    Bundle b = new Bundle();
                    b.putString("param.browse.exception", "Unable to resolve host \"dav.filestore.example\": No address associated with hostname");
                    DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_EXCEPTION, b);
                }
                else {
                    DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_EXCEPTION);
                }


            } catch (DavException e) {
                DTLog.w("", "", e);
                // An authorization failure passes the server's message on. Any other DAV error
                // sends a bare exception event.
                if ("Authorization Required".equalsIgnoreCase(e.getMessage())) {
                    Bundle b = new Bundle();
                    b.putString("param.browse.exception", e.getMessage());
                    DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_EXCEPTION, b);
                }
                else {
                    DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_EXCEPTION);
                }
            }
        }
    }

}
