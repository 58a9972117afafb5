package com.rallerex.dumptruck.app.root.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;

import com.rallerex.dumptruck.app.ui.activity.FilesPickerActivity;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Worker thread that replaces the icons of the image files of a folder listing with small
 * pictures of the images. Each changed entry is posted to the picker as MESSAGE_ICON_CHANGED.
 */
public class ThumbnailProvider extends Thread {
    private static final String TAG = "ThumbnailProvider";

    /**
     * Height of the pictures in pixels; the rows report their height once they have been laid
     * out.
     */
    private static int thumbnailHeight = 96;

    /** Whether the loading should stop */
    public boolean cancel;

    private final File directory;
    private final List<IconifiedText> files;
    private Handler handler;
    private Context context;

    public ThumbnailProvider(File directory, List<IconifiedText> files, Handler handler, Context context) {
        super("Thumbnail Provider");
        this.directory = directory;
        // A copy, since the picker clears its own list when it browses elsewhere.
        this.files = new ArrayList<IconifiedText>(files);
        this.handler = handler;
        this.context = context;
    }

    public static void setThumbnailHeight(int height) {
        thumbnailHeight = height;
    }

    @Override
    public void run() {
        for (IconifiedText text : files) {
            if (cancel) {
                break;
            }
            String name = text.getText();
            if (text.isFolder() || name == null || !Helper.isImageViewable(name)) {
                continue;
            }
            Bitmap thumbnail = decodeThumbnail(new File(directory, name));
            if (thumbnail != null && !cancel) {
                text.setIcon(new BitmapDrawable(context.getResources(), thumbnail));
                Message msg = handler.obtainMessage(FilesPickerActivity.MESSAGE_ICON_CHANGED);
                msg.obj = text;
                msg.sendToTarget();
            }
        }
        // The context and handler are not kept once the work is done.
        context = null;
        handler = null;
    }

    /**
     * Decodes the image sampled down to about the thumbnail height; null if it cannot be decoded.
     */
    private static Bitmap decodeThumbnail(File file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            int height = thumbnailHeight;
            if (options.outWidth <= 0 || options.outHeight <= 0 || height <= 0) {
                return null;
            }
            int sampleSize = 1;
            while (options.outHeight / (sampleSize * 2) >= height
                    && options.outWidth / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            Bitmap sampled = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (sampled == null || sampled.getHeight() <= height) {
                return sampled;
            }
            int width = Math.max(1, sampled.getWidth() * height / sampled.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
            if (scaled != sampled) {
                sampled.recycle();
            }
            return scaled;
        } catch (OutOfMemoryError e) {
            DTLog.w(TAG, "No thumbnail for " + file, e);
            return null;
        }
    }
}
