package com.rallerex.dumptruck.app.ui.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.util.commonadapter.MultiSelectBaseAdapter;

/**
 * Simple implementation of AbsListView.MultiChoiceModeListener that just includes selecting counter in the
 * ActionBar and provides LifeCycle methods to for each fragment.
 */
public class SimpleMultiChoiceListener implements AbsListView.MultiChoiceModeListener {

    private Context context;
    private MultiSelectBaseAdapter<?> adapter;
    private MultiChoiceActionListener listener;
    private int menuResourceId;
    private boolean closeButtonConfigured = false;
    private ActionMode actionMode;
    private Menu menu;

    public SimpleMultiChoiceListener(Context context, MultiSelectBaseAdapter<?> adapter,
                                     MultiChoiceActionListener listener, int menuResourceId) {
        this.context = context;
        this.adapter = adapter;
        this.listener = listener;
        this.menuResourceId = menuResourceId;
        configureCloseButton();
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode actionMode, int position, long id, boolean checked) {
        configureCloseButton();
        adapter.selectItem(position, checked);
        actionMode.setTitle(context.getResources().getString(R.string.action_bar_selection_count,
                adapter.getSelectedItemsCount()));
        this.actionMode = actionMode;
        listener.handleOnItemCheckedStateChanged(position, checked);
    }

    public void configureCloseButton() {
        if (!closeButtonConfigured) {
            int closeButtonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
            if (closeButtonId != 0) {
                View closeButtonView = ((Activity) context).findViewById(closeButtonId);
                if (closeButtonView != null) {
                    // Removing the "X" close button
                    LinearLayout closeButtonLL = (LinearLayout) closeButtonView;
                    View closeButtonContainer = closeButtonLL.getChildAt(1);
                    if (closeButtonContainer != null) {
                        closeButtonLL.removeView(closeButtonContainer);
                        closeButtonConfigured = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(menuResourceId, menu);
        this.actionMode = actionMode;
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        actionMode.setTitle(context.getResources().getString(R.string.action_bar_selection_count,
                adapter.getSelectedItemsCount()));
        listener.handleOnPrepareSelectionMenu();
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        if (listener.handleMultiChoiceAction(menuItem.getItemId())) {
            // Action picked, so close the CAB
            actionMode.finish();
            this.actionMode = null;
            this.menu = null;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        adapter.clearSelection(true);
    }

    public void closeActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public MenuItem getMenuItemById(int id) {
        return menu == null ? null : menu.findItem(id);
    }

    public interface MultiChoiceActionListener {

        /**
         * Is called when the user selects or unselects and item on the list.
         *
         * @param position
         * @param checked
         */
        public void handleOnItemCheckedStateChanged(int position, boolean checked);

        /**
         * Is called every time the selection is open, usually to prepare the menu options.
         */
        public void handleOnPrepareSelectionMenu();

        /**
         * Is called when any option in the selection menu is tapped.
         *
         * @param itemId
         * @return true if the menu item is handle, false otherwise.
         */
        public boolean handleMultiChoiceAction(int itemId);

    }
}
