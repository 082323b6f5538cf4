/*
 * Robolectric tests of logging in, each against a fresh stub server. `start` runs the splash and
 * returns the login screen it opens. The tests check that a good login saves the account and
 * student cache and that the next start skips the login screen. They also check that a wrong
 * password shows the server's message in red, and that a bad username, a short password or no
 * network stop the request before it is sent.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J2: logging in from the start, the saved login on the next start, and the login's rules. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    /**
     * Each test gets a freshly started stub serving "api/parents/".
     */
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /** Splash, then the login screen, as Android starts the app. */
    static App start()
    {
        Activity aSplash = Robolectric.buildActivity(Splash.class).setup().get();
        // Four seconds of looper time let the splash's scheduled work run, after which it has
        // started the next screen.
        Screens.idleFor(4000);
        return (App) Screens.next(aSplash);
    }

    /** The text of the newest snackbar in the screen's window, shown yet or not, or null. */
    static String snackbar(Activity aScreen)
    {
        Screens.idleFor(0);
        // `false` takes the newest snackbar even before its animation has shown it, so no idling
        // for the animation is needed.
        return Screens.snackbar(aScreen.getWindow().getDecorView(), false);
    }

    @Test
    public void loginOpensHomeAndSavedLoginSkipsLoginOnNextStart() throws Exception
    {
        App aLogin = start();
        Screens.logIn(aLogin, "03001234567", "secret1");
        assertTrue(Screens.waitFor(aLogin::isFinishing));

        Activity aHome = Screens.next(aLogin);
        assertTrue(aHome instanceof Home);
        SharedPreferences spInfo = aLogin.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        // A successful login stores the account id and type in the "AppInfo" preferences.
        assertEquals("1", spInfo.getString("AccountId", ""));
        assertEquals("Father", spInfo.getString("Type", ""));
        // The students cache is written at login in the server's order.
        JSONArray jaStudents = new JSONArray(Common.readFile(aLogin, "students.json"));
        assertEquals("Ali Imran", jaStudents.getJSONObject(0).getString("Name"));
        assertEquals("Sara Imran", jaStudents.getJSONObject(1).getString("Name"));

        App aNextStart = start();
        // With the login saved, the login screen finishes at once and goes to Home.
        assertTrue(aNextStart.isFinishing());
        assertTrue(Screens.next(aNextStart) instanceof Home);
    }

    @Test
    public void wrongPasswordShowsServerMessageInRed() throws Exception
    {
        App aLogin = start();
        Screens.logIn(aLogin, "03001234567", "secret9");
        assertTrue(Screens.waitFor(() -> snackbar(aLogin) != null));
        assertEquals("Invalid Username or Password, please try again", snackbar(aLogin));
        // The text's parent's parent is the snackbar's bar, whose background carries the colour.
        View vSnackbar = (View) aLogin.findViewById(R.id.snackbar_text).getParent().getParent();
        assertEquals(Color.parseColor("#cc0000"), ((ColorDrawable) vSnackbar.getBackground()).getColor());
        // The button is enabled again after the rejection, so the user can retry; nothing is
        // saved.
        assertTrue(aLogin.findViewById(R.id.btnLogin).isEnabled());
        assertFalse(aLogin.isFinishing());
        assertEquals("", aLogin.getSharedPreferences("AppInfo", Context.MODE_PRIVATE).getString("AccountId", ""));
    }

    @Test
    public void badUsernameOrShortPasswordShowFieldErrorWithoutRequest() throws Exception
    {
        App aLogin = start();
        TextInputLayout tilUsername = aLogin.findViewById(R.id.tilUsername);
        TextInputLayout tilPassword = aLogin.findViewById(R.id.tilPassword);
        // A ten-digit number and an eleven-digit one starting with 04 are both refused.
        for (String sUsername : new String[]{"0300123456", "04001234567"})
        {
            Screens.logIn(aLogin, sUsername, "secret1");
            assertEquals("Please enter your correct Username", String.valueOf(tilUsername.getError()));
        }
        Screens.logIn(aLogin, "03001234567", "abcd");
        // A valid username clears its earlier error.
        assertNull(tilUsername.getError());
        assertEquals("Please enter your correct Password", String.valueOf(tilPassword.getError()));
        // With no dialog shown at all, no request was made.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlineLoginShowsSnackbarWithoutRequest() throws Exception
    {
        App aLogin = start();
        // Clearing the active network makes the app treat the device as offline.
        shadowOf(aLogin.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Screens.logIn(aLogin, "03001234567", "secret1");
        assertEquals("No internet connection found", snackbar(aLogin));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
