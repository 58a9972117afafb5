/*
 * Drives the sign-up screen under Robolectric with the taps a user makes. openCreateAccount
 * reaches it from the launcher's Login screen, fill types the five form fields, and each test
 * submits the form and checks where that leads. The success test follows sign-up through Get
 * Started to Main and checks the stored user URL. The refusal test submits one form three times,
 * changing one thing between submits, so each toast it checks belongs to the next rule that fails.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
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
public class CreateAccountActivityTest {

    @Before
    public void setUp() {
        AppHost.newProcess();
    }

    /** The sign-up screen as the Login screen's "Get a Free Account" button opens it. */
    static Activity openCreateAccount() {
        Activity login = AppHost.next(AppHost.launch());
        login.findViewById(R.id.get_an_account).performClick();
        return AppHost.next(login);
    }

    private static void fill(Activity create, String user, String password, String confirm) {
        ((EditText) create.findViewById(R.id.email)).setText(user);
        ((EditText) create.findViewById(R.id.first_name)).setText("Ann");
        ((EditText) create.findViewById(R.id.last_name)).setText("Lee");
        ((EditText) create.findViewById(R.id.password)).setText(password);
        ((EditText) create.findViewById(R.id.confirm_password)).setText(confirm);
    }

    /** A new account, then Get Started logs it in (its password ending in a slash) and shows Main with the account's WebDAV folder. */
    @Test
    public void createAccountReachesMain() {
        // The nanoTime suffix gives each run a user name not yet on the stub server, so sign-up is
        // not refused as a duplicate.
        String user = "new" + System.nanoTime() + "@mail.example";
        Activity create = openCreateAccount();
        fill(create, user, "secret1/", "secret1/");
        ((CheckBox) create.findViewById(R.id.checkbox)).setChecked(true);
        create.findViewById(R.id.submit).performClick();
        Activity getStarted = AppHost.next(create);
        assertTrue(AppHost.screen(getStarted), getStarted instanceof GetStartedActivity);
        getStarted.findViewById(R.id.get_started).performClick();
        Activity main = AppHost.next(getStarted);
        assertTrue(AppHost.screen(main), main instanceof MainActivity);
        // Reaching Main alone does not show which account logged in; comparing the global user URL
        // with the stub's WebDAV URL for this user ties the session to the new account.
        assertEquals(AppHost.stubs().davUrl(user), GlobalVariables.USER_URL);
    }

    /** Terms unchecked, passwords that differ, and the server's field errors each show their message. */
    @Test
    public void refusedSignUpsShowTheirMessages() {
        Activity create = openCreateAccount();
        // "abc" and "abd" differ and are both shorter than six characters, so the terms check
        // fails first with the box unticked, then the mismatch check, and then, once they match,
        // the server's length rule.
        fill(create, "new" + System.nanoTime() + "@mail.example", "abc", "abd");
        create.findViewById(R.id.submit).performClick();
        assertEquals(create.getString(R.string.you_must_agree_to_terms), ShadowToast.getTextOfLatestToast());

        ((CheckBox) create.findViewById(R.id.checkbox)).setChecked(true);
        create.findViewById(R.id.submit).performClick();
        assertEquals(create.getString(R.string.confirm_password_does_not_match_password),
                ShadowToast.getTextOfLatestToast());

        ((EditText) create.findViewById(R.id.confirm_password)).setText("abc");
        create.findViewById(R.id.submit).performClick();
        String expected = create.getString(R.string.password_txt) + ": must have at least 6 characters";
        // The server's field error arrives later than the click, so this waits for the toast
        // instead of reading it at once as the two local checks above do.
        AppHost.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
