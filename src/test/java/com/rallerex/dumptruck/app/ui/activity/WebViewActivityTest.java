/*
 * Checks that two outside pages, the terms link on the sign-up screen and the help row in
 * Settings, each open the web-view activity with the expected title and URL. Each test finds the
 * page through the next started activity and reads the last URL loaded by the shadow WebView.
 */
package com.rallerex.dumptruck.app.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.rallerex.dumptruck.app.AppHost;
import com.rallerex.dumptruck.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from AppHost.newProcess().
        AppHost.newProcess();
    }

    /** The sign-up screen's terms link shows the terms of service page under its title. */
    @Test
    public void termsOfServiceLinkLoadsTheTerms() {
        Activity create = CreateAccountActivityTest.openCreateAccount();
        create.findViewById(R.id.terms_link).performClick();
        Activity web = AppHost.next(create);
        // The title comes from the same string resource as the link's screen, so the test compares
        // against that resource rather than literal text.
        assertEquals(create.getString(R.string.terms_of_service_title), web.getTitle().toString());
        // The shadow records the last URL the WebView loaded, so no page is fetched.
        assertEquals("http://www.vendor.example/app/android/terms-of-service",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    /** Settings' help row shows the help page under its title. */
    @Test
    public void settingsHelpLoadsTheHelpPage() {
        // A freshly signed-up user is enough, because only the help row of Settings is used.
        Activity main = AppHost.logIn(AppHost.signUp("secret1"), "secret1");
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Activity settings = AppHost.next(main);
        settings.findViewById(R.id.helpRow).performClick();
        Activity web = AppHost.next(settings);
        assertEquals(settings.getString(R.string.help), web.getTitle().toString());
        assertEquals("http://www.vendor.example/app/android/faq",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
