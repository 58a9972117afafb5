/*
 * Hands out Apache HttpClient 3.x and 4.x clients preset with the app's credentials and timeouts,
 * plus the user host for 3.x. It keeps up to ten returned clients of each kind in static pools for
 * reuse. get3xClient and get4xClient take the oldest pooled client or build a new one, and recycle
 * resets a returned client and pools it. init re-applies the current GlobalVariables credentials
 * and host to every pooled client. All public methods are synchronized on the class, which guards
 * both lists.
 */
package com.rallerex.dumptruck.app.core.network;

import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.util.DTLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpClientFactory
{

    private static final String HTTPS = "https";
    private static final String HTTP  = "http";
    /**
     * Pools of idle clients: a client is in a list only while no caller holds it, and each list
     * stays at ten entries or fewer.
     */
    private static List<DefaultHttpClient> used4xClients;
    private static List<HttpClient> used3xClients;

    static
    {
        used4xClients = new ArrayList<DefaultHttpClient>();
        used3xClients = new ArrayList<HttpClient>();
    }

    public static synchronized void init()
    {
        // Clients currently handed out are not in the pools, so they keep their old settings until
        // recycle resets them.
        resetClients();
    }

    /**
     * Runs only under the class lock taken by init, so the lists cannot change while being walked.
     */
    private static void resetClients()
    {
        for(final HttpClient client: used3xClients)
        {
            resetClient(client);
        }

        for(final DefaultHttpClient client: used4xClients)
        {
            resetClient(client);
        }
    }

    /**
     * A fresh HostConfiguration replaces whatever host the client was last pointed at, so a reused
     * 3.x client starts at USER_URL again.
     */
    private static void resetClient(HttpClient client)
    {
        client.getState().setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(
                        GlobalVariables.USERNAME, GlobalVariables.PASSWORD));

        HostConfiguration hostConfig = new HostConfiguration();
        hostConfig.setHost(GlobalVariables.USER_URL);
        client.setHostConfiguration(hostConfig);
    }
    /**
     * 4.x clients carry no host configuration here; only the credentials for any scope are
     * replaced.
     */
    private static void resetClient(DefaultHttpClient client)
    {
        client.getCredentialsProvider().setCredentials(
                   org.apache.http.auth.AuthScope.ANY,
                   new org.apache.http.auth.UsernamePasswordCredentials(
                           GlobalVariables.USERNAME, GlobalVariables.PASSWORD));
    }

    public static synchronized HttpClient get3xClient()
    {
        // Taking index 0 makes the pool first-in first-out; an empty pool yields a newly built
        // client, so the result is never null.
        return used3xClients.size() > 0 ? used3xClients.remove(0): createNew3xClient();
    }

    public static synchronized DefaultHttpClient get4xClient()
    {
         return used4xClients.size() > 0 ? used4xClients.remove(0): createNew4xClient();
    }

    private static DefaultHttpClient createNew4xClient()
    {
        HttpParams params = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 45000;
        HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(params, timeoutSocket);

        // Sends 'Expect: 100-continue' so the server can refuse a request before its body is
        // uploaded.
        params.setBooleanParameter("http.protocol.expect-continue", true);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(HTTP, PlainSocketFactory.getSocketFactory(), 80));
        // Default factory: verifies the certificate chain and the host name
        SSLSocketFactory sslsf = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme(HTTPS, sslsf, 443));

        // The thread-safe connection manager lets one client serve requests from several threads,
        // with 45 seconds to connect and 60 seconds waiting for data.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
        CredentialsProvider cp = httpClient.getCredentialsProvider();
        cp.setCredentials(
                   org.apache.http.auth.AuthScope.ANY,
                   new org.apache.http.auth.UsernamePasswordCredentials(
                           GlobalVariables.USERNAME, GlobalVariables.PASSWORD));

        return httpClient;
    }

    private static HttpClient createNew3xClient()
    {
        HostConfiguration hostConfig = new HostConfiguration();
        hostConfig.setHost(GlobalVariables.USER_URL);
        // The 3.x client gets the same 45 s connect and 60 s read timeouts through its
        // multithreaded connection manager.
        HttpConnectionManager httpConnectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams httpParams = new HttpConnectionManagerParams();
        httpParams.setConnectionTimeout(45000);
        httpParams.setSoTimeout(60000);
        httpParams.setBooleanParameter("http.protocol.expect-continue", true);
        httpConnectionManager.setParams(httpParams);
        HttpClient newHttpClient = new HttpClient(httpConnectionManager);
        newHttpClient.getState().setCredentials(AuthScope.ANY,
                new UsernamePasswordCredentials(
                        GlobalVariables.USERNAME, GlobalVariables.PASSWORD));
        newHttpClient.setHostConfiguration(hostConfig);
        return newHttpClient;
    }

    public static synchronized void recycle(HttpClient client)
    {
        // A null client, a full pool of ten or a client already pooled is ignored and simply not
        // reused; the duplicate check stops one client from later being handed to two callers.
        if(client != null && used3xClients.size() < 10 && !used3xClients.contains(client))
        {
            resetClient(client);
            used3xClients.add(client);
            DTLog.d("", "Remaining used v3x clients: " + used3xClients.size());
        }
    }
    public static synchronized void recycle(DefaultHttpClient client)
    {
        if(client != null && used4xClients.size() < 10 && !used4xClients.contains(client))
        {
            resetClient(client);
            used4xClients.add(client);
            DTLog.d("", "Remaining used v4x clients: " + used4xClients.size());
        }
    }
}
