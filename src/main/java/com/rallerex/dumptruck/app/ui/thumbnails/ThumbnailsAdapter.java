package com.rallerex.dumptruck.app.ui.thumbnails;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.mediator.controllers.ThumbnailsController.ThumbItem;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.LruCache;
import com.rallerex.dumptruck.app.util.Util;
import com.rallerex.dumptruck.app.util.commonadapter.MultiSelectBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter for thumbnail items. It keeps decoded bitmaps in a size-bounded cache and requests
 * the content of the visible window once scrolling is idle.
 */
public class ThumbnailsAdapter extends MultiSelectBaseAdapter<ThumbItem>
        implements AbsListView.OnScrollListener {
    private static final String TAG = ThumbnailsAdapter.class.getName();
    private LruCache<String, Bitmap>      cache;
    private List<ThumbItem> thumbItems = new ArrayList<ThumbItem>();
    private int callerId;

    private final Fragment            fragment;
    private final GridView            gridView;

    private int firstVisibleItem;
    private int visibleItemCount;
    private int scrollState;
    private int thumbWidth;

    /**
     * Non-positive widths are ignored and the previous size stays. While thumbWidth is still 0,
     * getView shows placeholders and never requests bitmaps.
     */
    public void setThumbWidth(int w) {
        if(w > 0)
            thumbWidth = w;
    }
    public int getThumbWidth() {
        return thumbWidth;
    }

    /**
     * Constructor: Sets primary local variables, and sets up the cache.
     * @param gridView  the grid view being scrolled
     * @param fragment  the fragment which the grid view stems from
     * @param callerId  the caller id associated with the message dispatcher
     */
    public ThumbnailsAdapter(final GridView gridView, Fragment fragment, int callerId) {
        this.callerId = callerId;
        this.fragment = fragment;
        this.gridView = gridView;

        this.gridView.setOnScrollListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The budget is 1.5 screens of 4-byte pixels. A 1080x1920 display gives 1.5 × 1080 × 1920
        // × 4 = 12,441,600 bytes.
        long imgCacheSize= (int)(1.5 * metrics.widthPixels * metrics.heightPixels * 4);

        DTLog.d(TAG, "thumbnailsCache=" + imgCacheSize + " bytes");
        cache = new LruCache<>(imgCacheSize);
    }

    /**
     * Null bitmaps are dropped. Each entry is charged width × height × 4 bytes, the same unit as
     * the budget, so a 256x256 thumbnail costs 262,144.
     */
    public void bitmapReady(String resId, Bitmap bm) {
        if(bm != null)
            cache.put(resId, bm, bm.getWidth() * bm.getHeight() * 4);
    }
    
    /**
     * The list is kept by reference, not copied.
     */
    public void setThumbItems(List<ThumbItem> thumbItems) {
        this.thumbItems = thumbItems;
    }

    @Override
    public int getCount() {
        return thumbItems.size();
    }

    @Override
    public ThumbItem getItem(int position) {
        return thumbItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so selection state follows the position rather than the file.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ThumbItem item = getItem(position);

        // View holder pattern avoids repeated view lookups.
        ViewHolder viewHolder;
        if (view == null) {
            view = fragment.getActivity().getLayoutInflater().inflate(R.layout.image_gallery, parent, false);
            viewHolder = new ViewHolder();
            view.setTag(viewHolder);

            viewHolder.thumbnail = ((ImageView) view.findViewById(R.id.iv_gallery_image));
            viewHolder.favoriteIcon = view.findViewById(R.id.favorite_icon);
            viewHolder.checkBox = view.findViewById(R.id.checkbox);
            viewHolder.selectionOverlay = view.findViewById(R.id.selection_overlay);

            viewHolder.videoInfoBar = (RelativeLayout) view.findViewById(R.id.rl_video_info);
            viewHolder.videoDuration = (TextView) view.findViewById(R.id.tv_duration);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        viewHolder.thumbParentRl = (RelativeLayout) view.findViewById(R.id.thumb_parent_rl);

        // Always set the current thumbnail size, since it may change with the number of columns
        viewHolder.thumbParentRl.setLayoutParams(new GridView.LayoutParams(thumbWidth, thumbWidth));

        // Outdated or undecodable items always get the placeholder and never trigger a fetch.
        if (!item.isOutdated() && !item.isUndecodable()) {
            Bitmap bitmap = cache.get(item.getRecord().getDtFile().getResourceID());
            // On a miss the placeholder is shown. A fetch is sent only for fully downloaded files
            // once a width is known. Nothing here tracks pending fetches, so each rebind of a
            // missed item dispatches another request.
            if(bitmap != null)
                viewHolder.thumbnail.setImageBitmap(bitmap);
            else { // no bitmap in cache
                // Set default thumbnail
                viewHolder.thumbnail.setImageResource(R.color.thumbnail_bg);
                // Request a thumbnail fetch
                if(item.getRecord().getFileInfo().getDownloadStatus() == FileInfo.DownloadStatus.COMPLETE &&
                        thumbWidth > 0)
                    requestBitmap(item.getRecord().getDtFile().getResourceID());
            }
        } else {
            // Set default thumbnail
            viewHolder.thumbnail.setImageResource(R.color.thumbnail_bg);
        }

        // If file is favorite
        if (item.getRecord().getFileInfo().isFavorite()) {
            // Every visibility is set in both branches because recycled views carry the previous
            // item's state.
            viewHolder.favoriteIcon.setVisibility(View.VISIBLE);
        } else {
            viewHolder.favoriteIcon.setVisibility(View.INVISIBLE);
        }

        boolean isItemSelected = isItemSelected((int) getItemId(position));
        // If item is selected, show the selection border/highlight and the checkmark
        if(isItemSelected) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.selectionOverlay.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkBox.setVisibility(View.INVISIBLE);
            viewHolder.selectionOverlay.setVisibility(View.INVISIBLE);
        }

        // show videoInfoBar if file is a video
        if (Util.isVideo(item.getRecord().getDtFile().getName())) {
            viewHolder.videoInfoBar.setVisibility(View.VISIBLE);
        } else {
            viewHolder.videoInfoBar.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * Stores the scroll state and, when it is idle, requests the content of the visible items.
     * @param view          view being scrolled
     * @param scrollState   the new scroll state (idle, touch scroll, or fling)
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Stored so that onScroll sends requests only while idle. Touch scrolling and flinging
        // request nothing until the state returns to idle.
        this.scrollState = scrollState;
        DTLog.d(TAG, "scrollState=" + scrollState);
        if (scrollState == SCROLL_STATE_IDLE) {
            requestContent();
        }
    }

    /**
     * Checks if first visible item and visible item count has changed, then makes sure the scroll state
     * is idle and requests the content of the visible items.
     * @param view                  the view being scrolled
     * @param firstVisibleItem      the first visible item in the list being viewed
     * @param visibleItemCount      the total number of visible items in the list
     * @param totalItemCount        the total number of items in the list
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // onScroll fires repeatedly with unchanged values. Only a changed visible window is logged
        // and, when idle, requested.
        if (firstVisibleItem != this.firstVisibleItem || visibleItemCount != this.visibleItemCount) {
            DTLog.d(TAG, "firstVisibleItem=" + firstVisibleItem + ", visibleItemCount=" + visibleItemCount);
            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;

            if (scrollState == SCROLL_STATE_IDLE)
                requestContent();
        }
    }

    /**
     * The width sent is thumbWidth at the time of the call. getView calls this only when that
     * width is above 0.
     */
    private void requestBitmap(String resourceId) {
        Bundle args = new Bundle();
        args.putString("param.resource.id", resourceId);
        args.putInt("param.thumbnail.bitmap.width", thumbWidth);

        DTMessageManager.dispatchEvent(MessageChannel.UI_EVENT, EventType.THUMBNAILS_BITMAP_REQUEST,
                args, this, callerId, false);
    }

    /**
     * Collects ids for positions firstVisibleItem to firstVisibleItem + visibleItemCount - 1, so
     * 12 and 9 give 12..20. That window must lie inside the current item list, because getItem
     * throws otherwise. An empty window sends an empty list.
     */
    private void requestContent() {
        ArrayList<String> need = new ArrayList<>();
        for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; ++i) {
            need.add(getItem(i).getRecord().getDtFile().getResourceID());
        }

        Bundle args = new Bundle();
        args.putSerializable("param.thumbnail.need.content.list", need);
        DTMessageManager.dispatchEvent(MessageChannel.UI_EVENT, EventType.THUMBNAILS_CONTENT_REQUEST,
                args, this, callerId, false);
    }

    /**
     * Stored as the row view's tag so recycled rows skip the findViewById calls.
     */
    private static class ViewHolder {
        private ImageView       thumbnail;
        private View            favoriteIcon;
        private View            checkBox;
        private View            selectionOverlay;
        private RelativeLayout  videoInfoBar;
        private TextView        videoDuration;
        private RelativeLayout  thumbParentRl;
    }
}
