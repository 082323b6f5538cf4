/*
 * Robolectric tests of the leave list reached from Home's drawer and of the LeaveApplication
 * screen, run against a stub server started for each test. `login` goes through the login screen
 * and waits for the dashboard's first progress dialog to close. `openFromDrawer` and `rows` then
 * open a list and read each bound row as text. The application tests check children, picks a date
 * range through the picker dialog, fill in details, submit, and hand the result back to Home so
 * that it reloads. Other tests cover validation order, the picker's limits, a stale cache,
 * pull-to-refresh while the server is down, and retrying a failed submit. The static helpers are
 * shared with other test classes.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** J13: HomeLeaves lists the account's leaves; LeaveApplication applies for one and the list shows it. */
@RunWith(RobolectricTestRunner.class)
public class LeavesTest
{
    /**
     * Each test gets a freshly started stub, so leaves submitted in one test are not seen in the
     * next.
     */
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    @Test
    public void leaveForTwoChildrenIsSavedAndListed() throws Exception
    {
        Home home = login("03001234567", "secret1");
        RecyclerView rvLeaves = openFromDrawer(home, R.id.iLeaves, R.id.rvLeaves);
        // The stub serves two leaves for this account.
        assertTrue(Screens.waitFor(() -> rows(rvLeaves).size() == 2));
        // Each row reads name, class, dates, status and details; a one-day leave shows a single
        // date. `StubServer.date` turns the stub's ISO date into the form the list displays.
        assertEquals("Sara Imran\nGrade 3 (B)\n" + StubServer.date("2026-12-02") + "\nStatus: Pending\nFamily wedding.\n", rows(rvLeaves).get(0));
        // A leave covering several days shows its From and To dates joined by " / ".
        assertTrue(rows(rvLeaves).get(1).startsWith("Ali Imran\nGrade 5 (A)\n" + StubServer.date("2026-11-10") + " / " + StubServer.date("2026-11-11") + "\nStatus: Approved\n"));

        home.findViewById(R.id.fabLeave).performClick();
        // The button starts LeaveApplication for a result; the recorded request is kept so the
        // result can be handed back later.
        ShadowActivity.IntentForResult ifrLeave = shadowOf(home).getNextStartedActivityForResult();
        LeaveApplication aLeave = Robolectric.buildActivity(LeaveApplication.class, ifrLeave.intent).setup().get();
        LinearLayout llStudents = aLeave.findViewById(R.id.llStudents);
        assertTrue(Screens.waitFor(() -> llStudents.getChildCount() == 2));
        // The checkboxes list the children in a different order from the Home list.
        assertEquals("Ali Imran\nSara Imran\n", Screens.texts(llStudents));
        ((CheckBox) llStudents.getChildAt(0).findViewById(R.id.cbStudent)).setChecked(true);
        ((CheckBox) llStudents.getChildAt(1).findViewById(R.id.cbStudent)).setChecked(true);
        pickRange(aLeave, day(1), day(2));
        // The button shows both chosen days in `yyyy-MM-dd` form, joined by "   /   ".
        assertEquals(iso(day(1)) + "   /   " + iso(day(2)), ((Button) aLeave.findViewById(R.id.btnDateRange)).getText().toString());
        ((EditText) aLeave.findViewById(R.id.etDetails)).setText("  Visiting grandparents.  ");
        aLeave.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(aLeave::isFinishing));
        assertEquals("Your Application has been Submitted successfully", ShadowToast.getTextOfLatestToast());

