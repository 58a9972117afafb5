package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;

import java.util.ArrayList;
import java.util.List;

/** Reads and works the Dump Truck tab of MainActivity as a person would. */
public final class BrowseScreen {

    private BrowseScreen() {
    }

    /** Logs in and waits for the list of the root folder with this many rows. */
    public static Activity logIn(String user, int rows) {
        Activity main = AppHost.logIn(user, "secret1");
        AppHost.idleUntil(() -> names(main).size() == rows);
        return main;
    }

    public static ListView list(Activity main) {
        return (ListView) main.findViewById(R.id.browse_list);
    }

    /** The rows of the shown browse list as "name | description". */
    public static List<String> rows(Activity main) {
        List<String> rows = new ArrayList<>();
        ListView list = list(main);
        if (list == null || !list.isShown() || list.getAdapter() == null) {
            return rows;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_name)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tv_desc)).getText());
        }
        return rows;
    }

    public static List<String> names(Activity main) {
        List<String> names = new ArrayList<>();
        for (String row : rows(main)) {
            names.add(row.substring(0, row.indexOf(" | ")));
        }
        return names;
    }

    /** Taps the row with this name. */
    public static void tap(Activity main, String name) {
        ListView list = list(main);
        int position = names(main).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Long-press selection: checks the row with this name, which starts the list's action mode. */
    public static void check(Activity main, String name) {
        list(main).setItemChecked(names(main).indexOf(name), true);
        AppHost.idleUntil(() -> true);
    }

    /**
     * Picks a shown item of the action bar's menu or of the action mode's menu (on the bar or in
     * its overflow) and returns that menu.
     */
    public static Menu pick(Activity main, int itemId) {
        Menu menu = OpenFilesHost.barMenu(main, itemId);
        assertTrue(AppHost.screen(main), menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        AppHost.idleUntil(() -> true);
        return menu;
    }
}
