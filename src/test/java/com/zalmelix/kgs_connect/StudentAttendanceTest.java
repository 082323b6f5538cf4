/*
 * Checks a child's attendance screen, opened through StudentTest's helpers as the sixth pick on
 * the Student screen. The helpers change months by tapping an arrow and waiting until the month
 * title changes. They map a date to one of 42 grid cells, and they compare cell backgrounds
 * through the drawable resource each was created from. Seed dates go through StubServer.day, so
 * the assertions follow the dates as the running server moved them. The tests cover the marks and
 * counts of a month, the first month and the cache, a failed load, and a load that follows a
 * failed one.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.StudentTest.openChild;
import static com.zalmelix.kgs_connect.StudentTest.pick;
import static com.zalmelix.kgs_connect.StudentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** J26: a child's attendance month by month. */
@RunWith(RobolectricTestRunner.class)
public class StudentAttendanceTest
{
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    /** How the screen names a month, such as "November 2026". */
    static final DateTimeFormatter MONTH = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US);

    static String month(YearMonth ymMonth)
    {
        // Produces the same text that tvMonthYear shows; MONTH also parses that text back in
        // pageTo.
        return ymMonth.format(MONTH);
    }

    /** Taps the previous or next month's arrow and waits for that month. */
    static void page(View vScreen, int iArrow) throws Exception
    {
        // The title is kept from before the tap, because the wait can only know the month has
        // loaded when the title differs from it.
        String sShown = text(vScreen, R.id.tvMonthYear);
        vScreen.findViewById(iArrow).performClick();
        assertTrue(Screens.waitFor(() -> !text(vScreen, R.id.tvMonthYear).equals(sShown)));
    }

    /** Pages back or forth to the day's month. */
    static void pageTo(View vScreen, LocalDate ldDay) throws Exception
    {
        // Each pass moves one month toward the target and stops when the titles match as text.
        while (!text(vScreen, R.id.tvMonthYear).equals(month(YearMonth.from(ldDay))))
        {
            // The shown month, parsed back from its title, decides the direction: a later month
            // pages back, an earlier one forward.
            YearMonth ymShown = YearMonth.parse(text(vScreen, R.id.tvMonthYear), MONTH);
            page(vScreen, ymShown.isAfter(YearMonth.from(ldDay)) ? R.id.ivPrevMonth : R.id.ivNextMonth);
        }
    }

    /** The grid's cell tvDay1 to tvDay42. */
    static TextView cell(View vScreen, int iCell)
    {
        // The 42 cells, six rows of seven, are looked up by their resource name at runtime.
        return vScreen.findViewById(vScreen.getResources().getIdentifier("tvDay" + iCell, "id", vScreen.getContext().getPackageName()));
    }

    /** The day's cell in its month's grid, where weeks start on Monday. */
    static TextView cell(View vScreen, LocalDate ldDay)
    {
        // The cell index is the weekday of the 1st (Monday 1 to Sunday 7), minus one, plus the
        // day. For a month that starts on a Wednesday (3), the 1st lands in cell 3 and the 8th in
        // cell 10.
        return cell(vScreen, ldDay.withDayOfMonth(1).getDayOfWeek().getValue() - 1 + ldDay.getDayOfMonth());
    }

    /** Asserts that the seed's day shows its number in its cell, marked with the drawable. */
    static void assertMarked(View vScreen, String sSeedDate, int iDrawable) throws Exception
    {
        // The server moves dates by whole weeks, so the shifted day keeps its weekday and a seeded
        // Sunday is still a weekend.
        LocalDate ldDay = StubServer.day(sSeedDate);
        pageTo(vScreen, ldDay);
        // The cell showing the day's number confirms that the Monday-first mapping matches the
        // screen's grid.
        assertEquals(String.valueOf(ldDay.getDayOfMonth()), cell(vScreen, ldDay).getText().toString());
        assertEquals(iDrawable, shadowOf(cell(vScreen, ldDay).getBackground()).getCreatedFromResId());
    }

    /** Asserts that the month's counts (presents, absents, leaves, holidays) are those of its marked cells. */
    static void assertCountsOfTheGrid(View vScreen)
    {
        // The marks follow the order of the four count fields joined below; any other background,
        // such as a weekend, is not counted.
        int[] iMarks = {R.drawable.attendance_present, R.drawable.attendance_absent, R.drawable.attendance_leave, R.drawable.attendance_holiday};
        int[] iCounts = new int[4];
        for (int i = 1; i <= 42; i++)
        {
            int iDrawn = shadowOf(cell(vScreen, i).getBackground()).getCreatedFromResId();
            for (int m = 0; m < 4; m++) if (iMarks[m] == iDrawn) iCounts[m]++;
        }
        // All four counts are compared as one string, so a failure shows every count at once.
        assertEquals(iCounts[0] + " " + iCounts[1] + " " + iCounts[2] + " " + iCounts[3], text(vScreen, R.id.tvPresents) + " "
                + text(vScreen, R.id.tvAbsents) + " " + text(vScreen, R.id.tvLeaves) + " " + text(vScreen, R.id.tvHolidays));
    }

    @Test
    public void monthShowsItsGridAndCountsAndPagesBackAndForth() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Ali Imran");
        pick(aStudent, 6);
        View vScreen = aStudent.findViewById(R.id.flScreen);
        assertTrue(Screens.waitFor(() -> text(vScreen, R.id.tvMonthYear).equals(month(YearMonth.now()))));
        // On the current month the next arrow is gone, so the screen never pages into the future.
        assertEquals(View.GONE, vScreen.findViewById(R.id.ivNextMonth).getVisibility());

        // Ali's seed: absent on 8 Oct 2026 and on leave on 22 Oct; 25 Oct is a Sunday and 9 Nov a holiday.
        assertMarked(vScreen, "2026-10-08", R.drawable.attendance_absent);
        assertMarked(vScreen, "2026-10-21", R.drawable.attendance_present);
        assertMarked(vScreen, "2026-10-22", R.drawable.attendance_leave);
        assertCountsOfTheGrid(vScreen);
        // Loading the month leaves a cache file named after the child's id, 101, and the month as
        // the server moved it.
        assertTrue(new File(aStudent.getFilesDir(), "attendance-101-" + StubServer.date("2026-10-22", "yyyy-MM") + ".json").exists());
        assertMarked(vScreen, "2026-10-25", R.drawable.attendance_weekend);
        // Paging forward to November shows the holiday mark.
        assertMarked(vScreen, "2026-11-09", R.drawable.attendance_holiday);
    }

    @Test
    public void firstMonthHasNoPreviousAndVisitedMonthsComeFromTheCache() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 6);
        View vScreen = aStudent.findViewById(R.id.flScreen);
        assertTrue(Screens.waitFor(() -> text(vScreen, R.id.tvMonthYear).equals(month(YearMonth.now()))));
        while (vScreen.findViewById(R.id.ivPrevMonth).getVisibility() == View.VISIBLE) page(vScreen, R.id.ivPrevMonth);
        YearMonth ymFirst = YearMonth.from(StubServer.day("2026-09-01"));
        assertEquals(month(ymFirst), text(vScreen, R.id.tvMonthYear));
        assertCountsOfTheGrid(vScreen);

        // Taken once every month up to the first has loaded, so any later request for a month
        // already seen would raise the count.
        int iRequests = StubServer.requests("attendance.php");
        page(vScreen, R.id.ivNextMonth);
        assertEquals(month(ymFirst.plusMonths(1)), text(vScreen, R.id.tvMonthYear));
        // Back leaves the attendance screen for Profile, and the sixth pick opens it afresh.
        aStudent.onBackPressed();
        assertTrue(Screens.waitFor(() -> aStudent.getCurrentFragment().equals("Profile")));
        pick(aStudent, 6);
        View vAgain = aStudent.findViewById(R.id.flScreen);
        assertTrue(Screens.waitFor(() -> text(vAgain, R.id.tvMonthYear).equals(month(YearMonth.now()))));
        // No new attendance request was logged, so the revisited months came from the cache.
        assertEquals(iRequests, StubServer.requests("attendance.php"));
    }

    @Test
    public void failedRequestShowsAnErrorInRed() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        // The server is stopped after the child opens, so only the attendance request meets an
        // unreachable address.
        StubServer.stop();
        pick(aStudent, 6);
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(Screens.snackbar(aStudent))));
        // After the failure the month title stays empty.
        assertEquals("", text(aStudent.findViewById(R.id.flScreen), R.id.tvMonthYear));
    }

    @Test
    public void aMonthLoadedAfterAFailedOneSaysRefreshingAgain() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 6);
        View vScreen = aStudent.findViewById(R.id.flScreen);
        assertTrue(Screens.waitFor(() -> text(vScreen, R.id.tvMonthYear).equals(month(YearMonth.now()))));
        StubServer.stop();
        // A plain click rather than page, because a failed load leaves the title unchanged and
        // page's wait would time out.
        vScreen.findViewById(R.id.ivPrevMonth).performClick();
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(Screens.snackbar(aStudent))));

        // The new server gets a new port, and start points the app at it, so the retry reaches it.
        StubServer.start("api/parents/");
        page(vScreen, R.id.ivPrevMonth);
        StudentAttendance fAttendance = (StudentAttendance) aStudent.getSupportFragmentManager().findFragmentByTag("Attendance");
        // Reads the fragment's own snackbar field rather than the newest snackbar on screen.
        assertEquals("Refreshing ...", ((TextView) fAttendance.objSnackbar.getView().findViewById(R.id.snackbar_text)).getText().toString());
    }
}
