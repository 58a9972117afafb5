/*
 * Runs a server-side WebDAV search for file names that match a pattern and delivers the hits like
 * a folder listing. run builds a basicsearch query and sends it. On success it turns the
 * multistatus reply into nodes, filters them by name, updates the search cache and dispatches a
 * sorted, serialized record list as FILES_LIST_RECEIVED. A server-overload answer is retried.
 * Other failed results, caught I/O exceptions and a missing network only log or do nothing, and no
 * event is dispatched.
 */
package com.rallerex.dumptruck.app.model.remoteops;

import android.os.Bundle;
import android.os.SystemClock;

import com.rallerex.dumptruck.app.commons.CacheRecordComparator;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.DTApplication;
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
import java.util.List;

import org.apache.commons.httpclient.HttpException;

public class SearchRemoteDirectory implements Runnable {

    /**
     * Search body with a like condition on href, at infinite depth from an empty href scope; %1$s
     * receives the encoded pattern with its wildcards.
     */
    private static final String QUERY_FORMAT =
            "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                    "<D:searchrequest xmlns:D =\"DAV:\">" +
                        "<D:basicsearch>" +
                            "<D:select>" +
                                "<D:allprop/>" +
                                "<D:getetag/>" +
                            "</D:select>" +
                            "<D:from>" +
                                "<D:scope>" +
                                    "<D:href></D:href>" +
                                    "<D:depth>infinity</D:depth>" +
                                "</D:scope>" +
                            "</D:from>" +
                            "<D:where>" +
                                "<D:like>" +
                                    "<D:prop>" +
                                        "<D:href/>" +
                                    "</D:prop>" +
                                    "<D:literal>%1$s</D:literal>" +
                                "</D:like>" +
                            "</D:where>" +
                        "</D:basicsearch>" +
                    "</D:searchrequest>";

    /**
     * Reply fragments are wrapped in this prefix and the suffix below so that they parse as one
     * multistatus document.
     */
    private static final String XML_RESPONSE_PREFIX =
            "<?xml version=\"1.0\" encoding=\"utf-8\" ?>" +
                    "<D:multistatus xmlns:D=\"DAV:\">";

    private static final String XML_RESPONSE_SUFFIX = "</D:multistatus>";

    /**
     * Used to wrap href text in CDATA, so that characters such as & in hrefs are read as plain
     * text by the XML parser.
     */
    private static final String CDATA_SECTION_OPEN = "<![CDATA[";
    private static final String CDATA_SECTION_CLOSE = "]]>";
    private static final String HREF_SECTION_OPEN = "<D:href>";
    private static final String HREF_SECTION_CLOSE = "</D:href>";


    private String searchString;


    public SearchRemoteDirectory(String pattern) {
        this.searchString = pattern;
    }

    @Override
    public void run() {
        try {
            if (DTApplication.isNetworkReady()) {
                // Start of the retry window, taken from the monotonic elapsed clock so that
                // changes to the wall clock do not affect it.
                long timestampBeforeFirstTry = SystemClock.elapsedRealtime();
                Result<String> opsResult = null;
                while (true) {
                    String encodedPattern = Helper.encodeSearchPattern(searchString);
                    // The percent signs are the like wildcards, so the pattern can match anywhere
                    // in the href. For example, an encoded "cat" becomes "%cat%".
                    encodedPattern = "%" + encodedPattern + "%";
                    String query = String.format(QUERY_FORMAT, encodedPattern);
                    DTLog.d("", "encoded search pattern:" + query);
                    opsResult = WebOps.searchDavResource(query);

                    if (opsResult.getStatus() == Result.STATUS_OK) {
                        List<DtNode> nodeList = getDtNodeListFromXml(opsResult.getData());
                        ArrayList<CacheRecord> listFile = new ArrayList<>();
                        for (DtNode node : nodeList) {
                            DtFile eachFile = NodeUtils.fromNodeToFile(node, false);
                            listFile.add(new CacheRecord(eachFile));
                        }
                        // The cache is updated with the filtered nodes, keyed by the raw search
                        // string rather than the encoded one.
                        CacheManager.getInstance().onSearchUpdate(searchString, nodeList);
                        CacheManager.getInstance().populateRecordsSynchronously(listFile);
                        Collections.sort(listFile, new CacheRecordComparator());

                        Bundle dataBundle = new Bundle();
                        dataBundle.putByteArray("param.browse.current.items", Helper.serializeToByteArray(listFile));
                        dataBundle.putString("param.browse.search.pattern", searchString);
                        DTMessageManager.dispatchDataEvent(EventType.FILES_LIST_RECEIVED, dataBundle);

                        break;
                    } else if (opsResult.getDescription() == Result.DESCRIPTION_SERVER_OVERLOAD) {
                        // server asks to wait and retry; give up after one minute
                        long timeSpentFromFirstTry = SystemClock.elapsedRealtime() - timestampBeforeFirstTry;
                        // A retry starts only if less than 60000 ms have passed. With 5-second
                        // waits, the last try can begin just after one minute: a check at 58 s
                        // sleeps, then tries again near 63 s.
                        if (timeSpentFromFirstTry < 60000L) {
                            try {
                                // An interrupt ends the retries, and no event is dispatched.
                                Thread.sleep(5000L);
                            } catch (InterruptedException e) {
                                DTLog.e("", "", e);
                                // Restores the interrupt flag that sleep cleared, so callers
                                // further up can still see it.
                                Thread.currentThread().interrupt();
                                break;
                            }
                            continue;
                        }
                        break;
                    } else {
                        // Any other failed result ends the search without dispatching an event.
                        break;
                    }
                }
            }
        } catch (HttpException e) {
            DTLog.w("", "", e);
        } catch (IOException e) {
            DTLog.d("", "", e);
        }
    }

    /**
     * Parses the search reply into nodes and keeps only those whose name contains the search
     * string, ignoring case; null or empty input gives an empty list.
     */
    private List<DtNode> getDtNodeListFromXml(String multiStatusXml) {
        List<DtNode> nodeList = new ArrayList<>();
        if (multiStatusXml == null || multiStatusXml.equals(""))
            return nodeList;
        else {
            // For example, "<D:href>/a&b</D:href>" becomes "<D:href><![CDATA[/a&b]]></D:href>",
            // and the whole reply is placed inside the multistatus root.
            String wrappedMultiStatusXml = XML_RESPONSE_PREFIX + multiStatusXml
                        .replace(HREF_SECTION_OPEN, HREF_SECTION_OPEN + CDATA_SECTION_OPEN)
                        .replace(HREF_SECTION_CLOSE, CDATA_SECTION_CLOSE + HREF_SECTION_CLOSE)
                    + XML_RESPONSE_SUFFIX;
            nodeList = NodeUtils.fromStringXmlToDtNodeList(wrappedMultiStatusXml);
            // keep only nodes whose name contains the search string
            for (int i = 0; i < nodeList.size(); ) {
                DtNode oneNode = nodeList.get(i);
                if (!oneNode.getName().toLowerCase().contains(searchString.toLowerCase())) {
                    nodeList.remove(i);
                }
                else {
                    i++;
                }
            }
            return nodeList;
        }
    }

}
