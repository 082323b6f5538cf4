package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.StudentTest.openChild;
import static com.zalmelix.kgs_connect.StudentTest.pick;
import static com.zalmelix.kgs_connect.StudentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** J26: a child's attendance month by month. */
@RunWith(RobolectricTestRunner.class)
public class StudentAttendanceTest
{
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    static String month(YearMonth ymMonth)
    {
        return ymMonth.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US));
    }

    /** Taps the previous or next month's arrow and waits for that month. */
    static void page(View vScreen, int iArrow) throws Exception
    {
        String sShown = text(vScreen, R.id.tvMonthYear);
        vScreen.findViewById(iArrow).performClick();
        assertTrue(Screens.waitFor(() -> !text(vScreen, R.id.tvMonthYear).equals(sShown)));
    }

    @Test
    public void monthShowsItsGridAndCountsAndPagesBackAndForth() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 6);
        View vScreen = aStudent.findViewById(R.id.flScreen);
        assertTrue(Screens.waitFor(() -> text(vScreen, R.id.tvMonthYear).equals(month(YearMonth.now()))));
        assertEquals(View.GONE, vScreen.findViewById(R.id.ivNextMonth).getVisibility());

        while (!text(vScreen, R.id.tvMonthYear).equals("November 2026")) page(vScreen, R.id.ivPrevMonth);
        assertEquals("22 0 2 1", text(vScreen, R.id.tvPresents) + " " + text(vScreen, R.id.tvAbsents) + " "
                + text(vScreen, R.id.tvLeaves) + " " + text(vScreen, R.id.tvHolidays));
        assertEquals(" ", text(vScreen, R.id.tvDay6));
        assertEquals("1", text(vScreen, R.id.tvDay7));
        assertEquals(R.drawable.attendance_weekend, shadowOf(vScreen.findViewById(R.id.tvDay7).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.attendance_holiday, shadowOf(vScreen.findViewById(R.id.tvDay15).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.attendance_leave, shadowOf(vScreen.findViewById(R.id.tvDay25).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.attendance_present, shadowOf(vScreen.findViewById(R.id.tvDay8).getBackground()).getCreatedFromResId());
        assertTrue(new File(aStudent.getFilesDir(), "attendance-102-2026-11.json").exists());

        page(vScreen, R.id.ivNextMonth);
        assertEquals("December 2026", text(vScreen, R.id.tvMonthYear));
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
        assertEquals("September 2026", text(vScreen, R.id.tvMonthYear));
        assertEquals("25 1", text(vScreen, R.id.tvPresents) + " " + text(vScreen, R.id.tvAbsents));

        int iRequests = StubServer.requests("attendance.php");
        page(vScreen, R.id.ivNextMonth);
        assertEquals("October 2026", text(vScreen, R.id.tvMonthYear));
        aStudent.onBackPressed();
        assertTrue(Screens.waitFor(() -> aStudent.getCurrentFragment().equals("Profile")));
        pick(aStudent, 6);
        View vAgain = aStudent.findViewById(R.id.flScreen);
        assertTrue(Screens.waitFor(() -> text(vAgain, R.id.tvMonthYear).equals(month(YearMonth.now()))));
        assertEquals(iRequests, StubServer.requests("attendance.php"));
    }

    @Test
    public void failedRequestShowsAnErrorInRed() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        StubServer.stop();
        pick(aStudent, 6);
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(Screens.snackbar(aStudent))));
        assertEquals("", text(aStudent.findViewById(R.id.flScreen), R.id.tvMonthYear));
    }
}
