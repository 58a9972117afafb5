/*
 * Checks, in a landscape tablet configuration, that the "empty" details fragment sits beside the
 * browse list and shows whether a file is selected. The test logs in a user whose folder holds one
 * file and waits for that fragment to resume. It then taps the file, starts the details activity
 * itself and waits for it to show the file's name. Finally it presses Back on the main screen and
 * waits for the "nothing selected" text to return.
 */
package com.rallerex.dumptruck.app.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.OpenFilesHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.ui.activity.FileDetailsViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EmptyDetailsFragmentTest {

    /**
     * On a tablet in landscape the list has the empty details pane beside it; once a file
     * is selected, FileDetailsViewerActivity's empty pane shows its name, and after Back the
     * pane shows that nothing is selected.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void emptyDetailsPaneShowsSelectedName() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A tablet: no phone radio
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        String user = AppHost.userWith("notes.txt", "hello world");
        Activity main = AppHost.logIn(user, "secret1");
        ListView list = OpenFilesHost.browseList(main, 1);
        // The fragment is looked up by tag on every poll because it may not be added yet when the
        // list already shows. Its view is read only after the fragment has resumed.
        AppHost.idleUntil(() -> main.getFragmentManager().findFragmentByTag("empty") != null
                && main.getFragmentManager().findFragmentByTag("empty").isResumed());
        View empty = main.getFragmentManager().findFragmentByTag("empty").getView();
        OpenFilesHost.check(empty.isShown() && list.isShown(), main);
        assertEquals(app.getString(R.string.nothing_selected),
                ((TextView) empty.findViewById(R.id.selection_text)).getText().toString());

        OpenFilesHost.tap(list, "notes.txt");
        // Robolectric records started activities instead of launching them, so the intent from the
        // tap is taken here and the details activity is started directly on the next line.
        AppHost.nextIntent(main);
        Activity details = AppHost.start(new Intent(app, FileDetailsViewerActivity.class));
        TextView name = details.findViewById(R.id.selection_text);
        AppHost.idleUntil(() -> name.getText().toString().equals("notes.txt"));

        // Back: nothing is selected, and the pane says so again
        main.onBackPressed();
        // After Back, selection_text is looked up again through the activity rather than through
        // the fragment view read before the tap.
        AppHost.idleUntil(() -> main.findViewById(R.id.selection_text) != null
                && main.findViewById(R.id.selection_text).isShown());
        TextView label = main.findViewById(R.id.selection_text);
        AppHost.idleUntil(() -> label.getText().toString().equals(app.getString(R.string.nothing_selected)), 5000);
    }
}
