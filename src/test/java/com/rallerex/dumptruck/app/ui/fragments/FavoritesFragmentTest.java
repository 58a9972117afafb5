/*
 * Drives favorites on the main screen: files are marked from the browse list's action mode and
 * from an open file's menu, shown in the Favorites tab, then unmarked there. The static helpers
 * are shared with other tests in this package. logInWith builds a user whose server folder holds
 * the named files, names reads file names out of a list or grid adapter, selectAndTap checks rows
 * and runs an action-mode item, and cached finds a file's record in CacheManager. The last part
 * checks that reading the listing of a folder whose name is a prefix of another folder's name
 * leaves that other folder's favorite in the cache.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.AbsListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.commons.FileInfo;
import com.rallerex.dumptruck.app.mediator.controllers.ThumbnailsController.ThumbItem;
import com.rallerex.dumptruck.app.model.cache.CacheManager;
import com.rallerex.dumptruck.app.model.cache.CacheRecord;
import com.rallerex.dumptruck.app.ui.activity.MainActivity;
import com.rallerex.dumptruck.app.util.commonadapter.MultiSelectBaseAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    /** Logs a new user in with these files in the WebDAV folder; returns the main screen. */
    static MainActivity logInWith(String... names) throws Exception {
        // Builds the name/content pairs that userWith takes. Each .png gets a 40 by 30 image and
        // any other name gets its own name as content, so ("a.png", "b.txt") becomes [a.png, image
        // bytes, b.txt, "b.txt"].
        Object[] files = new Object[2 * names.length];
        for (int i = 0; i < names.length; i++) {
            files[2 * i] = names[i];
            files[2 * i + 1] = names[i].endsWith(".png") ? png(40, 30) : names[i];
        }
        MainActivity main = AppHost.logIn(AppHost.userWith(files), "secret1");
        BrowseFragment browse = (BrowseFragment) main.getFragmentManager().findFragmentByTag("dumptruck");
        // The wait compares the adapter's count with the number of names, which matches only while
        // each file is at the root or alone in its own folder. For example, "Photo/d.txt" and
        // "Photos/c.png" show as the rows Photo and Photos, giving four rows for four names.
        AppHost.idleUntil(() -> browse.adapter != null && browse.adapter.getCount() == names.length);
        return main;
    }

    static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank image. The check at 269 compares a second encoding with the downloaded
        // file, so equal sizes must give equal bytes.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Names shown by a list fragment, in order. */
    static List<String> names(MultiSelectBaseAdapter<?> adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // List adapters hold CacheRecords and the thumbnail grid holds ThumbItems; any other
            // item type fails the cast.
            CacheRecord record = item instanceof CacheRecord ? (CacheRecord) item
                    : ((ThumbItem) item).getRecord();
            names.add(record.getDtFile().getName());
        }
        return names;
    }

    /** Long-presses the rows with these names (the action mode) and taps an action. */
    static void selectAndTap(ItemsFragment<?> fragment, AbsListView list, int action, String... rows) {
        for (String name : rows) {
            // Checking rows by position starts the fragment's action mode; indexOf gives -1 for a
            // name not in the adapter.
            list.setItemChecked(names(fragment.adapter).indexOf(name), true);
        }
        // The action mode's menu item is polled for, since it may not exist right after the
        // checks.
        AppHost.idleUntil(() -> fragment.multiChoiceListener.getMenuItemById(action) != null);
        MenuItem item = fragment.multiChoiceListener.getMenuItemById(action);
        try {
            // what a tap on the action mode's item does
            item.getClass().getMethod("invoke").invoke(item);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked so the helper needs no throws clause.
            throw new IllegalStateException(e);
        }
        AppHost.idleUntil(() -> true);
    }

    static FavoritesFragment openFavorites(MainActivity main) {
        main.getActionBar().selectTab(main.getActionBar().getTabAt(MainActivity.TAB_INDEX_FAVORITES));
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("favorites") != null);
        return (FavoritesFragment) main.getFragmentManager().findFragmentByTag("favorites");
    }

    static CacheRecord cached(String name) {
        // Scans a copy of the cache's records. It returns null when no record has this name, which
        // the waits at 262 and 284 test for before reading the record.
        for (CacheRecord record : new ArrayList<>(CacheManager.getInstance().getCacheRecords())) {
            if (record.getDtFile().getName().equals(name)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Mark from the list's action mode and the details pane, see them in Favorites, unmark
     * there; a favorite keeps its record when another folder's listing is read.
     */
    @Test
    public void markListAndUnmarkFavorites() throws Exception {
        MainActivity main = logInWith("a.png", "b.txt", "Photo/d.txt", "Photos/c.png");
        BrowseFragment browse = (BrowseFragment) main.getFragmentManager().findFragmentByTag("dumptruck");
        // Marks a.png from the list's action mode without ever opening it.
        selectAndTap(browse, main.findViewById(R.id.browse_list), R.id.menu_favorite, "a.png");

        // b.txt from its details pane
        AbsListView list = main.findViewById(R.id.browse_list);
        // A click at b.txt's position opens it; the test waits for the downloadProgress fragment
        // before using the open file's menu.
        list.performItemClick(null, names(browse.adapter).indexOf("b.txt"), 0);
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("downloadProgress") != null
                && main.getFragmentManager().findFragmentByTag("downloadProgress").isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_favorite);
        AppHost.idleUntil(() -> cached("b.txt") != null && cached("b.txt").getFileInfo().isFavorite());
        main.onBackPressed();

        FavoritesFragment favorites = openFavorites(main);
        // Two favorites are expected: a.png from the action mode and b.txt from the open file's
        // menu.
        AppHost.idleUntil(() -> names(favorites.adapter).size() == 2);
        // a.png was never opened: it comes down by itself
        AppHost.idleUntil(() -> cached("a.png").getFileInfo().getDownloadStatus() == FileInfo.DownloadStatus.COMPLETE);
        // The cached copy of a.png must equal the bytes put on the server.
        assertArrayEquals(png(40, 30), Files.readAllBytes(Paths.get(cached("a.png").getFileInfo().getCacheFilePath())));

        // Unmarking from the Favorites tab's own action mode removes a.png from its list.
        selectAndTap(favorites, main.findViewById(R.id.favorites_select_list), R.id.remove_favorite, "a.png");
        AppHost.idleUntil(() -> names(favorites.adapter).size() == 1);
        assertEquals("[b.txt]", names(favorites.adapter).toString());

        // c.png in "Photos" stays a favorite when "Photo", a prefix of its folder's name, is opened
        main.getActionBar().selectTab(main.getActionBar().getTabAt(MainActivity.TAB_INDEX_DUMPTRUCK));
        AppHost.idleUntil(() -> BrowseScreen.names(main).contains("Photos"));
        BrowseScreen.tap(main, "Photos");
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(List.of("c.png")));
        BrowseScreen.tap(main, "c.png");
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("imageViewer") != null
                && main.getFragmentManager().findFragmentByTag("imageViewer").isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_favorite);
        AppHost.idleUntil(() -> cached("c.png") != null && cached("c.png").getFileInfo().isFavorite()
                && cached("c.png").getFileInfo().getDownloadStatus() == FileInfo.DownloadStatus.COMPLETE);
        // Two Backs: the first closes the image viewer, the second leaves Photos for the root
        // folder.
        main.onBackPressed();
        main.onBackPressed();
        AppHost.idleUntil(() -> BrowseScreen.names(main).contains("Photo"));
        BrowseScreen.tap(main, "Photo");
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(List.of("d.txt")));
        // Waits one second of wall-clock time after Photo's listing shows, so the cache has time
        // to change before the check on the next lines.
        long end = System.currentTimeMillis() + 1000;
        AppHost.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(cached("c.png") != null && cached("c.png").getFileInfo().isFavorite());
    }
}
