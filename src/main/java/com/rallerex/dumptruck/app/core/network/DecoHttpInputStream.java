package com.rallerex.dumptruck.app.core.network;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class is the decorator for HTTP response input stream, to help us manage the HTTP connection by close and recycle these clients after usage.
 */
public class DecoHttpInputStream extends InputStream
{
    private InputStream httpIs;
    /**
     * Typed as Object so one wrapper can hold either a 3.x or a 4.x client; close() picks the
     * cleanup path by runtime type.
     */
    private Object httpClient;
    private Object httpBase;

    /**
     * @param httpIs response stream of an HTTPClient 3x request
     * @param httpClient
     * @param methodBase
     */
    public DecoHttpInputStream(InputStream httpIs,
                                             HttpClient httpClient, HttpMethodBase methodBase)
    {
        this.httpIs = httpIs;
        this.httpClient = httpClient;
        this.httpBase = methodBase;
    }
    /**
     * @param httpIs response stream of an HTTPClient 4x request
     * @param httpClient
     * @param requestBase
     */
    public DecoHttpInputStream(InputStream httpIs,
                                             DefaultHttpClient httpClient, HttpRequestBase requestBase)
    {
        this.httpIs = httpIs;
        this.httpClient = httpClient;
        this.httpBase = requestBase;
    }

    /**
     * Every read, mark and skip call goes straight to the wrapped stream; only close() adds
     * behaviour.
     */
    @Override
    public int read() throws IOException {
        return httpIs.read();
    }

    @Override
    public int available() throws IOException {
        return httpIs.available();
    }

    @Override
    public void close() throws IOException
    {
        // Aborting the request drops its connection without reading the rest of the body; a 3.x
        // request is then released too, which closes its stream and hands the connection back to
        // the client's connection manager. The client is returned to the pool only after that,
        // so the next borrower never shares a half-read connection.
        if(httpClient instanceof DefaultHttpClient) // V4x client
        {
            if(httpBase != null)
            ((HttpRequestBase)httpBase).abort(); // abort the connection

            else
                httpIs.close();

            HttpClientFactory.recycle((DefaultHttpClient)this.httpClient);
        }
        else if(httpClient instanceof HttpClient) // V3x client
        {
            if(httpBase != null)
            {
                ((HttpMethodBase)httpBase).abort(); // Must be abort before close
                ((HttpMethodBase)httpBase).releaseConnection();
            }
            else
                httpIs.close();

            HttpClientFactory.recycle((HttpClient)this.httpClient);
        }
        else
            httpIs.close();
    }

    @Override
    public void mark(int readlimit) {
         httpIs.mark(readlimit);
    }

    @Override
    public boolean markSupported() {
        return httpIs.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return httpIs.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        return httpIs.read(buffer, byteOffset, byteCount);
    }

    @Override
    public synchronized void reset() throws IOException {
        httpIs.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return httpIs.skip(byteCount);
    }




}
