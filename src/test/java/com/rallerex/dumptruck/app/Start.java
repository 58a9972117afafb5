package com.rallerex.dumptruck.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a phone would (README: the start command): the stub servers, then the manifest's
 * launcher activity, following the screens it opens until one stays, and prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        AppHost.stubs();
        Activity screen = AppHost.launch();
        while (true) {
            try {
                screen = AppHost.next(screen, 5000);
            } catch (AssertionError settled) {
                break;
            }
        }
        System.out.println("\n" + AppHost.screen(screen));
    }
}
