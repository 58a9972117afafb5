/*
 * Checks that favorites can be reordered by dragging a row's grip and that the new order still
 * holds when the Favorites tab is opened again. Three files are marked in one action mode and
 * reorder mode is turned on from the menu. touch then sends a down, two moves and an up to the
 * reorder list, with an idle after each event.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.logInWith;
import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.names;
import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.openFavorites;
import static com.rallerex.dumptruck.app.ui.fragments.FavoritesFragmentTest.selectAndTap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Reordering favorites by drag and drop (FavoritesFragment, DragAndDropListView, FavoritesController). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesReorderTest {

    static void touch(View view, int action, float x, float y) {
        // The event's down time and meta state are both 0; only the action and the coordinates
        // vary between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        AppHost.idleUntil(() -> true);
    }

    /** Drag the first favorite to the end; the order stays when the tab is opened again. */
    @Test
    public void reorderFavorites() throws Exception {
        MainActivity main = logInWith("a.txt", "bb.txt", "ccc.txt");
        BrowseFragment browse = (BrowseFragment) main.getFragmentManager().findFragmentByTag("dumptruck");
        selectAndTap(browse, main.findViewById(R.id.browse_list), R.id.menu_favorite, "a.txt", "bb.txt", "ccc.txt");
        FavoritesFragment favorites = openFavorites(main);
        AppHost.idleUntil(() -> names(favorites.adapter).size() == 3);
        List<String> before = names(favorites.adapter);

        shadowOf(main).clickMenuItem(R.id.menu_drag_to_reorder);
        ListView reorder = main.findViewById(R.id.favorites_reorder_list);
        // Waits for three laid-out children, since the grip's and the row's positions are read
        // from them.
        AppHost.idleUntil(() -> reorder.isShown() && reorder.getChildCount() == 3);
        View row = reorder.getChildAt(0);
        View grip = row.findViewById(R.id.dragIcon);
        // The touch point is the grip's horizontal middle and the first row's vertical middle.
        float x = grip.getLeft() + grip.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(reorder, MotionEvent.ACTION_DOWN, x, y);
        // The drag moves down one row height, then two, and is released there, so the first row
        // lands in the third slot. With before as [x, y, z], the expected list is [y, z, x].
        touch(reorder, MotionEvent.ACTION_MOVE, x, y + row.getHeight());
        touch(reorder, MotionEvent.ACTION_MOVE, x, y + 2 * row.getHeight());
        touch(reorder, MotionEvent.ACTION_UP, x, y + 2 * row.getHeight());
        List<String> after = Arrays.asList(before.get(1), before.get(2), before.get(0));
        AppHost.idleUntil(() -> names(favorites.adapter).equals(after));

        // done: the reorder mode ends
        main.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        AppHost.idleUntil(() -> main.findViewById(R.id.favorites_select_list).isShown());
        // The order is checked again on the fragment found after leaving the tab and opening it
        // again.
        main.getActionBar().selectTab(main.getActionBar().getTabAt(MainActivity.TAB_INDEX_DUMPTRUCK));
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("dumptruck").isVisible());
        FavoritesFragment reopened = openFavorites(main);
        AppHost.idleUntil(() -> names(reopened.adapter).size() == 3);
        assertEquals(after, names(reopened.adapter));
    }
}
