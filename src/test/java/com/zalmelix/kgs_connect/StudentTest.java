/*
 * Robolectric tests of the Student screen, plus the helpers the other child-screen tests import.
 * home logs in through Screens and answers the Home activity. openChild moves Home's pager to its
 * last tab and taps the child's row. pick fires a drawer item and waits until the current
 * fragment's tag equals TAGS at that index, so TAGS has to follow the drawer menu's item order.
 * The tests cover the drawer header, items hidden on one server, back handling and permission
 * results.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

/** J21: Student, opened from a child's row in Home, with its drawer of the child's screens. */
@RunWith(RobolectricTestRunner.class)
public class StudentTest
{
    /**
     * Fragment tags in the drawer menu's order. pick compares the current fragment with
     * TAGS[index], so a reordered menu breaks every caller.
     */
    static final String[] TAGS = {"Profile", "Parents", "WeeklyPlans", "DailyReport", "Homework", "Timetable", "Attendance",
            "Billing", "Exams", "Documents", "Comments"};

    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    /** Logs in on the login screen, as a parent does, and answers the Home screen it opens. */
    static Activity home(String sUsername, String sPassword) throws Exception
    {
        // Grants picture and notification permissions before login; the permission test denies one
        // of them afterwards.
        Screens.grantPictureAndNotificationPermissions();
        // Screens.next answers the activity that the login started.
        return Screens.next(Screens.logIn(sUsername, sPassword));
    }

    /** Opens Home's children tab, taps the named child's row and answers the Student screen it opens. */
    static Student openChild(Activity aHome, String sName) throws Exception
    {
        ViewPager vpTabs = aHome.findViewById(R.id.viewPager);
        // The children list sits on the pager's last page, so that page is selected as the count
        // minus one.
        vpTabs.setCurrentItem(vpTabs.getAdapter().getCount() - 1);
        RecyclerView rvChilds = aHome.findViewById(R.id.rvChilds);
        // Waits for the list to load from the stub server and show a row with that name.
        assertTrue(Screens.waitFor(() -> Screens.row(rvChilds, sName) != null));
        Screens.row(rvChilds, sName).performClick();
        // The started activity must be a Student, or the cast fails.
        return (Student) Screens.next(aHome);
    }

    static Student openChild(String sName) throws Exception
    {
        // Logs in as the default parent whose children most tests use.
        return openChild(home("03001234567", "secret1"), sName);
    }

    /** Taps a drawer item and waits for its screen. */
    static void pick(Student aStudent, int iItem) throws Exception
    {
        Menu mDrawer = aStudent.navigationView.getMenu();
        // Runs the item's action as a tap would, through the menu item's id.
        mDrawer.performIdentifierAction(mDrawer.getItem(iItem).getItemId(), 0);
        assertTrue(Screens.waitFor(() -> aStudent.getCurrentFragment().equals(TAGS[iItem])));
    }

    static String text(View vRoot, int iId)
    {
        // Fails if the id is missing or does not belong to a TextView.
        return ((TextView) vRoot.findViewById(iId)).getText().toString();
    }

    @Test
    public void drawerHeaderShowsChildAndEachItemOpensItsScreenAndBackReturns() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        // The header reads the name, the registration number after a #, and the class, each
        // followed by a newline.
        assertEquals("Sara Imran\n# KGS-2021-102\nGrade 3 (B)\n", Screens.texts(aStudent.navigationView.getHeaderView(0)));
        assertEquals("Profile", aStudent.getCurrentFragment());

        Menu mDrawer = aStudent.navigationView.getMenu();
        // On the default stub path, Weekly Plans and Daily Report are hidden from the drawer.
        assertFalse(mDrawer.findItem(R.id.iWeeklyPlans).isVisible());
        assertFalse(mDrawer.findItem(R.id.iDailyReport).isVisible());
        for (int i = 1; i < TAGS.length; i++)
        {
            // Skips indices 2 and 3, the two items hidden on this server.
            if (i == 2 || i == 3) continue;
            pick(aStudent, i);
            assertTrue(mDrawer.getItem(i).isChecked());
            // Back from each drawer screen must return to Profile and check its item again.
            aStudent.onBackPressed();
            Screens.idleFor(100);
            assertEquals("Profile", aStudent.getCurrentFragment());
            assertTrue(mDrawer.getItem(0).isChecked());
        }
        // Back on Profile itself finishes the activity.
        aStudent.onBackPressed();
        assertTrue(aStudent.isFinishing());
    }

    @Test
    public void weeklyPlansShowOnlyOnCampusAServer() throws Exception
    {
        // A stub path on the campus-a host makes Weekly Plans visible while Daily Report stays
        // hidden.
        StubServer.start("campus-a.example/api/parents/");
        Student aStudent = openChild("Sara Imran");
        Menu mDrawer = aStudent.navigationView.getMenu();
        assertTrue(mDrawer.findItem(R.id.iWeeklyPlans).isVisible());
        assertFalse(mDrawer.findItem(R.id.iDailyReport).isVisible());
        pick(aStudent, 2);
        assertTrue(mDrawer.getItem(2).isChecked());
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeavingTheScreen() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 1);
        DrawerLayout dlDrawer = aStudent.findViewById(R.id.dlDrawer);
        // Opens the drawer without animation so its state changes at once.
        dlDrawer.openDrawer(GravityCompat.START, false);
        aStudent.onBackPressed();
        Screens.idleFor(100);
        assertEquals("Parents", aStudent.getCurrentFragment());
        // The back press only closed the drawer, so Parents stays and its one back-stack entry is
        // still there.
        assertEquals(1, aStudent.getSupportFragmentManager().getBackStackEntryCount());

        // The menu's back item finishes the activity even with an entry on the back stack.
        shadowOf(aStudent).clickMenuItem(R.id.iBack);
        assertTrue(aStudent.isFinishing());
    }

    @Test
    public void deniedPictureAccessAsksForThePermissionsOrCloses() throws Exception
    {
        StubServer.start("api/parents/");
        Activity aHome = home("03001234567", "secret1");
        // Denies the media images permission after login, so opening a child has to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Student aStudent = openChild(aHome, "Ali Imran");

        PermissionsRequest prAsked = shadowOf(aStudent).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, prAsked.requestedPermissions[0]);
        // Answers the request as denied by calling the activity's callback directly.
        aStudent.onRequestPermissionsResult(prAsked.requestCode, prAsked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog adAsk = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App Permissions", shadowOf(adAsk).getTitle().toString());
        // The negative button of the App Permissions dialog closes the screen.
        adAsk.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Screens.waitFor(aStudent::isFinishing));
    }

    @Test
    public void grantedStoragePermissionsReopenTheScreenInPlaceOfThisOne() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Ali Imran");
        // Request code 1003, with both storage permissions and the camera all granted.
        aStudent.onRequestPermissionsResult(1003, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The screen reopens itself: it starts a new Student and finishes this one.
        assertEquals(Student.class.getName(), shadowOf(aStudent).getNextStartedActivity().getComponent().getClassName());
        assertTrue(aStudent.isFinishing());
    }
}
