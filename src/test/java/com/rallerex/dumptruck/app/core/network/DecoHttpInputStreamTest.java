package com.rallerex.dumptruck.app.core.network;

import static org.junit.Assert.assertEquals;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.core.GlobalVariables;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DecoHttpInputStreamTest {

    /**
     * Closing the half-read stream of a 3.x request hands its connection back, so the client that
     * close() returns to the pool serves the next requests (it has two connections per host).
     */
    @Test
    public void closeFreesTheConnectionOfA3xRequest() throws Exception {
        String user = AppHost.userWith("a.bin", new byte[100_000]);
        GlobalVariables.initUserData(user, "secret1", AppHost.stubs().davUrl(user), "");
        List<GetMethod> requests = new ArrayList<>(); // kept, so that no collector frees a connection
        for (int i = 0; i < 3; i++) {
            HttpClient client = HttpClientFactory.get3xClient();
            client.getParams().setConnectionManagerTimeout(5000);
            GetMethod get = new GetMethod(AppHost.stubs().davUrl(user) + "/a.bin");
            requests.add(get);
            assertEquals(200, client.executeMethod(get));
            InputStream in = new DecoHttpInputStream(get.getResponseBodyAsStream(), client, get);
            in.read();
            in.close();
        }
    }
}
