package com.rallerex.dumptruck.app.model;

import static org.junit.Assert.assertEquals;

import org.apache.commons.httpclient.Header;
import org.junit.Test;

public class RequestAuthTokenOperationTest {

    /** The token as the header's last cookie, with no ";" after it, is read up to the line's end. */
    @Test
    public void tokenAsLastCookieWithoutSemicolon() {
        RequestAuthTokenOperation operation = new RequestAuthTokenOperation("http://127.0.0.1/u/clip.mp4", "StreamVideoActivity");
        String header = new Header("Cookie", "$Version=0; DumpTruck-Info=abc; DumpTruck-Token=xyz").toString();
        assertEquals("abc", operation.extractNamedValue("DumpTruck-Info", header));
        assertEquals("xyz", operation.extractNamedValue("DumpTruck-Token", header));
    }
}
