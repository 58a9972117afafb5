package com.rallerex.dumptruck.app.components;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Constants shared across the app.
 */
public final class Constants {

    /**
     * The platform's line separator.
     */
    public static final String LS = System.getProperty("line.separator");

    /**
     * Passed to startActionMode to end whatever action mode is active. Starting a mode first
     * finishes the current one, and since onCreateActionMode returns false no new mode is shown.
     */
    public static final ActionMode.Callback EMPTY_ACTION_MODE = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    private Constants() {
    }
}
