/*
 * Shows one remote folder's contents as a multi-select list, driven by template data the message
 * manager pushes in. onCreateView builds the list and its BrowseAdapter, then asks for a file
 * listing. Each template pass goes through setUiTemplateValues, which reads Bundle keys and drops
 * plain files when hosted by ChooseUploadFolderActivity. It then chooses between the error,
 * first-load spinner, empty and list states, hands the records to the adapter, and reopens rename
 * or delete dialogs still pending. Row clicks, the back-to-parent row and the contextual action
 * menu each answer by dispatching data events rather than changing data here.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.actionbar.SimpleMultiChoiceListener;
import com.rallerex.dumptruck.app.ui.activity.ChooseUploadFolderActivity;
import com.rallerex.dumptruck.app.ui.browse.BaseBrowseViewHolder;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;
import com.rallerex.dumptruck.app.util.commonadapter.MultiSelectBaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ties this fragment to the BROWSE receiver filter; the same enum name is passed as the source tag
 * when a file is opened in selectFileOrFolder.
 */
@MessageReceiverFilter(FilterValue.BROWSE )

public class BrowseFragment extends ItemsFragment<CacheRecord> implements SimpleMultiChoiceListener.MultiChoiceActionListener, AdapterView.OnItemClickListener {

    private ListView browseList;
    private boolean renameIconTriggered;
    private RelativeLayout emptyScreen;
    private TextView noSearchResultView;
    private boolean favoriteIconTriggered;
    private LinearLayout backToParent;
    private TextView backToParentTextView;
    private MenuItem mThumbnailItem;
    /**
     * False when the host activity is ChooseUploadFolderActivity; setUiTemplateValues then strips
     * every non-folder record so only folders can be picked.
     */
    private boolean areFileItemsActive;
    protected Activity parentActivity;
    /**
     * -1 means no row is remembered; it is reset whenever navigation moves into a folder or back
     * to the parent.
     */
    private int previousClickedItemPosition = -1;
    private View firstLoadSpinner;
    /**
     * Kept in step with previousClickedItemPosition and cleared at the same points.
     */
    private View previousClickedItemView;

    /**
     * Static, so the value outlives the fragment and is shared by all instances; it is overwritten
     * on every template pass and is empty until the first one arrives.
     */
    private static String uploadFolderPath = "";

    /**
     * Sets the analytics registration flag and identifier for this screen and fixes the display
     * mode to a list.
     */
    @Override
    protected void initializeMixPanelVars(BaseActivity activity) {
        super.initializeMixPanelVars(activity);
        RegisterFragmentWithMixPanel = true;
        MixPanelStringIdentifier = "dump truck";
        lvt = BaseActivity.ShowListVSThumb.list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onPrepareOptionsMenu is never called, so the thumbnail item could not
        // be hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView and every template pass, so the flag is already set
        // when records are first filtered.
        areFileItemsActive = !(activity instanceof ChooseUploadFolderActivity);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the inflated menu has no thumbnail item; configureOptionItems
        // guards against that.
        mThumbnailItem = menu.findItem(R.id.menu_thumbnail_view);
        configureOptionItems();
    }

