/*
 * Tests the action bar search on Main against an account with files at several depths. First a
 * folder deleted on the server after the listing is opened, so the no-result view shows an error,
 * and back returns to the list. Then a search for report must list both matching files from
 * different folders. A search with no hits must bring back the no-result view with its "No results
 * found" text, which shows the view recovers from its error state.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.fragments.BrowseScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivitySearchTest {

    /**
     * The search view lists the hits of the whole account; no hit shows the no-result view,
     * also after that view showed an error.
     */
    @Test
    public void searchesAccount() throws Exception {
        String user = AppHost.userWith("Docs/a.txt", new byte[2048], "Docs/Old/report1.txt", new byte[3],
                "report2.txt", new byte[3], "Gone/b.txt", new byte[1]);
        // The three top rows are Docs, report2.txt and Gone.
        Activity main = BrowseScreen.logIn(user, 3);
        Files.delete(AppHost.folder(user).resolve("Gone/b.txt"));
        Files.delete(AppHost.folder(user).resolve("Gone"));
        // Gone is no longer on the server, so opening it fails and shows the no-result view with
        // an error.
        BrowseScreen.tap(main, "Gone");
        AppHost.idleUntil(() -> main.findViewById(R.id.no_search_result_view).isShown());
        main.onBackPressed();
        AppHost.idleUntil(() -> BrowseScreen.names(main).contains("Docs"));

        search(main, "report");
        // report1.txt lies two folders down, in Docs/Old, so its hit shows the search covers the
        // whole account and not only the open folder.
        AppHost.idleUntil(() -> BrowseScreen.names(main).equals(Arrays.asList("report1.txt", "report2.txt")));

        search(main, "nothing");
        AppHost.idleUntil(() -> main.findViewById(R.id.no_search_result_view).isShown());
        assertTrue(AppHost.screen(main), AppHost.screen(main).contains("No results found"));
    }

    /** Opens the action bar's search view, types the pattern and submits it. */
    private static void search(Activity main, String pattern) {
        Menu menu = OpenFilesHost.barMenu(main, R.id.menu_search);
        MenuItem item = menu.findItem(R.id.menu_search);
        assertTrue(item.isVisible());
        // Expanding the item brings up its SearchView; setQuery with true submits the pattern as
        // pressing enter would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(pattern, true);
    }
}
