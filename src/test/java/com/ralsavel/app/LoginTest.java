/*
 * Drives LoginActivity from its creation. The continue button must stay disabled until the
 * categories arrive. Signing in with Facebook or continuing as a guest must then lead to a
 * MainActivity whose drawer has eight entries. The second test signs in, replaces the session
 * token with one the server rejects, and opens a drawer entry. Confirming the resulting alert must
 * sign out of Facebook, reset the session to guest, clear the stored name and start login again.
 */
package com.ralsavel.app;

import android.widget.ListView;

import com.sromku.simple.fb.SimpleFacebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /** The login screen as the app opens it, without categories: its buttons wait for them. */
    private static LoginActivity openLogin() {
        // Only create() has run here, so the button is checked before start and resume can load
        // the categories.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).create();
        assertFalse(controller.get().findViewById(R.id.continueButton).isEnabled());
        final LoginActivity login = controller.start().postCreate(null).resume().visible().get();
        waitFor("the categories", () -> login.findViewById(R.id.continueButton).isEnabled());
        return login;
    }

    private static void assertDrawerOfCategories(MainActivity main) {
        assertEquals(8, ((ListView) main.findViewById(R.id.drawer)).getAdapter().getCount());
    }

    @Test
    public void facebookButtonSignsInAndContinueGoesOnAsGuest() {
        final LoginActivity login = openLogin();
        login.findViewById(R.id.fbLoginButton).performClick();
        waitFor("the main screen", login::isFinishing);
        assertDrawerOfCategories(follow(login, MainActivity.class));
        assertTrue(RalsaVel.getInstance().mSession.isLoggedIn());
        // Any Facebook id other than "guest" shows that a real sign-in took place.
        assertNotEquals("guest", RalsaVel.getInstance().mSession.getFbId());
        assertEquals("Test Reader", RalsaVel.getInstance().mp.showPreferences("facebook_user_name"));

        // A second login screen in the same run: continue must finish it at once and open the main
        // screen as a guest.
        final LoginActivity again = openLogin();
        again.findViewById(R.id.continueButton).performClick();
        assertTrue(again.isFinishing());
        assertDrawerOfCategories(follow(again, MainActivity.class));
    }

    @Test
    public void wrongTokenAlertLogsOutAndLeadsToLogin() {
        final LoginActivity login = openLogin();
        login.findViewById(R.id.fbLoginButton).performClick();
        waitFor("the sign-in", login::isFinishing);
        // a token the server no longer knows, as after a logout on another device
        RalsaVel.getInstance().mSession.createLoginSession("\"stale-token\"");

        MainActivity main = startApp();
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        // Clicking drawer position 4 triggers a request carrying the stale token, and the alert is
        // expected once the server rejects it.
        drawer.performItemClick(null, 4, 4);
        waitFor("the wrong-token alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirmLatestDialog();

        assertFalse(SimpleFacebook.getInstance().isLogin());
        assertEquals("guest", RalsaVel.getInstance().mSession.getFbId());
        assertEquals("", RalsaVel.getInstance().mp.showPreferences("facebook_user_name"));
        // The returned intent is not used; the call only checks that LoginActivity was started.
        startedIntent(main, LoginActivity.class);
    }
}
