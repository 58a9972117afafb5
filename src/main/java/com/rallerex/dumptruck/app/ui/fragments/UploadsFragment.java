/*
 * Lists current and past uploads in one ListView by stacking adapters in a MergeAdapter: a header,
 * a no-current placeholder, the current uploads, a history header, a no-history placeholder, and
 * the history. setUiTemplateValues reads both lists from templateData and enables each placeholder
 * only when its list is empty. It also shows a one-time storage toast, switches to the empty
 * screen when flagged, and updates the Clear item. The static helpers send upload requests and
 * history cleanup as data events.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.components.Constants;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.mediator.controllers.UploadsListController.UploadFileModel;
import com.rallerex.dumptruck.app.model.adapter.HistoryUploadFileCustomAdapter;
import com.rallerex.dumptruck.app.model.adapter.MergeAdapter;
import com.rallerex.dumptruck.app.model.adapter.MergeAdapter.SingleViewAdapter;
import com.rallerex.dumptruck.app.model.adapter.UploadFileCustomAdapter;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.BaseActivity.ShowListVSThumb;

import java.util.ArrayList;
import java.util.HashMap;

@MessageReceiverFilter(FilterValue.UPLOADS)
public class UploadsFragment extends BaseFragment {

  public UploadFileCustomAdapter currentUploadAdapter;
  public HistoryUploadFileCustomAdapter historyUploadAdapter;
  private SingleViewAdapter noCurrentUploadsAdapter;
  private SingleViewAdapter noHistoryUploadsAdapter;
  public MergeAdapter mergeAdapter;

  public ListView uploadsListView;
  public LinearLayout emptyScreen;
  private View view;
  private MenuItem clearItemMenu;

  @Override
  public void onAttach(Activity activity) {
    // Set before super.onAttach so that the activity asks this fragment for menu items.
    setHasOptionsMenu(true);
    super.onAttach(activity);
  }

  @Override
  protected void initializeMixPanelVars(BaseActivity b) {
    super.initializeMixPanelVars(b);
    RegisterFragmentWithMixPanel = true;
    MixPanelStringIdentifier = "uploads";
    lvt = ShowListVSThumb.Neither;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    // Replace any active action mode with an empty one
    getActivity().startActionMode(Constants.EMPTY_ACTION_MODE);
    super.onResume();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    view = inflater.inflate(R.layout.uploads_list, container, false);
    setupViews();
    return view;
  }

  /**
   * The order of the addAdapter calls fixes the order of rows in the list. Both placeholders are
   * added now and shown or hidden later through setEnabled. Must run after view is inflated,
   * because it looks up the empty screen and the list inside it.
   */
  private void setupViews() {
    mergeAdapter = new MergeAdapter();
    View currentsHeader = View.inflate(getActivity(), R.layout.header_uploads, null);
    TextView currentHeadingText = (TextView) currentsHeader.findViewById(R.id.current_heading);
    currentHeadingText.setText(getString(R.string.uploadStatus_current).toUpperCase());
    mergeAdapter.addAdapter(MergeAdapter.createAdapter(2, currentsHeader));

    View noCurrentsHeader =
        View.inflate(getActivity(), R.layout.no_currents_or_history_header, null);
    TextView tv = (TextView) noCurrentsHeader.findViewById(R.id.no_currents_or_history_tv);
    tv.setText(getString(R.string.no_current_uploads_text));
    noCurrentUploadsAdapter = MergeAdapter.createAdapter(3, noCurrentsHeader);
    mergeAdapter.addAdapter(noCurrentUploadsAdapter);

    currentUploadAdapter = new UploadFileCustomAdapter(getActivity());
    mergeAdapter.addAdapter(currentUploadAdapter);

    View historyHeader = View.inflate(getActivity(), R.layout.header_uploads, null);
    TextView historyUploadsText = (TextView) historyHeader.findViewById(R.id.current_heading);
    historyUploadsText.setText(getString(R.string.uploadStatus_history).toUpperCase());
    mergeAdapter.addAdapter(MergeAdapter.createAdapter(4, historyHeader));

    View noHistoryHeader =
        View.inflate(getActivity(), R.layout.no_currents_or_history_header, null);
    tv = (TextView) noHistoryHeader.findViewById(R.id.no_currents_or_history_tv);
    tv.setText(getString(R.string.no_history_uploads_text));
    noHistoryUploadsAdapter = MergeAdapter.createAdapter(5, noHistoryHeader);
    mergeAdapter.addAdapter(noHistoryUploadsAdapter);

    historyUploadAdapter = new HistoryUploadFileCustomAdapter(getActivity());
    mergeAdapter.addAdapter(historyUploadAdapter);

    emptyScreen = (LinearLayout) view.findViewById(R.id.uploads_empty);
    uploadsListView = (ListView) view.findViewById(R.id.uploads_list_view);
    uploadsListView.setAdapter(mergeAdapter);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void setUiTemplateValues() {
    ArrayList<HashMap<String, String>> historyList;
    // A missing list is replaced by an empty one and stored back, so later reads get the same
    // instance instead of null.
    historyList = (ArrayList<HashMap<String, String>>) templateData.getSerializable("history_list");
    if (historyList == null) {
      historyList = new ArrayList<HashMap<String, String>>();
      templateData.putSerializable("history_list", historyList);
    }
    historyUploadAdapter.setItemList(historyList);
    // The placeholder row is enabled only when there is no history to show.
    noHistoryUploadsAdapter.setEnabled(historyList.size() == 0);

    ArrayList<UploadFileModel> currentUploads;
    currentUploads =
        (ArrayList<UploadFileModel>) templateData.getSerializable("uploads_list");
    if (currentUploads == null) {
      currentUploads = new ArrayList<UploadFileModel>();
      templateData.putSerializable("uploads_list", currentUploads);
    }
    currentUploadAdapter.setItemList(currentUploads);
    noCurrentUploadsAdapter.setEnabled(currentUploads.size() == 0);

    boolean showInsufficientStorage =
        templateData.getBoolean("insufficient_storage");
    // The storage warning is shown once and the flag is then reset, so later refreshes do not
    // repeat it.
    if (showInsufficientStorage) {
      Toast.makeText(getActivity(), getResources().getString(R.string.storage_limit_reached),
          Toast.LENGTH_LONG).show();
      templateData.putBoolean("insufficient_storage", false);
    }

    // The empty screen is switched only when the injected flag is set, and the flag is then
    // cleared. Any other refresh leaves the current visibility alone.
    boolean injected = templateData.getBoolean("param.uploads.injected");
    if (injected) {
      templateData.putBoolean("param.uploads.injected", false);
      boolean empty = currentUploads.size() <= 0 && historyList.size() <= 0;
      if (empty) {
        toggleEmptyScreen(true);
      } else {
        toggleEmptyScreen(false);
      }
    }

    // clearItemMenu stays null until onPrepareOptionsMenu has run; after that the item shows only
    // while history has entries.
    if (clearItemMenu != null) {
      clearItemMenu.setVisible(historyUploadAdapter == null || historyUploadAdapter.isEmpty() ? false : true);
    }
  }

  private void toggleEmptyScreen(boolean empty) {
    if (emptyScreen != null) {
      emptyScreen.setVisibility(empty ? View.VISIBLE : View.GONE);
      uploadsListView.setVisibility(!empty ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Wraps one path in a list so that single and multiple uploads travel as the same event.
   */
  public static void startUploadFile(String filePicked, String basePath) {
    ArrayList<String> filesPicked = new ArrayList<String>();
    filesPicked.add(filePicked);
    startUploadFileList(filesPicked, basePath);
  }

  /**
   * The file list and the base path travel in one bundle under fixed keys with the
   * UPLOAD_FILE_LIST event.
   */
  public static void startUploadFileList(ArrayList<String> filesPicked, String basePath) {
    Bundle data = new Bundle();
    data.putStringArrayList("param.upload.file.list", filesPicked);
    data.putString("param.upload.base.path", basePath);

    DTMessageManager.dispatchDataEvent(EventType.UPLOAD_FILE_LIST, data);
  }

  private static void clearHistoryList() {
    DTMessageManager.dispatchDataEvent(EventType.UPLOAD_HISTORY_LIST_CLEANUP);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // menu_clear_list is dereferenced without a check, so it must exist in the menu.
    clearItemMenu = menu.findItem(R.id.menu_clear_list);
    clearItemMenu.setVisible(historyUploadAdapter == null || historyUploadAdapter.isEmpty() ? false : true);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    // Only the clear item is handled here; any other item returns false so that other handlers
    // receive it.
    switch (item.getItemId()) {
    case R.id.menu_clear_list:
      clearHistoryList();
      handled = true;
      break;
    default:
      break;
    }
    return handled;
  }

  @Override
  protected void performNavigation(Event<?> event) {
    // not applicable in this mode
  }
}
