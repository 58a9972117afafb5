package com.rallerex.dumptruck.app.model.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.PicturesVideosPickerActivity;
import com.rallerex.dumptruck.app.ui.thumbnails.ThumbsSizingInfo;
import com.rallerex.dumptruck.app.util.UiUtil;
import com.rallerex.dumptruck.app.util.Util;

import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * Backs a list whose rows are either one heading or a run of up to columnsCount photo/video
 * thumbnails.
 */
public class MediaAdapter extends BaseAdapter {

    // view types for list items
    public static final int VIEW_TYPE_HEADING = 0;
    /**
     * View type values must stay in the range 0 to VIEW_TYPES_COUNT - 1 for ListView's view
     * recycling.
     */
    public static final int VIEW_TYPE_MEDIA = 1;
    // used in ListView callbacks which need to return the current number of view types
    public static final int VIEW_TYPES_COUNT = 2;

    private Context context;
    private LayoutInflater layoutInflater;
    private ListView listView;
    private ArrayList<ArrayList<MediaItem>> mediaRows;
    private ThumbsSizingInfo sizingInfo;

    // bitmap thumbnail retrieval
    private BitmapAsync bitmapRetrieveAsync;
    private ContentResolver contentResolver;

    public MediaAdapter(Context context, ListView listView, ContentResolver contentResolver) {
        this.context = context;
        this.listView = listView;
        this.contentResolver = contentResolver;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // init lists
        mediaRows = new ArrayList<ArrayList<MediaItem>>();

        // init values
        int deviceWidth = UiUtil.getDeviceScreenWidth(context);
        float thumbSize = context.getResources().getDimension(R.dimen.thumbs_image_width);
        float betweenPortion = context.getResources().getDimension(R.dimen.thumbs_cell_spacing);
        // Pixel dimensions are truncated to int before the column count, spacing and thumbnail
        // width are worked out.
        sizingInfo = UiUtil.calculateThumbnailsSizing((int) betweenPortion, deviceWidth, (int) thumbSize);
    }

    /**
     * Rows are appended, not replaced. Example with 3 columns: H1, A, B, C, D, H2, E gives rows
     * [H1], [A, B, C], [D], [H2], [E]. An empty list adds no rows.
     */
    public void initialize(ArrayList<MediaItem> mediaItems) {
        // put all the media items in the appropriate view row
        int itemsCount = 0;
        ArrayList<MediaItem> mediaRow = null;
        for (MediaItem mediaItem : mediaItems) {
            // create a new row collection
            if (itemsCount == 0) {
                mediaRow = new ArrayList<MediaItem>();
            }

            // heading items and media items are treated differently
            if (mediaItem.type == MediaItemType.MEDIA_HEADING) {
                // A partly filled media row is closed first so the heading never shares a row with
                // thumbnails.
                if (itemsCount > 0) {
                    // start a new row for the heading view
                    mediaRows.add(mediaRow);
                    mediaRow = new ArrayList<MediaAdapter.MediaItem>();
                }

                // heading item gets it's own row
                mediaRow.add(mediaItem);
                // Zero tells the next media item to start a fresh row instead of joining the
                // heading's row.
                itemsCount = 0;

                mediaRows.add(mediaRow);
            } else {
                // add the item to the current row
                mediaRow.add(mediaItem);
                itemsCount++;
            }

            // if the row is full -> add it to the rows collection
            if (itemsCount >= sizingInfo.columnsCount) {
                itemsCount = 0;
                mediaRows.add(mediaRow);
            }
        }

        // add the last row if it wasn't completed
        if (itemsCount > 0) {
            mediaRows.add(mediaRow);
        }
    }

    public void destroyAsync() {
        // Only an unfinished task is cancelled; cancel(true) may interrupt the thumbnail load.
        if (bitmapRetrieveAsync != null && bitmapRetrieveAsync.getStatus().compareTo(AsyncTask.Status.FINISHED) != 0)
            bitmapRetrieveAsync.cancel(true);
    }

    @Override
    public int getCount() {
        return mediaRows.size();
    }

