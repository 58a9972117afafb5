/*
 * Runs the main tabbed screen with three tabs (browse, uploads, favorites), placing a list
 * fragment and a details fragment into two holder layouts and choosing which holders are visible
 * from the tab, the device mode and whether a file is selected. Selection and search state live in
 * the templateData bundle, are copied into fields by setUiTemplateValues, and feed updateScreen,
 * which picks a MainScreenLayout. setScreenLayout then sets holder visibility, reconfigures the
 * action bar and swaps fragments by tag through attachFragment. Menu items are recomputed in
 * onPrepareOptionsMenu from the layout and tab, user actions go out as DTMessageManager events,
 * and events handled in performNavigation update the fields and the screen. Tab index, new-folder
 * dialog state, thumbnail tab and the tablet list flag are kept in saved instance state across
 * recreation.
 */
package com.rallerex.dumptruck.app.ui.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.core.DTApplication;
import com.rallerex.dumptruck.app.core.event.Event;
import com.rallerex.dumptruck.app.core.event.EventType;
import com.rallerex.dumptruck.app.core.event.FilterValue;
import com.rallerex.dumptruck.app.core.event.MessageReceiverFilter;
import com.rallerex.dumptruck.app.core.messaging.DTMessageManager;
import com.rallerex.dumptruck.app.ui.BaseActivity;
import com.rallerex.dumptruck.app.ui.fragments.BrowseFragment;
import com.rallerex.dumptruck.app.ui.fragments.DownloadProgressFragment;
import com.rallerex.dumptruck.app.ui.fragments.EmptyDetailsFragment;
import com.rallerex.dumptruck.app.ui.fragments.FavoritesFragment;
import com.rallerex.dumptruck.app.ui.fragments.ImageViewerFragment;
import com.rallerex.dumptruck.app.ui.fragments.MetadataFragment;
import com.rallerex.dumptruck.app.ui.fragments.ThumbnailsFragment;
import com.rallerex.dumptruck.app.ui.fragments.UploadsFragment;
import com.rallerex.dumptruck.app.util.DTLog;
import com.rallerex.dumptruck.app.util.Helper;
import com.rallerex.dumptruck.app.util.OnFinishListener;
import com.rallerex.dumptruck.app.util.UiUtil;
import com.rallerex.dumptruck.app.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the search query listener and the action-bar tab listener, so the menu search view
 * and the tab bar both call back into this activity directly.
 */
@MessageReceiverFilter(FilterValue.MAIN)
public class MainActivity extends DtActivity implements SearchView.OnQueryTextListener, ActionBar.TabListener {

    /**
     * templateData key, true while a thumbnails fragment stands in for the current tab's list;
     * showThumbnailsFragment sets it, and list view, back, home and a tab change clear it.
     */
    public static final String PARAM_IS_THUMBNAILS_ACTIVE = "isThumbnailsActive";
    /**
     * Saved-state key for tabIndexThumbAttached, so a recreated activity still knows which tab the
     * thumbnails fragment was built for.
     */
    private static final String KEY_TAB_INDEX_THUMB_ATTACHED = "tabIndexThumbAttached";
    /**
     * Stored in templateData rather than directly in outState; it survives recreation because
     * templateData itself is saved as a nested bundle.
     */
    private static final String KEY_IS_UPLD_DIALOG_SHOWING = "isUpldDialogShowing";
    public static final String KEY_IS_NEW_FOLDER_TRIGGERED = "isNewFolderTriggered";
    public static final String KEY_NEW_FOLDER_NAME = "newFolderName";
    private static final String KEY_SHOW_LIST_IN_TABLET_LANDSCAPE = "showListInTabletLandscape";
    /**
     * Milliseconds, since it is passed to Handler.postDelayed when the action bar is hidden over a
     * full-screen image.
     */
    private static final int HIDE_ACTIONBAR_DELAY = 1000;
    /**
     * The three tab indices match both the positions given to addTab and the order of the tab-root
     * constants in FragmentTag.
     */
    public static final int TAB_INDEX_DUMPTRUCK = 0;
    public static final int TAB_INDEX_UPLOADS = 1;
    public static final int TAB_INDEX_FAVORITES = 2;
    private static final int TITLE_MAX_WIDTH = 115;
    private static final int MINIMUM_RESOLUTION_TRIM_TITLE = 800;
    // tab asked for by selectTab while another activity was on top, selected on resume
    private static int tabToSelect = -1;
    /**
     * Name of the selected file from "param.browse.selected.file"; null means no selection, which
     * makes updateScreen pick the list layout on phones and getDetailsFragmentTag pick the empty
     * details fragment.
     */
    private String fileSelected;
    /**
     * Local path of the downloaded copy of the selected file, set by UPDATE_DOWNLOAD_STATUS and
     * parsed into the share intent's stream URI.
     */
    private String cachedSelectedFilePath;
    /**
     * Name of a FileInfo.DownloadStatus constant, or null; the share menu item is only shown when
     * it equals COMPLETE.
     */
    private String selectedFileDownloadStatus;
    /**
     * Search text read from templateData and put back into searchView by updateScreen after a
     * layout change.
     */
    private String currentSearchPattern;
    /**
     * Tag of the fragment most recently attached by attachFragment in any holder, not only the
     * details holder; switchDetailsFragment compares against it to skip reattaching.
     * detachDetailsFragment and onTabSelected reset it to null, and the favorite and delete menu
     * items read its name.
     */
    private FragmentTag detailsFragmentTag;
    /**
     * One of the TAB_INDEX values; onTabSelected changes it only when the chosen tab position
     * differs from it.
     */
    private int currentTabIndex;
    private ActionBar actionBar;
    /**
     * Folder open in the browse tab; when non-null there, configureActionBarLayout enables the up
     * button and uses it as the fallback title.
     */
    private String folderSelected;
    /**
     * Created in onCreate on the main thread and used only to post the delayed action-bar hide.
     */
    private Handler mHandler;
    /**
     * Desired action-bar visibility; showHideActionBar applies it and only acts when it differs
     * from the bar's current state.
     */
    private boolean mShowActionBar;
    /**
     * Null until the first setScreenLayout call, and animateToNewScreenLayout does nothing while
     * it is null.
     */
    private MainScreenLayout screenLayout;
    /**
     * Holder for details-side fragments, looked up in onCreate and again lazily in
     * animateToNewScreenLayout if still null.
     */
    private LinearLayout detailsFragment;
    private LinearLayout listFragment;
    /**
     * Filled in configureOptionsMenuItems only outside the DETAILS layout, so it can still be null
     * when updateScreen runs, which is why updateScreen checks it.
     */
    private SearchView searchView;
    /**
     * Tab for which the thumbnails fragment was last attached; defaults to 0, the browse tab. When
     * the current tab differs, showThumbnailsFragment recreates the fragment so its arguments
     * carry the new tab index.
     */
    private int tabIndexThumbAttached;
    /**
     * True from dialog creation until cancel or a valid OK; it is saved in outState, so
     * onPostCreate reopens the dialog after recreation.
     */
    private boolean isDialogNewFolderTriggered;
    /**
     * True only while a dialog instance is shown; it is not saved, so it reads false after
     * recreation and lets onPostCreate show a fresh dialog.
     */
    private boolean isDialogNewFolderVisible;
    /**
     * Text typed into the new-folder field, kept by the TextWatcher and saved in outState so a
     * rebuilt dialog starts with the same text.
     */
    private String newFolderName;
    /**
     * Tablet action-bar holder, hidden in the DETAILS layout and shown otherwise by
     * configureActionBarLayout.
     */
    private LinearLayout actionBarHolder;
    /**
     * Second holder whose visibility configureActionBarLayout sets from orientation, layout and
     * API level.
     */
    private LinearLayout actionBarSecondHolder;
    /**
     * Latest new-folder dialog; onDestroy dismisses it before the activity's window goes away.
     */
    private Dialog mNewFolderDialog;
    /**
     * Passed to the upload dialog; clearing the flag when the dialog finishes stops onPostCreate
     * from reopening it after recreation.
     */
    private OnFinishListener uploadDialogFinishListener = new OnFinishListener() {
        @Override
        public void onFinish() {
            templateData.putBoolean(KEY_IS_UPLD_DIALOG_SHOWING, false);
        }
    };
    private int actionBarHeight;
    // menu
    private Menu optionsMenu;
    // menu item visibilities
    private boolean menuItemUploadVisibility;
    private boolean menuSearchVisibility;
    private boolean menuFavoriteVisibility;
    private boolean menuShareVisibility;
    private boolean menuNewFolderVisibility;
    private boolean menuThumbnailViewVisibility;
    private boolean menuListViewVisibility;
    private boolean menuDragToReorderVisibility;
    private boolean menuDeleteVisibility;
    private boolean menuClearListVisibility;
    private boolean menuSettingsVisibility;
    // whether the list is shown next to the details in tablet landscape mode
    private boolean showListInTabletLandscape = true;

