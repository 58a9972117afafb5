/*
 * Loads an image file into a bitmap for a list position and hands it to the listener. loadImage
 * checks the inherited cache by file path. On a miss it reads only the image bounds, picks a
 * sample size so the decoded bitmap fits the cache's maximum size, decodes, rotates by the EXIF
 * orientation, and stores the result.
 */
package com.rallerex.dumptruck.app.ui.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.FloatMath;

import java.io.IOException;

/**
 * Simple loader that uses LruCache for image caching, and BitmapFactory+EXIF to load bitmaps.
 */
public class BasicImageLoader extends AbstractImageLoader {
    private static final int EXIF_ORIENTATION_ROTATE_90     = 6;
    private static final int EXIF_ORIENTATION_ROTATE_180    = 3;
    private static final int EXIF_ORIENTATION_ROTATE_270    = 8;
    private static final int EXIF_ORIENTATION_FLIP_HORIZONTAL   = 2;
    private static final int EXIF_ORIENTATION_FLIP_VERTICAL = 4;
    private static final int EXIF_ORIENTATION_TRANSPOSE = 5;
    private static final int EXIF_ORIENTATION_TRANSVERSE = 7;

    /**
     * Basic constructor.
     */
    public BasicImageLoader() {
        super();
    }

    @Override
    public void loadImage(int position, String filePath) {
        Bitmap bm = cache.get(filePath);
        // A recycled bitmap is treated as a miss and decoded again.
        if(bm == null || bm.isRecycled()) {
            // Initial setup
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inDither = false;
            // Bounds-only pass: fills outWidth and outHeight without decoding pixels.
            options.inJustDecodeBounds = true;

            // Determine scaling required to fit the image in cache
            BitmapFactory.decodeFile(filePath, options);
            // Four bytes per pixel, e.g. 4000x3000 gives 48,000,000 bytes.
            long bmSize = options.outWidth * options.outHeight * 4;

            // Rounds the ratio up to a whole number, e.g. 48,000,000 over a 40,000,000 maximum
            // gives 1.2, which becomes 2; a ratio of 0.5 becomes 1.
            float ratio = (float) bmSize / cache.getMaxSize();
            if (FloatMath.floor(ratio) != ratio)
                ratio = FloatMath.floor(ratio + 1f);

            options.inSampleSize = ratio >= 1f ? (int) ratio : 1;
            options.inJustDecodeBounds = false;

            // Decode the image
            cache.prepare(bmSize / (options.inSampleSize * options.inSampleSize));
            bm = BitmapFactory.decodeFile(filePath, options);
            bm = rotateBitmapIfNeeded(filePath, bm);

            // Decoding gives null for an unreadable file; the listener then receives null.
            if(bm != null) {
                cache.put(filePath, bm, bm.getWidth() * bm.getHeight() * 4);
            }
        }

        // Runs for cache hits and fresh decodes alike; the listener is null after removeListeners.
        if(imageUpdatedListener != null)
            imageUpdatedListener.imageUpdated(position, bm);
    }

    private Bitmap rotateBitmapIfNeeded(String filename, Bitmap sourceBitmap) {
        // Determine orientation via EXIF
        int orientation = -1;
        try {
            ExifInterface exif = new ExifInterface(filename);
            // Orientation stays -1 when EXIF cannot be read, which yields the identity matrix.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException e) {
        }

        // Create a new bitmap with correct orientation
        if(sourceBitmap != null) {
            cache.prepare(sourceBitmap.getHeight() * sourceBitmap.getWidth() * 4);
            sourceBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                    getOrientationMatrix(orientation), true);
        }

        return sourceBitmap;
    }

    private Matrix getOrientationMatrix(int exifOrientation) {
        Matrix matrix = new Matrix();
        // Only the three rotation values change the matrix; any other value leaves it as identity.
        switch(exifOrientation) {
            case EXIF_ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case EXIF_ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case EXIF_ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
        }

        return matrix;
    }
}
