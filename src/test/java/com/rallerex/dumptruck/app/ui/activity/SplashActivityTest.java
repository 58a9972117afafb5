package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rallerex.dumptruck.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** Job 1: with nothing stored, the launcher's splash screen leads to the Login screen. */
    @Test
    public void startWithoutCredentialsShowsLogin() {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        Activity next = AppHost.next(splash);
        assertTrue(AppHost.screen(next), next instanceof LoginActivity);
    }
}