    /**
     * Each constant pairs a fragment-manager tag string, a fragment class, a tab position (-1 when
     * not a tab root) and the holder view id it is added to. attachFragment detaches every other
     * constant that shares the same holder id, so only one fragment per holder stays attached.
     * METADATA has no holder (-1).
     */
    public enum FragmentTag {
        FRAGMENT_TAG_DUMPTRUCK("dumptruck", BrowseFragment.class, TAB_INDEX_DUMPTRUCK, R.id.list_fragment),
        FRAGMENT_TAG_UPLOADS("uploads", UploadsFragment.class, TAB_INDEX_UPLOADS, R.id.list_fragment),
        FRAGMENT_TAG_FAVORITES("favorites", FavoritesFragment.class, TAB_INDEX_FAVORITES, R.id.list_fragment),
        FRAGMENT_TAG_IMAGE_VIEWER("imageViewer", ImageViewerFragment.class, -1, R.id.details_fragment),
        FRAGMENT_TAG_DOWNLOAD_PROGRESS("downloadProgress", DownloadProgressFragment.class, -1, R.id.details_fragment),
        FRAGMENT_TAG_EMPTY("empty", EmptyDetailsFragment.class, -1, R.id.details_fragment),
        FRAGMENT_TAG_METADATA("metadata", MetadataFragment.class, -1, -1),
        FRAGMENT_TAG_THUMBNAILS("thumbnails", ThumbnailsFragment.class, -1, R.id.list_fragment);
        private String name;
        private Class<? extends Fragment> fragmentClass;
        private int position;
        private int holderResourceId;

        FragmentTag(String name, Class<? extends Fragment> fragmentClass, int position, int holderResourceId) {
            this.name = name;
            this.fragmentClass = fragmentClass;
            this.position = position;
            this.holderResourceId = holderResourceId;
        }

        public String getName() {
            return name;
        }

        public Class<? extends Fragment> getFragmentClass() {
            return fragmentClass;
        }

        /**
         * Linear search over all constants by tag string, e.g. "favorites" gives
         * FRAGMENT_TAG_FAVORITES; an unknown string gives null. Callers pass the tab tags set in
         * addTabs, which are these same names.
         */
        public static FragmentTag getTagFromString(String fragmentTag) {
            for (FragmentTag tag : FragmentTag.values()) {
                if (tag.getName().equals(fragmentTag)) {
                    return tag;
                }
            }

            return null;
        }
    }

    /**
     * animateToNewScreenLayout shows only the list holder for LIST, only details for DETAILS and
     * DETAILS_METADATA, both for LIST_DETAILS, and neither for METADATA, which has no case there.
     */
    private enum MainScreenLayout {
        LIST, DETAILS,
        METADATA,
        LIST_DETAILS,
        DETAILS_METADATA;

    }// end-enum

    /**
     * Restores fields before addTabs so the tab that was current before recreation is the one
     * selected; with no saved state the tab index comes from the intent extra and defaults to the
     * browse tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        if (savedInstanceState != null) {
            // Replaces templateData with the saved copy before anything reads it; folder and
            // download status are taken from it right away.
            templateData = savedInstanceState.getBundle("templateData");
            // The same key string is used for the intent extra and for the tab index passed in the
            // thumbnails fragment's arguments.
            currentTabIndex = savedInstanceState.getInt("param.main.screen.tab.index", TAB_INDEX_DUMPTRUCK);
            isDialogNewFolderTriggered = savedInstanceState.getBoolean(KEY_IS_NEW_FOLDER_TRIGGERED, false);
            newFolderName = savedInstanceState.getString(KEY_NEW_FOLDER_NAME, null);
            tabIndexThumbAttached = savedInstanceState.getInt(KEY_TAB_INDEX_THUMB_ATTACHED);
            showListInTabletLandscape = savedInstanceState.getBoolean(KEY_SHOW_LIST_IN_TABLET_LANDSCAPE, true);
            folderSelected = templateData.getString("param.browse.selected.folder");
            selectedFileDownloadStatus = templateData.getString("param.browse.selected.download.status");
        } else {
            currentTabIndex = getIntent().getIntExtra("param.main.screen.tab.index", TAB_INDEX_DUMPTRUCK);
        }

        // Must run before any findViewById call below, otherwise the holders would not be found.
        setContentView(R.layout.main_activity_layout);

        // Init tabs
        actionBar = getActionBar();
        // Tab navigation must be on before addTabs adds tabs to the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        addTabs();

        actionBarHolder = (LinearLayout) findViewById(R.id.action_bar_holder);
        actionBarSecondHolder = (LinearLayout) findViewById(R.id.action_bar_holder_phone);

        ((ImageView) findViewById(android.R.id.home)).setPadding(6, 0, 20, 0);

        listFragment = (LinearLayout) findViewById(R.id.list_fragment);
        detailsFragment = (LinearLayout) findViewById(R.id.details_fragment);

        // performNavigation reacts to LOGIN_COMPLETE by asking for the file list and to an
        // "Authorization Required" LOGIN_ERROR by opening LoginActivity.
        dispatchUiEvent(EventType.LOGIN, null);
    }// end-onCreate

    /**
     * Adds the three tabs at their fixed indices, each tagged with its FragmentTag name so
     * onTabSelected can map the tab back through getTagFromString. Only the tab equal to
     * currentTabIndex is added as selected, and because onTabSelected ignores a position equal to
     * currentTabIndex, that initial selection does not reload the fragment.
     */
    public void addTabs() {
        ActionBar.Tab tab = actionBar.newTab().setIcon(R.drawable.actionbar_tab_my_dump_truck)
                .setText(R.string.app_name)
                .setTag(FragmentTag.FRAGMENT_TAG_DUMPTRUCK.getName())
                .setTabListener(this);
        actionBar.addTab(tab, TAB_INDEX_DUMPTRUCK, currentTabIndex == TAB_INDEX_DUMPTRUCK);

        tab = actionBar.newTab().setIcon(R.drawable.actionbar_tab_uploads)
                .setText(R.string.uploads)
                .setTag(FragmentTag.FRAGMENT_TAG_UPLOADS.getName())
                .setTabListener(this);
        actionBar.addTab(tab, TAB_INDEX_UPLOADS,
                TAB_INDEX_UPLOADS == currentTabIndex);

        tab = actionBar.newTab().setIcon(R.drawable.actionbar_tab_favorites)
                .setText(R.string.favorites)
                .setTag(FragmentTag.FRAGMENT_TAG_FAVORITES.getName())
                .setTabListener(this);
        actionBar.addTab(tab, TAB_INDEX_FAVORITES,
                TAB_INDEX_FAVORITES == currentTabIndex);

        // programatically select the tab
        actionBar.setSelectedNavigationItem(currentTabIndex);
    }

