/*
 * Static helpers for the app's Android screens: they launch share targets and external viewers
 * through intents, open an upload picker chosen from a dialog, convert dp to pixels, read the
 * screen width, broadcast logout, and compute thumbnail grid sizes and square thumbnail crops.
 * Most methods keep no state; restartUiFromSplashIfNeeded reads and sets a static flag on
 * SplashActivity. The share and upload dialogs report completion through OnFinishListener, called
 * from their dismiss listeners. The three startExternalViewer overloads all end in the one that
 * builds the ACTION_VIEW intent.
 */
package com.rallerex.dumptruck.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.ShareDialogAdapter;
import com.rallerex.dumptruck.app.ui.activity.AudioPickerActivity;
import com.rallerex.dumptruck.app.ui.activity.FilesPickerActivity;
import com.rallerex.dumptruck.app.ui.activity.PicturesVideosPickerActivity;
import com.rallerex.dumptruck.app.ui.activity.SplashActivity;
import com.rallerex.dumptruck.app.ui.thumbnails.ThumbsSizingInfo;

import java.util.Collections;
import java.util.List;

public class UiUtil {

    /**
     * Finds every activity that accepts ACTION_SEND with this MIME type and stream, minus this
     * app's own. With none left it returns false and never calls finishListener. With one it
     * starts that app directly. With several it shows a sorted picker dialog and returns true
     * before the user picks.
     */
    public static boolean showShareMenu(String mimeType, Uri uri, final Activity activity, final OnFinishListener finishListener) {
        boolean startedSuccessful = false;
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND, null);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        final PackageManager pm = DTApplication.getInstance().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);
        for (int i = 0; i < matches.size(); i++) {
            ResolveInfo resolveInfo = matches.get(i);

            if (resolveInfo.activityInfo.applicationInfo.packageName.equals(DTApplication.getInstance().getPackageName())) {
                // Removing shifts the next entry into slot i, so i is decremented to check that
                // entry rather than skip it.
                matches.remove(i);
                i--;
            }

        }


        if (matches.size() > 0) {
            if (matches.size() > 1) {
                //have options
                Collections.sort(matches, new ResolveInfo.DisplayNameComparator(pm));
                // The adapter is the same list the click handler reads back by position, so rows
                // map to the sorted ResolveInfo entries.
                final ShareDialogAdapter adapter = new ShareDialogAdapter(pm, matches, activity);
                AlertDialog.Builder builder = null;
                final ListView lv = new ListView(activity);
                lv.setAdapter(adapter);
                lv.setFadingEdgeLength(0);
                builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.share_via);
                builder.setInverseBackgroundForced(true);
                builder.setView(lv);

                final Dialog dialog = builder.create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finishListener.onFinish();
                    }
                });
                dialog.show();

                // The listener is attached after show() but before any click can arrive.
                // Dismissing the dialog here, or cancelling it, runs the dismiss listener and so
                // calls onFinish.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        ResolveInfo ri = (ResolveInfo) adapter.getItem(position);
                        ComponentName name = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
                        // Setting an explicit component on the shared intent sends it to the
                        // chosen app only, with no system chooser.
                        intent.setComponent(name);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }

                });
            } else {
                //no option
                ComponentName name = new ComponentName(matches.get(0).activityInfo.applicationInfo.packageName, matches.get(0).activityInfo.name);
                // With one match the component is set directly, so no dialog is shown and onFinish
                // is called right after the start.
                intent.setComponent(name);
                activity.startActivity(intent);
                finishListener.onFinish();
            }
            startedSuccessful = true;
        }

        return startedSuccessful;
    }

    /**
     * Turns a local path into an encoded URI for the view intent; the MIME type comes from the
     * same path.
     */
    public static void startExternalViewer(Context activityContext, String localMediaFilePath) {
        String encodedFileUri = Helper.getEncodedFileUriForViewIntent(localMediaFilePath);
        String mimeType = Util.getFileType(localMediaFilePath);
        startExternalViewer(activityContext, encodedFileUri, mimeType);
    }

    /**
     * The data URI points at the cached copy, but the MIME type is taken from the DtFile name, not
     * from the cache path.
     */
    public static void startExternalViewer(Context activityContext, CacheRecord cacheRecord) {
        String uri = cacheRecord.getFileInfo().getCacheFilePath();
        uri = Helper.getEncodedFileUriForViewIntent(uri);
        String mimeType = Util.getFileType(cacheRecord.getDtFile().getName());
        startExternalViewer(activityContext, uri, mimeType);
    }

    /**
     * With a null MIME type only the data is set, and the system matches viewers by URI alone.
     * When no activity can handle the intent, a long toast is shown and the exception is logged
     * instead of propagating.
     */
    public static void startExternalViewer(Context activityContext, String encodedUri, String mimeType) {
        Uri fileUri = Uri.parse(encodedUri);
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        if (mimeType != null) {
            intent.setDataAndType(fileUri, mimeType);
        } else {
            intent.setData(fileUri);
        }
        try {
            activityContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activityContext, DTApplication.getInstance().getString(R.string.no_applications_found), Toast.LENGTH_LONG).show();
            DTLog.d("", "", e);
        }
    }

    /**
     * Shows the toast only while the network is not ready; otherwise it does nothing.
     */
    public static void showConnectivityToast() {
        if (!DTApplication.isNetworkReady()) {
            Toast.makeText(DTApplication.getInstance(), R.string.network_not_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int dpToPixels(float dp) {
        Resources r = DTApplication.getInstance().getResources();
        // applyDimension multiplies dp by the display density, and the cast truncates. For
        // example, at density 1.5, 10 dp gives 15 px and 2.5 dp gives 3.75, which becomes 3.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r
                .getDisplayMetrics());
        return pixels;
    }


    public static int getDeviceScreenWidth(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point deviceSize = new Point();
        display.getSize(deviceSize);
        return deviceSize.x;
    }

    /**
     * Sends an implicit broadcast identified only by its action string, so any receiver registered
     * for that action gets it.
     */
    public static void sendLogoutBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.rallerex.dumptruck.ACTION_LOGOUT");
        DTApplication.getInstance().sendBroadcast(intent);
    }

    public static void restartUiFromSplashIfNeeded(Context activityContext) {
        if (!SplashActivity.isSplashActivityActive) {
            //restart ui process from splash
            SplashActivity.isSplashActivityActive = true;
            sendLogoutBroadcast();
            activityContext.startActivity(new Intent(activityContext, SplashActivity.class));
        }
    }

    public static void openPickerActivity(Context activityContext, String fileType, String uploadFolderPath) {
        Intent intent = new Intent();
        // fileType is matched case-insensitively against localized string resources. Anything that
        // is neither photo/video nor audio, including the other-files label, goes to
        // FilesPickerActivity.
        if (fileType.equalsIgnoreCase(activityContext.getString(R.string.photo_or_video))) {
            intent.setClass(activityContext, PicturesVideosPickerActivity.class);
        } else if (fileType.equalsIgnoreCase(activityContext.getString(R.string.audio))) {
            intent.setClass(activityContext, AudioPickerActivity.class);
        } else {
            intent.setClass(activityContext, FilesPickerActivity.class);
        }
        intent.putExtra("uploadFolderPath", uploadFolderPath);
        activityContext.startActivity(intent);
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). Each option opens its
     * picker and then dismisses; dismissal, including a cancel, calls finishListener.
     */
    public static Dialog createUploadDialog(final Context context, final String uploadFolderPath, final OnFinishListener finishListener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.upload_dialog);

        TextView photo_video_option = (TextView) dialog.findViewById(R.id.photo_or_video_option);
        TextView audio_option = (TextView) dialog.findViewById(R.id.audio_option);
        TextView other_option = (TextView) dialog.findViewById(R.id.other_files_option);

        photo_video_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPickerActivity(context, context.getString(R.string.photo_or_video), uploadFolderPath);
                dialog.dismiss();
            }
        });

        audio_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPickerActivity(context, context.getString(R.string.audio), uploadFolderPath);
                dialog.dismiss();
            }
        });

        other_option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPickerActivity(context, context.getString(R.string.other_files), uploadFolderPath);
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishListener.onFinish();
            }
        });

        return dialog;
    }

    /**
     * Fits as many columns as possible with spacing around each one, then widens the thumbnails to
     * fill the row. For example, width 1080, spacing 8 and ideal 200 give 1072 / 208 = 5 columns.
     * Each column is 1072 / 5 = 214 with remainder 2, so thumbnails are 206 wide and the margins
     * are 1 and 1.
     */
    public static ThumbsSizingInfo calculateThumbnailsSizing(int minimumSpacingBetweenThumbnails,
                                                             int availableWidthPx,
                                                             int idealThumbSize) {
        ThumbsSizingInfo thumbsSizingInfo = new ThumbsSizingInfo();
        thumbsSizingInfo.spacing = minimumSpacingBetweenThumbnails;
        // If availableWidthPx - spacing is less than idealThumbSize + spacing, this gives 0
        // columns and the next division throws ArithmeticException.
        thumbsSizingInfo.columnsCount = (availableWidthPx - minimumSpacingBetweenThumbnails) / (idealThumbSize + minimumSpacingBetweenThumbnails);
        int widthPerColumn = (availableWidthPx - minimumSpacingBetweenThumbnails) / thumbsSizingInfo.columnsCount;
        int remainingSpace = (availableWidthPx - minimumSpacingBetweenThumbnails) % thumbsSizingInfo.columnsCount;
        thumbsSizingInfo.thumbnailWidth = widthPerColumn - minimumSpacingBetweenThumbnails;
        thumbsSizingInfo.leftMargin = remainingSpace / 2;
        // The right margin takes the odd pixel, so the two margins always add up to the remainder.
        thumbsSizingInfo.rightMargin = remainingSpace - thumbsSizingInfo.leftMargin;
        return thumbsSizingInfo;
    }

    /**
     * Center-crops a square whose side is the bitmap's shorter dimension, then scales it down to
     * targetBitmapWidthPx. A null bitmap, or one with zero width or height, yields null.
     */
    public static Bitmap cropAndScaleBitmap(Bitmap sourceBitmap, int targetBitmapWidthPx) {
        Bitmap finalRotatedBitmap = null;

        if (sourceBitmap != null && sourceBitmap.getHeight() > 0 && sourceBitmap.getWidth() > 0) {
            float imageWidthHeightRatio = (float) sourceBitmap.getWidth() / sourceBitmap.getHeight();
            float finalResizeRatio;
            int smallestWidth;
            // For example, a 400x300 source with target 150 gives a ratio above 1, so the side is
            // 300, the resize ratio is 2, x is 50, y is 0 and the scale is 0.5, which yields
            // 150x150.
            if (imageWidthHeightRatio > 1) {
                finalResizeRatio = (float) sourceBitmap.getHeight() / targetBitmapWidthPx;
                smallestWidth = sourceBitmap.getHeight();
            } else {
                finalResizeRatio = (float) sourceBitmap.getWidth() / targetBitmapWidthPx;
                smallestWidth = sourceBitmap.getWidth();
            }

            int x = (sourceBitmap.getWidth() - smallestWidth) / 2;
            int y = (sourceBitmap.getHeight() - smallestWidth) / 2;
            Matrix matrix = new Matrix();
            // A ratio below 1 means the square is already smaller than the target, so the scale
            // stays 1 and the image is never enlarged.
            float scaleFactor = finalResizeRatio < 1 ? 1 : 1 / finalResizeRatio;
            matrix.setScale(scaleFactor, scaleFactor);

            // The last argument turns on filtering, which smooths the result when the matrix
            // scales the crop.
            finalRotatedBitmap = Bitmap.createBitmap(sourceBitmap, x, y, smallestWidth, smallestWidth, matrix, true);
        }

        return finalRotatedBitmap;
    }

}
