/*
 * Checks that WebdavOperations.moveAFile, run against the stub WebDAV server for a new user,
 * replaces a target file that already exists and returns true. The user, the global credentials
 * and the server URL are all set before the move is called.
 */
package com.rallerex.dumptruck.app.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.core.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class WebdavOperationsTest {

    /** A move onto an existing file (overwrite on, the server answers 204) replaces it and reports success. */
    @Test
    public void moveOntoExistingFile() throws Exception {
        // The user's server folder starts with both files, so the move's target already exists.
        String user = AppHost.userWith("new.txt", "new", "old.txt", "old");
        GlobalVariables.initUserData(user, "secret1", AppHost.stubs().davUrl(user), "");
        assertTrue(WebdavOperations.moveAFile("new.txt", "old.txt"));
        // Reading the target's bytes from the user's folder shows that it now holds the moved
        // file's content, "new".
        assertEquals("new", new String(Files.readAllBytes(AppHost.folder(user).resolve("old.txt")), "UTF-8"));
    }
}
