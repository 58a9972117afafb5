/*
 * Exercises the upload folder chooser that share intents from other apps resolve to. A single
 * ACTION_SEND file is uploaded into the folder the user opens and picks. Two files from
 * ACTION_SEND_MULTIPLE go to the folder the chooser opens in. A share carrying only text still
 * opens the chooser. Files to share are written to the external storage directory and passed as
 * file URIs.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChooseUploadFolderActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /**
     * Another app shares one file (ACTION_SEND): the user opens a folder and chooses it; then
     * two files (ACTION_SEND_MULTIPLE), chosen where the chooser opens; they are uploaded there.
     */
    @Test
    public void sharedFilesAreUploadedToTheChosenFolder() throws Exception {
        String user = AppHost.signUp("secret1");
        // The docs folder is created in the user's server folder before login, so the chooser can
        // list it.
        Files.createDirectories(AppHost.folder(user).resolve("docs"));
        AppHost.logIn(user, "secret1");
        Uri one = file("one.txt");

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, one);
        // The share intent is resolved to its target activity the way Android would choose it, and
        // that activity is started.
        ChooseUploadFolderActivity chooser = AppHost.start(AppHost.resolve(send));
        PickerSteps.chooseFolder(chooser, "docs");
        // After a folder is chosen, the chooser starts MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve("docs/one.txt")));

        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file("two.txt"), file("three.txt"))));
        ChooseUploadFolderActivity second = AppHost.start(AppHost.resolve(sendMultiple));
        // The second chooser opens inside docs, the folder chosen before, which the visible
        // back-to-parent row shows.
        AppHost.idleUntil(() -> second.findViewById(R.id.ll_back_to_parent).isShown());
        second.findViewById(R.id.btn_choose).performClick();
        // Both files of the multiple share must reach docs.
        AppHost.idleUntil(() -> Files.exists(AppHost.folder(user).resolve("docs/two.txt"))
                && Files.exists(AppHost.folder(user).resolve("docs/three.txt")));
    }

    /** A share that carries text and no file opens the chooser, with nothing to upload. */
    @Test
    public void shareWithoutAFileOpensTheChooser() {
        AppHost.logIn(AppHost.signUp("secret1"), "secret1");
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a note");
        ChooseUploadFolderActivity chooser = AppHost.start(AppHost.resolve(send));
        // The choose button shows even though there is no file to upload.
        assertTrue(chooser.findViewById(R.id.btn_choose).isShown());
    }

    /**
     * Writes 2000 zero bytes to the named file in external storage and returns its file URI.
     */
    private static Uri file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), new byte[2000]);
        return Uri.fromFile(file);
    }
}
