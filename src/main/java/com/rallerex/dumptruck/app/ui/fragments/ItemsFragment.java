/*
 * Abstract base fragment for lists of selectable files: it keeps the contextual action bar's
 * favorite, rename and share buttons in step with the adapter's selection, builds the rename and
 * delete dialogs, and carries selection and dialog state across recreation. Subclasses supply the
 * adapter, the multi-choice listener, the record to share and the folder and favorite checks.
 * Selection callbacks run triggerOneFileOptions and then updateContextualActionBar. Confirmed
 * dialogs send RENAME_RESOURCE or DELETE_RESOURCE data events through DTMessageManager, with the
 * paths in a Bundle. onSaveInstanceState writes the fields under the key constants below, and
 * onCreate reads them back before any dialog is rebuilt.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ShareActionProvider;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.components.Constants;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.actionbar.SimpleMultiChoiceListener;
import com.rallerex.dumptruck.app.ui.activity.DtActivity;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.Util;
import com.rallerex.dumptruck.app.util.commonadapter.MultiSelectBaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Base class for fragments showing selectable items. It handles the behavior
 * shared by BrowseFragment and ThumbnailsFragment.
 * </p>
 */
public abstract class ItemsFragment<T> extends
        BaseFragment implements SimpleMultiChoiceListener.MultiChoiceActionListener,
        AdapterView.OnItemClickListener {

    /**
     * Bundle key for the adapter's selected indexes. It is written only when at least one item is
     * selected, so onCreate must check containsKey before reading it.
     */
    public static final String SELECTED_ITEMS       = "selected.items";
    
    /**
     * Rename dialog keys: whether the dialog was open, which resource it targets and the text
     * typed so far. With these a recreated fragment can reopen the dialog with the same input.
     */
    public static final String RENAME_POPUP_TRIGGERED       = "rename.popup.triggered";
    public static final String RENAME_NEW_RESOURCE_NAME = "rename.new.resource.name";
    public static final String RENAME_RESOURCE_ID = "rename.resource.id";
    
    /**
     * Delete dialog keys. The resource id list is stored as a byte array made by
     * Helper.serializeToByteArray and is read back with Helper.deserializeFromByteArray.
     */
    public static final String DELETE_POPUP_TRIGGERED = "delete.popup.triggered";
    public static final String DELETE_RESOURCES_LIST = "delete.resources.list";
    
    /**
     * Keys for the action bar flags, so the favorite and rename buttons keep their visibility and
     * icon after recreation.
     */
    public static final String IS_FAVORITE_ICON_TRIGGERED = "favorite.icon.triggered";
    public static final String IS_FAVORITE_ICON_COLORED = "favorite.icon.colored";
    public static final String IS_RENAME_ICON_TRIGGERED = "rename.icon.triggered";
 
    
    protected Activity parentActivity;
    /**
     * Selected indexes restored from saved state. Null means no selection was saved, and onResume
     * uses that to decide whether to start the empty action mode.
     */
    protected ArrayList<Integer> temporarySelectedItems;
    /**
     * Set by subclasses. The selection handlers read it without a null check, so it must be
     * assigned before any selection callback arrives.
     */
    protected MultiSelectBaseAdapter<T> adapter;
    /**
     * Looks up action bar menu items by id. It is used without a null check wherever buttons are
     * updated.
     */
    protected SimpleMultiChoiceListener multiChoiceListener;
    /**
     * Computed in updateContextualActionBar and then applied to the menu items. When the adapter
     * is empty the favorite flags are not recomputed, so restored values stay in force.
     */
    protected boolean renameIconTriggered;
    protected boolean favoriteIconTriggered;
    protected boolean favoriteIconColored;
    
//     Keeps the track whether its rename popup is on the screen.    
    protected boolean isRenamePopupTriggered;
    
    /**
     * Resource id of the item being renamed.
     * This value is used while saving/restoring the activity.
     */
    protected String renameResourceId;
    /**
     * This value is used while saving/restoring the activity.
     */
    protected String renameNewResourceName;
    


    /**
     * True from the moment the delete dialog is shown until it is confirmed or dismissed.
     * deleteResourcesList receives the ids of the records shown in it.
     */
    protected boolean deletePopupTriggered;
    protected List<String> deleteResourcesList = new ArrayList<String>();
    
    /**
     * Whether the delete confirmation popup is visible.
     */
    protected boolean deletePopupVisible;
    protected boolean isRenamePopupVisible;
    
    /**
     * False for a multi-item selection. For one item it is true only when that item's download is
     * complete, and it is left unchanged while the adapter is empty.
     */
    private boolean recordCanBeShared;
    
    protected Dialog mRenameDialog;
    protected Dialog mDeleteDialog;
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Captured here because the dialog builders and setActivityTitle use parentActivity, so
        // onCreate must run before them.
        parentActivity = getActivity();
        setHasOptionsMenu(true);
        
        // onSaveInstanceState always writes the rename, delete and icon keys, so in practice only
        // SELECTED_ITEMS can be missing from a saved Bundle.
        if (savedInstanceState != null) {
            if(savedInstanceState.containsKey(SELECTED_ITEMS)){
                temporarySelectedItems = savedInstanceState.getIntegerArrayList(SELECTED_ITEMS);
            }
            if(savedInstanceState.containsKey(RENAME_POPUP_TRIGGERED)){
                isRenamePopupTriggered = savedInstanceState.getBoolean(RENAME_POPUP_TRIGGERED);
                renameResourceId = savedInstanceState.getString(RENAME_RESOURCE_ID);
                renameNewResourceName = savedInstanceState.getString(RENAME_NEW_RESOURCE_NAME);
            }
            if(savedInstanceState.containsKey(DELETE_POPUP_TRIGGERED)){
                deletePopupTriggered = savedInstanceState.getBoolean(DELETE_POPUP_TRIGGERED);
                // Unchecked cast. The bytes are the List<String> that onSaveInstanceState
                // serialized.
                deleteResourcesList = (List<String>) Helper.deserializeFromByteArray(savedInstanceState.getByteArray(DELETE_RESOURCES_LIST));
            }
            if(savedInstanceState.containsKey(IS_FAVORITE_ICON_TRIGGERED)){
                favoriteIconTriggered = savedInstanceState.getBoolean(IS_FAVORITE_ICON_TRIGGERED);
                favoriteIconColored = savedInstanceState.getBoolean(IS_FAVORITE_ICON_COLORED);
                renameIconTriggered = savedInstanceState.getBoolean(IS_RENAME_ICON_TRIGGERED);
            }
            
        }        
    }

    /**
     * Builds the popup dialog for the rename operation.
     * @param file resource to rename
     * @return Dialog for rename operation.
     */
    protected Dialog setupRenameResource(final DtFile file) {
		// Only builds the dialog; the caller shows it. The listeners below keep the rename fields
		// current, so onSaveInstanceState always sees the dialog's latest state.
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
    	LayoutInflater inflater = LayoutInflater.from(parentActivity);
    	View renameResourceView = inflater.inflate(R.layout.rename_resource_option, null);
    	final EditText renameResourceText = (EditText) renameResourceView.findViewById(R.id.rename_resource_edit_text);
    	// Mirrors every edit into renameNewResourceName, so the typed text survives recreation.
    	renameResourceText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				renameNewResourceName = s.toString();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				
			}
		});
        isRenamePopupVisible =  true;
    	// Prefills with restored text if any, otherwise the current name. setText also fires the
    	// watcher, so renameNewResourceName then holds the prefilled text.
    	renameResourceText.setText(null == renameNewResourceName ? file.getName() : renameNewResourceName);
    	renameResourceText.setHintTextColor(getResources().getColor(R.color.file_heading_sub));
		builder.setTitle(getString(R.string.rename));
		builder.setView(renameResourceView);
		// The empty listener only makes the builder create an OK button. The real handler is
		// attached in onShow through getButton, because a builder listener would close the dialog
		// even when the name is invalid.
		builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
			}
		});
		// Cancel clears the rename target and text, so a later save does not reopen the dialog.
		builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
                isRenamePopupTriggered = false;
            	renameResourceId = null;
                isRenamePopupVisible =  false;
                renameNewResourceName = null;
			}
		});
		
		final AlertDialog dialog = builder.create();
        // Touching outside cancels the dialog, and the cancel listener below clears the same state
        // as the Cancel button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialogInterface) {
                isRenamePopupTriggered = false;
                isRenamePopupVisible =  false;
            	renameResourceId = null;
                renameNewResourceName = null;
			}
		});
        // Runs on every way the dialog closes and hides the keyboard. The rename fields are
        // cleared by the click and cancel handlers, not here.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
		    	((DtActivity) parentActivity).toggleVirtualKB(renameResourceText, false);
                isRenamePopupVisible =  false;
			}
		});
		// The buttons exist only once the dialog is shown, so the positive button's handler is
		// replaced here. The target id is also recorded here for saving.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                isRenamePopupTriggered = true;
            	renameResourceId = file.getResourceID();                
                isRenamePopupVisible =  true;
                ((DtActivity) parentActivity).toggleVirtualKB(renameResourceText, true);
                
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	String newName = renameResourceText.getText().toString();
	                    // New path is the parent path plus a slash plus the typed name. For
	                    // example, if Helper.getParentPath returns /docs and the user types b.txt,
	                    // the new path is /docs/b.txt.
	                    String path = Helper.getParentPath(file.getPath()) + "/";
	                    
                        // Compares against the watcher-tracked text. An unchanged name just closes
                        // the dialog without sending any event.
                        if(file.getName().equals(renameNewResourceName)){
	                        dialog.dismiss();
                    	}else{
		                    // Is the name valid?
		                    if(Util.isValidResourceName(parentActivity,newName,file.isFolder())){
		                        Bundle data = new Bundle();
		                        data.putString("param.remote.operation.path", file.getPath());
		                        data.putString("param.remote.operation.new.path", path + newName);
		                        // The event carries the old and new full paths. The rename itself
		                        // is done by whatever handles RENAME_RESOURCE.
		                        DTMessageManager.dispatchDataEvent(EventType.RENAME_RESOURCE, data);
		                        dialog.dismiss();
		                    }
                    	}
                    	// These fields are reset once the dialog has closed. An invalid name keeps
                    	// the popup open, and its state is kept for a recreation.
                    	if(dialog.isShowing()) return;
                    	isRenamePopupTriggered = false;
                    	renameResourceId = null;
                    	isRenamePopupVisible =  false;
                        renameNewResourceName = null;
                    }
                });
            }
        });
        
		return dialog;				
    }
    
    /**
	* Builds the confirmation dialog for the delete operation.
    * @param records records to delete
    * @param gotoNextImage whether a NEXT_IMAGE event is sent for each deleted record
    * @return Dialog for delete operation. 
    */
    protected Dialog setupDeleteResource(final List<CacheRecord> records, final boolean gotoNextImage) {
    	// Builds a Yes/No confirmation dialog for the given records; the caller shows it.
    	AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        
        // Set when the dialog is built, before it is shown. The dismiss listener clears it again.
        deletePopupVisible = true; 
        
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(R.string.delete_message_alert_dialog)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Sends one DELETE_RESOURCE event per record. With gotoNextImage, each delete is
            	// followed by a NEXT_IMAGE event, so three records produce three deletes and three
            	// NEXT_IMAGE events, interleaved.
            	for(CacheRecord cacheRecord : records){
           			Bundle data = new Bundle();
        	        data.putString("param.remote.operation.path", cacheRecord.getDtFile().getPath());
        	        DTMessageManager.dispatchDataEvent(EventType.DELETE_RESOURCE, data, this);
        	        if( gotoNextImage  ){
            	        DTMessageManager.dispatchUiEvent(EventType.NEXT_IMAGE, null, null);
            	    }
            	}
            	
            	deletePopupTriggered = false;
        		deletePopupVisible = false;
        		
        		// Log the num that were deleted.    
                JSONObject obj = new JSONObject();
                try {
                    obj.put("action", "delete");
                    obj.put("count", records.size());
                } catch (JSONException e) {}
                mMixPanel.track("File Management", obj);
            }
        })
        .setNegativeButton(R.string.no, null);
        
        AlertDialog dialog = builder.create();
        // On show, the ids of the records are appended to deleteResourcesList, which
        // onSaveInstanceState serializes.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
            	deletePopupTriggered = true;
            	
            	for(CacheRecord cacheRecord : records){
            		deleteResourcesList.add(cacheRecord.getDtFile().getResourceID());
            	}
            }
        });
        // Runs after Yes, No or cancel alike, so both flags end up false whichever way the dialog
        // closed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				deletePopupTriggered = false;
				deletePopupVisible = false;
			}
		});
        
    	return dialog;
    }
    
    /**
     * Starts an empty action mode unless a selection is being restored.
     */
    @Override
    public void onResume() {
        // A restored selection skips the empty action mode, so the subclass can restore its own
        // selection mode instead.
        if(null == temporarySelectedItems){
        	getActivity().startActionMode(Constants.EMPTY_ACTION_MODE);
        }
        super.onResume();
	}

	@Override
	protected void setUiTemplateValues() {
		// no-op
		
	}

	@Override
	protected void performNavigation(Event<?> event) {
		// no-op		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// no-op
	}
	
	/**
     * It handles the action button press events around the fragment.
     * @param menuResourceId which button is pressed.
     */
	@Override
	public boolean handleMultiChoiceAction(int menuResourceId) {
		// no-op
		return false;
	}
	
	@Override
	public void handleOnItemCheckedStateChanged(int position, boolean isChecked){
        // Only these two subclasses update the action bar: first the single-file rename and share
        // options, then the full button set.
        if(this instanceof BrowseFragment || this instanceof ThumbnailsFragment){
            triggerOneFileOptions();
            updateContextualActionBar();
        }
	}

    @Override
    public void handleOnPrepareSelectionMenu() {
        if(this instanceof BrowseFragment || this instanceof ThumbnailsFragment){
            updateContextualActionBar();
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
        // Indexes are saved only for a non-empty selection. They are also kept in
        // temporarySelectedItems, so the field becomes non-null on this instance.
        if(adapter != null && adapter.getSelectedItemsCount() > 0){
            temporarySelectedItems = new ArrayList<Integer>();
            temporarySelectedItems.addAll(adapter.getSelectedIndexes());
            outState.putIntegerArrayList(SELECTED_ITEMS, temporarySelectedItems);
        }
        outState.putBoolean(RENAME_POPUP_TRIGGERED, isRenamePopupTriggered);
        outState.putString(RENAME_RESOURCE_ID, renameResourceId);
        outState.putString(RENAME_NEW_RESOURCE_NAME, renameNewResourceName);
        
        outState.putBoolean(DELETE_POPUP_TRIGGERED, deletePopupTriggered);
        // The list is serialized even when it is empty, so onCreate always finds a byte array
        // under this key.
        outState.putByteArray(DELETE_RESOURCES_LIST, Helper.serializeToByteArray(deleteResourcesList));
        
        outState.putBoolean(IS_FAVORITE_ICON_TRIGGERED, favoriteIconTriggered);
        outState.putBoolean(IS_FAVORITE_ICON_COLORED, favoriteIconColored);
        outState.putBoolean(IS_RENAME_ICON_TRIGGERED, renameIconTriggered);
	}
    
    /**
     * Dispatches a FILE_SELECTED UI event for the given file.
     * @param selectedFile the selected DtFile.
     * @param callInitiatorTag tag of the initiator of the call.
     */
    protected void selectFile(final DtFile selectedFile, final String callInitiatorTag){
        
        // Name, path, size text formatted by Util.formatSize and the caller's tag go into the
        // FILE_SELECTED UI event.
        Bundle data = new Bundle();
        data.putString("param.browse.selected.file", selectedFile.getName());
        data.putString("param.browse.selected.file.path", selectedFile.getPath());
        data.putString("param.browse.selected.file.size", Util.formatSize(selectedFile.getContentLength(), false));
        data.putString("param.call.initiator.id", callInitiatorTag);
        DTMessageManager.dispatchUiEvent(EventType.FILE_SELECTED, data, null);
    }
	
    /**
     * Triggers custom options when browsing only one file.
     */
	private void triggerOneFileOptions() {
		// Rename is visible only for exactly one selected item. Share is visible only if that
		// item's record is ready to share, and then the share intent is refreshed first.
		int selectedItemsSize = adapter.getSelectedItemsCount();
		MenuItem rename = multiChoiceListener.getMenuItemById(R.id.menu_rename);
		MenuItem share = multiChoiceListener.getMenuItemById(R.id.menu_share);
		boolean shareVisibility = false;		
		
		if(1 == selectedItemsSize){
			// Sets the rename button and share button visibility.
			if(null != rename ) rename.setVisible(true);
			CacheRecord currentRecord = getShareRecord();
			if(checkSelectedRecordReadyToShare(currentRecord)){
				shareVisibility = true;	
				setShareIntent(currentRecord, getShareActionProvider());
			}
		}else{
			// Sets the rename button and share button visibility.
			if(null != rename )rename.setVisible(false);
			shareVisibility = false;
		}
		
		if(null != share ) share.setVisible(shareVisibility);
	}
	
	/**
	 * Updates the favorites, rename and share buttons for the current selection.
	 * The favorites button is hidden if the selection contains a folder,
	 * the rename button is hidden if more than one item is selected.
	 */
	protected void updateContextualActionBar(){
		
		// Favorite state is chosen in this order: a folder in the selection hides the button;
		// otherwise a selection of only favorites shows a colored star; otherwise an uncolored
		// one. So a folder mixed with favorite files still hides it.
		if(this instanceof BrowseFragment || this instanceof ThumbnailsFragment){
			MenuItem favorite = multiChoiceListener.getMenuItemById(R.id.menu_favorite);
			
			if(null != favorite){
                if(adapter.getCount() > 0){
            		if(hasCurrentSelectionAFolder()){
            			// Hide favorites button.
            			favoriteIconTriggered = false;
            			favoriteIconColored = false;
            			
            		}else if(hasCurrentSelectionOnlyFavorites()){
        				// Show favorites button
        				favoriteIconTriggered = true;
        				favoriteIconColored = true;
            		}else{
            			// Show favorites button
            			favoriteIconTriggered = true;
            			favoriteIconColored = false;
            		}
                    // Several items always disable sharing. A single item can be shared only once
                    // its download is complete.
                    if(adapter.getSelectedItems().size() > 1){
                    	recordCanBeShared = false;                            	
                    }else{
                        recordCanBeShared = checkSelectedRecordReadyToShare(getShareRecord());
                    }
                }
                
                if(favoriteIconTriggered){
                    favorite.setVisible(true);
                }else{
                    favorite.setVisible(false);
                }
	            // The colored flag chooses the yellow star icon; otherwise the bordered star is
	            // shown.
	            if(favoriteIconColored){
	                favorite.setIcon(R.drawable.empty_star_yellow);
	            }else{
	                	favorite.setIcon(R.drawable.empty_star_border);
	            }
                
	            
                /* Sets the rename button visibility */
	            favorite = multiChoiceListener.getMenuItemById(R.id.menu_rename);
	            // Rename is hidden only when the adapter has items and more than one is selected;
	            // an empty adapter shows it.
	            if(adapter.getCount() > 0){
	            	if(adapter.getSelectedItemsCount() > 1){
	            		renameIconTriggered = false;
	            	}else{
	            		renameIconTriggered = true;
	            	}
	            }else{
	        		renameIconTriggered = true;
	            }
	            if(renameIconTriggered){
	                favorite.setVisible(true);
	            }else{
	                favorite.setVisible(false);
	            }
	            
	            favorite = multiChoiceListener.getMenuItemById(R.id.menu_share);	
				// The rename and share items are used without null checks, so they must exist
				// whenever the favorite item does.
				favorite.setVisible(recordCanBeShared);
			}
		}
	}
	
    /**
     * Checks whether the selected items are favorites only.
     */
	protected boolean hasCurrentSelectionOnlyFavorites(){
		// The default throws a RuntimeException naming the concrete class. Any subclass that
		// reaches updateContextualActionBar with a non-empty adapter must override it.
		throw new RuntimeException("hasCurrentSelectionOnlyFavorites() used but not implemented in " + this.getClass().getName() );
	}
	
	/**
	 * Checks whether the selection contains a folder.
	 */
	protected boolean hasCurrentSelectionAFolder(){
		throw new RuntimeException("hasCurrentSelectionAFolder() used but not implemented in " + this.getClass().getName() );
	}
	
	/**
	 * Checks whether the selected record can be shared or not.
	 * If file has been downloaded successfully then it can be shared.
	 * 
	 * @param currentRecord selected cache record which is selected by the user.
	 * @return true: ready to share.
	 * 		   false: File has not been downloaded successfully either is neutral/failed/in progress.
	 */
	protected boolean checkSelectedRecordReadyToShare(CacheRecord currentRecord){
		// The download status is read from CacheManager's record with the same resource id, not
		// from the record passed in. The first id match decides, and a null record, a null list or
		// no match all give false.
		boolean result = false;
		if(null != currentRecord){
			List<CacheRecord> records = CacheManager.getInstance().getCacheRecords();
			if(null != records){
				for(CacheRecord aRecord : records){
					if(currentRecord.getDtFile().getResourceID().equals(aRecord.getDtFile().getResourceID())){		
						if(aRecord.getFileInfo().getDownloadStatus() == FileInfo.DownloadStatus.COMPLETE){
							result = true;
						}
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * @return ShareActionProvider
	 */
	protected ShareActionProvider getShareActionProvider(){
		// Requires the share item to exist and its action provider to be a ShareActionProvider;
		// otherwise the cast or the call fails.
		MenuItem share = multiChoiceListener.getMenuItemById(R.id.menu_share);
		return (ShareActionProvider) share.getActionProvider();		
	}

    
    // Call to set the intent to the ShareActionProvider
    protected void setShareIntent(CacheRecord currentRecord, ShareActionProvider shareActionProvider) {
    	// Builds an ACTION_SEND intent whose MIME type comes from the file name and whose
    	// EXTRA_STREAM is the cached file's URI. A null provider means the intent is built but not
    	// installed.
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	shareIntent.setType(Util.getFileType(currentRecord.getDtFile().getName()));
        Uri uri = Uri.parse(Helper.getEncodedFileUriForViewIntent(currentRecord.getFileInfo().getCacheFilePath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        if(null != shareActionProvider){
            shareActionProvider.setShareIntent(shareIntent);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            return super.onOptionsItemSelected(item);
    }

    
    /**
     * @return the currently selected cache record.
     */
    protected abstract CacheRecord getShareRecord();
    
    /**
     * sets the activity title with the given name.
     * @param currentParentName name to display on ActionBar.
     */
    protected void setActivityTitle(String currentParentName){
		// A null name falls back to the app name as the title.
		if(null == currentParentName){
           parentActivity.setTitle(parentActivity.getString(R.string.app_name));
        }else{
            parentActivity.setTitle(currentParentName);
        }
	}
    
}
