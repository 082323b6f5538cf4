/*
 * Robolectric tests of the parent Home screen, each run against a stub server that the rule starts
 * fresh for every test. `login` drives the login screen, waits for it to finish and builds Home
 * from the intent it started; `screen` and `open` then read the fragment shown in `flScreen`. The
 * tests cover which dashboard tabs each account gets and which tab opens first, and the children
 * list drawn from `students.json`, including its empty note and a refresh when the file is stale.
 * They also cover the password change in settings: field checks, server rejection, and answers
 * that arrive after the activity is recreated. Files, preferences and the stub's state carry over
 * between the steps of one test, so step order matters.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalmelix.kgs_connect.classes.Child;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** J7 Home's tabs and drawer, J8 the children tab, J16 the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
    /**
     * Starts the stub for each test, serving under "api/parents/"; every login and `API.POST`
     * below depends on it.
     */
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /** Logs in from the login screen, opened with the given Tab, and starts the Home it opens. */
    static ActivityController<Home> login(String sUsername, String sPassword, int iTab) throws Exception
    {
        // The tests below rely on Home opening on the tab given here; an index past the account's
        // tab count opens the first tab instead.
        App aLogin = Robolectric.buildActivity(App.class, new Intent().putExtra("Tab", iTab)).setup().get();
        Screens.logIn(aLogin, sUsername, sPassword);
        // The login request answers asynchronously, so without this wait `getNextStartedActivity`
        // could still be null.
        assertTrue(Screens.waitFor(aLogin::isFinishing));
        // Home is built from the exact intent the login screen started, so its extras carry over.
        // The controller is returned rather than the activity so that tests can pause, resume or
        // recreate it.
        return Robolectric.buildActivity(Home.class, shadowOf(aLogin).getNextStartedActivity()).setup();
    }

    static Fragment screen(Home aHome)
    {
        // Idling runs pending main-looper work, so a fragment transaction committed by navigation
        // has been applied before the lookup; the result is null if nothing is shown.
        Screens.idleFor(0);
        return aHome.getSupportFragmentManager().findFragmentById(R.id.flScreen);
    }

    static Fragment open(Home aHome, int iItem)
    {
        // Calls the drawer listener directly with the menu item instead of tapping the drawer,
        // then reads whatever fragment it put in place.
        aHome.onNavigationItemSelected(aHome.navigationView.getMenu().findItem(iItem));
        return screen(aHome);
    }

    /**
     * The first account has every flag on, so it has five tabs and opens on index 2, as the login
     * asked.
     */
    @Test
    public void homeTabsFollowFlagsOpenOnTabAndDrawerReachesScreens() throws Exception
    {
        Home aHome = login("03001234567", "secret1", 2).get();
        HomeDashboard hdDashboard = (HomeDashboard) screen(aHome);
        assertEquals(5, hdDashboard.tabLayout.getTabCount());
        assertEquals(2, hdDashboard.viewPager.getCurrentItem());
        HomeDashboard.TabPagerAdapter tpaTabs = (HomeDashboard.TabPagerAdapter) hdDashboard.viewPager.getAdapter();
        assertTrue(tpaTabs.getItem(0) instanceof HomeFacebook);
        assertTrue(tpaTabs.getItem(2) instanceof HomeEvents);

        // Each drawer item replaces the fragment in `flScreen`, so each `open` sees only the
        // latest screen.
        assertTrue(open(aHome, R.id.iLeaves) instanceof HomeLeaves);
        assertTrue(open(aHome, R.id.iPtm) instanceof HomePtm);
        assertTrue(open(aHome, R.id.iContact) instanceof HomeContact);
        assertTrue(open(aHome, R.id.iSettings) instanceof HomeSettings);
    }

    /**
     * The second account's flags leave two tabs; Tab 2 is past that count, so the pager starts at
     * 0.
     */
    @Test
    public void flagsOffLeaveNoticesAndChildsAndTabPastCountOpensFirst() throws Exception
    {
        Home aHome = login("03219876543", "secret2", 2).get();
        HomeDashboard hdDashboard = (HomeDashboard) screen(aHome);
        assertEquals(2, hdDashboard.tabLayout.getTabCount());
        assertEquals(0, hdDashboard.viewPager.getCurrentItem());
        HomeDashboard.TabPagerAdapter tpaTabs = (HomeDashboard.TabPagerAdapter) hdDashboard.viewPager.getAdapter();
        assertTrue(tpaTabs.getItem(0) instanceof HomeNotices);
        assertTrue(tpaTabs.getItem(1) instanceof HomeChilds);
    }

    @Test
    public void childsTabListsChildrenAndTapOpensStudent() throws Exception
    {
        Home aHome = login("03001234567", "secret1", 0).get();
        HomeDashboard hdDashboard = (HomeDashboard) screen(aHome);
        // For this five-tab account, index 4 is the children tab.
        hdDashboard.tabLayout.getTabAt(4).select();
        RecyclerView rvChilds = aHome.findViewById(R.id.rvChilds);
        // Rows arrive asynchronously; the cache written at login holds two children.
        assertTrue(Screens.waitFor(() -> rvChilds.getChildCount() == 2));
        // The child stored second in `students.json` (see LoginTest) is the first row here, so the
        // list does not follow file order.
        assertTrue(Screens.texts(rvChilds.getChildAt(0)).startsWith("Sara Imran\nRegistration No: "));
        assertTrue(Screens.texts(rvChilds.getChildAt(1)).startsWith("Ali Imran\n"));

        // Tapping a row starts Student with that row's Child as a serializable extra; 101 is the
        // id the stub serves for this child.
        rvChilds.getChildAt(1).performClick();
        Intent iStudent = shadowOf(aHome).getNextStartedActivity();
        assertEquals(Student.class.getName(), iStudent.getComponent().getClassName());
        assertEquals(101, ((Child) iStudent.getSerializableExtra("Child")).iStudent);
    }

    @Test
    public void emptyCacheShowsNoteAndStaleCacheIsRefreshedOnReturn() throws Exception
    {
        ActivityController<Home> acHome = login("03001234567", "secret1", 0);
        Home aHome = acHome.get();
        // The full cache is kept so that a one-child cache can be built from it later.
        String sBoth = Common.readFile(aHome, "students.json");
        // An empty array makes the list show a single note row instead of children.
        Common.writeFile(aHome, "students.json", "[]");
        ((HomeDashboard) screen(aHome)).tabLayout.getTabAt(4).select();
        RecyclerView rvChilds = aHome.findViewById(R.id.rvChilds);
        assertTrue(Screens.waitFor(() -> rvChilds.getChildCount() == 1));
        assertEquals("No children found\n", Screens.texts(rvChilds.getChildAt(0)));

        // A cache of one child takes the note's place; the note's view, once gone, is not reused for a child's row.
        Common.writeFile(aHome, "students.json", "[" + new JSONArray(sBoth).getJSONObject(0) + "]");
        // The cache was just written, so it is fresh; resuming reloads it without asking the
        // server.
        acHome.pause().resume();
        assertTrue(Screens.waitFor(() -> Screens.texts(rvChilds).contains("Ali Imran\n")));
        // Lets pending work settle, so the next step starts from the one-child list.
        Screens.idleFor(1000);

        // Backdating the file by 90000 ms (90 seconds) makes it old enough to count as stale. The
        // next resume then fetches from the server, which rewrites the file with both children
        // (checked below).
        new File(aHome.getFilesDir(), "students.json").setLastModified(System.currentTimeMillis() - 90000);
        acHome.pause().resume();
        assertTrue(Screens.waitFor(() -> rvChilds.getChildCount() == 2));
        assertTrue(Screens.texts(rvChilds).startsWith("Sara Imran\n"));
        assertEquals(2, new JSONArray(Common.readFile(aHome, "students.json")).length());
    }

    /**
     * Overwrites all three password fields on each call, then presses save, so earlier values
     * never linger.
     */
    static void save(HomeSettings hsSettings, String sCurrent, String sNew, String sConfirm)
    {
        ((EditText) hsSettings.vRoot.findViewById(R.id.etCurrentPassword)).setText(sCurrent);
        ((EditText) hsSettings.vRoot.findViewById(R.id.etNewPassword)).setText(sNew);
        ((EditText) hsSettings.vRoot.findViewById(R.id.etConfirmPassword)).setText(sConfirm);
        hsSettings.vRoot.findViewById(R.id.btnSave).performClick();
    }

    static String text(HomeSettings hsSettings, int iView)
    {
        return ((EditText) hsSettings.vRoot.findViewById(iView)).getText().toString();
    }

    @Test
    public void settingsChangesPasswordWhichThenLogsIn() throws Exception
    {
        ActivityController<Home> acHome = login("03001234567", "secret1", 0);
        Home aHome = acHome.get();
        HomeSettings hsSettings = (HomeSettings) open(aHome, R.id.iSettings);
        save(hsSettings, "secret1", "secret5", "secret5");
        // The toast only follows the server's asynchronous answer.
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Your Account Password has been Updated successfully", ShadowToast.getTextOfLatestToast());
        // Joining the three fields gives "" only when all of them were cleared after the
        // successful save.
        assertEquals("", text(hsSettings, R.id.etCurrentPassword) + text(hsSettings, R.id.etNewPassword) + text(hsSettings, R.id.etConfirmPassword));

        ContentValues cvLogin = new ContentValues();
        cvLogin.put("Username", "03001234567");
        cvLogin.put("Password", "secret5");
        // Logs in straight through the API, bypassing the UI, to prove the stub now holds the new
        // password.
        assertEquals("OK", new JSONObject(API.POST("login.php", cvLogin)).getString("Status"));

        // The phone turns while the next change is sent: the screen is made anew and the answer is still told.
        save(hsSettings, "secret5", "secret7", "secret7");
        // Recreates Home while the request is in flight; `hsSettings` still refers to the old
        // fragment instance.
        acHome.recreate();
        // A count of 2 includes the first toast, so this waits for the second answer to be shown
        // after the recreate.
        assertTrue(Screens.waitFor(() -> ShadowToast.shownToastCount() == 2));
        assertEquals("Your Account Password has been Updated successfully", ShadowToast.getTextOfLatestToast());
        cvLogin.put("Password", "secret7");
        assertEquals("OK", new JSONObject(API.POST("login.php", cvLogin)).getString("Status"));
    }

    @Test
    public void settingsChecksFieldsFirstThenShowsServerRejection() throws Exception
    {
        ActivityController<Home> acHome = login("03001234567", "secret1", 0);
        Home aHome = acHome.get();
        HomeSettings hsSettings = (HomeSettings) open(aHome, R.id.iSettings);
        TextInputLayout tilCurrent = hsSettings.vRoot.findViewById(R.id.tilCurrentPasword);
        TextInputLayout tilNew = hsSettings.vRoot.findViewById(R.id.tilNewPassword);
        TextInputLayout tilConfirm = hsSettings.vRoot.findViewById(R.id.tilConfirmPassword);
        // Any progress dialog a save opened would replace this one; the check below shows that
        // none of the four invalid saves reached the server.
        Dialog dShown = ShadowDialog.getLatestDialog();
        save(hsSettings, "abcd", "secret5", "secret5");
        assertEquals("Please provide a valid Current Password", String.valueOf(tilCurrent.getError()));
        save(hsSettings, "secret1", "abcd", "abcd");
        assertEquals("Invalid New Password, please enter a valid Password", String.valueOf(tilNew.getError()));
        // The new password differs from the current one only in case, yet it is refused as the
        // same, so the comparison ignores case; the new and confirm fields are then cleared.
        save(hsSettings, "secret1", "SECRET1", "SECRET1");
        assertEquals("The Current and New Passwords cannot be same", String.valueOf(tilNew.getError()));
        assertEquals("", text(hsSettings, R.id.etNewPassword) + text(hsSettings, R.id.etConfirmPassword));
        save(hsSettings, "secret1", "secret5", "secret6");
        assertEquals("Invalid Password, please re-type your password to confirm", String.valueOf(tilConfirm.getError()));
        assertEquals(dShown, ShadowDialog.getLatestDialog());

        // These fields pass every local check, so the request goes out and the stub refuses the
        // wrong current password.
        save(hsSettings, "secret9", "secret5", "secret5");
        assertTrue(Screens.waitFor(() -> LoginTest.snackbar(aHome) != null));
        assertEquals("Your current Password is not correct", LoginTest.snackbar(aHome));

        // A rejection that comes once the phone has turned finds the screen gone, and nothing breaks.
        save(hsSettings, "secret9", "secret5", "secret5");
        acHome.recreate();
        // The old fragment's save button comes back enabled once the late rejection has been
        // handled.
        assertTrue(Screens.waitFor(() -> hsSettings.vRoot.findViewById(R.id.btnSave).isEnabled()));
        // Gives a snackbar or any late callback time to run, so a failure after the recreate would
        // surface inside this test.
        Screens.idleFor(300);
    }
}
