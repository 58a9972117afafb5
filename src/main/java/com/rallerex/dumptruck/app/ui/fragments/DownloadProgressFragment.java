/*
 * Shows a preview of one file being downloaded: its icon, name, size, progress bar and favorite
 * marker, all filled from the template data each time setUiTemplateValues runs. onCreateView looks
 * the views up once, so setUiTemplateValues must run after it. setUiTemplateValues also
 * deserializes the selected record and stores the favorite flag that onPrepareOptionsMenu reads
 * after the menu is invalidated. It can reopen a pending delete dialog, and a
 * DELETE_CURRENT_RECORD event opens the same dialog for that record; onDestroyView dismisses
 * whichever dialog is held.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * fragment class to show the download progress view
 * This view will be shown only when a file is selected to show a progress
 */
@MessageReceiverFilter(FilterValue.DOWNLOAD_PROGRESS)
public class DownloadProgressFragment extends ItemsFragment<CacheRecord> {
    private ImageView fileIcon;
    private ProgressBar downloadProgress;
    private TextView fileInfoName;
    private TextView fileInfoSize;
    /**
     * Copied from the template's favorite flag in setUiTemplateValues and read by
     * onPrepareOptionsMenu to pick the star icon, so the menu is invalidated only after this is
     * set.
     */
    private boolean isFavoriteStarYellow;
    private ImageView fileInfoFavorite;
    /**
     * The selected file's record, deserialized in setUiTemplateValues; both delete paths act only
     * when it is not null.
     */
    private CacheRecord fileRecord;
    /**
     * Holds the latest delete dialog so onDestroyView can dismiss it; each new delete request
     * replaces the reference.
     */
    private Dialog mDeleteDialog;
    private MenuItem favoriteActionMenuItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is not used; this fragment returns its own inflated layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootFragmentView = inflater.inflate(R.layout.download_preview, container, false);
        fileIcon = (ImageView)rootFragmentView.findViewById(R.id.download_preview_icon);
        downloadProgress = (ProgressBar)rootFragmentView.findViewById(R.id.download_progress);
        fileInfoName = (TextView)rootFragmentView.findViewById(R.id.file_info_name);
        fileInfoFavorite = (ImageView)rootFragmentView.findViewById(R.id.file_info_favorite);
        fileInfoSize = (TextView)rootFragmentView.findViewById(R.id.file_info_size);
        return rootFragmentView;
    }

    @Override
    protected void setUiTemplateValues() {
        String fileName = templateData.getString("param.file.name");
        Boolean favorite = templateData.getBoolean("param.is.favorite");
        String fileSize = templateData.getString("param.browse.selected.file.size");
        fileRecord = (CacheRecord)Helper.deserializeFromByteArray(templateData.getByteArray("param.download.progress.selected.file"));
        isFavoriteStarYellow = favorite;
        // The file name decides between showing the file's details and blanking every field; the
        // blank branch also resets progress to 0 and hides the favorite marker.
        if(fileName != null){
            fileIcon.setImageDrawable(Util.getFileIcon(getActivity(), fileName));
            downloadProgress.setProgress(templateData.getInt("param.download.progress"));
            fileInfoName.setText(fileName);
            fileInfoFavorite.setVisibility(favorite ? View.VISIBLE : View.GONE);
            fileInfoSize.setText(fileSize);
        }
        else {
            fileIcon.setImageDrawable(Util.getFileIcon(getActivity(), ""));
            downloadProgress.setProgress(0);
            fileInfoName.setText("");
            fileInfoSize.setText("");
            fileInfoFavorite.setVisibility(View.GONE);
        }
        // Reopens the delete popup for this record only when a delete was requested, a delete list
        // exists and no popup is already visible, so applying the template again does not stack a
        // second dialog.
        if(deletePopupTriggered && deleteResourcesList != null && fileRecord != null && !deletePopupVisible){
            List<CacheRecord> deletableResourceRecords = new ArrayList<CacheRecord>();
            deletableResourceRecords.add(fileRecord);
            mDeleteDialog = setupDeleteResource(deletableResourceRecords, true);
            mDeleteDialog.show();
        }
        // The key is removed after the toast, so a later pass over the same template does not show
        // the message again.
        String toastMessage = templateData.getString("param.login.error.message");
        if(toastMessage != null) {
            DTApplication.getInstance().showToast(toastMessage);
            templateData.remove("param.login.error.message");
        }
        //call this to refresh the menu
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // A yellow star marks a favorite, and the bordered star marks a file that is not one.
        favoriteActionMenuItem = menu.findItem(R.id.menu_favorite);
        if(isFavoriteStarYellow){
            favoriteActionMenuItem.setIcon(getResources().getDrawable(R.drawable.empty_star_yellow));
        }
        else {
            favoriteActionMenuItem.setIcon(getResources().getDrawable(R.drawable.empty_star_border));
        }
    }

    /**
     * Left empty because this preview has no selection menu to adjust.
     */
    @Override
    public void handleOnPrepareSelectionMenu() {
    }

    @Override
    protected void performNavigation(Event<?> event) {
        // Only DELETE_CURRENT_RECORD is acted on; other event types do nothing here.
        switch (event.getType()){
            case DELETE_CURRENT_RECORD:{
                // With no record deserialized there is nothing to delete, so the event is ignored.
                if(fileRecord != null){
                    List<CacheRecord> records = new ArrayList<CacheRecord>();
                    records.add(fileRecord);
                    mDeleteDialog = setupDeleteResource(records, true);
                    mDeleteDialog.show();
                }
                break;
            }
        }
    }

    @Override
    protected CacheRecord getShareRecord() {
        // Null means this preview offers no record to share.
        return null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is dismissed with the view so it does not stay on screen after the view that
        // opened it is gone.
        if(mDeleteDialog != null)
            mDeleteDialog.dismiss();
    }
}