    @Override
    public ArrayList<MediaItem> getItem(int position) {
        return mediaRows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<MediaItem> rowMediaItems = getItem(position);
        View retView = null;

        // ListView only passes back a convertView made for the same view type, which the casts
        // below rely on.
        switch (getItemViewType(position)) {
        case VIEW_TYPE_HEADING:
            LinearLayout headerView = (LinearLayout) convertView;

            // create a new view - if needed
            if (convertView == null) {
                headerView = (LinearLayout) layoutInflater.inflate(R.layout.media_gallery_header, parent, false);
            }
            retView = headerView;

            // get the heading from the first media item (heading view spans one item only by definition)
            final MediaItem headerMediaItem = rowMediaItems.get(0);

            // set the header title
            TextView headerTextView = (TextView) headerView.findViewById(R.id.tv_header_title);
            headerTextView.setText(headerMediaItem.label);

            break;
        case VIEW_TYPE_MEDIA:
            MediaRowView mediaRowView = (MediaRowView) convertView;

            // create a new view - if needed
            if (convertView == null) {
                mediaRowView = new MediaRowView(context, sizingInfo.columnsCount, sizingInfo.spacing, sizingInfo.leftMargin, sizingInfo.thumbnailWidth);
                ((ListView) parent).setDividerHeight(sizingInfo.spacing);
            }
            // Every column is rebound, so a recycled row shows only the current items.
            mediaRowView.updateColumns(rowMediaItems);

            retView = mediaRowView;
            break;
        default:
            retView = convertView;
            break;
        }

        return retView;
    }