    /**
     * Runs after onCreate and state restore, reopening whichever dialogs were open when the
     * activity was recreated.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Are we showing dialog when activity comes back on screen
        boolean isUpldDialogShowing = templateData.getBoolean(KEY_IS_UPLD_DIALOG_SHOWING);
        // Flag written by showUploadDialog and cleared by uploadDialogFinishListener.
        if (isUpldDialogShowing) {
            showUploadDialog();
        }

        // "New Directory" create dialog
        if (isDialogNewFolderTriggered && !isDialogNewFolderVisible) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            mNewFolderDialog = setupCreateDirDialog(builder);
            mNewFolderDialog.show();
        }
    }

    /**
     * Applies a tab requested through selectTab, then resets it to -1 so the request is used only
     * once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (tabToSelect != -1) {
            actionBar.setSelectedNavigationItem(tabToSelect);
            tabToSelect = -1;
        }
    }

    /**
     * The triggered flag and typed name stay in saved state, so onPostCreate can build the dialog
     * again after this dismissal.
     */
    @Override
    protected void onDestroy() {
        if (mNewFolderDialog != null) {
            mNewFolderDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * isDialogNewFolderVisible is deliberately left out so it restarts as false.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("templateData", templateData);
        outState.putInt("param.main.screen.tab.index", currentTabIndex);
        outState.putBoolean(KEY_IS_NEW_FOLDER_TRIGGERED, isDialogNewFolderTriggered);
        outState.putString(KEY_NEW_FOLDER_NAME, newFolderName);
        outState.putInt(KEY_TAB_INDEX_THUMB_ATTACHED, tabIndexThumbAttached);
        outState.putBoolean(KEY_SHOW_LIST_IN_TABLET_LANDSCAPE, showListInTabletLandscape);
    }

    /**
     * For the home button, in DETAILS a tablet in landscape keeps the file and shows the list
     * beside it while a phone deselects the file. Outside DETAILS, browse thumbnails revert to the
     * list, and otherwise FOLDER_NAVIGATE_HOME goes to the browse filter. Returns true for home
     * and leaves other items to the superclass.
     */
    @Override
    public boolean onMenuItemSelected(int panelIndex, MenuItem itemSelected) {

        switch (itemSelected.getItemId()) {
            case android.R.id.home:
                if (screenLayout == MainScreenLayout.DETAILS) { // onHomeButtonPressed
                    if (Helper.isTabletInLandscapeMode()) {
                        showListInTabletLandscape = true;
                    } else {
                        deselectFile();
                    }
                    updateScreen();
                } else {
                    // check if thumbnails are shown for dump truck tab
                    if (templateData.getBoolean(PARAM_IS_THUMBNAILS_ACTIVE) && currentTabIndex == TAB_INDEX_DUMPTRUCK) {
                        // switch to regular dump truck tab view
                        templateData.putBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false);
                        attachMainFragment(FragmentTag.FRAGMENT_TAG_DUMPTRUCK, null, true);
                    } else {
                        // send home button to browse fragment to navigate
                        DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.BROWSE,
                                EventType.FOLDER_NAVIGATE_HOME, null);
                    }
                }
                break;
            default:
                return super.onMenuItemSelected(panelIndex, itemSelected);
        }

