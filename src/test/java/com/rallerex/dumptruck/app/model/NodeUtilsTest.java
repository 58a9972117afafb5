/*
 * Checks that parsing a WebDAV multistatus search answer drops the entry for the searched top
 * folder and keeps the file hit, with its path made relative to that folder.
 */
package com.rallerex.dumptruck.app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NodeUtilsTest {

    /** A search answer that also lists the searched top folder ("/dav", one segment) keeps its hits. */
    @Test
    public void searchAnswerWithTheTopFolder() {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:multistatus xmlns:D=\"DAV:\">"
                + response("/dav", "<D:resourcetype><D:collection/></D:resourcetype>")
                + response("/dav/Docs/report.txt", "<D:getcontentlength>3</D:getcontentlength>")
                + "</D:multistatus>";
        List<DtNode> nodes = NodeUtils.fromStringXmlToDtNodeList(xml);
        assertEquals(1, nodes.size());
        // Taking the one-segment prefix /dav off /dav/Docs/report.txt gives /Docs/report.txt.
        assertEquals("/Docs/report.txt", nodes.get(0).getPath());
    }

    /**
     * Builds one response element with the href in a CDATA section. It adds the given properties,
     * a fixed modified date and etag, and a 200 status.
     */
    private static String response(String href, String properties) {
        return "<D:response><D:href><![CDATA[" + href + "]]></D:href><D:propstat><D:prop>" + properties
                + "<D:getlastmodified>Thu, 17 Dec 2026 10:00:00 GMT</D:getlastmodified><D:getetag>\"3-1\"</D:getetag>"
                + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>";
    }
}
