package com.rallerex.dumptruck.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;

import com.rallerex.dumptruck.app.model.cache.CacheRecord;

import org.robolectric.RuntimeEnvironment;

import java.util.Base64;

/**
 * The phone's part for the open-file tests: apps that take a shared file, touches, the browse list
 * and the menus on the bars.
 */
public final class OpenFilesHost {

    /** A real 4x4 PNG. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4IScHRwzEcQCxYxBBO0tjggAAAABJRU5ErkJggg==");

    private OpenFilesHost() {
    }

    /** Installs an app that takes ACTION_SEND of any type. */
    public static ComponentName installShareTarget(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        // Another app's activity: exported, so that choosers may start it
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component).exported = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Main's browse list once it shows {@code count} rows. */
    public static ListView browseList(Activity main, int count) {
        ListView list = main.findViewById(R.id.browse_list);
        AppHost.idleUntil(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    /** Position of the row that shows this file. */
    public static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CacheRecord) list.getAdapter().getItem(i)).getDtFile().getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The app's record of a listed file, as the list holds it. */
    public static CacheRecord record(ListView list, String name) {
        return (CacheRecord) list.getAdapter().getItem(row(list, name));
    }

    /** Taps the row that shows this file. */
    public static void tap(ListView list, String name) {
        shadowOf(list).performItemClick(row(list, name));
    }

    /** A finger moving horizontally across the view by dx pixels. */
    public static void swipe(View view, int dx) {
        int x = view.getWidth() / 2 - dx / 2;
        int y = view.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    /** A finger held on the row of this file until the list takes it as a long press. */
    public static void longPress(ListView list, String name) {
        View row = list.getChildAt(row(list, name) - list.getFirstVisiblePosition());
        int x = row.getLeft() + row.getWidth() / 2;
        int y = row.getTop() + row.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppHost.idleUntil(() -> list.getCheckedItemCount() == 1);
        t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Picks the app with this package in the submenu of a share item, as a person does after
     * tapping the item.
     */
    public static void shareWith(Menu menu, String packageName) {
        menu.performIdentifierAction(R.id.menu_share, 0);
        SubMenu apps = menu.findItem(R.id.menu_share).getSubMenu();
        CharSequence label = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_SEND).setType("*/*").setPackage(packageName), 0)
                .loadLabel(RuntimeEnvironment.getApplication().getPackageManager());
        for (int i = 0; i < apps.size(); i++) {
            if (apps.getItem(i).getTitle().toString().equals(label.toString())) {
                apps.performIdentifierAction(apps.getItem(i).getItemId(), 0);
                return;
            }
        }
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < apps.size(); i++) {
            offered.append(apps.getItem(i).getTitle()).append(';');
        }
        throw new AssertionError(label + " not offered: " + offered);
    }

    /**
     * The menu that a shown bar of the screen presents (the action bar, or the action mode's bar,
     * items in its overflow included), found by an item that only it has; waits until it is shown.
     */
    public static Menu barMenu(Activity screen, int itemId) {
        Menu[] found = new Menu[1];
        AppHost.idleUntil(() -> (found[0] = barMenu(screen.getWindow().getDecorView(), itemId)) != null);
        return found[0];
    }

    private static Menu barMenu(View view, int itemId) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof ActionMenuView && ((ActionMenuView) view).getMenu().findItem(itemId) != null) {
            return ((ActionMenuView) view).getMenu();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = barMenu(((ViewGroup) view).getChildAt(i), itemId);
                if (menu != null) {
                    return menu;
                }
            }
        }
        return null;
    }

    /** A short tap in the middle of the view. */
    public static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void check(boolean condition, Activity screen) {
        assertTrue(AppHost.screen(screen), condition);
    }
}
