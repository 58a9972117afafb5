package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.rallerex.dumptruck.app.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** Job 2: a right user name and password lead from Login to Main. */
    @Test
    public void logInReachesMain() {
        String user = AppHost.signUp("secret1");
        Activity main = AppHost.logIn(user, "secret1");
        assertTrue(AppHost.screen(main), main instanceof MainActivity);
    }
}