    /**
     * menu item - thumbnail view - preferences
     */
    private void configureOptionItems() {
        if (mThumbnailItem != null) {

            // Bundle.getBoolean yields false for a missing key, so the item is hidden unless the
            // template says thumbnails exist; the code only hides the item and never shows it
            // again.
            boolean isThumbnailAvailable = templateData.getBoolean("param.is.thumbnails.available");
            if (!isThumbnailAvailable) mThumbnailItem.setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        parentActivity = getActivity();
        View rootView = inflater.inflate(R.layout.browse_fragment, container, false);
        browseList = (ListView) rootView.findViewById(R.id.browse_list);

        // A new adapter is built for each view, so selections saved in temporarySelectedItems are
        // copied back before the list is attached, letting a selection survive view recreation.
        adapter = new BrowseAdapter(parentActivity);

        if (temporarySelectedItems != null && temporarySelectedItems.size() > 0) {
            adapter.selectItems(temporarySelectedItems);
        }

        browseList.setAdapter(adapter);
        // Multiple-modal mode starts the contextual action mode on long press;
        // SimpleMultiChoiceListener owns that mode and routes menu clicks back to
        // handleMultiChoiceAction.
        browseList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        multiChoiceListener = new SimpleMultiChoiceListener(parentActivity, adapter, this, R.menu.browse_context_menu);
        browseList.setMultiChoiceModeListener(multiChoiceListener);

        emptyScreen = (RelativeLayout) rootView.findViewById(R.id.browse_list_empty);

        browseList.setOnItemClickListener(this);

        firstLoadSpinner = rootView.findViewById(R.id.first_load_spinner);
        backToParent = (LinearLayout) rootView.findViewById(R.id.ll_back_to_parent);
        backToParentTextView = (TextView) rootView.findViewById(R.id.tv_back_to_parent_name);
        backToParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sanity check
                if (((BrowseAdapter) adapter).getParentFolderName() != null) {
                    // The remembered row, the selection and the action mode all belong to the
                    // current folder, so they are cleared before asking to go up; otherwise the
                    // parent would open with the child's selection.
                    previousClickedItemView = null;
                    previousClickedItemPosition = -1;
                    adapter.clearSelection(true);
                    multiChoiceListener.closeActionMode();
                    DTMessageManager.dispatchDataEvent(EventType.BROWSE_BACK);
                }
            }
        });
        backToParent.setBackgroundResource(R.color.white_bg);
        noSearchResultView = (TextView) rootView.findViewById(R.id.no_search_result_view);

        // While GlobalVariables.USER_URL is still empty no listing is requested; the spinner stays
        // up until a template pass changes the visible state.
        if (GlobalVariables.USER_URL.equals("")) {
            firstLoadSpinner.setVisibility(View.VISIBLE);
            browseList.setVisibility(View.GONE);
            emptyScreen.setVisibility(View.GONE);
        } else {
            DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
        }

        return rootView;
    }

    @Override
    public boolean handleMultiChoiceAction(int menuResourceId) {
        boolean handled = false;

        switch (menuResourceId) {
            case R.id.menu_favorite:

                boolean isFavorite = false;
                // Counts favorites among the selection, e.g. 3 selected with 2 favorites gives 2 <
                // 3, so all three are marked favorite; with 3 of 3 already favorite the flag stays
                // false and all are unmarked.
                int favoriteFileCount = 0;
                ArrayList<DtFile> dtFiles = new ArrayList<DtFile>();
                for (CacheRecord record : adapter.getSelectedItems()) {
                    dtFiles.add(record.getDtFile());
                    if (record.getFileInfo().isFavorite()) {
                        favoriteFileCount++;
                    }
                }
                // Analytics payload for the "File Management" event, carrying the action name and
                // how many records were selected.
                JSONObject props = new JSONObject();
                try {
                    props.put("action", "favorite");
                    props.put("count", adapter.getSelectedItems().size());
                } catch (JSONException e) {
                }
                mMixPanel.track("File Management", props);

                // if any of the selected are not favorite, turn them all on
                if (favoriteFileCount < adapter.getSelectedItemsCount()) {
                    isFavorite = true;
                }

                Bundle data = new Bundle();
                // The DtFile list is serialized to bytes so it can travel in the Bundle; this
                // fragment is passed as the event's sender.
                data.putByteArray("param.favorite.records", Helper.serializeToByteArray(dtFiles));
                data.putBoolean("param.is.favorite", isFavorite);
                DTMessageManager.dispatchDataEvent(EventType.FAVORITE_FILES, data, this);

                handled = true;
                break;
            case R.id.menu_rename:
                // Only the first selected record is renamed and the analytics count is fixed at 1;
                // get(0) needs a non-empty selection.
                List<CacheRecord> selectedRecordsRename = adapter.getSelectedItems();
                props = new JSONObject();
                try {
                    props.put("action", "rename");
                    props.put("count", 1);
                } catch (JSONException e) {
                }
                mMixPanel.track("File Management", props);
                mRenameDialog = setupRenameResource(selectedRecordsRename.get(0).getDtFile());
                mRenameDialog.show();

                handled = true;
                break;
            case R.id.menu_delete:
                List<CacheRecord> selectedRecordsDelete = adapter.getSelectedItems();
                // The whole selection goes to the delete dialog built by the parent class.
                mDeleteDialog = setupDeleteResource(selectedRecordsDelete, false);
                mDeleteDialog.show();

                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving the fragment and
        // its window.
        if (mRenameDialog != null) mRenameDialog.dismiss();
        if (mDeleteDialog != null) mDeleteDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Rebuilds the whole screen from templateData on each pass. Defaults matter: a missing update
     * flag reads as false, and a missing first-load flag reads as true, so a bare bundle shows the
     * spinner.
     */
    @Override
    protected void setUiTemplateValues() {
        boolean updating = templateData.getBoolean("param.browse.update.ready", false);
        boolean notPerformedFirstLoad = templateData.getBoolean("param.browse.first.load", true);
        String selectedFileId = templateData.getString("param.browse.selected.file");
        String currentFolderName = templateData.getString("param.browse.selected.folder");
        String parentFolderName = templateData.getString("param.browse.parent.folder");
        String currentFolderPath = templateData.getString("param.browse.current.folder.path");
        String selectedSearchPattern = templateData.getString("param.browse.search.pattern");
        String errorMessage = templateData.getString("param.browse.exception");
        // Overwritten on every pass, so getUploadFolderPath returns null if this template carried
        // no path.
        uploadFolderPath = currentFolderPath;
        // Forces onPrepareOptionsMenu to run again, so the thumbnail item is re-checked against
        // the new template.
        getActivity().invalidateOptionsMenu();

        // A search pattern, when present, takes the title in place of the folder name.
        if (selectedSearchPattern != null) {
            setActivityTitle(selectedSearchPattern);
        } else {
            setActivityTitle(currentFolderName);
        }
        ((BrowseAdapter) adapter).setParentFolderName(parentFolderName);
        // Hides the content and asks the message manager for fresh template data under this
        // fragment's callerId; the state branches below still run on the current data.
        if (updating) {
            firstLoadSpinner.setVisibility(View.VISIBLE);
            browseList.setVisibility(View.GONE);
            backToParent.setVisibility(View.GONE);
            emptyScreen.setVisibility(View.GONE);
            DTMessageManager.dispatchTemplateRequest(this, callerId);
        }
        // May be null; each later use checks for null, and the adapter reports zero rows for a
        // null list.
        List<CacheRecord> records = (List) Helper.deserializeFromByteArray(templateData.getByteArray("param.browse.current.items"));

        //filter out files if activity is ChooseUploadFolder
        if (records != null && !areFileItemsActive) {
            // An explicit iterator is needed because removing inside a for-each loop throws
            // ConcurrentModificationException; the list is filtered in place and that filtered
            // list is what the adapter gets.
            Iterator<CacheRecord> iterator = records.iterator();
            while (iterator.hasNext()) {
                CacheRecord record = iterator.next();
                if (!record.getDtFile().isFolder()) {
                    iterator.remove();
                }
            }
        }

        // States are checked in priority order: a non-empty error message wins, then the
        // first-load spinner, then the loaded list.
        if (!(errorMessage == null || errorMessage.equals(""))) {
            firstLoadSpinner.setVisibility(View.GONE);
            browseList.setVisibility(View.GONE);
            backToParent.setVisibility(View.GONE);
            emptyScreen.setVisibility(View.GONE);
            noSearchResultView.setVisibility(View.VISIBLE);
            noSearchResultView.setText(errorMessage);
        } else if (notPerformedFirstLoad) {
            // user is waiting for first load to complete
            firstLoadSpinner.setVisibility(View.VISIBLE);
            browseList.setVisibility(View.GONE);
            backToParent.setVisibility(View.GONE);
            emptyScreen.setVisibility(View.GONE);
            noSearchResultView.setVisibility(View.GONE);

        } else {
            // at this point first load is done
            firstLoadSpinner.setVisibility(View.GONE);
            browseList.setVisibility(View.VISIBLE);

            // show/hide back to parent
            if (((BrowseAdapter) adapter).getParentFolderName() != null ) {
                backToParent.setVisibility(View.VISIBLE);
            }

            // The empty-screen art appears only for an empty top-level folder (path equal to "");
            // an empty subfolder just shows an empty list. With a non-empty search pattern, the
            // no-results text replaces the art.
            if (records != null && records.isEmpty() && currentFolderPath != null && currentFolderPath.equals("")) {
                if (selectedSearchPattern != null && !selectedSearchPattern.equals("")) {
                    emptyScreen.setVisibility(View.GONE);
                    noSearchResultView.setVisibility(View.VISIBLE);
                    // The view may still hold an earlier error message.
                    noSearchResultView.setText(R.string.no_searh_results);

                } else {
                    emptyScreen.setVisibility(View.VISIBLE);
                    noSearchResultView.setVisibility(View.GONE);
                }
                browseList.setVisibility(View.GONE);
            } else {
                emptyScreen.setVisibility(View.GONE);
                noSearchResultView.setVisibility(View.GONE);
                browseList.setVisibility(View.VISIBLE);
            }
        }
        ((BrowseAdapter) adapter).setRecords(records);
        ((BrowseAdapter) adapter).setSelectedFile(selectedFileId);

        //rename popup is triggered when rename menu option is clicked.
        //if by then list is loaded, we need to populate the dialog with resource info to rename
        if (isRenamePopupTriggered && renameResourceId != null && records != null && !isRenamePopupVisible) {
            // Matches the pending rename by resource ID and opens the dialog for the first match
            // only; when no record matches, no dialog opens this pass.
            for (CacheRecord record : records) {
                if (record.getDtFile().getResourceID().equals(renameResourceId)) {
                    mRenameDialog = setupRenameResource(record.getDtFile());
                    mRenameDialog.show();
                    break;
                }
            }
        }
        //delete popup is triggered when delete menu option is clicked.
        //if by then list is loaded, we need to populate the dialog with resource info to delete
        if (deletePopupTriggered && deleteResourcesList != null && records != null && !deletePopupVisible) {
            // Collects records whose resource ID is in deleteResourcesList, in list order; IDs
            // with no matching record are dropped, and the dialog still opens even if none
            // matched.
            List<CacheRecord> selectedItems = new ArrayList<CacheRecord>();
            for (CacheRecord record : records) {
                for (String deleteResourceId : deleteResourcesList) {
                    if (record.getDtFile().getResourceID().equals(deleteResourceId)) {
                        selectedItems.add(record);
                        break;
                    }
                }
            }
            mDeleteDialog = setupDeleteResource(selectedItems, false);
            mDeleteDialog.show();
        }
        multiChoiceListener.configureCloseButton();

        // The toast is shown once and the key removed, so later passes over the same templateData
        // do not repeat it.
        String loginErrorMessage = templateData.getString("param.login.error.message");
        if (loginErrorMessage != null) {
            DTApplication.getInstance().showToast(loginErrorMessage);
            templateData.remove("param.login.error.message");
        }
    }

    @Override
    protected void performNavigation(Event event) {
        switch (event.getType()) {
            case FOLDER_NAVIGATE_HOME:
                DTMessageManager.dispatchDataEvent(EventType.FOLDER_NAVIGATE_HOME);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> gridView, View view, int position, long id) {
        // Remembers the clicked row before routing; for a folder, selectFileOrFolder clears it
        // again at once.
        previousClickedItemView = view;
        previousClickedItemPosition = position;
        selectFileOrFolder(((BrowseAdapter) adapter).getItem(position).getDtFile());
    }

    private void selectFileOrFolder(DtFile dtFileClicked) {
        Bundle data = new Bundle();
        // A folder dispatches FOLDER_SELECTED with its path as the new browse path; a file goes to
        // selectFile with BROWSE as the source name.
        if (dtFileClicked.isFolder()) {
            previousClickedItemView = null;
            previousClickedItemPosition = -1;
            data.putString("param.browse.new.path", dtFileClicked.getPath());
            DTMessageManager.dispatchDataEvent(EventType.FOLDER_SELECTED, data);
        } else {
            selectFile(dtFileClicked, FilterValue.BROWSE.name());
        }
    }

    @Override
    protected boolean hasCurrentSelectionOnlyFavorites() {

        boolean selectedItemsAreFavorite = true;
        for (CacheRecord record : adapter.getSelectedItems()) {
            if (!record.getFileInfo().isFavorite()) {
                selectedItemsAreFavorite = false;
                break;
            }
        }
        return selectedItemsAreFavorite;
    }

    @Override
    protected boolean hasCurrentSelectionAFolder() {
        boolean containsFolder = false;
        for (CacheRecord record : adapter.getSelectedItems()) {
            if (record.getDtFile().isFolder()) {
                containsFolder = true;
                break;
            }
        }
        return containsFolder;
    }

    /**
     * Holds the folder path from the latest template pass; empty before the first pass, and null
     * if the last template had none.
     */
    public static String getUploadFolderPath() {
            return uploadFolderPath;
    }


    @Override
    protected CacheRecord getShareRecord() {
        // The first selected record, or null when nothing is selected.
        return (adapter.getSelectedItemsCount() > 0) ? adapter.getSelectedItems().get(0) : null;
    }

    /**
     * Non-static inner adapter: besides holding rows, it drives the fragment's back-to-parent row
     * and reads the fragment's adapter field from click handlers.
     */
    private class BrowseAdapter extends MultiSelectBaseAdapter<CacheRecord> {

        private List<CacheRecord> records;
        private Context context;
        private Date currentDate;
        private String selectedFile;
        private String parentFolderName;

        private BrowseAdapter(Context context) {
            this.context = context;
            // Captured once, so every "modified ... ago" text is measured from adapter creation
            // rather than from the moment the row is drawn, until onCreateView builds a new
            // adapter.
            currentDate = new Date();
        }

        public void setRecords(List<CacheRecord> records) {
            this.records = records;
            notifyDataSetChanged();
        }

        public void setSelectedFile(String fileIdToSelect) {
            selectedFile = fileIdToSelect;

        }

        @Override
        public int getCount() {
            return records == null ? 0 : records.size();
        }

        @Override
        public CacheRecord getItem(int position) {
            // No null check here; the list only asks for positions below getCount, which is 0 when
            // records is null.
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not stable when setRecords swaps the list.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final CacheRecord record = getItem(position);
            BaseBrowseViewHolder holder;
            // A convertView is reused only when its tag is a BaseBrowseViewHolder; otherwise a new
            // row is inflated and its views cached in a new holder.
            if (view != null && view.getTag() instanceof BaseBrowseViewHolder) {
                holder = (BaseBrowseViewHolder) view.getTag();
            } else {
                holder = new BaseBrowseViewHolder();

                view = inflater.inflate(R.layout.row_browse_list, parent, false);
                holder.rootView = view.findViewById(R.id.ll_row_browse_list);
                holder.detailsIcon = (ImageView) view.findViewById(R.id.view_details);
                holder.descriptionTV = (TextView) view.findViewById(R.id.tv_desc);
                holder.descriptionTV.setTypeface(GlobalVariables.typeFace_myriadPro);
                holder.fileNameTV = (TextView) view.findViewById(R.id.tv_name);
                holder.fileNameTV.setTypeface(GlobalVariables.typeFace_myriadPro);
                holder.fileIcon = (ImageView) view.findViewById(R.id.iv_file_folder_icon);
                holder.favoriteBadge = (ImageView) view.findViewById(R.id.iv_favorite);

                view.setTag(holder);
            }
            // Bound on every call, since a recycled row shows another record.
            holder.detailsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((BrowseAdapter) adapter).setSelectedFile(record.getDtFile().getName());
                    selectFileOrFolder(record.getDtFile());
                }
            });
            holder.fileNameTV.setText(record.getDtFile().getName());
            holder.isFolder = record.getDtFile().isFolder();

            // A file gets an icon chosen from its name plus size and progress text; a folder gets
            // the fixed doc_img drawable and only the modified time.
            if (!holder.isFolder) {
                String tmpFileName = record.getDtFile().getName();
                holder.descriptionTV.setVisibility(View.VISIBLE);
                holder.descriptionTV.setText(getChildMeta(record, true));
                Drawable fileDrawable = Util.getFileIcon(context, tmpFileName);
                holder.fileIcon.setImageDrawable(fileDrawable);
            } else {
                holder.descriptionTV.setVisibility(View.VISIBLE);
                holder.descriptionTV.setText(getChildMeta(record, false));
                holder.fileIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.doc_img));
            }
            // Set on every bind, so a recycled row never keeps the previous record's badge.
            holder.favoriteBadge.setVisibility(record.getFileInfo().isFavorite() ?
                    View.VISIBLE : View.GONE);

            TextView name = (TextView) view.findViewById(R.id.tv_name);
            TextView desc = (TextView) view.findViewById(R.id.tv_desc);
            // Selected rows get the highlight background and text colors; other rows go back to
            // the list selector and default colors, which recycled rows need.
            if (isItemSelected(position)) {
                view.setBackgroundResource(R.color.selected_list_bg);
                name.setTextColor(getResources().getColor(R.color.selected_item_text));
                desc.setTextColor(getResources().getColor(R.color.selected_item_text_light));
            } else {
                view.setBackgroundResource(R.drawable.list_selector);
                name.setTextColor(getResources().getColor(R.color.uploads_list_black_text));
                desc.setTextColor(getResources().getColor(R.color.uploads_list_gray_text));
            }


            return view;
        }

        /**
         * For a file with a positive downloaded size and a computed percent below 100, prefixes
         * "<percent>% of "; a file not started or fully downloaded shows only "<size>, modified
         * <elapsed> ago", and a folder only the modified part.
         */
        private String getChildMeta(CacheRecord record, boolean isFile) {
            String meta = "";
            DtFile file = record.getDtFile();
            FileInfo fileInfo = record.getFileInfo();
            if (isFile) {
                int progress = Helper.getProgressPercent(fileInfo.getDownloadedSize(), file.getContentLength());
                if (fileInfo.getDownloadedSize() > 0 && progress < 100)
                    meta += progress + "% " + context.getString(R.string.of) + " ";
                meta += Util.formatSize(file.getContentLength(), false) + ", "
                        + context.getString(R.string.modified) + " " + Util.getTimeFromMillis(getLastUpdatedTime(record))
                        + " " + context.getString(R.string.ago);
            } else {
                meta += context.getString(R.string.modified) + " " + Util.getTimeFromMillis(getLastUpdatedTime(record))
                        + " " + context.getString(R.string.ago);
            }
            return meta;
        }

        /**
         * Returns elapsed milliseconds as a decimal string, e.g. a currentDate of 10000 and an
         * update time of 4000 give "6000", which Util.getTimeFromMillis then formats.
         */
        private String getLastUpdatedTime(CacheRecord record) {
            long lTime = record.getDtFile().getUpdMillis();
            long cDate = currentDate.getTime();
            return "" + (cDate - lTime);
        }

        /**
         * A null name hides the back-to-parent row (top level); otherwise the row is shown with
         * the name put into the browse_folder_up_to format string.
         */
        public void setParentFolderName(String parentFolderName){
            this.parentFolderName = parentFolderName;
            notifyDataSetChanged();

            if(parentFolderName!=null) {
                backToParent.setVisibility(View.VISIBLE);
                backToParentTextView.setText(String.format(getString(R.string.browse_folder_up_to),parentFolderName));
            }
            else{
                backToParent.setVisibility(View.GONE);
            }
        }

        public String getParentFolderName(){
            return parentFolderName;
        }
    }
}