        return true;
    }

    /**
     * Keeps the menu so configureOptionsMenuItems, hideSearchView and the share item can reach it
     * later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_context_menu, menu);
        optionsMenu = menu;
        return true;
    }

    /**
     * Every invalidateOptionsMenu call in this class leads here, so menu visibility always
     * reflects the current layout, tab and download status.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        configureOptionsMenuItems();
        return true;
    }

    /**
     * Configure the menu item visibilities, called in onPrepareOptionsMenu
     */
    private void configureOptionsMenuItems() {
        // Null until onCreateOptionsMenu has run, and then nothing is configured.
        if (optionsMenu != null) {

            // Every pass starts with all items hidden, and the branches below turn on only what
            // the current state allows.
            menuItemUploadVisibility = false;
            menuSearchVisibility = false;
            menuFavoriteVisibility = false;
            menuShareVisibility = false;
            menuNewFolderVisibility = false;
            menuThumbnailViewVisibility = false;
            menuListViewVisibility = false;
            menuDragToReorderVisibility = false;
            menuDeleteVisibility = false;
            menuClearListVisibility = false;
            menuSettingsVisibility = false;

            // Comparing with the constant's name on the left also covers a null status, which
            // leaves share hidden.
            if (screenLayout == MainScreenLayout.DETAILS) {
                menuFavoriteVisibility = true;
                menuDeleteVisibility = true;
                menuSettingsVisibility = true;
                menuShareVisibility = FileInfo.DownloadStatus.COMPLETE.name().equals(selectedFileDownloadStatus);
            } else {

                // Outside DETAILS the search view is also fetched below, given this activity as
                // listener, and set to the saved pattern without submitting it.
                boolean isThumbnailsActive = templateData.getBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false);

                // Uses the action bar's selected index rather than currentTabIndex; an index
                // outside the three tabs leaves everything but the fields set above hidden.
                switch (actionBar.getSelectedNavigationIndex()) {
                    // dump truck
                    case TAB_INDEX_DUMPTRUCK:
                        menuItemUploadVisibility = true;
                        menuSearchVisibility = true;
                        menuNewFolderVisibility = true;
                        menuSettingsVisibility = true;
                        menuThumbnailViewVisibility = true;
                        // The thumbnail item stays visible, and while thumbnails are shown the
                        // list item appears too so the user can switch back.
                        if (isThumbnailsActive)
                            menuListViewVisibility = true;
                        // share only available once the selected file is downloaded
                        if (selectedFileDownloadStatus != null &&
                                selectedFileDownloadStatus.equals(FileInfo.DownloadStatus.COMPLETE.name())) {
                            menuShareVisibility = true;
                        }
                        break;
                    // uploads
                    case TAB_INDEX_UPLOADS:
                        menuSettingsVisibility = true;
                        menuItemUploadVisibility = true;
                        break;
                    // favorites
                    case TAB_INDEX_FAVORITES:
                        menuSettingsVisibility = true;
                        menuThumbnailViewVisibility = true;
                        menuDragToReorderVisibility = true;
                        if (isThumbnailsActive)
                            menuListViewVisibility = true;
                        // share only available once the selected file is downloaded
                        if (selectedFileDownloadStatus != null &&
                                selectedFileDownloadStatus.equals(FileInfo.DownloadStatus.COMPLETE.name())) {
                            menuShareVisibility = true;
                        }
                        break;
                }// end-switch

                // get a reference to the search view
                searchView = (SearchView) optionsMenu.findItem(R.id.menu_search).getActionView();
                // set the onQueryListener to this activity
                searchView.setOnQueryTextListener(this);
                // set the current search pattern if exists
                searchView.setQuery(templateData.getString("param.browse.search.pattern"), false);
            }

            // set the menu item visibilities
            optionsMenu.findItem(R.id.menu_item_upload).setVisible(menuItemUploadVisibility);
            // Each item's visibility comes from the flags worked out above, so items not enabled
            // for this state are hidden.
            optionsMenu.findItem(R.id.menu_search).setVisible(menuSearchVisibility);
            optionsMenu.findItem(R.id.menu_favorite).setVisible(menuFavoriteVisibility);
            optionsMenu.findItem(R.id.menu_share).setVisible(menuShareVisibility);
            optionsMenu.findItem(R.id.menu_new_folder).setVisible(menuNewFolderVisibility);
            optionsMenu.findItem(R.id.menu_thumbnail_view).setVisible(menuThumbnailViewVisibility);
            optionsMenu.findItem(R.id.menu_list_view).setVisible(menuListViewVisibility);
            optionsMenu.findItem(R.id.menu_drag_to_reorder).setVisible(menuDragToReorderVisibility);
            optionsMenu.findItem(R.id.menu_delete).setVisible(menuDeleteVisibility);
            optionsMenu.findItem(R.id.menu_clear_list).setVisible(menuClearListVisibility);
            optionsMenu.findItem(R.id.menu_settings).setVisible(menuSettingsVisibility);
        }
    }

    /**
     * Handles action-bar items; every handled branch returns true, and unknown items fall through
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // Sends the current detail fragment tag name with FAVORITE_ACTION_TRIGGERED and logs a
            // "File Management" event with count 1 to mMixPanel; JSON errors are ignored, so
            // tracking may lack fields.
            case R.id.menu_favorite:
                Log.v("mixpanel", "favorite menu button hit");

                // notify that an action bar option has been selected and pass the current detail fragment tag
                Bundle data = new Bundle();
                data.putString("param.current.detail.fragment", detailsFragmentTag.name);
                JSONObject obj = new JSONObject();
                try {
                    obj.put("action", "favorite");
                    obj.put("count", 1);
                } catch (JSONException e) {
                }
                mMixPanel.track("File Management", obj);
                DTMessageManager.dispatchUiEvent(EventType.FAVORITE_ACTION_TRIGGERED, data, this);
                result = true;
                break;

            // Collapses the search view first, then mirrors the favorite branch with FILE_DELETED
            // and a "delete" tracking action.
            case R.id.menu_delete:
                Log.v("mixpanel", "deleting");
                hideSearchView();
                Bundle delete_data = new Bundle();
                delete_data.putString("param.current.detail.fragment", detailsFragmentTag.name);
                JSONObject delobj = new JSONObject();
                try {
                    delobj.put("action", "delete");
                    delobj.put("count", 1);
                } catch (JSONException e) {
                }
                mMixPanel.track("File Management", delobj);
                DTMessageManager.dispatchUiEvent(EventType.FILE_DELETED, delete_data, this);
                result = true;
                break;

            // Puts a fresh share intent built from cachedSelectedFilePath into the item's
            // ShareActionProvider, then tracks a "Page View" with orientation and list or
            // thumbnail layout.
            case R.id.menu_share:
                MenuItem actionItem = optionsMenu.findItem(R.id.menu_share);
                ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
                actionProvider.setShareIntent(createShareIntent());

                JSONObject shareobj = new JSONObject();
                try {
                    shareobj.put("view", "share");
                    // Any value other than landscape is reported as portrait.
                    shareobj.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
                    // Layout label comes from PARAM_IS_THUMBNAILS_ACTIVE: thumbnail when true,
                    // list when false or absent.
                    shareobj.put("view layout", templateData.getBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false) ?
                            BaseActivity.ShowListVSThumb.thumbnail.getLabel() : BaseActivity.ShowListVSThumb.list.getLabel());
                } catch (JSONException e) {
                }
                mMixPanel.track("Page View", shareobj);

                result = true;
                break;

            // Shows the upload dialog only when the network is ready and external storage is
            // available, with a different toast for each failing check.
            case R.id.menu_item_upload:
                hideSearchView();
                if (DTApplication.isNetworkReady()) {
                    if (Helper.isExternalStorageAvailable()) {
                        showUploadDialog();
                    } else {
                        Toast.makeText(this, getString(R.string.usb_mass_storage_on), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_connect_to_server), Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // Builds a new dialog on each tap; keeping it in mNewFolderDialog lets onDestroy
            // dismiss it.
            case R.id.menu_new_folder:
                hideSearchView();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                mNewFolderDialog = setupCreateDirDialog(builder);
                mNewFolderDialog.show();
                result = true;
                break;

            // Tracks the layout change for favorites or browse, then showThumbnailsFragment, which
            // does nothing on the uploads tab.
            case R.id.menu_thumbnail_view:

                JSONObject properties = new JSONObject();
                try {
                    properties.put("layout", "thumbnail");
                    properties.put("view name", getMixPanelStringForCurrentTab());
                } catch (JSONException e) {
                    e.printStackTrace();  // if this fails, something is very wrong. investigate.
                }

                mMixPanel.track("Layout Change", properties);
                hideSearchView();

                showThumbnailsFragment();

                result = true;
                break;

            // Passes null args, so attachFragment reattaches the tab's existing list fragment
            // instead of recreating it, even though removeFirst is true.
            case R.id.menu_list_view:

                properties = new JSONObject();
                try {
                    properties.put("layout", "list");
                    properties.put("view name", getMixPanelStringForCurrentTab());

                } catch (JSONException e) {
                    e.printStackTrace();  // if this fails, something is very wrong. investigate.
                }

                mMixPanel.track("Layout Change", properties);

                hideSearchView();
                // set thumbnails inactive
                templateData.putBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false);
                // switch back to the tab's list fragment
                attachMainFragment(getFragmentTagForTabIndex(currentTabIndex), null, true);

                result = true;
                break;

            // Asks the favorites list to enter reorder mode with a "favorite_list_reorder" flag in
            // the data bundle.
            case R.id.menu_drag_to_reorder:

                Bundle favoritesDragData = new Bundle();
                favoritesDragData.putBoolean("favorite_list_reorder", true);
                DTMessageManager.dispatchDataEvent(EventType.FAVORITE_LIST_TRIGGER_REORDER, favoritesDragData);

                result = true;
                break;

            // Collapses search before leaving for SettingsActivity.
            case R.id.menu_settings:
                hideSearchView();
                final Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                result = true;
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Returns "favorites" only for the favorites tab; browse, uploads and any unmapped index all
     * report "dump truck".
     */
    private String getMixPanelStringForCurrentTab() {
        FragmentTag fragmentTag = getFragmentTagForTabIndex(currentTabIndex);

        if (fragmentTag == FragmentTag.FRAGMENT_TAG_FAVORITES) {
            return "favorites";
        } else {
            return "dump truck";
        }
    }

    /**
     * Creates the file share intent for the action provider
     * @return Intent
     */
    private Intent createShareIntent() {
        // ACTION_SEND with a single stream extra; the MIME type comes from the file extension,
        // with "application/octet-stream" passed as the fallback.
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // get file type
        String fileType = Util.getFileType(Helper.getFileExtension(cachedSelectedFilePath),
                "application/octet-stream");
        shareIntent.setType(fileType);
        // link local file
        final Uri uri = Uri.parse(cachedSelectedFilePath);
        // The cached path string is parsed as is, so its scheme decides how receiving apps open
        // it.
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        return shareIntent;
    }

    /**
     * Initializes the dialog box for creating a new folder
     */
    private Dialog setupCreateDirDialog(AlertDialog.Builder builder) {
        // Marks the dialog as open before building it, so saved state already shows it triggered
        // if the activity is recreated while it shows.
        isDialogNewFolderTriggered = true;
        isDialogNewFolderVisible = true;
        LayoutInflater factory = LayoutInflater.from(this);
        final View createDirView = factory.inflate(R.layout.createfolderoption, null);
        final EditText createDirEditText = (EditText) createDirView.findViewById(R.id.create_folder_name);
        createDirEditText.setHintTextColor(getResources().getColor(R.color.file_heading_sub));
        // Puts back text typed before a recreation.
        if (newFolderName != null) {
            createDirEditText.setText(newFolderName);
        }
        // Saves every edit into newFolderName so onSaveInstanceState always has the latest text.
        createDirEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newFolderName = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        builder.setTitle(getString(R.string.create_folder));
        builder.setView(createDirView);

        // AlertDialog buttons dismiss the dialog after their listener runs, so the real OK
        // handling is set on the button view in onShow; that keeps the dialog open when the name
        // is invalid.
        builder.setPositiveButton(getString(R.string.ok), // override onShow to be able to prevent dialog dismiss
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        // Cancel clears the pending state so the dialog is not reopened after recreation.
        builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                isDialogNewFolderTriggered = false;
                newFolderName = null;
                dialog.dismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // A touch outside cancels the dialog, which runs onCancel below and clears the saved
        // state.
        dialog.setCanceledOnTouchOutside(true);

        // Fires on every dismissal, including the one in onDestroy; it hides the keyboard and
        // clears only the visible flag, so the triggered flag and name survive recreation.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                toggleVirtualKB(createDirEditText, false);
                isDialogNewFolderVisible = false;
            }
        });
        // Back or an outside touch ends up here, dropping the pending dialog and its text.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                isDialogNewFolderTriggered = false;
                newFolderName = null;
            }
        });
        // The positive button only exists once the dialog is shown, so its handler is replaced
        // here after the keyboard is opened for the field.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                toggleVirtualKB(createDirEditText, true);
                Button buttonOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An invalid name leaves the dialog open; a valid one is trimmed, e.g. "
                        // Photos " becomes "Photos", and sent as CREATE_FOLDER.
                        String newResourceName = createDirEditText.getText().toString();
                        if (Util.isValidResourceName(MainActivity.this, newResourceName, true)) {
                            Bundle data = new Bundle();
                            data.putString("param.remote.operation.path", newResourceName.trim());
                            DTMessageManager.dispatchDataEvent(EventType.CREATE_FOLDER, data);
                            dialog.dismiss();
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("action", "create folder");
                                obj.put("count", 1);
                            } catch (JSONException e) {
                            }
                            mMixPanel.track("File Management", obj);
                            // Cleared after a successful create so neither recreation nor the next
                            // dialog brings back the old name.
                            isDialogNewFolderTriggered = false;
                            newFolderName = null;
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Shows the dialog, then marks it showing in templateData; uploadDialogFinishListener later
     * clears the mark.
     */
    private void showUploadDialog() {
        Dialog dialog = UiUtil.createUploadDialog(this, BrowseFragment.getUploadFolderPath(), uploadDialogFinishListener);
        dialog.show();
        templateData.putBoolean(KEY_IS_UPLD_DIALOG_SHOWING, true);
    }

    /**
     * Sends the query as BROWSE_SEARCH_FILES, tracks a search page view with the list layout label
     * and flushes tracking right away; returning true marks the submit as handled.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        DTLog.log("query text submit: " + s);
        Bundle data = new Bundle();
        data.putString("param.browse.search.pattern", s);
        DTMessageManager.dispatchDataEvent(EventType.BROWSE_SEARCH_FILES, data);

        //Add tracking for BI
        JSONObject properties = new JSONObject();
        try {
            properties.put("view", "search");
            properties.put("orientation", getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait");
            properties.put("view layout", BaseActivity.ShowListVSThumb.list.getLabel());
        } catch (JSONException e) {
            e.printStackTrace();  // if this fails, something is very wrong. investigate.
        }
        mMixPanel.track("Page View", properties);
        mMixPanel.flush();

        return true;
    }

    /**
     * Only logs; returning false leaves the search view's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        DTLog.log("query text changed: " + s);
        return false;
    }

    /**
     * Treats every event as carrying a Bundle; types not listed are passed to the superclass.
     */
    @Override
    protected void performNavigation(Event<?> genericEvent) {
        Event<Bundle> event = (Event<Bundle>) genericEvent;
        switch (genericEvent.getType()) {
            case APP_EXIT:
                finish();
                break;
            // Opens the file with another app from the given URI string and MIME type; when no app
            // accepts it, shows a toast instead of letting the exception escape.
            case OPEN_EXTERNAL_VIEWER:
                String type = event.getData().getString("param.file.view.type");
                String data = event.getData().getString("param.file.view.data");
                Intent fileViewIntent = new Intent(Intent.ACTION_VIEW);
                fileViewIntent.setDataAndType(Uri.parse(data), type);
                try {
                    startActivity(fileViewIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, DTApplication.getInstance().getString(R.string.no_applications_found),
                            Toast.LENGTH_LONG).show();
                    DTLog.d("", "", e);
                }
                break;
            // Picks the "folder exists" or "file exists" message from the boolean in the event
            // data.
            case RESOURCE_NAME_USED:
                boolean isRemoteResourceAFolder = event.getData().getBoolean("param.remote.resorce.is.folder");
                String errorMessage;
                if (isRemoteResourceAFolder) {
                    errorMessage = getString(R.string.folder_already_exists);
                } else {
                    errorMessage = getString(R.string.file_already_exists);
                }
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                break;
            // Only the exact message "Authorization Required" opens LoginActivity; other login
            // errors and a null bundle do nothing here.
            case LOGIN_ERROR:
                Bundle eventData = event.getData();
                if (eventData != null) {
                    if (eventData.getString("param.login.error.message").equals("Authorization Required")) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            // Once logged in, requests the file list.
            case LOGIN_COMPLETE:
                DTMessageManager.dispatchDataEvent(EventType.LIST_FILES);
                break;
            // In DETAILS a tap toggles the action bar; otherwise the list is hidden and the screen
            // recomputed. On a tablet in landscape this turns LIST_DETAILS into DETAILS, while
            // phones decide on fileSelected only.
            case FULL_SCREEN_IMAGE:
                if (screenLayout == MainScreenLayout.DETAILS) {
                    toggleActionBar();
                } else {
                    showListInTabletLandscape = false;
                    updateScreen();
                }
                break;
            // Stores path and status both in fields and in templateData, then refreshes the menu
            // so share visibility follows the new status.
            case UPDATE_DOWNLOAD_STATUS:
                Bundle swipeData = event.getData();
                cachedSelectedFilePath = swipeData.getString("param.browse.selected.cached.file.path");
                selectedFileDownloadStatus = swipeData.getString("param.browse.selected.download.status");
                // persist download status and cached file path
                templateData.putString("param.browse.selected.cached.file.path", cachedSelectedFilePath);
                templateData.putString("param.browse.selected.download.status", selectedFileDownloadStatus);
                // update the menu items
                invalidateOptionsMenu();
                break;
            default:
                super.performNavigation(genericEvent);
                break;
        }
    }

    /**
     * Hide the action bar after a delay if undergoing full screen mode
     */
    private void hideActionBarOnImageFullscreenDelayed() {
        // The condition is checked here and again when the runnable fires, because within the 1000
        // ms delay the user may leave the details layout or select a file that is not an image.
        if (screenLayout == MainScreenLayout.DETAILS && Helper.isImageViewable(fileSelected)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // check if we are in image viewer before fullscreening
                    if (screenLayout == MainScreenLayout.DETAILS && Helper.isImageViewable(fileSelected)) {
                        // toggle to hide the action bar
                        mShowActionBar = false;
                        showHideActionBar();
                    }
                }
            }, HIDE_ACTIONBAR_DELAY);
        }
    }

    /**
     * Order: DETAILS acts like home; LIST_DETAILS with a file drops the selection so details shows
     * the empty fragment; otherwise each tab handles back on its own. Browse and favorites first
     * leave thumbnails and then send BROWSE_BACK; only uploads uses the default back.
     */
    @Override
    public void onBackPressed() {
        if (screenLayout == MainScreenLayout.DETAILS) {
            if (Helper.isTabletInLandscapeMode()) {
                showListInTabletLandscape = true;
            } else {
                deselectFile();
            }
            updateScreen();
        } else if (screenLayout == MainScreenLayout.LIST_DETAILS && fileSelected != null) {
            deselectFile();
            initActionBar();
            updateScreen();
        } else {
            switch (currentTabIndex) {
                case TAB_INDEX_DUMPTRUCK:
                    // check if thumbnail view is active
                    if (templateData.getBoolean(PARAM_IS_THUMBNAILS_ACTIVE)) {
                        // switch to regular dump truck tab view
                        templateData.putBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false);
                        attachMainFragment(FragmentTag.FRAGMENT_TAG_DUMPTRUCK, null, true);
                    } else {
                        DTMessageManager.dispatchDataEvent(EventType.BROWSE_BACK);
                    }
                    break;
                case TAB_INDEX_UPLOADS:
                    super.onBackPressed();
                    break;
                case TAB_INDEX_FAVORITES:
                    // check if thumbnail view is active
                    if (templateData.getBoolean(PARAM_IS_THUMBNAILS_ACTIVE)) {
                        // switch to regular favorites tab view
                        templateData.putBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false);
                        attachMainFragment(FragmentTag.FRAGMENT_TAG_FAVORITES, null, true);
                    } else {
                        DTMessageManager.dispatchDataEvent(EventType.BROWSE_BACK);
                    }
                    break;
            }
        }
    }

    /**
     * Copies all selection and search keys from templateData into fields, resetting the action bar
     * first, then lays out the screen from them.
     */
    @Override
    protected void setUiTemplateValues() {
        initActionBar();
        fileSelected = templateData.getString("param.browse.selected.file");
        currentSearchPattern = templateData.getString("param.browse.search.pattern");
        folderSelected = templateData.getString("param.browse.selected.folder");
        cachedSelectedFilePath = templateData.getString("param.browse.selected.cached.file.path");
        selectedFileDownloadStatus = templateData.getString("param.browse.selected.download.status");
        updateScreen();
    }

    /**
     * Example: phone with a file on browse gives DETAILS; tablet in landscape with a file and the
     * list flag true gives LIST_DETAILS; uploads is always LIST. A null file forces the list flag
     * back to true, so a tablet never shows DETAILS without a selection.
     */
    private void updateScreen() {
        if (fileSelected == null) {
            showListInTabletLandscape = true;
        }
        if (currentTabIndex == TAB_INDEX_UPLOADS) {
            setScreenLayout(MainScreenLayout.LIST);
        } else if (Helper.isTabletInLandscapeMode()) {
            if (showListInTabletLandscape) {
                setScreenLayout(MainScreenLayout.LIST_DETAILS);
            } else {
                setScreenLayout(MainScreenLayout.DETAILS);
            }
        } else {
            if (fileSelected != null) {
                setScreenLayout(MainScreenLayout.DETAILS);
            } else {
                setScreenLayout(MainScreenLayout.LIST);
            }
        }
        // Collapses the search view, then puts the pattern back so the text is not lost after the
        // layout change.
        hideSearchView();
        if (searchView != null) {
            // restore the search string after orientation change
            searchView.setQuery(currentSearchPattern, false);
        }
    }

    /**
     * Collapse searchView
     */
    private void hideSearchView() {
        // Before the menu exists there is nothing to collapse.
        if (optionsMenu != null) {
            MenuItem searchMenuItem = optionsMenu.findItem(R.id.menu_search);
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
    }

    /**
     * Sets the list-mode look: tabs, title, app icon and normal background;
     * configureActionBarLayout overrides these for DETAILS.
     */
    private void initActionBar() {
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setLogo(R.drawable.app_icon);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_unselected_bg));
    }

    /**
     * Animates only when the layout really changes.
     */
    private void setScreenLayout(MainScreenLayout newScreenLayout) {
        setScreenLayout(newScreenLayout, false);
    }

    /**
     * Clears the fields and the matching templateData keys so setUiTemplateValues cannot restore
     * the old selection, then tells the browse side to clear its highlight.
     */
    private void deselectFile() {
        fileSelected = null;
        selectedFileDownloadStatus = null;
        cachedSelectedFilePath = null;
        // saved state variables
        templateData.putString("param.browse.selected.file", null);
        templateData.putString("param.browse.selected.download.status", null);
        templateData.putString("param.browse.selected.cached.file.path", null);
        // notify to deselect files in browse fragment
        DTMessageManager.dispatchDataEvent(EventType.DESELECT_FILE);
    }

    /**
     * Holder visibility changes only on a new layout or when forced, but the action bar is always
     * reconfigured. The details switch after it is a no-op when animateToNewScreenLayout already
     * attached the same tag, since switchDetailsFragment compares against detailsFragmentTag.
     */
    private void setScreenLayout(MainScreenLayout newScreenLayout, boolean forceAnimation) {
        if (newScreenLayout != screenLayout || forceAnimation) {
            screenLayout = newScreenLayout;
            animateToNewScreenLayout();
        }
        configureActionBarLayout();

        if (newScreenLayout == MainScreenLayout.DETAILS || newScreenLayout == MainScreenLayout.LIST_DETAILS
                || newScreenLayout == MainScreenLayout.DETAILS_METADATA) {
            switchDetailsFragment(getDetailsFragmentTag());
        }
    }

    /**
     * Sets holder visibility from screenLayout; if details are hidden, every details-holder
     * fragment is detached. It then schedules the delayed action-bar hide for image files.
     */
    private void animateToNewScreenLayout() {

        if (screenLayout != null) {

            if (detailsFragment == null)
                detailsFragment = (LinearLayout) findViewById(R.id.details_fragment);

            if (listFragment == null)
                listFragment = (LinearLayout) findViewById(R.id.list_fragment);

            boolean showList = false;
            boolean showDetails = false;
            switch (screenLayout) {
                case LIST:
                    showList = true;
                    break;
                case DETAILS:
                    showDetails = true;
                    break;
                case LIST_DETAILS:
                    showList = true;
                    showDetails = true;
                    break;
                case DETAILS_METADATA:
                    showDetails = true;
                    break;
            }

            listFragment.setVisibility(showList ? View.VISIBLE : View.GONE);
            detailsFragment.setVisibility(showDetails ? View.VISIBLE : View.GONE);

            if (showDetails) {
                switchDetailsFragment(getDetailsFragmentTag());
            } else {
                detachDetailsFragment();
            }

            hideActionBarOnImageFullscreenDelayed();

        }//end-if

    }

    /**
     * DETAILS switches to standard navigation with up enabled, the file's icon as logo and a black
     * background for download progress. Otherwise tabs come back with a title and the bar is
     * shown. Each branch refreshes the menu.
     */
    @SuppressWarnings("deprecation")
    private void configureActionBarLayout() {
        if (actionBar != null) {
            if (screenLayout == MainScreenLayout.DETAILS) { // Image View or Download Progress
                if (actionBarHolder != null) {
                    actionBarHolder.setVisibility(View.GONE);
                }
                if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                }
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // update icon if populated
                if (fileSelected != null) {
                    actionBar.setLogo(Util.getFileIcon(this, fileSelected));
                }
                if (detailsFragmentTag.name.equals(FragmentTag.FRAGMENT_TAG_DOWNLOAD_PROGRESS.name)) {
                    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_fullscreen_black));
                } else {
                    actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_full_screen_mode));
                }
                // refresh the optionMenu to allow share intent to attach
                invalidateOptionsMenu();
            } else { // List View
                if (actionBarHolder != null) {
                    actionBarHolder.setVisibility(View.VISIBLE);
                }
                if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                }
                actionBar.setDisplayShowTitleEnabled(true);

                if (currentTabIndex == TAB_INDEX_DUMPTRUCK && folderSelected != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                } else {
                    actionBar.setDisplayHomeAsUpEnabled(false);
                }

                CharSequence title;
                // Title priority: an existing non-empty title is kept, then the selected folder,
                // then the app name, e.g. an empty title with folder "Docs" shows "Docs".
                if (actionBar.getTitle() != null && !actionBar.getTitle().equals("")) {
                    title = actionBar.getTitle();
                } else if (folderSelected != null) {
                    title = folderSelected;
                } else {
                    title = getString(R.string.app_name);
                }

                setTitle(title);
                actionBar.setLogo(R.drawable.app_icon);
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_unselected_bg));
                // Leaving DETAILS always brings the action bar back, even if a full-screen image
                // had hidden it.
                mShowActionBar = true;
                showHideActionBar();
                // refresh optionMenu
                invalidateOptionsMenu();
            }

            // the second action bar holder is shown only outside landscape and outside the details screen
            if (actionBarSecondHolder != null) {
                // From JELLY_BEAN on, the second holder shows whenever not landscape and not
                // DETAILS; on older releases tablets never show it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (!Helper.isLandScape() && screenLayout != MainScreenLayout.DETAILS) {
                        actionBarSecondHolder.setVisibility(View.VISIBLE);
                    } else {
                        actionBarSecondHolder.setVisibility(View.GONE);
                    }
                } else {
                    if (!Helper.isTablet() && !Helper.isLandScape() && screenLayout != MainScreenLayout.DETAILS) {
                        actionBarSecondHolder.setVisibility(View.VISIBLE);
                    } else {
                        actionBarSecondHolder.setVisibility(View.GONE);
                    }//end-if
                }

            }

        }//end-if
    }

    /**
     * Toggles showing/hiding the ActionBar
     */
    private void toggleActionBar() {
        // Only acts in DETAILS and applies the flip immediately rather than waiting for the delay
        // used when the image first opens.
        if (screenLayout == MainScreenLayout.DETAILS) { // only dispatch if in image viewer
            mShowActionBar = !mShowActionBar;
            // hide image immediately without timer
            showHideActionBar();
        }
    }

    /**
     * Shows/hides the ActionBar based on mShowActionBar variable
     */
    private void showHideActionBar() {
        // The image viewer is told to show or hide its extra UI only when the bar's visibility
        // really changes, keeping the two in step.
        if (mShowActionBar) {
            if (!actionBar.isShowing()) {
                // dispatch the event
                DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.IMAGE_VIEWER,
                        EventType.SHOW_ADDITIONAL_UI, null);
                actionBar.show();
            }
        } else {
            if (actionBar.isShowing()) {
                // dispatch the event
                DTMessageManager.dispatchFilteredNavigationEvent(FilterValue.IMAGE_VIEWER,
                        EventType.HIDE_ADDITIONAL_UI, null);
                actionBar.hide();
            }
        }//end-if
    }

    /**
     * A -1 id means no mapping, and then the current title is left alone.
     */
    private void setActivityTitle(FragmentTag fragmentTag) {
        if (fragmentTag != null) {
            int titleStringId = getFragmentTitleForFragmentTag(fragmentTag);
            if (titleStringId != -1) {
                setTitle(titleStringId);
            }
        }
    }

    /**
     * Attaching only when the tag differs avoids rebuilding the same details fragment on each
     * layout pass.
     */
    private void switchDetailsFragment(FragmentTag fragmentTag) {
        if (detailsFragmentTag == null || !detailsFragmentTag.equals(fragmentTag)) {
            attachFragment(fragmentTag, null, true);
        }
    }

    /**
     * Detaches rather than removes, so the instances stay in the fragment manager under their tags
     * and attachFragment can attach them again without recreating them.
     */
    private void detachDetailsFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (FragmentTag tag : FragmentTag.values()) {
            if (tag.holderResourceId == R.id.details_fragment) {
                Fragment removeFragment = fm.findFragmentByTag(tag.getName());
                if (removeFragment != null) {
                    ft.detach(removeFragment);
                }
            }
        }
        ft.commit();
        detailsFragmentTag = null;
    }

    /**
     * A selected image file gives the image viewer, any other selected file the download progress
     * screen, and no selection the empty fragment.
     */
    private FragmentTag getDetailsFragmentTag() {
        return (fileSelected != null ?
                // change screen to either Image Viewer or Downloading screen
                (Helper.isImageViewable(fileSelected) ?
                        FragmentTag.FRAGMENT_TAG_IMAGE_VIEWER :
                        FragmentTag.FRAGMENT_TAG_DOWNLOAD_PROGRESS) :
                FragmentTag.FRAGMENT_TAG_EMPTY);
    }

    /**
     * Static so a caller without the activity instance can ask for a tab; the request is only
     * applied in the next onResume.
     */
    public static void selectTab(int index) {
        tabToSelect = index;
    }

    /**
     * Browse's root fragment leaves the title unchanged. Browse thumbnails with an open folder use
     * the folder name; any other tag gets its string from getFragmentTitleForFragmentTag.
     */
    private void attachMainFragment(FragmentTag fragmentTag, Bundle args, boolean removeFirst) {
        attachFragment(fragmentTag, args,removeFirst);
        if (fragmentTag != getFragmentTagForTabIndex(TAB_INDEX_DUMPTRUCK)) {
            // check if setting title to thumbnails fragment or favorites fragment
            if (fragmentTag == FragmentTag.FRAGMENT_TAG_THUMBNAILS && currentTabIndex != TAB_INDEX_FAVORITES
                    && folderSelected != null) {
                setTitle(folderSelected);
            } else {
                setActivityTitle(fragmentTag);
            }
        }
    }

    /**
     * Only browse and favorites have thumbnails. Example: built for tab 0 and now on tab 2, 0 != 2
     * so the fragment is removed and recreated with index 2; on the same tab the existing fragment
     * is reattached.
     */
    private void showThumbnailsFragment() {
        // thumbs only available for browse & favorites
        if (currentTabIndex == TAB_INDEX_DUMPTRUCK || currentTabIndex == TAB_INDEX_FAVORITES) {
            // instantiate and pass the tab index
            Bundle args = new Bundle();
            args.putInt("param.main.screen.tab.index", currentTabIndex);
            attachMainFragment(FragmentTag.FRAGMENT_TAG_THUMBNAILS, args, (tabIndexThumbAttached != currentTabIndex));
            tabIndexThumbAttached = currentTabIndex;
            // set thumbnails active
            templateData.putBoolean(PARAM_IS_THUMBNAILS_ACTIVE, true);
        }
    }

    /**
     * Ignores the already-current position, so the selection made while adding tabs does not
     * reload anything.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // check if coming from different tab selection
        if (currentTabIndex != tab.getPosition()) {
            // On a real change the file selection, the details tag and thumbnail mode are all
            // reset before the new tab's fragment loads.
            currentTabIndex = tab.getPosition();
            // deselect file
            deselectFile();
            // reset the details fragment holder var
            detailsFragmentTag = null;
            // reset thumbnail state
            templateData.putBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false);
            // An empty but non-null bundle makes attachFragment remove and recreate the tab
            // fragment instead of reattaching an old one.
            Bundle args = new Bundle();
            // load the tab's main fragment
            attachMainFragment(FragmentTag.getTagFromString((String) tab.getTag()), args, true);
            // update the main screen layout
            updateScreen();
        }
    }

    /**
     * With thumbnails active on browse or favorites they are shown again; otherwise the tab's
     * fragment is reattached, with null args so the existing instance is reused.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){
        // check if thumbnails are active
        boolean isThumbnailsActive = templateData.getBoolean(PARAM_IS_THUMBNAILS_ACTIVE, false);
        // show thumbnails again for browse or favorites, otherwise reattach the tab's fragment
        if (isThumbnailsActive && (tab.getPosition() == TAB_INDEX_DUMPTRUCK || tab.getPosition() == TAB_INDEX_FAVORITES)) {
            // Goes through the same check of tabIndexThumbAttached, so the thumbnails fragment is
            // reused when it was built for this tab.
            showThumbnailsFragment();
        } else {
            attachMainFragment(FragmentTag.getTagFromString((String) tab.getTag()), null, true);
        }

    }
    /**
     * Turns off the up button; configureActionBarLayout turns it back on for a browse folder.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Detaches other fragments that share this tag's holder, then reuses the tagged fragment or
     * creates one. Only the combination of non-null args, an existing fragment and removeFirst
     * forces recreation. If creation fails, the error is logged and the detaches are still
     * committed without adding anything.
     */
    private void attachFragment(FragmentTag fragmentTag, Bundle args, boolean removeFirst) {

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentByTag(fragmentTag.getName());
        FragmentTransaction ft = fm.beginTransaction();
        // detach other holder fragments (e.g. main fragments)
        for (FragmentTag tag : FragmentTag.values()) {
            if (tag.holderResourceId == fragmentTag.holderResourceId && tag != fragmentTag) {
                Fragment removeFragment = fm.findFragmentByTag(tag.getName());
                if (removeFragment != null) {
                    ft.detach(removeFragment);
                }
            }
        }
        // check for removing first
        if (args != null && fragment != null && removeFirst) {
            ft.remove(fragment);
            fragment = null;
        }
        if (fragment == null) {
            try {
                // Created by reflection, so each fragment class needs an accessible no-argument
                // constructor.
                fragment = fragmentTag.getFragmentClass().newInstance();
                fragment.setArguments(args);
                ft.add(fragmentTag.holderResourceId, fragment, fragmentTag.getName());
            } catch (InstantiationException e) {
                DTLog.e("", "", e);
            } catch (IllegalAccessException e) {
                DTLog.e("", "", e);
            }
        } else {
            ft.attach(fragment);
        }
        ft.commit();

        // Recorded for any holder, so after a list fragment attach this holds a list tag, not a
        // details one.
        detailsFragmentTag = fragmentTag;
    }

    /**
     * Maps a tab index to its root fragment tag, or null for any other index.
     */
    private FragmentTag getFragmentTagForTabIndex(int tabIndex) {
        FragmentTag fragmentTag;
        switch (tabIndex) {
            case TAB_INDEX_DUMPTRUCK:
                fragmentTag = FragmentTag.FRAGMENT_TAG_DUMPTRUCK;
                break;
            case TAB_INDEX_UPLOADS:
                fragmentTag = FragmentTag.FRAGMENT_TAG_UPLOADS;
                break;
            case TAB_INDEX_FAVORITES:
                fragmentTag = FragmentTag.FRAGMENT_TAG_FAVORITES;
                break;
            default:
                fragmentTag = null;
                break;
        }
        return fragmentTag;
    }

    /**
     * Thumbnails and image viewer take their title from the current tab: favorites shows
     * favorites, anything else shows the app name. The switch needs a non-null tag, which
     * setActivityTitle checks.
     */
    private int getFragmentTitleForFragmentTag(FragmentTag fragmentTag) {
        int titleId;
        switch (fragmentTag) {
            case FRAGMENT_TAG_DUMPTRUCK:
                titleId = R.string.app_name;
                break;
            case FRAGMENT_TAG_UPLOADS:
                titleId = R.string.uploads;
                break;
            case FRAGMENT_TAG_FAVORITES:
                titleId = R.string.favorites;
                break;
            case FRAGMENT_TAG_THUMBNAILS:
            case FRAGMENT_TAG_IMAGE_VIEWER:
                // check if favorites currently selected
                if (currentTabIndex == TAB_INDEX_FAVORITES) {
                    titleId = R.string.favorites;
                } else {
                    titleId = R.string.app_name;
                }
                break;
            default:
                titleId = -1;
                break;
        }

        return titleId;
    }
}// end-class
