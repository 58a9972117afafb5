package com.rallerex.dumptruck.app.ui.viewer;

import android.graphics.Bitmap;

import com.rallerex.dumptruck.app.util.LruCache;

/**
 * Base class that specific image loaders should inherit from.
 */
public abstract class AbstractImageLoader {
    private static final String GIF_SUFFIX = ".gif";
    /**
     * Each loader is created lazily once and then shared. Handing it out again replaces its
     * listener, so only the latest caller is notified.
     */
    private static BasicImageLoader   basicLoader;
    private static AbstractImageLoader   gifLoader;
    protected ImageUpdatedListener imageUpdatedListener;
    protected LruCache<String, Bitmap> cache;

    /**
     * Interface that clients should implement, so that they can be notified when an image
     * loads.
     */
    public interface ImageUpdatedListener {
        /**
         * pos echoes the position given to loadImage. image can be null when decoding fails.
         */
        void imageUpdated(int pos, Bitmap image);
    }


    /**
     * Basic constructor.
     */
    protected AbstractImageLoader() {
        // Set cache for around 20% of available memory
        long imgCacheSize = Runtime.getRuntime().maxMemory() / 5l;
        // With a maxMemory of 256 MB this allows about 51.2 MB. Each loader has its own cache, so
        // both loaders together can hold twice that.
        cache = new LruCache<>(imgCacheSize);
    }

    /**
     * Set the listener that should be notified when an image loads.
     * @param listener the listener to notify, or null to remove it
     */
    public void setImageUpdatedListener(ImageUpdatedListener listener) {
        this.imageUpdatedListener = listener;
    }

    /**
     * Cleanup function for the image loader when switching loaders or resetting.
     */
    public void cleanup() {
        // Do nothing by default
    }

    /**
     * Static helper method used to get an instance of one of the loaders.
     * @param oldImageLoader In case the previous image loader needs to perform cleanup.
     * @param fileName      The name of the file to be loaded.
     * @param imageUpdatedListener  Listener that needs to be notified when an image loads
     * @return An instance of the loader for the specified file.
     */
    public static AbstractImageLoader getLoaderForFile(AbstractImageLoader oldImageLoader,
                                                       String fileName, AbstractImageLoader.ImageUpdatedListener imageUpdatedListener) {
        // The old loader may be the same shared instance about to be returned, in which case it is
        // cleaned up and then reused.
        if (oldImageLoader != null) {
            oldImageLoader.cleanup();
        }
        // fileName must not be null. The suffix test ignores case, so "PHOTO.GIF" selects the GIF
        // loader.
        return fileName.toLowerCase().endsWith(GIF_SUFFIX) ? getGifImageLoader(imageUpdatedListener)
                : getBasicImageLoader(imageUpdatedListener);
    }

    private static AbstractImageLoader getGifImageLoader(ImageUpdatedListener imageUpdatedListener) {
        if (gifLoader == null) {
            gifLoader = new GifImageLoader();
        }
        gifLoader.setImageUpdatedListener(imageUpdatedListener);
        return gifLoader;
    }

    private static AbstractImageLoader getBasicImageLoader(ImageUpdatedListener imageUpdatedListener) {
        if (basicLoader == null)
            basicLoader = new BasicImageLoader();

        basicLoader.setImageUpdatedListener(imageUpdatedListener);
        return basicLoader;
    }

    /**
     * Removes the imageUpdatedListeners from every image loader instance.
     */
    public static void removeListeners() {
        // Loaders that were never created are skipped. cleanup runs before the listener is
        // cleared.
        if (basicLoader != null) {
            basicLoader.cleanup();
            basicLoader.setImageUpdatedListener(null);
        }

        if (gifLoader != null) {
            gifLoader.cleanup();
            gifLoader.setImageUpdatedListener(null);
        }
    }

    /**
     * Call to tell the loader to load an image.  The listener will be notified.
     * @param position the item the image belongs to
     * @param filePath path of the image file
     */
    public abstract void loadImage(int position, String filePath);
}
