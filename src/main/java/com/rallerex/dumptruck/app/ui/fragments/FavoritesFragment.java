/*
 * Lists favorite files in two list views backed by the same records: a multi-select list for
 * opening and removing entries, and a drag-and-drop list for reordering them. onCreateView builds
 * both lists, re-dispatches any saved reorder flag and requests the favorites with a
 * LIST_FAVORITE_FILES event. setUiTemplateValues later deserializes the records and gives the same
 * list to both adapters. A FAVORITE_LIST_TRIGGER_UI_REORDER event swaps which list is shown and
 * starts an action mode whose exit dispatches a reorder-off request. A finished drag sends a map
 * from each file's etag to its new index, and removing selected rows unfavorites them through
 * CacheManager.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.actionbar.SimpleMultiChoiceListener;
import com.rallerex.dumptruck.app.ui.browse.BaseBrowseViewHolder;
import com.rallerex.dumptruck.app.ui.dradndroplist.DragAndDropListView;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;
import com.rallerex.dumptruck.app.util.commonadapter.MultiSelectBaseAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the drag list's reorder callback, the contextual menu's action handler and the select
 * list's click listener.
 */
@MessageReceiverFilter(FilterValue.FAVORITES)
public class FavoritesFragment extends ItemsFragment<CacheRecord> implements DragAndDropListView.ListItemsReorderedListener,
        SimpleMultiChoiceListener.MultiChoiceActionListener, AdapterView.OnItemClickListener {

    /**
     * Root of the inflated layout; setupViews finds every child through it, so it must be set
     * before setupViews runs.
     */
    private View view;
    private ListView favoriteListSelectView;
    /**
     * Shown in place of the select list while reorder mode is on; finished drags are reported
     * through listItemsReordered.
     */
    private DragAndDropListView favoriteListReorderView;
    private RelativeLayout emptyScreen;
	/**
	 * A separate adapter over the same record list as the select adapter; its row count also
	 * decides whether the drag-to-reorder menu item is offered.
	 */
	private FavoritesAdapter favoriteListReoderAdapter;
    /**
     * Read by the adapter's getView for the drag handle and by onSaveInstanceState, so reorder
     * mode survives recreation.
     */
    private boolean isReorderActive;
    private MenuItem mDragToReorderItem;
    private MenuItem mThumbnailItem;
	//reorder view Action Mode call back
    public ActionMode.Callback favoritesReorderActionbarCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.favorites_reorder_context_menu, menu);
            mode.setTitle(R.string.drag_to_reorder);
            return true;
        }

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was left unchanged.
            return false; // Return false if nothing is done
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the action mode does not switch the lists itself; it only dispatches a
            // reorder request with the flag set to false.
            Bundle data = new Bundle();
            data.putBoolean("favorite_list_reorder", false);
            DTMessageManager.dispatchDataEvent(EventType.FAVORITE_LIST_TRIGGER_REORDER, data);
        }

		// Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // No item clicks are handled in reorder mode, so false is returned for every item.
            return false;
        }
    };

    /******************************************************************************************
     *                UI Initialization Methods
     ******************************************************************************************/
    @Override
    protected void initializeMixPanelVars(BaseActivity parentActivity) {
        super.initializeMixPanelVars(parentActivity);
        // Marks this fragment for registration under the identifier favorites, in list rather than
        // thumbnail mode.
        RegisterFragmentWithMixPanel = true;
        MixPanelStringIdentifier = "favorites";
        lvt = BaseActivity.ShowListVSThumb.list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.d_favorites, container, false);
        setupViews();
		// A saved reorder flag is re-dispatched as a FAVORITE_LIST_TRIGGER_REORDER event rather
		// than passed straight to toggleListReorder.
		if(savedInstanceState != null && savedInstanceState.containsKey("favorite_list_reorder")){
			Bundle data = new Bundle();
			data.putBoolean("favorite_list_reorder", savedInstanceState.getBoolean("favorite_list_reorder"));
			DTMessageManager.dispatchDataEvent(EventType.FAVORITE_LIST_TRIGGER_REORDER, data);
		}
        // Until setUiTemplateValues receives the param.favorites.current.items bytes, both
        // adapters report zero rows.
        DTMessageManager.dispatchEvent(MessageChannel.DATA_EVENT, EventType.LIST_FAVORITE_FILES, null, null, false);
    	return view;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// get the drag to reorder item
        menu.findItem(R.id.menu_settings).setVisible(true);
        // Both items are kept so configureOptionItems can hide them; it checks each for null
        // before using it.
        mDragToReorderItem = menu.findItem(R.id.menu_drag_to_reorder);
        mThumbnailItem = menu.findItem(R.id.menu_thumbnail_view);
        configureOptionItems();
    }

    private void configureOptionItems() {
        // This method only hides items and never makes one visible again; the thumbnail item is
        // hidden when the template says thumbnails are not available.
        if(mThumbnailItem != null && !templateData.getBoolean("param.is.thumbnails.available")){
            mThumbnailItem.setVisible(false);
        }
        // Reordering needs at least two rows, so the item is hidden when there is no adapter or
        // its count is 0 or 1; with a single favorite, getCount returns 1 and the item is hidden.
        if(mDragToReorderItem != null && (favoriteListReoderAdapter == null || (favoriteListReoderAdapter != null &&favoriteListReoderAdapter.getCount() <= 1)) ){
            mDragToReorderItem.setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Read back in onCreateView to restore reorder mode.
		outState.putBoolean("favorite_list_reorder", isReorderActive);
    }

	/******************************************************************************************
     *                Action Methods
     ******************************************************************************************/

	private void setupViews(){
        // Both adapters and the multi-choice listener use this activity as their context.
        parentActivity = getActivity();
        emptyScreen = (RelativeLayout)view.findViewById(R.id.favorites_empty);
        //setting favoites select list view
        favoriteListSelectView = (ListView)view.findViewById(R.id.favorites_select_list);
        adapter = new FavoritesAdapter(parentActivity);
        // Selections held over from before recreation are applied to the new adapter.
        if(temporarySelectedItems != null && temporarySelectedItems.size() > 0){
            adapter.selectItems(temporarySelectedItems);
        }
        // Modal multiple choice lets a long press start the contextual selection bar, driven by
        // multiChoiceListener with the favorites select menu; its item clicks reach
        // handleMultiChoiceAction.
        favoriteListSelectView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        multiChoiceListener = new SimpleMultiChoiceListener(parentActivity, adapter, this, R.menu.favorites_select_context_menu);
        favoriteListSelectView.setAdapter(adapter);
        favoriteListSelectView.setMultiChoiceModeListener(multiChoiceListener);
        favoriteListSelectView.setOnItemClickListener(this);
        //setting favoites reorder list view
        favoriteListReorderView = (DragAndDropListView)view.findViewById(R.id.favorites_reorder_list);
        favoriteListReoderAdapter = new FavoritesAdapter(parentActivity);
        favoriteListReorderView.setAdapter(favoriteListReoderAdapter);
        // The drag list is given the layout's drag_view image and reports finished reorders to
        // this fragment.
        favoriteListReorderView.setDraggedView((ImageView) view.findViewById(R.id.drag_view));
        favoriteListReorderView.setListItemsReorderedListener(this);
	}

    @Override
    protected void setUiTemplateValues() {
        if (templateData != null)
		{
			// The lists are refreshed only when the template carries the favorites key; the same
			// deserialized list object goes to both adapters, so both show identical rows.
			if(templateData.containsKey("param.favorites.current.items")){
				@SuppressWarnings("unchecked")
				List<CacheRecord> records = (List<CacheRecord>)Helper.deserializeFromByteArray(templateData.getByteArray("param.favorites.current.items"));
				((FavoritesAdapter) adapter).setRecords(records);
                favoriteListReoderAdapter.setRecords(records);
				// An empty list shows the empty screen in place of the select list.
				if(records.size() <= 0)
					toggleEmptyScreen(true);
				else toggleEmptyScreen(false);
			}
            // The menu is rebuilt after new data so configureOptionItems sees the current row
            // count.
            getActivity().invalidateOptionsMenu();

            multiChoiceListener.configureCloseButton();

		}
	}

    @Override
    protected void performNavigation(Event event) {
		// The data is cast to a Bundle before the event type is checked, so every event routed
		// here must carry a Bundle or null.
		Bundle data = (Bundle)event.getData();
        switch (event.getType()){
			case FAVORITE_LIST_TRIGGER_UI_REORDER : {
				// Without the reorder key the event is ignored.
				if(data != null && data.containsKey("favorite_list_reorder")){
					toggleListReorder(data.getBoolean("favorite_list_reorder"));
				}
				break;
			}
			default:
				break;
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void listItemsReordered(ArrayList records) {
		// Indexes count up from 0 in the new row order: rows with etags A, B, C dragged into C, A,
		// B produce {C=0, A=1, B=2}; if two records share an etag, only the later index remains.
		int order = 0;
		HashMap<String, Integer> favoritesOrder = new HashMap<String, Integer>();
		for (Object currentRecord : records) {
			favoritesOrder.put(((CacheRecord)currentRecord).getDtFile().getEtag(), order++);
		}
		Bundle data = new Bundle();
		data.putSerializable("param.favorites.current.items.order", favoritesOrder);
		// Only the order map is dispatched; neither adapter is reordered here.
		DTMessageManager.dispatchDataEvent(EventType.FAVORITE_LIST_UPDATE_ITEMS_ORDER, data);
	}

	private void toggleListReorder(boolean reorderActive){
		// Set before the views switch so that getView and onSaveInstanceState see the new mode.
		isReorderActive = reorderActive;
		if(reorderActive){
			favoriteListReorderView.setVisibility(View.VISIBLE);
			favoriteListSelectView.setVisibility(View.GONE);
            // Starting the action mode shows the reorder title and menu; leaving it later runs
            // onDestroyActionMode.
            getActivity().startActionMode(favoritesReorderActionbarCallback);
		}
		else {
			favoriteListSelectView.setVisibility(View.VISIBLE);
			favoriteListReorderView.setVisibility(View.GONE);
		}
		favoriteListReorderView.toggleEditMode(reorderActive);
	}

    @Override
    public boolean handleMultiChoiceAction (int menuResourceId){
        // Only remove_favorite is handled; any other id returns false.
        boolean handled = false;
        switch (menuResourceId){
            case R.id.remove_favorite: {
                removeSelectedItems();
                handled = true;
                break;
            }
        }
        return handled;
    }
    private int previousClickedItemPosition = -1;
    private View previousClickedItemView;
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Opens the tapped row's file, tagging the selection with the FAVORITES filter name.
        selectFile(adapter.getItem(position).getDtFile(), FilterValue.FAVORITES.name());
        previousClickedItemView = view;
        previousClickedItemPosition = position;
    }

    @Override
    public void handleOnItemCheckedStateChanged(int position, boolean checked) {
        super.handleOnItemCheckedStateChanged(position, checked);
    }

	/**
	 * The null check covers calls made before setupViews has found the empty screen.
	 */
	private void toggleEmptyScreen(boolean show) {
		if (emptyScreen != null) {
			emptyScreen.setVisibility(show ? View.VISIBLE : View.GONE);
			favoriteListSelectView.setVisibility(!show ? View.VISIBLE : View.GONE);
		}
	}

    @Override
    public void handleOnPrepareSelectionMenu() {
    }

    /**
     * Gathers the file of each selected record and unfavorites them all in one CacheManager call,
     * then clears the selection; the rows themselves are not removed here.
     */
    private void removeSelectedItems(){
		ArrayList<DtFile> dtFiles = new ArrayList<DtFile>();
		List<CacheRecord> favoriteFiles =  adapter.getSelectedItems();
		for (CacheRecord cacheRecord : favoriteFiles) {
			dtFiles.add(cacheRecord.getDtFile());
		}
        CacheManager.getInstance().favorite(dtFiles, false, 0);
        adapter.clearSelection(true);
	}

    @Override
    protected CacheRecord getShareRecord() {
        // Only the first selected record is shared; with nothing selected the result is null.
        return (adapter.getSelectedItemsCount() > 0 ? adapter.getSelectedItems().get(0) : null);
    }

    /******************************************************************************************
     *                Internal classes
     ******************************************************************************************/
    public class FavoritesAdapter extends MultiSelectBaseAdapter<CacheRecord> {
		
		private final Context context;
		private final LayoutInflater mInflater;
		List<CacheRecord> records;
        /**
         * Set once when the adapter is built, so each row's age is measured from that moment
         * rather than from when the row is drawn.
         */
        private Date currentDate = new Date();

		public FavoritesAdapter(Context cntxt)
		{
			mInflater = LayoutInflater.from(cntxt);
			context = cntxt;
		}
		
		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return records == null ? 0 : records.size();
		}

		@Override
		public CacheRecord getItem(int position) {
			// Returns null when there are no records, and getChildMeta and getView dereference its
			// result, so they must only be called for positions below getCount.
			return records == null ? null : records.get(position);
		}

		public void setRecords(List<CacheRecord> records) {
			this.records = records;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the row id, so ids change when rows are reordered.
			return position;
		}

        /**
         * Builds "<size>, modified <time> ago" and puts "<pct>% of " in front only while a
         * download is partly done; if the percent comes out as 40 with some bytes downloaded, the
         * text starts "40% of ", while 100 or zero downloaded bytes shows just the size line.
         */
        private String getChildMeta(int pos) {
            CacheRecord record = getItem(pos);
            DtFile file = record.getDtFile();
            FileInfo info = record.getFileInfo();
            String text = "";
            int percentage = Helper.getProgressPercent(info.getDownloadedSize(), file.getContentLength());
            if (info.getDownloadedSize() > 0 && percentage < 100)
                text += percentage + "% " + context.getString(R.string.of) + " ";

            return text + Util.formatSize(file.getContentLength(), false) + ", " +
                    context.getString(R.string.modified) + " " +
                    Util.getTimeFromMillis(getLastUpdatedTime(pos)) + " " +
                    context.getString(R.string.ago);
        }

        /**
         * Gives the file's age in milliseconds as a decimal string: a file updated 60000 ms before
         * currentDate yields "60000".
         */
        private String getLastUpdatedTime(int pos) {
            long fileUpdatedTime = getItem(pos).getDtFile().getUpdMillis();
            return "" + (currentDate.getTime()-fileUpdatedTime);
        }

		/** to create a row for a favorite record */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FavoriteViewHolder holder = null;
			// Untagged or missing rows are inflated with a new holder, and recycled rows reuse the
			// holder stored in their tag.
			if(convertView == null || convertView.getTag() == null){
				convertView = mInflater.inflate(R.layout.d_favorites_row, parent, false);
				holder = new FavoriteViewHolder();
                holder.viewPosition = new BaseBrowseViewHolder.ViewPosition();
                holder.fileIcon = (ImageView)convertView.findViewById(R.id.favoriteFileIcon);
				holder.fileNameTV = (TextView)convertView.findViewById(R.id.favorite_file_name);
				holder.descriptionTV = (TextView)convertView.findViewById(R.id.favorite_file_metadata);
				holder.dragImageActive = (ImageView)convertView.findViewById(R.id.dragIconActive);
				holder.dragImageInactive = (ImageView)convertView.findViewById(R.id.dragIconInactive);
				convertView.setTag(holder);
			}
			else {
				holder = (FavoriteViewHolder)convertView.getTag();
			}
			CacheRecord record = getItem(position);
			DtFile file = record.getDtFile();
            holder.viewPosition.childPosition =  position;
            holder.fileNameTV.setText(file.getName());
			holder.fileNameTV.setTypeface(GlobalVariables.typeFace_myriadPro);
			holder.fileIcon.setImageDrawable(Util.getFileIcon(context, file.getName()));
			holder.descriptionTV.setText(getChildMeta(position));
			holder.descriptionTV.setTypeface(GlobalVariables.typeFace_myriadPro);
            holder.fileNameTV.setVisibility(View.VISIBLE);
			// The drag handle shows only in reorder mode; setEnabled(true) runs only outside it,
			// so in reorder mode a recycled row keeps its earlier enabled state.
			if(isReorderActive)	{
				holder.dragImageInactive.setVisibility(View.VISIBLE);
			}
			else{
				holder.dragImageInactive.setVisibility(View.GONE);
				convertView.setEnabled(true);
			}
            // The background is reset on every call because rows are recycled and could otherwise
            // carry a stale highlight.
            if (isItemSelected(position))
                convertView.setBackgroundResource(R.color.selected_list_bg);
            else
                convertView.setBackgroundResource(R.drawable.list_selector);
			return convertView;
		}
	}

	/**
	 * view holder pattern implementation
	 */
	public class FavoriteViewHolder extends BaseBrowseViewHolder{
		/**
		 * Of these two icons, getView changes only the inactive one's visibility.
		 */
		public ImageView dragImageActive;
		public ImageView dragImageInactive;
	}
}
