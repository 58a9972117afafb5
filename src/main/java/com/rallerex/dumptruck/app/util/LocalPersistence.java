/*
 * Saves one object to a file path with Java serialization and reads it back. Both methods are
 * synchronized on the class, so a read through them never overlaps a write through them. Failures
 * are logged through DTLog and never thrown, so a caller sees only a write that did nothing or a
 * null result.
 */
package com.rallerex.dumptruck.app.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Class for abstracting away calls to local persistence
 */
public class LocalPersistence {

    public static synchronized void writeObjectToFile(Context context, Object objToWrite, String fileAddress) {
        // Logged at DEBUG, below MIN_LOG_LEVEL, so it only goes into DTLog's buffer.
        DTLog.d("DEBUG: ", "Writing the current folder state to node");

        FileOutputStream fos = null;
        ObjectOutputStream oos =null;
        try {
            File f = new File(fileAddress);
            if(!f.exists())
                f.createNewFile();

            // false truncates the file, so each write replaces the previous object rather than
            // appending.
            fos = new FileOutputStream(f, false);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(objToWrite);
            oos.flush();
            // Forces the written bytes down to the storage device before the streams close,
            // instead of leaving them in OS buffers.
            fos.getFD().sync();
        }
        catch(IOException e) {
            DTLog.w("", "", e);
        } catch (NullPointerException e) {
            DTLog.w("", "", e);
        } finally {
            // The object stream, flushed before the sync, is closed first, as it wraps fos.
            if(oos != null) {
                try {
                    oos.close();
                } catch(IOException e) {}
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch(IOException e) {}
            }
        }
    }

    /**
     * Returns null when the file does not exist, when any read or class lookup fails, or when null
     * was the stored object.
     */
    public static synchronized Object readObjectFromFile(Context context, String fileAddress) {
        Object objCopy = null;
        FileInputStream fin = null;
        ObjectInputStream ois = null;
        try {
            File f = new File(fileAddress);
            fin = new FileInputStream(f);
            ois = new ObjectInputStream(fin);
            objCopy = ois.readObject();
        }
        catch(FileNotFoundException e) {
            // no stored object yet
        }
        catch(NullPointerException e) {
            DTLog.w("", "", e);
        }
        catch(IOException e) {
            DTLog.w("", "", e);
        }
        catch(ClassNotFoundException e) {
            DTLog.e("", "", e);
        }
        catch (Exception e) {
            DTLog.e("", "", e);
        }
        finally {
            if(ois != null) {
                try {
                    ois.close();
                } catch(IOException e) {}
            }
            if(fin != null) {
                try {
                    fin.close();
                } catch(IOException e) {
                    DTLog.w("", "", e);
                }
            }
        }
        return objCopy;
    }
}
