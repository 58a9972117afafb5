/*
 * Streams a file as an HTTP 4.x request body in 4 KB chunks and reports percent progress to an
 * optional listener after each chunk; abort, called from another thread, makes the copy loop stop
 * before its next write.
 */
package com.rallerex.dumptruck.app.core.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class UploadFileRequestEntity4x extends FileEntity
{
    private FileUploadProgressListener progressListener;
    private long transferredBytes;
    private volatile boolean isAborted;

    public UploadFileRequestEntity4x(final File file, final String contentType, FileUploadProgressListener progressListener)
    {
        super(file,contentType);
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException
    {
        // Reset so a repeated send reports progress from zero again.
        transferredBytes = 0;

        if (outstream == null)
        {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream instream = new FileInputStream(this.file);
       try
       {
           byte[] tmp = new byte[4096];
           int count = 0;
           while ((count = instream.read(tmp)) != -1)
           {
               synchronized (Thread.currentThread())
               {
                   // Checked before each write, so after abort no further chunk is written; the
                   // loop still flushes what was sent and the file is closed.
                   if(isAborted) // cancel the upload operation
                   {
                       break;
                   }
               }

               outstream.write(tmp, 0, count);
               transferredBytes += count;
               if(this.progressListener != null) {
                   this.progressListener.uploadProgressChanged(getProgress());
               }
           }
           outstream.flush();
       }
       finally
       {
            instream.close();
       }
    }

    /**
     * Thread-safe way to stop a running writeTo() operation
     */
    public void abort()
    {
        this.isAborted = true;
    }

    public long getProgress()
    {
        long length = getContentLength();
        // Integer percent of the content length, e.g. 4096 of 10000 bytes gives 409600 / 10000 =
        // 40; a zero length returns 0 instead of dividing by zero.
        return length != 0L ? this.transferredBytes * 100 / length : 0L;
    }

    public static interface FileUploadProgressListener
    {
        void uploadProgressChanged(long progress);
    }
}
