package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;
import com.rallerex.dumptruck.app.core.GlobalVariables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** A right user name and password lead from Login to Main, and the next start logs in by itself. */
    @Test
    public void logInReachesMain() {
        String user = AppHost.signUp("secret1");
        Activity main = AppHost.logIn(user, "secret1");
        assertTrue(AppHost.screen(main), main instanceof MainActivity);

        main.finish();
        AppHost.newProcess(); // a new process knows only what was stored
        Activity next = AppHost.next(AppHost.launch());
        assertTrue(AppHost.screen(next), next instanceof MainActivity);
        assertEquals(user, GlobalVariables.USERNAME);
    }

    /** A wrong password keeps the Login screen and shows invalid_credentials. */
    @Test
    public void wrongPasswordShowsInvalidCredentials() {
        assertFalse(logInShows("wrong1", R.string.invalid_credentials).isFinishing());
    }

    /** A settings answer without content (200, "{}") keeps the Login screen and shows unknown_error. */
    @Test
    public void emptySettingsAnswerShowsAnError() {
        Activity login;
        System.setProperty("stub.settings", "{}");
        try {
            login = logInShows("secret1", R.string.unknown_error);
        } finally {
            System.clearProperty("stub.settings");
        }
        assertFalse(login.isFinishing());
    }

    /** Logs a new account ("secret1") in on the Login screen with this password and waits for this message. */
    private static Activity logInShows(String password, int message) {
        String user = AppHost.signUp("secret1");
        Activity login = AppHost.next(AppHost.launch());
        ((EditText) login.findViewById(R.id.userName)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        String expected = login.getString(message);
        AppHost.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        return login;
    }

    /** The login button is off while either field is empty (or blank). */
    @Test
    public void loginButtonOffWhileAFieldIsEmpty() {
        Activity login = AppHost.next(AppHost.launch());
        EditText userName = login.findViewById(R.id.userName);
        EditText password = login.findViewById(R.id.password);
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());
        userName.setText("someone@mail.example");
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());
        password.setText("secret1");
        assertTrue(login.findViewById(R.id.login_btn).isEnabled());
        userName.setText("  ");
        assertFalse(login.findViewById(R.id.login_btn).isEnabled());
    }
}
