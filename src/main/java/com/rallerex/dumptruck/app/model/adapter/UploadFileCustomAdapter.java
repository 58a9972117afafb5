/*
 * Shows the queue of pending uploads from a list of UploadFileModel objects. getView reuses a
 * ViewHolder kept in the row's tag, reads the local file's size from disk, and picks the status
 * line: a progress bar with "<uploaded> of <total>" when progress is above 0, or "<size>, waiting"
 * otherwise. It then sets the name and icon from the file name. Tapping a row's action area
 * dispatches UPLOAD_FILE_CANCEL_INITIATED with the local file path and the remote folder path.
 * setItemList replaces the list reference and triggers a redraw.
 */
package com.rallerex.dumptruck.app.model.adapter;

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
import com.rallerex.dumptruck.app.mediator.controllers.UploadsListController;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * This adapter is responsible for displaying the list of files that are present in the list of files to be uploaded
 */
public class UploadFileCustomAdapter extends BaseAdapter {

    /**
     * Empty until setItemList hands over the controller's list, which is kept by reference.
     */
    private ArrayList<UploadsListController.UploadFileModel> itemList;
    public LayoutInflater inflater;

    /**
     * Text shown in every row's action glyph as the cancel control.
     */
    private static final String CANCEL_GLYPH = "X";

    public UploadFileCustomAdapter(Context context) {
        itemList = new ArrayList<UploadsListController.UploadFileModel>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the count of items present in the list to be uploaded
     */
    public int getCount() {
        return itemList.size();
    }

    /**
     * Returns the item present in the list based on the id
     */
    public UploadsListController.UploadFileModel getItem(int position) {
        return itemList.get(position);
    }

    /**
     * Returns the id of the item
     */
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void setItemList(ArrayList<UploadsListController.UploadFileModel> currentUploads) {
        itemList = currentUploads;
        notifyDataSetChanged();
    }

    /**
     * Returns 0 when the file is missing or any exception is thrown; the exception is logged. A
     * deleted file therefore shows size 0 instead of breaking the row.
     */
    private long getFileSize(String filePath) {
        long size = 0;
        try {
            File localFile = new File(filePath);
            if (localFile.exists()) {
                size = localFile.length();
            }
        } catch (Exception e) {
            DTLog.w("", "", e);
        }
        return size;
    }

    public static class ViewHolder {
        TextView fileName;
        ImageView fileIcon;
        ProgressBar progressBar;
        TextView file_size_status;
        View actionArea;
        TextView actionGlyph;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final UploadsListController.UploadFileModel fileModel = getItem(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.uploadstatus_row, null);

            holder.fileName = (TextView) convertView.findViewById(R.id.file);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.fileIcon);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.uploadProgressBar);
            holder.file_size_status = (TextView) convertView.findViewById(R.id.file_size_status);
            holder.actionArea = convertView.findViewById(R.id.action_area);

            holder.actionGlyph = (TextView) convertView.findViewById(R.id.action_glyph);
            // Set once when the row is built, since every row shows the same glyph.
            holder.actionGlyph.setText(CANCEL_GLYPH);
            holder.actionGlyph.setVisibility(View.VISIBLE);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // Set again on every bind, so a recycled row cancels the item it now shows and not the one
        // it showed before.
        holder.actionArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // cancel this item
                Bundle args = new Bundle();
                args.putString("localFilePath", fileModel.getLocalFilePath());
                args.putString("remoteFolderPath", fileModel.getRemoteFolderPath());
                DTMessageManager.dispatchUiEvent(
                        EventType.UPLOAD_FILE_CANCEL_INITIATED, args, null);
            }
        });

        // Reads the file size from disk on every bind, on the thread that calls getView.
        long fileSize = getFileSize(fileModel.getLocalFilePath());

        // update the progress bar
        if (fileModel.getProgress() > 0) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setMax(100);
            // Progress is treated as a percentage against a maximum of 100 and is cast to int for
            // the bar.
            holder.progressBar.setProgress((int) fileModel.getProgress());
            // Example: progress 25 and a file of 2,000 bytes give 25 * 2000 / 100 = 500, shown as
            // the formatted 500 "of" the formatted 2,000.
            holder.file_size_status.setText(Util.formatSize(
                    (fileModel.getProgress() * fileSize / 100), false) + " " + convertView.getContext().getString(R.string.of)
                    + " " + Util.formatSize(fileSize, false));
        } else {
            // Progress of 0 or below counts as not started, so the bar is hidden and the row reads
            // as waiting.
            holder.progressBar.setVisibility(View.GONE);
            holder.file_size_status.setText(Util.formatSize(fileSize, false) + ", " + convertView.getContext().getString(R.string.waiting_to_upload));
        }
        // Visibility is restored on every bind, in case the views were hidden.
        holder.fileName.setVisibility(View.VISIBLE);
        holder.file_size_status.setVisibility(View.VISIBLE);
        holder.fileIcon.setVisibility(View.VISIBLE);
        // The name shown is the last segment of the local path, and the icon is chosen from that
        // same name.
        File file = new File(fileModel.getLocalFilePath());
        holder.fileName.setText(file.getName());
        holder.fileIcon.setImageDrawable(
                Util.getFileIcon(convertView.getContext(), file.getName()));

        return convertView;
    }

    // Get the type of View that will be created by getView(int, View, ViewGroup)
    // for the specified item.
    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so every position reports type 0.
        return 0;
    }

    // Returns the number of types of Views that will be created by getView(int, View, ViewGroup).
    @Override
    public int getViewTypeCount() {
        return 1;
    }
}
