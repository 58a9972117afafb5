/*
 * Browse screen that keeps currentRecords in step with successful delete and rename results, and
 * offers an options menu for interactionRecord. Each event goes to the base class first for its
 * toasts and dialog handling. A successful delete or rename then updates the matching record and
 * calls updateUi. Download-error toasts are turned off by an empty performCRCErrorHandling.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.CacheRecordChange;
import com.rallerex.dumptruck.app.commons.RenameEventData;
import com.rallerex.dumptruck.app.commons.Result;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.util.Helper;

import java.util.List;

public abstract class FilePreviewActivity extends DtBaseBrowseActivity {

    @Override
    public void onEventReceived(Event event) {

        switch (event.getType()) {

            case TYPE_DELETE:

                // The base class filters by callerId, but the success branch below acts on any
                // caller's delete, so the list also follows deletes started elsewhere.
                super.onEventReceived(event);
                final Event<String> deleteEvent = event;
                if (event.getStatus() == Result.STATUS_OK) {

                    String deletedPath = deleteEvent.getData();
                    actOnDelete(deletedPath);

                }

                break;

            case TYPE_RENAME:

                super.onEventReceived(event);
                final Event<RenameEventData> renameEvent = event;
                if (event.getStatus() == Result.STATUS_OK) {

                    // The record keyed by the old path is rewritten in place, so it keeps its
                    // position in currentRecords.
                    actOnRename(renameEvent.getData().getPath(), renameEvent.getData().getNewPath());

                }

                break;

            case TYPE_CM_RECORDS_CHANGE:

                super.onEventReceived(event);
                break;
            default:

                super.onEventReceived(event);
                break;

        }

    }

    /**
     * Left empty, so record changes here never raise download-error toasts.
     */
    @Override
    protected void performCRCErrorHandling(CacheRecordChange change) {
    }

    @Override
    protected void updateUi(List<CacheRecord> currentRecords) {

        super.updateUi(currentRecords);

    }

    protected void actOnDelete(String deletedFilePath) {

        CacheRecord record = findRecordWithPath(deletedFilePath);

        if (record != null) {

            currentRecords.remove(record);
            updateUi(currentRecords);

        }

    }

    protected void actOnRename(String oldFilePath, String newFilePath) {

        CacheRecord record = findRecordWithPath(oldFilePath);

        if (record != null) {

            record.getDtFile().setPath(newFilePath);
            // The display name is recomputed from the new path, so name and path stay consistent
            // after a rename.
            record.getDtFile().setName(Helper.getLastPathSegment(newFilePath));
            updateUi(currentRecords);

        }

    }

    /**
     * Linear scan that returns the first record whose path equals the given one exactly, or null
     * when none does.
     */
    protected CacheRecord findRecordWithPath(String path) {

        CacheRecord result = null;
        for (CacheRecord record : currentRecords) {

            if (record.getDtFile().getPath().equals(path)) {
                result = record;
                break;
            }

        }
        return result;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean rValue = true;

        // Ids match those added in onPrepareOptionsMenu. Ids 8, 10 and 11 are consumed with no
        // action; unknown ids go to the superclass.
        switch (item.getItemId()) {
            // delete, add favorite, remove favorite
            case 8:
            case 10:
            case 11:
                break;
            // rename
            case 9:
                showDialog(2);
                break;
            // share
            case 12:
                openOrShareResource(interactionRecord, true, true);
                break;

            default:

                rValue = super.onOptionsItemSelected(item);
        }

        return rValue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu persists between prepares, so items are added only when missing. The favorite
        // pair is swapped by removing the other one. For a non-favorite file the orders are share
        // 0, favorite 1, delete 2, rename 3; for a folder, delete 0 and rename 1.
        int order = 0;

        if (!interactionRecord.getDtFile().isFolder()) {
            if (menu.findItem(12) == null)
                menu.add(0, 12, order, getString(R.string.br_share));

            ++order;
            if (interactionRecord.getFileInfo().isFavorite()) {
                if (menu.findItem(11) == null)
                    menu.add(0, 11, order, getString(R.string.br_remove_favorite));
                menu.removeItem(10);
            } else {
                if (menu.findItem(10) == null)
                    menu.add(0, 10, order, getString(R.string.br_favorite));
                menu.removeItem(11);
            }
            ++order;
        }

        if (menu.findItem(8) == null)
            menu.add(0, 8, order, getString(R.string.br_delete));
        ++order;

        if (menu.findItem(9) == null)
            menu.add(0, 9, order, getString(R.string.rename));

        return true;

    }
}
