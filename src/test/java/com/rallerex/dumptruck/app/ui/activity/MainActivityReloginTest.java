/*
 * Checks that a 401 from the server while Main opens a folder sends the user back to Login. The
 * test logs in and waits for the Docs row. It then makes the session's password wrong and tapping
 * the row, so the listing request is the one that goes out with the bad credentials.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.GlobalVariables;
import com.rallerex.dumptruck.app.core.network.HttpClientFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityReloginTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The password no longer holds on the server; opening a folder is answered 401 and shows Login. */
    @Test
    public void folderListingAnswered401ShowsLogin() throws Exception {
        String user = AppHost.signUp("secret1");
        Files.createDirectories(AppHost.folder(user).resolve("Docs"));
        Activity main = AppHost.logIn(user, "secret1");
        ListView list = main.findViewById(R.id.browse_list);
        View[] docs = new View[1];
        // The one-element array lets the lambda hand out the row it found while waiting for it to
        // be shown.
        AppHost.idleUntil(() -> (docs[0] = PickerSteps.row(list, "Docs")) != null);

        GlobalVariables.PASSWORD = "changed"; // the session's password no longer matches the server's
        // The client is rebuilt after the change so the following listing request goes out with
        // the changed password.
        HttpClientFactory.init();
        int position = list.getPositionForView(docs[0]);
        // The click needs the row's list position and item id, which are read from the row found
        // above.
        list.performItemClick(docs[0], position, list.getItemIdAtPosition(position));

        Activity next = AppHost.next(main);
        assertTrue(AppHost.screen(next), next instanceof LoginActivity);
    }
}
