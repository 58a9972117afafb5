/*
 * Shows cached files as a multi-select grid of thumbnails, with the data supplied through
 * messages. onCreateView restores or seeds templateData with the main-screen tab index, then
 * builds the adapter and the multi-choice listener and dispatches THUMBNAILS_INIT; onResume and
 * onDestroy dispatch THUMBNAILS_RESUME and THUMBNAILS_SHUTDOWN. Replies arrive in
 * receiveTemplateData. A bundle carrying a bitmap updates one thumbnail; any other bundle replaces
 * the item list, carries the selection over by resource ID and reopens pending rename or delete
 * dialogs. Column width and spacing are computed once per view, on the first global layout pass,
 * from the width of the activity's main layout.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.DtFile;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageChannel;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.mediator.controllers.ThumbnailsController.ThumbItem;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.BaseActivity.ShowListVSThumb;
import com.rallerex.dumptruck.app.ui.actionbar.SimpleMultiChoiceListener;
import com.rallerex.dumptruck.app.ui.actionbar.SimpleMultiChoiceListener.MultiChoiceActionListener;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.ui.thumbnails.ThumbnailsAdapter;
import com.rallerex.dumptruck.app.ui.thumbnails.ThumbsSizingInfo;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.UiUtil;

import java.util.ArrayList;
import java.util.List;

@MessageReceiverFilter(FilterValue.THUMBNAILS)
public class ThumbnailsFragment extends ItemsFragment<ThumbItem> implements
    MultiChoiceActionListener, OnItemClickListener {
  private GridView gridView;
  /**
   * Kept in a field so onDestroyView can remove the same listener instance it registered.
   */
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  /**
   * Makes sizing run only once per created view; onDestroyView resets it so a recreated view is
   * sized again.
   */
  private boolean isGridSizingPerformed;

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The thumbnail-view and search items are dereferenced without a check, so they must exist in
    // this menu; only drag-to-reorder may be absent.
    MenuItem menuItem = menu.findItem(R.id.menu_thumbnail_view);
    menuItem.setVisible(false);
    menuItem = menu.findItem(R.id.menu_search);
    menuItem.setVisible(false);
    menuItem = menu.findItem(R.id.menu_drag_to_reorder);
    if (menuItem != null) {
      menuItem.setVisible(false);
    }
  }

  @Override
  protected void initializeMixPanelVars(BaseActivity b) {
    super.initializeMixPanelVars(b);
    RegisterFragmentWithMixPanel = false;
    MixPanelStringIdentifier = "thumbnails";
    lvt = ShowListVSThumb.thumbnail;
  }

  @Override
  public void onAttach(Activity activity) {
    // Stays false from attach until onCreateView has built the adapter and dispatched
    // THUMBNAILS_INIT, and is set to true only at the end of that method.
    isTemplateRequestAllowed = false;
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    // A recreated fragment takes back the bundle saved in onSaveInstanceState. A fresh one clears
    // templateData and seeds it with the tab index from its arguments, so getArguments() must not
    // be null here.
    if (savedInstanceState != null) {
      templateData = savedInstanceState.getBundle("templateData");
    } else {
      templateData.clear();
      templateData.putInt("param.main.screen.tab.index", getArguments().getInt("param.main.screen.tab.index", MainActivity.TAB_INDEX_DUMPTRUCK));
    }
    View view = inflater.inflate(R.layout.gallery_view, container, false);
    gridView = (GridView) view.findViewById(R.id.gv_gallery);
    // Sizing waits for a layout pass because before layout the main layout reports a width of
    // zero.
    layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        sizeUpGridView();
      }
    };
    gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    adapter = new ThumbnailsAdapter(gridView, this, callerId);
    // A selection held over from an earlier view is pushed into the new adapter before it is
    // attached to the grid.
    if (temporarySelectedItems != null && temporarySelectedItems.size() > 0) {
      adapter.replaceSelectedIndexes(temporarySelectedItems);
    }
    gridView.setAdapter(adapter);
    gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
    multiChoiceListener =
        new SimpleMultiChoiceListener(getActivity(), adapter, this, R.menu.browse_context_menu);
    gridView.setMultiChoiceModeListener(multiChoiceListener);
    gridView.setOnItemClickListener(this);

    // notify that the thumbnails view is now initializing
    int mainScreenTabIndex = MainActivity.TAB_INDEX_DUMPTRUCK;
    // getBundle returns null when the saved state lacks the key, in which case the Dumptruck tab
    // index is reported.
    if (this.templateData != null) {
      mainScreenTabIndex = templateData.getInt("param.main.screen.tab.index");
    }
    Bundle d = new Bundle();
    d.putInt("param.main.screen.tab.index", mainScreenTabIndex);
    DTMessageManager.dispatchEvent(MessageChannel.UI_EVENT, EventType.THUMBNAILS_INIT, d, this,
        callerId, false);
    isTemplateRequestAllowed = true;
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    isGridSizingPerformed = false;
  }

  /**
   * Asks UiUtil for column count, thumbnail width, spacing and margins, then sets the grid width
   * so that it holds exactly those columns. With spacing 8, 3 columns and width 100, that is 8*4 +
   * 100*3 = 332. The cast requires the grid's parent to be a LinearLayout.
   */
  private void sizeUpGridView() {
    if (!isGridSizingPerformed) {
      float idealThumbSize = getResources().getDimension(R.dimen.thumbs_image_width);
      float spacing = getResources().getDimension(R.dimen.thumbs_cell_spacing);
      ThumbsSizingInfo info =
          UiUtil.calculateThumbnailsSizing((int) spacing, getTumbnailsWidth(), (int) idealThumbSize);
      gridView.setVerticalSpacing(info.spacing);
      gridView.setColumnWidth(info.thumbnailWidth);
      LinearLayout.LayoutParams params =
          (LinearLayout.LayoutParams) gridView.getLayoutParams();
      params.width =
          (info.spacing * (info.columnsCount + 1)) + (info.thumbnailWidth * info.columnsCount);
      params.setMargins(info.leftMargin, 0, info.rightMargin, 0);
      gridView.setLayoutParams(params);
      // The adapter gets a thumbnail width only when the computed width is positive.
      if (info.thumbnailWidth > 0) {
        ((ThumbnailsAdapter) adapter).setThumbWidth(info.thumbnailWidth);
      }
      isGridSizingPerformed = true;
    }
  }

  /**
   * Returns a percentage of main_layout's width. A landscape tablet uses the list-fragment share
   * and any other device uses the full share. For example, 1200 px at 40 percent gives 480. The
   * division by 100f keeps the fraction until the final cast truncates it.
   */
  private int getTumbnailsWidth() {
    int widthPercent;
    if (Helper.isTabletInLandscapeMode()) {
      widthPercent = getResources().getInteger(R.integer.list_fragment_percent);
    } else {
      widthPercent = getResources().getInteger(R.integer.list_fragment_full_percent);
    }
    View mainLayout = getActivity().findViewById(R.id.main_layout);
    return (int) (mainLayout.getWidth() * widthPercent / 100f);
  }

  /**
   * Maps each old selected position to the first new position whose resource ID matches, so the
   * same files stay selected after the list changes. Files that are gone drop out of the
   * selection. For example, with old items [A,B,C] and B selected at 1, the new list [B,C] gives a
   * selection of [0].
   */
  @SuppressWarnings("unchecked")
  private ArrayList<Integer> generateUpdatedSelectionIndexes(List<Integer> oldSelectedIndexes,
      List<ThumbItem> oldThumbItems, List<ThumbItem> newThumbItems) {
    ArrayList<Integer> newSelectedIndexes = new ArrayList<Integer>();
    for (int selectedThumbIndex : oldSelectedIndexes) {
      ThumbItem oldThumb = oldThumbItems.get(selectedThumbIndex);
      for (int newThumbIndex = 0; newThumbIndex < newThumbItems.size(); newThumbIndex++) {
        ThumbItem newThumb = newThumbItems.get(newThumbIndex);
        if (newThumb.getRecord().getDtFile().getResourceID()
            .equals(oldThumb.getRecord().getDtFile().getResourceID())) {
          newSelectedIndexes.add(newThumbIndex);
          break;
        }
      }
    }
    return newSelectedIndexes;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBundle("templateData", templateData);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    // notify that the thumbnails view is resuming
    DTMessageManager.dispatchEvent(MessageChannel.UI_EVENT, EventType.THUMBNAILS_RESUME, null, this,
        callerId, false);
  }

  @Override
  public void onDestroy() {
    // The dialogs are dismissed before the fragment goes away so that they do not outlive its
    // window.
    if (mRenameDialog != null) {
      mRenameDialog.dismiss();
    }
    if (mDeleteDialog != null) {
      mDeleteDialog.dismiss();
    }
    super.onDestroy();
    // notify that the thumbnails view is now shutting down
    DTMessageManager.dispatchEvent(MessageChannel.UI_EVENT, EventType.THUMBNAILS_SHUTDOWN, null,
        this, callerId, false);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void receiveTemplateData(Bundle bundle) {
    // Bundles addressed to another caller ID are ignored entirely.
    if (Helper.checkViewCallerId(bundle, callerId)) {
      // A single bitmap reply updates one cell by resource ID and leaves templateData and the
      // selection untouched.
      if (bundle.containsKey("param.thumbnail.bitmap")) {
        Bitmap bitmap = bundle.getParcelable("param.thumbnail.bitmap");
        String resourceId = bundle.getString("param.thumbnail.resource.id");
        ((ThumbnailsAdapter) adapter).bitmapReady(resourceId, bitmap);
      } else if (adapter != null) {
        // The old list is read before putAll overwrites the same key with the new one.
        ArrayList<ThumbItem> newThumbItems =
            (ArrayList<ThumbItem>) bundle.getSerializable("param.thumbnail.items");
        ArrayList<ThumbItem> oldThumbItems =
            (ArrayList<ThumbItem>) templateData.getSerializable("param.thumbnail.items");
        ArrayList<Integer> oldSelectedIndexes = adapter.getSelectedIndexes();
        // The selection is remapped only when something is selected and both lists exist;
        // otherwise the adapter keeps its indexes as they are.
        if (oldSelectedIndexes.size() > 0 && newThumbItems != null && oldThumbItems != null) {
          adapter.replaceSelectedIndexes(generateUpdatedSelectionIndexes(oldSelectedIndexes,
              oldThumbItems, newThumbItems));
        }
        ((ThumbnailsAdapter) adapter).setThumbItems(newThumbItems);
        // The bundle is merged rather than replacing templateData, so keys it lacks, such as the
        // tab index, survive.
        templateData.putAll(bundle);
        // A pending rename is reopened once the new list contains its resource. The visibility
        // flag prevents a second dialog while one is showing.
        if (isRenamePopupTriggered && renameResourceId != null && newThumbItems != null
            && !isRenamePopupVisible) {
          for (ThumbItem thumbItem : newThumbItems) {
            if (thumbItem.getRecord().getDtFile().getResourceID().equals(renameResourceId)) {
              mRenameDialog = setupRenameResource(thumbItem.getRecord().getDtFile());
              mRenameDialog.show();
              break;
            }
          }
        }
        // The records to delete are gathered in the order of the new list, keeping only IDs that
        // are still present.
        if (deletePopupTriggered && deleteResourcesList != null && newThumbItems != null && !deletePopupVisible) {
          List<CacheRecord> deletableResourceRecords = new ArrayList<CacheRecord>();
          for (ThumbItem thumbItem : newThumbItems) {
            for (String recordId : deleteResourcesList) {
              if (thumbItem.getRecord().getDtFile().getResourceID().equals(recordId)) {
                deletableResourceRecords.add(thumbItem.getRecord());
                break;
              }
            }
          }
          mDeleteDialog = setupDeleteResource(deletableResourceRecords, false);
          mDeleteDialog.show();
        }
      }
      // The UI is refreshed only while the fragment is visible; the merged data waits in
      // templateData otherwise.
      if (fragmentVisible) {
        setUiTemplateValues();
      }
    }

  }

  /**
   * Rebinds the stored items to the adapter and refreshes the grid and the close button. A stored
   * login error is shown as a toast once and then removed, so it does not repeat.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected void setUiTemplateValues() {
    ArrayList<ThumbItem> oldThumbItems =
        (ArrayList<ThumbItem>) templateData.getSerializable("param.thumbnail.items");
    if (oldThumbItems != null) {
      ((ThumbnailsAdapter) adapter).setThumbItems(oldThumbItems);
    }
    adapter.notifyDataSetChanged();
    multiChoiceListener.configureCloseButton();
    String toastMessage = templateData.getString("param.login.error.message");
    if (toastMessage != null) {
      DTApplication.getInstance().showToast(toastMessage);
      templateData.remove("param.login.error.message");
    }
  }

  @Override
  public void handleOnItemCheckedStateChanged(int position, boolean state) {
    super.handleOnItemCheckedStateChanged(position, state);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The filter name passed to selectFile is BROWSE for the Dumptruck tab and FAVORITES for any
    // other tab.
    FilterValue value = templateData.getInt("param.main.screen.tab.index") == MainActivity.TAB_INDEX_DUMPTRUCK ? FilterValue.BROWSE
        : FilterValue.FAVORITES;
    selectFile(adapter.getItem(position).getRecord().getDtFile(),
        value.name());
  }

  @Override
  protected void performNavigation(Event<?> event) {
    // not applicable in this mode
  }

  @Override
  public boolean handleMultiChoiceAction(int menuItemId) {
    boolean handled = false;
    switch (menuItemId) {
    case R.id.menu_favorite:
      // isFavorite becomes true when at least one selected file is not yet a favorite, so the
      // action marks all of them. For example, 2 favorites out of 3 selected gives 2 < 3, which
      // marks all three. When every selected file is already a favorite, the action clears them.
      boolean isFavorite = false;
      int favoriteFilesNumber = 0;
      ArrayList<DtFile> favoriteFileList = new ArrayList<DtFile>();
      List<ThumbItem> thumbItems = adapter.getSelectedItems();
      for (ThumbItem record : thumbItems) {
        favoriteFileList.add(record.getRecord().getDtFile());
        if (record.getRecord().getFileInfo().isFavorite()) {
          favoriteFilesNumber++;
        }
      }
      if (favoriteFilesNumber < adapter.getSelectedItemsCount()) {
        isFavorite = true;
      }
      Bundle bundle = new Bundle();
      bundle.putByteArray("param.favorite.records", Helper.serializeToByteArray(favoriteFileList));
      bundle.putBoolean("param.is.favorite", isFavorite);
      DTMessageManager.dispatchDataEvent(EventType.THUMBNAILS_FAVORITE_ACTION,
          bundle, this);
      handled = true;
      break;
    case R.id.menu_rename:
      thumbItems = adapter.getSelectedItems();
      // Rename acts on the first selected item only.
      mRenameDialog = setupRenameResource(thumbItems.get(0).getRecord().getDtFile());
      mRenameDialog.show();
      handled = true;
      break;
    case R.id.menu_delete:
      thumbItems = adapter.getSelectedItems();
      mDeleteDialog = setupDeleteResource(toCacheRecords(thumbItems), false);
      mDeleteDialog.show();
      handled = true;
      break;
    default:
      break;
    }
    return handled;
  }

  private List<CacheRecord> toCacheRecords(List<ThumbItem> thumbItems) {
    List<CacheRecord> records = new ArrayList<CacheRecord>();
    for (ThumbItem item : thumbItems) {
      records.add(item.getRecord());
    }
    return records;
  }

  @Override
  protected CacheRecord getShareRecord() {
    CacheRecord record = null;
    if (adapter.getSelectedItemsCount() > 0) {
      ThumbItem thumbItem = adapter.getSelectedItems().get(0);
      record = thumbItem.getRecord();
    }

    return record;
  }

  @Override
  protected boolean hasCurrentSelectionOnlyFavorites() {
    boolean isFavorite = true;
    for (ThumbItem record : adapter.getSelectedItems()) {
      if (!record.getRecord().getFileInfo().isFavorite()) {
        isFavorite = false;
        break;
      }
    }
    return isFavorite;
  }

  @Override
  protected boolean hasCurrentSelectionAFolder() {
    return false;
  }
}