    /**
     * To flag that this adapter's list items are not selectable in order to prevent unnecessary calls to onListItemClick()
     */
    @Override
    public boolean isEnabled(int position) {
        // Rows are not selectable; taps are handled by each thumbnail's own listener in
        // MediaRowView.
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        ArrayList<MediaItem> mediaItems = getItem(position);
        // initialize never adds an empty row, so index 0 always exists.
        MediaItem mi = mediaItems.get(0);
        return (mi.type != MediaItemType.MEDIA_HEADING) ? VIEW_TYPE_MEDIA : VIEW_TYPE_HEADING;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    public void fetchBitmap(MediaItemContainer mediaItemContainer) {
        // Only one thumbnail load runs at a time; a request made while one runs is dropped and
        // later picked up by checkForPendingImages.
        if (bitmapRetrieveAsync == null || bitmapRetrieveAsync.getStatus().compareTo(AsyncTask.Status.FINISHED) == 0) {
            bitmapRetrieveAsync = new BitmapAsync();
            bitmapRetrieveAsync.execute(mediaItemContainer);
        }
    }

    /**
     * Check for thumbnails of items which are on the screen, but have no local bitmap and execute a thread to load it
     */
    private void checkForPendingImages() {
        boolean foundAnythingToLoad = false;

        // fetch the thumbnail for the first visible image item
        int firstPos = listView.getFirstVisiblePosition();
        int lastPos = listView.getLastVisiblePosition();
        // loop through all the visible mediaRows and look for image items with no bitmap
        for (int index = firstPos; index <= lastPos; index++) {
            // The bound check guards against visible positions past the end of mediaRows; at most
            // one load is started per call.
            if (index < mediaRows.size() && !foundAnythingToLoad) {
                ArrayList<MediaItem> rowItems = mediaRows.get(index);
                for (MediaItem mediaItem : rowItems) {
                    if (mediaItem.type.equals(MediaItemType.MEDIA_HEADING))
                        continue;

                    // check if there's nothing local for this item
                    Bitmap bitmap = mediaItem.softBitmap == null ? null
                            : mediaItem.softBitmap.get();
                    if (bitmap == null) {
                        // fetch the thumbnails in a separate thread
                        MediaItemContainer mediaItemContainer = new MediaItemContainer();
                        mediaItemContainer.mediaItem = mediaItem;
                        // A null image view makes onPostExecute refresh the whole list instead of
                        // a single thumbnail.
                        mediaItemContainer.imageView = null; // if it's null we'll update the entire list

                        // retrieve the local thubnail for the current mediaRows
                        if (!mediaItem.isUndecodable) {
                            // Only called from onPostExecute, when the previous task has done its
                            // work, so the field is replaced without a status check.
                            bitmapRetrieveAsync = new BitmapAsync();
                            bitmapRetrieveAsync.execute(mediaItemContainer);
                            foundAnythingToLoad = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the whole list so that newly fetched thumbnails are shown
     */
    private void updateListUI() {
        notifyDataSetChanged();
    }

    class BitmapAsync extends AsyncTask<MediaItemContainer, Void, Bitmap> {
        private MediaItemContainer mediaItemContainer;
        private MediaItem mediaItem;

        @Override
        protected Bitmap doInBackground(MediaItemContainer... mediaItemContainers) {
            mediaItemContainer = mediaItemContainers[0];
            mediaItem = mediaItemContainer.mediaItem;

            Bitmap bitmap = null;
            // Anything not MEDIA_IMAGE goes to the video thumbnail store; callers never pass
            // headings here.
            if (mediaItem.type.equals(MediaItemType.MEDIA_IMAGE))
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, mediaItem.id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            else
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, mediaItem.id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);

            return UiUtil.cropAndScaleBitmap(bitmap, sizingInfo.thumbnailWidth);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            if (result != null) {
                // The soft reference lets the bitmap be reclaimed under memory pressure; the next
                // bind then fetches it again.
                mediaItem.softBitmap = new SoftReference<Bitmap>(result);

                // A cancelled task still caches its bitmap but leaves the views alone.
                if (!isCancelled()) {
                    if (mediaItemContainer.imageView != null) {
                        // A view rebound to another item meanwhile keeps that item's thumbnail.
                        if (mediaItemContainer.imageView.getTag() == mediaItem)
                            mediaItemContainer.imageView.setImageBitmap(result);
                    } else
                        updateListUI();
                }
            } else {
                // checkForPendingImages skips items marked this way; updateColumns can still
                // request them again.
                mediaItem.isUndecodable = true;
            }

            // when asynchronous thumb retrieval is completed, check for more pending images to load
            checkForPendingImages();
        }
    }

    /**
     * The media list row view is in charge of showing a series of thumbnails and info per row
     */
    class MediaRowView extends LinearLayout {
        private LayoutInflater layoutInflater;
        private int columnsCount;
        private ArrayList<LinearLayout> thumbsContainer;

        public MediaRowView(Context context, int columns, int spacingInPixels, int leftMargin, int thumbnailWidthInPixels) {
            // Builds columnsCount thumbnail views once; rebinding only fills or hides them.
            // Example: leftMargin 4 and spacing 2 give the first column a 6 px left margin and the
            // rest 2 px.
            super(context);
            this.columnsCount = columns;

            // build the view
            thumbsContainer = new ArrayList<LinearLayout>();
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // create the margin layout params for the first and middle thumbnails
            LayoutParams firstParams = new LayoutParams(thumbnailWidthInPixels, thumbnailWidthInPixels);
            LayoutParams middleParams = new LayoutParams(thumbnailWidthInPixels, thumbnailWidthInPixels);
            firstParams.setMargins(leftMargin + spacingInPixels, 0, 0, 0);
            middleParams.setMargins(spacingInPixels, 0, 0, 0);

            for (int i = 0; i < columns; i++) {
                // Inflated without a parent, so the layout params are set explicitly below.
                LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.media_gallery_item, null, false);

                // define the margins for the current thumb view
                if (i == 0)
                    itemView.setLayoutParams(firstParams);
                else
                    itemView.setLayoutParams(middleParams);

                thumbsContainer.add(itemView);
                addView(itemView);
            }
        }

        /**
         * mediaItems must not hold more than columnsCount items; initialize keeps rows within that
         * size.
         */
        public void updateColumns(ArrayList<MediaItem> mediaItems) {
            // show everything thats in the list
            for (int index = 0; index < mediaItems.size(); index++) {
                final MediaItem mediaItem = mediaItems.get(index);
                final LinearLayout itemLayout = thumbsContainer.get(index);

                // grab the image view from the converted view
                ImageView thumbImageView = (ImageView) itemLayout.findViewById(R.id.iv_thumb_image);
                thumbImageView.setTag(mediaItem);
                ImageView checkMark = (ImageView) itemLayout.findViewById(R.id.iv_checkbox);
                View checkOverlay = itemLayout.findViewById(R.id.v_selection_overlay);

                // check if full bitmap is already loaded or needs to be fetched
                Bitmap bitmap = mediaItem.softBitmap == null ? null : mediaItem.softBitmap.get();
                if (bitmap == null) {
                    MediaItemContainer mediaItemContainer = new MediaItemContainer();
                    mediaItemContainer.mediaItem = mediaItem;
                    mediaItemContainer.imageView = thumbImageView;

                    // assign the item the default thumbnail background
                    thumbImageView.setImageResource(R.color.thumbnail_bg);

                    // fetch the thumbnails in a separate thread
                    fetchBitmap(mediaItemContainer);

                } else {
                    thumbImageView.setImageBitmap(bitmap);
                }

                // update the item's selection state
                toggleCheckMark(checkMark, mediaItem.isChecked);
                toggleCheckOverlay(checkOverlay, mediaItem.isChecked);

                // show the video length for video items
                RelativeLayout videoContainer = (RelativeLayout) itemLayout.findViewById(R.id.rl_video_info);
                if (mediaItem.type.equals(MediaItemType.MEDIA_VIDEO)) {
                    TextView tvDuration = (TextView) itemLayout.findViewById(R.id.tv_duration);
                    tvDuration.setText(Util.getTimeFromMillis(mediaItem.duration));
                    videoContainer.setVisibility(View.VISIBLE);
                } else {
                    videoContainer.setVisibility(View.INVISIBLE);
                }

                // Re-shows columns that a shorter row hid earlier.
                itemLayout.setVisibility(View.VISIBLE);
                itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item comes from the tag, which is reset on every bind, so a recycled
                        // view toggles its current item.
                        MediaItem item = (MediaItem) v.getTag();

                        // get the view children
                        ImageView checkMark = (ImageView) v.findViewById(R.id.iv_checkbox);
                        View checkOverlay = v.findViewById(R.id.v_selection_overlay);
                        // Selection lives on the MediaItem, so it survives view recycling.
                        item.isChecked = !item.isChecked;

                        // update the current view
                        toggleCheckMark(checkMark, item.isChecked);
                        toggleCheckOverlay(checkOverlay, item.isChecked);
                        ((PicturesVideosPickerActivity) context).refreshSelectedFilesCounter();
                    }
                });

                itemLayout.setTag(mediaItem);
            }

            // for rows that are not full -> clean the empty thumbnails
            for (int index = mediaItems.size(); index < columnsCount; index++) {
                // Leftover columns are hidden with GONE, so they take no space.
                thumbsContainer.get(index).setVisibility(View.GONE);
            }

        }

        /**
         * Helper method that updates the media item's check mark visuals according to the item's state
         */
        private void toggleCheckMark(ImageView checkMark, boolean isChecked) {
            if (isChecked) {
                checkMark.setVisibility(View.VISIBLE);
            } else {
                checkMark.setVisibility(View.GONE);
            }
        }

        private void toggleCheckOverlay(View checkOverlay, boolean isChecked) {
            if (isChecked) {
                checkOverlay.setVisibility(View.VISIBLE);
            } else {
                checkOverlay.setVisibility(View.GONE);
            }
        }
    }

    // Simple holder for a media item and the image view showing its thumbnail
    public class MediaItemContainer {
        /**
         * Null means the whole list is refreshed when the thumbnail arrives.
         */
        public ImageView imageView;
        public MediaItem mediaItem;
    }

    // POJO object with all the metadata related to a media item (a single photo or video file)
    public static class MediaItem implements Serializable {
        private static final long serialVersionUID = -4396374661842537327L;

        public long id;
        public String label;
        public MediaItemType type;

        public String dataColumn;
        public long duration;

        /**
         * Not serialized; after deserialization it is null and the thumbnail counts as not loaded.
         */
        public transient SoftReference<Bitmap> softBitmap;
        public boolean isUndecodable;
        public boolean isChecked;
    }

    // Types of media items
    public enum MediaItemType implements Serializable {
        /**
         * MEDIA_HEADING items always get a row of their own.
         */
        MEDIA_IMAGE, MEDIA_VIDEO, MEDIA_HEADING
    }
}
