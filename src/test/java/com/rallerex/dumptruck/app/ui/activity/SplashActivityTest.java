package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.dispatch.LoginSignupUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** With nothing stored, the launcher's splash screen leads to the Login screen. */
    @Test
    public void startWithoutCredentialsShowsLogin() {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        Activity next = AppHost.next(splash);
        assertTrue(AppHost.screen(next), next instanceof LoginActivity);
    }

    /** Credentials stored by an earlier session log in by themselves and lead to Main. */
    @Test
    public void startWithStoredCredentialsShowsMain() {
        String user = AppHost.signUp("secret1");
        LoginSignupUtils.saveCredentials(user, "secret1", "", "");
        Activity next = AppHost.next(AppHost.launch());
        assertTrue(AppHost.screen(next), next instanceof MainActivity);
    }

    /** Stored credentials that the server refuses lead to Login, filled with them. */
    @Test
    public void startWithRefusedCredentialsShowsLoginFilledIn() {
        String user = AppHost.signUp("secret1");
        LoginSignupUtils.saveCredentials(user, "changed", "", "");
        Activity next = AppHost.next(AppHost.launch());
        assertTrue(AppHost.screen(next), next instanceof LoginActivity);
        assertEquals(user, ((EditText) next.findViewById(R.id.userName)).getText().toString());
        assertEquals("changed", ((EditText) next.findViewById(R.id.password)).getText().toString());
    }
}