        // Robolectric does not deliver results between activities, so the result is passed to Home
        // by hand; Home reloads the list from it.
        shadowOf(home).receiveResult(ifrLeave.intent, shadowOf(aLeave).getResultCode(), shadowOf(aLeave).getResultIntent());
        // Four rows: the two existing leaves plus one leave for each checked child.
        assertTrue(Screens.waitFor(() -> rows(rvLeaves).size() == 4));
        // For example, a day of 3 Dec 2026 gives "03 Dec 2026" here and "2026-12-03" from `iso`.
        String sDates = shown(day(1)) + " / " + shown(day(2));
        assertEquals("Sara Imran\nGrade 3 (B)\n" + sDates + "\nStatus: Pending\nVisiting grandparents.\n", rows(rvLeaves).get(0));
        assertEquals("Ali Imran\nGrade 5 (A)\n" + sDates + "\nStatus: Pending\nVisiting grandparents.\n", rows(rvLeaves).get(1));
    }

    @Test
    public void submitRefusesNoChildNoDatesOrBlankDetails() throws Exception
    {
        LeaveApplication aLeave = openApplication(login("03001234567", "secret1"));
        LinearLayout llStudents = aLeave.findViewById(R.id.llStudents);
        assertTrue(Screens.waitFor(() -> llStudents.getChildCount() == 2));
        aLeave.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select a Child", snackbar(aLeave));
        ((CheckBox) llStudents.getChildAt(1).findViewById(R.id.cbStudent)).setChecked(true);
        // Clears earlier snackbars, so the next read sees only the one this press shows.
        Screens.forgetSnackbars();
        aLeave.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select the Leave Date(s)", snackbar(aLeave));
        pickRange(aLeave, day(3), day(3));
        ((EditText) aLeave.findViewById(R.id.etDetails)).setText("   ");
        Screens.forgetSnackbars();
        aLeave.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter the Leave Details", snackbar(aLeave));
        // The colour for missing fields differs from the error colour "#cc0000" asserted in the
        // tests that follow.
        assertEquals(Color.parseColor("#da9f00"), snackbarColor(aLeave));
        assertFalse(aLeave.isFinishing());
    }

    @Test
    public void pickerRunsFromAWeekAgoTo23DaysAheadAndReopensOnTheChosenRange() throws Exception
    {
        LeaveApplication aLeave = openApplication(login("03001234567", "secret1"));
        pickRange(aLeave, day(-2), day(4));
        aLeave.findViewById(R.id.btnDateRange).performClick();
        Screens.idleFor(100);
        // The picker dialog fragment is found by its tag; its first DatePicker holds the From day
        // and its second the To day.
        List<DatePicker> lPickers = views(((DialogFragment) aLeave.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER")).requireView(), DatePicker.class);
        // Dates are compared as `yyyy-MM-dd` strings, so the time of day in the limits does not
        // matter. The range runs from 7 days back to 23 days ahead.
        assertEquals(iso(day(-7)), iso(millis(lPickers.get(0).getMinDate())));
        assertEquals(iso(day(23)), iso(millis(lPickers.get(0).getMaxDate())));
        // Reopening the picker shows the range chosen before rather than today.
        assertEquals(iso(day(-2)), iso(picked(lPickers.get(0))));
        assertEquals(iso(day(4)), iso(picked(lPickers.get(1))));
    }

    @Test
    public void withdrawnChildGetsNoCheckbox() throws Exception
    {
        LeaveApplication aLeave = openApplication(login("03219876543", "secret2"));
        // The enabled button marks the end of loading; this account's only child gets no checkbox
        // row at all.
        assertTrue(Screens.waitFor(() -> aLeave.findViewById(R.id.btnSubmit).isEnabled()));
        assertEquals(0, ((LinearLayout) aLeave.findViewById(R.id.llStudents)).getChildCount());
        aLeave.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please select a Child", snackbar(aLeave));
    }

    @Test
    public void staleCacheIsUpdatedInPlaceFromTheServer() throws Exception
    {
        Home home = login("03001234567", "secret1");
        // Seeds a one-day, pending leave.
        Common.writeFile(home, "leaves.json", "[{\"Id\":1,\"Student\":\"Ali Imran\",\"Class\":\"Grade 5 (A)\",\"Details\":\"Fever\","
                + "\"FromDate\":\"10 Nov 2026\",\"ToDate\":\"10 Nov 2026\",\"Status\":\"Pending\",\"Attachments\":[]}]");
        // Five minutes (5 * 60 * 1000 ms) old makes the cache stale, so opening the list asks the
        // server.
        new File(home.getFilesDir(), "leaves.json").setLastModified(System.currentTimeMillis() - 5 * 60 * 1000);
        RecyclerView rvLeaves = openFromDrawer(home, R.id.iLeaves, R.id.rvLeaves);
        // Two rows, not three: the server's version of the cached leave replaces it instead of
        // being added beside it.
        assertTrue(Screens.waitFor(() -> rows(rvLeaves).size() == 2));
        assertTrue(rows(rvLeaves).get(0).startsWith("Sara Imran\n"));
        assertTrue(rows(rvLeaves).get(1).startsWith("Ali Imran\nGrade 5 (A)\n" + StubServer.date("2026-11-10") + " / " + StubServer.date("2026-11-11") + "\nStatus: Approved\n"));
    }

    @Test
    public void pullStopsSpinningOnAnErrorAndLaterBringsTheLeavesInPlaceOfTheNote() throws Exception
    {
        // Passes the leaves cache, drawer item, list, swipe layout, note text and expected row
        // count to the shared helper below.
        RecyclerView rvLeaves = pullFailsThenBringsRowsInPlaceOfTheNote("leaves.json", R.id.iLeaves, R.id.rvLeaves, R.id.srlLeaves, "No leave applications found\n", 2);
        assertTrue(rows(rvLeaves).get(0).startsWith("Sara Imran\nGrade 3 (B)\n"));
        assertTrue(rows(rvLeaves).get(1).startsWith("Ali Imran\nGrade 5 (A)\n"));
    }

    /**
     * Opens a Home list over an empty cache, whose note shows; a pull with the server down shows the error and stops spinning,
     * and a pull once it is back brings the given number of rows in place of the note.
     */
    static RecyclerView pullFailsThenBringsRowsInPlaceOfTheNote(String sCache, int iItem, int iList, int iSwipe, String sNote, int iRows) throws Exception
    {
        Home home = login("03001234567", "secret1");
        // An empty array makes the list show only its note row.
        Common.writeFile(home, sCache, "[]");
        RecyclerView rvList = openFromDrawer(home, iItem, iList);
        assertTrue(Screens.waitFor(() -> rows(rvList).equals(List.of(sNote))));
        SwipeRefreshLayout srLayout = home.findViewById(iSwipe);
        // Stopping the stub makes the pull fail.
        StubServer.stop();
        Screens.forgetSnackbars();
        ChildPagesTest.pull(srLayout);
        // Both conditions are awaited, so a failed pull is shown not to leave the spinner running.
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(snackbar(home)) && !srLayout.isRefreshing()));

        // Restarts the stub on the same path, so the next pull succeeds.
        StubServer.start("api/parents/");
        ChildPagesTest.pull(srLayout);
        assertTrue(Screens.waitFor(() -> !srLayout.isRefreshing() && rows(rvList).size() == iRows));
        return rvList;
    }

    @Test
    public void unreachableServerShowsRedErrorsAndSubmitCanBeRetried() throws Exception
    {
        Home home = login("03001234567", "secret1");
        // Stopped before the list opens, so its first load fails and shows the error in red.
        StubServer.stop();
        openFromDrawer(home, R.id.iLeaves, R.id.rvLeaves);
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(snackbar(home))));
        assertEquals(Color.parseColor("#cc0000"), snackbarColor(home));

        LeaveApplication aLeave = openApplication(home);
        LinearLayout llStudents = aLeave.findViewById(R.id.llStudents);
        // The two children still appear with the server down, so this list is filled without a
        // request.
        assertTrue(Screens.waitFor(() -> llStudents.getChildCount() == 2));
        ((CheckBox) llStudents.getChildAt(0).findViewById(R.id.cbStudent)).setChecked(true);
        pickRange(aLeave, day(1), day(1));
        ((EditText) aLeave.findViewById(R.id.etDetails)).setText("Sick");
        Screens.forgetSnackbars();
        aLeave.findViewById(R.id.btnSubmit).performClick();
        // A failed submit re-enables the button, so the user can send it again.
        assertTrue(Screens.waitFor(() -> aLeave.findViewById(R.id.btnSubmit).isEnabled()));
        assertEquals("An ERROR occurred, please re-try", snackbar(aLeave));
        assertEquals(Color.parseColor("#cc0000"), snackbarColor(aLeave));
        assertFalse(aLeave.isFinishing());
    }

    // ---- helpers, also used by PtmTest ----

    /** Opens the leaves screen from the drawer and its button's leave application. */
    static LeaveApplication openApplication(Home home) throws Exception
    {
        // The leave button lives on the leaves screen, so the drawer is used only when that screen
        // is not already showing.
        if (home.findViewById(R.id.fabLeave) == null) openFromDrawer(home, R.id.iLeaves, R.id.rvLeaves);
        home.findViewById(R.id.fabLeave).performClick();
        return Robolectric.buildActivity(LeaveApplication.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    static int snackbarColor(Activity aScreen)
    {
        // Takes the last snackbar text found; its parent's parent is the bar, whose background
        // must be a `ColorDrawable` for the cast to succeed.
        List<TextView> lFound = Screens.snackbarTexts(aScreen.getWindow().getDecorView(), true);
        View vBar = (View) lFound.get(lFound.size() - 1).getParent().getParent();
        return ((ColorDrawable) vBar.getBackground()).getColor();
    }

    static Calendar millis(long lTime)
    {
        // Turns a picker's min or max, given in epoch milliseconds, into a Calendar that `iso` can
        // format.
        Calendar cDay = Calendar.getInstance();
        cDay.setTimeInMillis(lTime);
        return cDay;
    }

    static Calendar picked(DatePicker dpDate)
    {
        // Months are zero-based both in DatePicker and in Calendar, so they pass straight through;
        // the time of day stays the current one, which `iso` drops.
        Calendar cDay = Calendar.getInstance();
        cDay.set(dpDate.getYear(), dpDate.getMonth(), dpDate.getDayOfMonth());
        return cDay;
    }

    /** Logs in through the login screen against the stub and answers the Home it opens. */
    static Home login(String sUsername, String sPassword) throws Exception
    {
        // Starts the app from its login screen with these credentials; `login` in HomeTest shows
        // how a login is driven step by step.
        App aLogin = Screens.logIn(sUsername, sPassword);
        // Kept so that the wait below can tell the dashboard's own progress dialog from the
        // login's.
        Dialog dLogin = ShadowDialog.getLatestDialog();
        Home home = (Home) Screens.next(aLogin);
        // The dashboard's first tab has loaded once its own progress box is gone.
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != dLogin && !ShadowDialog.getLatestDialog().isShowing()));
        return home;
    }

    /** Taps a drawer item and answers the list that its screen shows. */
    static RecyclerView openFromDrawer(Home home, int iItem, int iList) throws Exception
    {
        // Fires the menu item as a tap would, through its listener.
        home.navigationView.getMenu().performIdentifierAction(iItem, 0);
        // The screen is added asynchronously, so the list view only appears after this wait.
        assertTrue(Screens.waitFor(() -> home.findViewById(iList) != null));
        return home.findViewById(iList);
    }

    /** The texts of each row that a list shows, top to bottom. */
    static List<String> rows(RecyclerView rvList)
    {
        // Measuring and laying out at 480 by 4000 px makes the RecyclerView bind its rows; without
        // a layout it has no children. The height lets every row in these tests fit, since only
        // laid-out rows are read.
        rvList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rvList.layout(0, 0, 480, 4000);
        List<String> lRows = new ArrayList<>();
        for (int i = 0; i < rvList.getChildCount(); i++) lRows.add(Screens.texts(rvList.getChildAt(i)));
        return lRows;
    }

    /** The text of the snackbar shown last in the activity's window, once its animation has run, or null. */
    static String snackbar(Activity aScreen)
    {
        // 300 ms of idle time lets the snackbar's show animation finish before it is read.
        Screens.idleFor(300);
        return Screens.snackbar(aScreen);
    }

    static <T extends View> List<T> views(View vRoot, Class<T> cType)
    {
        List<T> lFound = new ArrayList<>();
        // Walks the tree depth-first, parent before children, so views come out in layout order;
        // that is why index 0 is the From picker.
        collect(vRoot, cType, lFound);
        return lFound;
    }

    static <T extends View> void collect(View vRoot, Class<T> cType, List<T> lFound)
    {
        // The root itself counts when it matches.
        if (cType.isInstance(vRoot)) lFound.add(cType.cast(vRoot));
        if (vRoot instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) vRoot).getChildCount(); i++) collect(((ViewGroup) vRoot).getChildAt(i), cType, lFound);
    }

    static Calendar day(int iFromToday)
    {
        Calendar cDay = Calendar.getInstance();
        // Offsets from now; `Calendar.add` rolls over months and years, so `day(23)` near a
        // month's end lands in the next month.
        cDay.add(Calendar.DATE, iFromToday);
        return cDay;
    }

    static String iso(Calendar cDay)
    {
        // `Locale.US` fixes the digits and month names, so the strings match the app's output
        // whatever the default locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cDay.getTime());
    }

    static String shown(Calendar cDay)
    {
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(cDay.getTime());
    }

    /** Opens the date range picker, sets From and To on its pickers and presses OK. */
    static View pickRange(LeaveApplication aLeave, Calendar cFrom, Calendar cTo)
    {
        aLeave.findViewById(R.id.btnDateRange).performClick();
        // Idling lets the dialog fragment attach, so `findFragmentByTag` finds it.
        Screens.idleFor(100);
        View vPicker = ((DialogFragment) aLeave.getSupportFragmentManager().findFragmentByTag("SUBLIME_PICKER")).requireView();
        List<DatePicker> lPickers = views(vPicker, DatePicker.class);
        lPickers.get(0).updateDate(cFrom.get(Calendar.YEAR), cFrom.get(Calendar.MONTH), cFrom.get(Calendar.DAY_OF_MONTH));
        lPickers.get(1).updateDate(cTo.get(Calendar.YEAR), cTo.get(Calendar.MONTH), cTo.get(Calendar.DAY_OF_MONTH));
        // Presses every button labelled "OK" in the picker; a different label would leave the
        // dialog open.
        for (Button btn : views(vPicker, Button.class)) if (btn.getText().toString().equals("OK")) btn.performClick();
        // Lets the chosen range reach the button text before callers read it.
        Screens.idleFor(100);
        return vPicker;
    }
}
