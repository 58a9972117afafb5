/*
 * Base screen for lists of cache records, built around the shared interactionRecord field. That
 * field must be non-null before the context menu or rename dialog is shown, since both read it
 * without a check. The context menu offers open, share, favorite, delete and rename; open and
 * share go through openOrShareResource. That method starts the download-progress screen for files,
 * or another browse screen for folders. Events flow in through onEventReceived. Record changes
 * patch matching entries of currentRecords and then call the updateUi hook once. Delete and rename
 * results aimed at this activity's callerId raise toasts and close dialog 1.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.CacheRecordProperty;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.commons.RenameEventData;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventListener;
import com.rallerex.dumptruck.app.model.NodeUtils;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.Helper;

import java.util.ArrayList;
import java.util.List;

public abstract class DtBaseBrowseActivity extends DtActivity implements EventListener {

    /**
     * Records on screen; record-change events are matched against these, and the list is handed to
     * updateUi.
     */
    protected List<CacheRecord> currentRecords     = new ArrayList<CacheRecord>();
    /**
     * Record the context menu, rename dialog and open/share actions work on; subclasses set it
     * before those are used.
     */
    protected CacheRecord       interactionRecord;
    /**
     * Image records whose position gives the starting image when an image file is opened; the
     * whole list is stored on the application object at that moment.
     */
    protected List<CacheRecord> currentImageRecords= new ArrayList<CacheRecord>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }


    /**
     * Both dialog callbacks route to onDialogCreate; this one-argument form passes null args.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return onDialogCreate(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return onDialogCreate(id, args);
    }

    @Override
    protected Dialog onDialogCreate(int id, Bundle args) {

        Dialog dialog = null;

        // Every id except 2 is built by the superclass implementation; for id 2 this method
        // returns null.
        switch (id) {

            // rename dialog
            case 2:
                break;
            default:
                dialog = super.onDialogCreate(id, args);
        }

        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            // rename dialog
            case 2:

                // Dialogs can be reused, so the rename field is refilled from interactionRecord on
                // every show, not once at creation.
                EditText renameResourceEditText = (EditText) dialog.getWindow().findViewById(R.id.rename_resource_edit_text);
                renameResourceEditText.setHint(interactionRecord.getDtFile().isFolder() ? getString(R.string.folder) : getString(R.string.file));
                renameResourceEditText.setHintTextColor(getResources().getColor(R.color.file_heading_sub));
                renameResourceEditText.setText(interactionRecord.getDtFile().getName());
                // Putting the selection at the name's length places the cursor after the last
                // character; for "photo.jpg" that is position 9, with no text selected.
                renameResourceEditText.setSelection(interactionRecord.getDtFile().getName().length());

                break;

            default:
                break;

        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        menu.setHeaderTitle(interactionRecord.getDtFile().getName());
        // The order counter keeps the items contiguous whichever ones are skipped. For a
        // non-favorite file the orders are open 0, share 1, favorite 2, delete 3, rename 4. For a
        // folder they are open 0, delete 1, rename 2.
        int order = 0;
        menu.add(0, 0, order, getString(R.string.open));
        ++order;
        if (!interactionRecord.getDtFile().isFolder()) {
            menu.add(0, 1, order, getString(R.string.br_share));
            ++order;
            // Only one of favorite (id 2) and remove favorite (id 5) appears, chosen by the
            // record's current FileInfo.
            if (interactionRecord.getFileInfo().isFavorite()) {
                menu.add(0, 5, order, getString(R.string.br_remove_favorite));
            } else {
                menu.add(0, 2, order, getString(R.string.br_favorite));
            }
            ++order;
        }
        menu.add(0, 3, order, getString(R.string.br_delete));
        ++order;
        menu.add(0, 4, order, getString(R.string.rename));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Item ids are the ones given in onCreateContextMenu. Every selection returns true, so the
        // menu event counts as handled even for ids with no case here.
        switch (item.getItemId()) {

            // open
            case 0:

                openOrShareResource(interactionRecord, false, true);
                break;

            // share
            case 1:

                openOrShareResource(interactionRecord, true, true);
                break;

            // rename
            case 4:

                showDialog(2);
                break;

        }

        return true;
    }

    public void openOrShareResource(CacheRecord record, boolean isShare, boolean isExternalOpen) {

        // Folders never go through the download screen; only their path is passed on.
        if (!record.getDtFile().isFolder()) {
            Intent intent = new Intent(this, DtDownloadProgressActivity.class);
            // The download screen reads this record back with getSerializableExtra under the same
            // key.
            intent.putExtra("extra_record", record);
            // In share mode the external-open flag is not sent, so the receiver reads its default
            // of false.
            if (isShare) {
                intent.putExtra("extra_is_share_via", true);
            } else {
                intent.putExtra("extra_is_external_open", isExternalOpen);
                if (Helper.isImageViewable(record.getDtFile().getName())) {
                    // indexOf gives -1 when the record is not in currentImageRecords.
                    intent.putExtra("default_image_no", currentImageRecords.indexOf(record));
                    DTApplication.getInstance().setImageRecords(currentImageRecords);
                }
            }
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, DtBrowseActivity.class);
            intent.putExtra("path", record.getDtFile().getPath());
            startActivity(intent);
        }

    }


    @Override
    public void onEventReceived(Event event) {

        switch (event.getType()) {

            case TYPE_CM_RECORDS_CHANGE:

                // The payload of this event type is taken to be a list of changes; the raw Event
                // is assigned without a type check.
                Event<List<CacheRecordChange>> crcEvent = event;
                List<CacheRecordChange> changes = crcEvent.getData();
                boolean isUiChanged = false;

                // Each displayed record takes at most one change: the first whose resource ID,
                // path and etag all equal its own. The break at the end of a match stops the inner
                // loop. Folders are never updated here.
                for (CacheRecord uiRecord : currentRecords) {

                    DtFile uiFile = uiRecord.getDtFile();
                    for (CacheRecordChange change : changes) {

                        CacheRecord oldRecord = change.getResourceData();
                        DtFile oldFile = oldRecord.getDtFile();
                        FileInfo oldInfo = oldRecord.getFileInfo();

                        // only files matching the displayed record are updated
                        if (uiFile.isFolder() ||
                                !uiFile.getResourceID().equals(oldFile.getResourceID()) ||
                                !uiFile.getPath().equals(oldFile.getPath()) ||
                                !uiFile.getEtag().equals(oldFile.getEtag()))
                            continue;

                        switch (change.getType()) {

                            // DELETE resets the record to a fresh FileInfo, CREATE copies the
                            // change's FileInfo, and UPDATE lets NodeUtils apply the change's
                            // properties.
                            case DELETE:
                                uiRecord.setFileInfo(new FileInfo());
                                break;
                            case UPDATE:
                                NodeUtils.updateCacheRecord(uiRecord, change);
                                break;
                            case CREATE:
                                uiRecord.setFileInfo(oldInfo);
                                break;
                        }

                        performCRCErrorHandling(change);
                        isUiChanged = true;
                        break;

                    }

                }

                // updateUi runs once for the whole batch, and only when some record matched.
                if (isUiChanged)
                    updateUi(currentRecords);

                break;

            case TYPE_DELETE:

                // Results of deletes started by other screens are left to those screens.
                if (event.getCallerId() == callerId) {

                    if (event.getStatus() == Result.STATUS_FAIL) {

                        switch (event.getDescription()) {

                            case Result.DESCRIPTION_NETWORK_ERROR:
                                Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
                                break;
                            case Result.DESCRIPTION_SERVER_ERROR:
                                Toast.makeText(this, R.string.server_overloaded, Toast.LENGTH_LONG).show();
                                break;
                            // An authorization failure shows no toast here.
                            case Result.DESCRIPTION_AUTHORIZATION_ERROR:
                                break;
                            case Result.DESCRIPTION_NOT_FOUND:
                                Toast.makeText(this, R.string.resource_does_not_exist, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(this, R.string.unknown_error, Toast.LENGTH_LONG).show();
                                break;

                        }

                    }

                    // Dialog 1 is dismissed on success and on every failure.
                    dismissDialog(1);

                }

                break;


            case TYPE_RENAME:

                if (event.getCallerId() == callerId) {

                    if (event.getStatus() == Result.STATUS_FAIL) {

                        switch (event.getDescription()) {

                            case Result.DESCRIPTION_NETWORK_ERROR:
                                Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
                                break;
                            case Result.DESCRIPTION_SERVER_ERROR:
                                Toast.makeText(this, R.string.server_overloaded, Toast.LENGTH_LONG).show();
                                break;
                            case Result.DESCRIPTION_AUTHORIZATION_ERROR:
                                break;
                            case Result.DESCRIPTION_NOT_FOUND:
                                Toast.makeText(this, R.string.resource_does_not_exist, Toast.LENGTH_LONG).show();
                                break;
                            // NOT_ALLOWED carries RenameEventData, whose remote-folder flag picks
                            // between the folder and file wording.
                            case Result.DESCRIPTION_NOT_ALLOWED:
                                RenameEventData renameEventData = (RenameEventData) event.getData();
                                if (renameEventData.isRemoteFolder())
                                    Toast.makeText(this, R.string.folder_already_exists, Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(this, R.string.file_already_exists, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                Toast.makeText(this, R.string.problem_in_renaming, Toast.LENGTH_LONG).show();
                                break;

                        }

                    }

                    dismissDialog(1);

                }

                break;

            default:
                super.onEventReceived(event);
                break;

        }

    }

    /**
     * Hook for subclasses to redraw from the given list; the base version does nothing.
     */
    protected void updateUi(List<CacheRecord> currentRecords){};

    /**
     * Shows a toast for each property of the change that holds a network, server or storage-space
     * download error. If several properties match, several toasts appear. Nothing is shown while
     * the activity is paused, or when the change's own record is not a favorite.
     */
    protected void performCRCErrorHandling(CacheRecordChange change) {

        for (CacheRecordProperty changeProperty : change.getProperties()) {

            if (!change.getResourceData().getFileInfo().isFavorite() || isPaused()) {
                continue;
            } else {
                if (changeProperty.getValue() == FileInfo.DownloadStatus.ERROR_NETWORK) {

                    Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();

                } else if (changeProperty.getValue() == FileInfo.DownloadStatus.ERROR_SERVER) {

                    Toast.makeText(this, R.string.server_overloaded, Toast.LENGTH_LONG).show();

                } else if (changeProperty.getValue() == FileInfo.DownloadStatus.ERROR_STORAGE_SPACE) {

                    Toast.makeText(this, R.string.not_enough_storage_space, Toast.LENGTH_LONG).show();

                }
            }

        }

    }
}
