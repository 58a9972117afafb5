package com.rallerex.dumptruck.app.ui.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.rallerex.dumptruck.app.util.DTLog;

/**
 * Loader for GIF files. An animated GIF is played: each frame is drawn into one bitmap on the main
 * thread and handed to the listener again, until cleanup. A GIF that cannot be played as a movie
 * is decoded once as a still image, like BasicImageLoader does.
 */
public class GifImageLoader extends AbstractImageLoader {
    private static final String TAG = GifImageLoader.class.getName();
    /**
     * Time between two frames; about 25 frames per second.
     */
    private static final long FRAME_DELAY_MS = 40;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised by every loadImage and cleanup, so a frame runnable of an older animation stops.
     */
    private int generation;
    private FrameRunnable currentAnimation;

    public GifImageLoader() {
        super();
    }

    @Override
    public void loadImage(int position, String filePath) {
        int myGeneration;
        synchronized (this) {
            stopAnimation();
            myGeneration = generation;
        }

        Movie movie = null;
        try {
            movie = Movie.decodeFile(filePath);
        } catch (Throwable e) {
            DTLog.w(TAG, "GIF not decodable as movie: " + filePath, e);
        }

        if (movie != null && movie.duration() > 0 && movie.width() > 0 && movie.height() > 0) {
            synchronized (this) {
                // A cleanup or newer request during decoding cancels this one.
                if (myGeneration != generation) {
                    return;
                }
                Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                currentAnimation = new FrameRunnable(position, movie, frame, myGeneration);
                handler.post(currentAnimation);
            }
        } else {
            loadStill(position, filePath);
        }
    }

    /**
     * Decodes the first frame with BitmapFactory, sampled down to fit the cache.
     */
    private void loadStill(int position, String filePath) {
        Bitmap bm = cache.get(filePath);
        if (bm == null || bm.isRecycled()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            long bmSize = (long) options.outWidth * options.outHeight * 4;
            int sampleSize = 1;
            while (bmSize / ((long) sampleSize * sampleSize) > cache.getMaxSize()) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            cache.prepare(bmSize / ((long) sampleSize * sampleSize));
            bm = BitmapFactory.decodeFile(filePath, options);
            if (bm != null) {
                cache.put(filePath, bm, bm.getWidth() * bm.getHeight() * 4);
            }
        }
        ImageUpdatedListener listener = imageUpdatedListener;
        if (listener != null) {
            listener.imageUpdated(position, bm);
        }
    }

    /**
     * Stops a running animation. The last frame bitmap stays with whoever shows it.
     */
    @Override
    public synchronized void cleanup() {
        stopAnimation();
    }

    private void stopAnimation() {
        generation++;
        if (currentAnimation != null) {
            handler.removeCallbacks(currentAnimation);
            currentAnimation = null;
        }
    }

    /**
     * Draws the frame for the time since the animation started and hands it to the listener.
     */
    private class FrameRunnable implements Runnable {
        private final int position;
        private final Movie movie;
        private final Bitmap frame;
        private final int myGeneration;
        private long startTime = -1;

        FrameRunnable(int position, Movie movie, Bitmap frame, int myGeneration) {
            this.position = position;
            this.movie = movie;
            this.frame = frame;
            this.myGeneration = myGeneration;
        }

        @Override
        public void run() {
            ImageUpdatedListener listener;
            synchronized (GifImageLoader.this) {
                if (myGeneration != generation) {
                    return;
                }
                listener = imageUpdatedListener;
            }
            long now = SystemClock.uptimeMillis();
            if (startTime < 0) {
                startTime = now;
            }
            movie.setTime((int) ((now - startTime) % movie.duration()));
            frame.eraseColor(0);
            movie.draw(new Canvas(frame), 0, 0);
            if (listener != null) {
                listener.imageUpdated(position, frame);
            }
            synchronized (GifImageLoader.this) {
                if (myGeneration == generation) {
                    handler.postDelayed(this, FRAME_DELAY_MS);
                }
            }
        }
    }
}
