/*
 * Fills the upload history list from string maps, each read by the keys "fileName", "fileStatus",
 * "fileSize", "fileUpldSuccessTime" and "itemId". getView reuses rows through a ViewHolder kept in
 * the row's tag, then takes one of two paths on "fileStatus": a success line with the size and the
 * time elapsed, with the row not clickable, or an error line with a visible action area and a
 * click that dispatches UPLOAD_FILE_RETRY carrying the item's "itemId". setItemList swaps in a new
 * list and asks the list to redraw.
 */
package com.rallerex.dumptruck.app.model.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * When user views the history of uploaded, this Adapter is used.
 */
public class HistoryUploadFileCustomAdapter extends BaseAdapter {

    /**
     * Starts empty, so getCount returns 0 until setItemList is called.
     */
    ArrayList<HashMap<String, String>> historyItems;
    public LayoutInflater inflater;
    public Activity context;

    public HistoryUploadFileCustomAdapter(Activity activity) {
        context = activity;
        // One inflater is fetched from the activity and reused for every new row.
        inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        historyItems = new ArrayList<HashMap<String, String>>();
    }

    /**
     * Keeps the caller's list reference rather than a copy, so the adapter reads that same list on
     * every later redraw.
     */
    public void setItemList(ArrayList<HashMap<String, String>> itemList) {
        this.historyItems = itemList;
        notifyDataSetChanged();
    }

    /**
     * Returns the number of uploads displayed
     */
    public int getCount() {
        return historyItems.size();
    }

    /**
     * Returns the item that is present in the List.
     */
    public HashMap<String, String> getItem(int position) {
        return historyItems.get(position);
    }

    /**
     * Returns the ID of this item
     */
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    /**
     * This holds the actual data of file displayed in list view of history upload
     */

    public static class ViewHolder {
        TextView fileName;
        ImageView fileIcon;
        ProgressBar progressBar;
        TextView file_size_status;
        View actionArea;
        ImageView actionImage;
    }

    /**
     * Based on the user request for history, list of items are displayed along with icons, progress bar
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Declared final so the retry listener below can capture this row's map.
        final HashMap<String, String> historyItem = historyItems.get(position);

        if (convertView == null) {

            holder = new ViewHolder();
            // Inflated with no parent, so the parent does not apply the layout params of the row's
            // root.
            convertView = inflater.inflate(R.layout.uploadstatus_row, null);

            holder.fileName = (TextView) convertView.findViewById(R.id.file);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.fileIcon);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.uploadProgressBar);
            holder.file_size_status = (TextView) convertView.findViewById(R.id.file_size_status);
            holder.actionArea = convertView.findViewById(R.id.action_area);

            holder.actionImage = (ImageView) convertView.findViewById(R.id.action_image);
            // Set only when the row is built; recycled rows keep this visibility.
            holder.actionImage.setVisibility(View.VISIBLE);
            convertView.setTag(holder);

        } else {
            // A recycled row carries the holder that was stored in its tag when it was built.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.fileName.setText(historyItem.get("fileName"));
        holder.fileIcon.setImageDrawable(Util.getFileIcon(context, historyItem.get("fileName")));

        // if upload failed, show retry button
        if (historyItem.get("fileStatus").equals("UploadSuccess")) {
            // Each map must hold a "fileStatus" value, because equals is called on it. Success
            // rows show the size and the time since upload instead of an error.
            holder.file_size_status.setText(composeSuccessStatusLine(historyItem.get("fileSize"), historyItem.get("fileUpldSuccessTime")));
            holder.actionArea.setVisibility(View.GONE);
            // Rows are recycled, so without clearing it a view that last showed a failed item
            // would keep its retry listener.
            convertView.setOnClickListener(null);
        } else {
            // A status matching none of these five values leaves file_size_status as the view last
            // had it.
            if (historyItem.get("fileStatus").equals("InvalidFilePath"))
                holder.file_size_status.setText(composeErrorStatusLine(R.string.invalid_file_path));
            else if (historyItem.get("fileStatus").equals("InsufficientStorage"))
                holder.file_size_status.setText(composeErrorStatusLine(R.string.no_space_in_cache));
            else if (historyItem.get("fileStatus").equals("UploadFailed"))
                holder.file_size_status.setText(composeErrorStatusLine(R.string.unable_to_connect_to_server));
            else if (historyItem.get("fileStatus").equals("UploadFailedProtocolError"))
                holder.file_size_status.setText(composeErrorStatusLine(R.string.problem_in_uploading_file));
            else if (historyItem.get("fileStatus").equals("UploadCancelled"))
                holder.file_size_status.setText(composeErrorStatusLine(R.string.cancelled));

            // The action area appears for every status other than UploadSuccess.
            holder.actionArea.setVisibility(View.VISIBLE);

            // when user taps on the failed file, a retry of the upload is requested
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    String itemId = historyItem.get("itemId");
                    args.putString("itemId", itemId);
                    // Sends the retry request identified only by itemId; this handler does not
                    // change the row itself.
                    DTMessageManager.dispatchUiEvent(EventType.UPLOAD_FILE_RETRY, args, null);
                }
            });
        }

        return convertView;
    }

    private String composeErrorStatusLine(int errorTextResource) {
        // Builds "<error text>, <tap to retry text>" from the two string resources.
        return context.getString(errorTextResource) + ", " + context.getString(R.string.tap_to_retry);
    }

    private String composeSuccessStatusLine(String size, String successTime) {
        // When no success time is stored, it falls back to now, giving an elapsed time of about 0.
        // A non-numeric stored value makes parseLong throw NumberFormatException.
        long successTimeInMillis = 0;
        if (successTime != null) {
            successTimeInMillis = Long.parseLong(successTime);
        } else {
            successTimeInMillis = System.currentTimeMillis();
        }

        StringBuilder result = new StringBuilder();
        result.append(size);
        result.append(", ");
        result.append(context.getString(R.string.uploaded));
        result.append(" ");

        // Example: a stored time of 1,000,000 and a current time of 1,060,000 give 60,000 ms,
        // which is passed as "60000" to Util.getTimeFromMillis. The final line reads "<size>,
        // <uploaded> <elapsed> <ago>".
        long timeAgoInMillis = System.currentTimeMillis() - successTimeInMillis;
        String timeElapsedMsg = Util.getTimeFromMillis(String.valueOf(timeAgoInMillis));
        result.append(timeElapsedMsg);
        result.append(" ");
        result.append(context.getString(R.string.ago));
        return result.toString();
    }

    // Get the type of View that will be created by getView(int, View, ViewGroup)
    // for the specified item.
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    // Returns the number of types of Views that will be created by getView(int, View, ViewGroup).
    @Override
    public int getViewTypeCount() {
        // All rows share the uploadstatus_row layout, so a single type lets any recycled row serve
        // any position.
        return 1;
    }
}
