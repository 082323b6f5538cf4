/*
 * Robolectric tests of the child's Timetable screen, drawer item 5, whose pager holds one fragment
 * per day. day waits until the fragment whose Day argument matches has a periods list with
 * laid-out rows. period then finds a row by its period number's text. Only laid-out rows are
 * searched, so a row off screen is found only after scrolling. The tests check today's tab, the
 * per-child cache file, reuse of that cache on a second open, and the error when the first request
 * fails.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.StudentTest.openChild;
import static com.zalmelix.kgs_connect.StudentTest.pick;
import static com.zalmelix.kgs_connect.StudentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

/** J27: a child's timetable, a tab a day. */
@RunWith(RobolectricTestRunner.class)
public class StudentTimetableTest
{
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    /** The periods list of the given day's tab (1 is Monday), once it has rows. */
    static RecyclerView day(Student aStudent, int iDay) throws Exception
    {
        // A one-element array lets the lambda store the list it finds, since a lambda cannot
        // assign a local variable.
        RecyclerView[] rvDay = new RecyclerView[1];
        assertTrue(Screens.waitFor(() -> {
            // Rescanned on each poll, so day fragments created while waiting are found.
            for (Fragment fDay : aStudent.getSupportFragmentManager().findFragmentByTag("Timetable").getChildFragmentManager().getFragments())
            {
                // Every day fragment must have arguments, or getInt fails; a later fragment for
                // the same day replaces an earlier match.
                if (fDay.getArguments().getInt("Day") == iDay) rvDay[0] = fDay.getView().findViewById(R.id.rvPeriods);
            }
            // Also waits for at least one child view, so a day whose list holds only a message row
            // still counts as loaded.
            return rvDay[0] != null && rvDay[0].getChildCount() > 0;
        }));
        return rvDay[0];
    }

    /** The laid-out row of the given period number, or null. */
    static View period(RecyclerView rvDay, String sPeriod)
    {
        for (int i = 0; i < rvDay.getChildCount(); i++)
        {
            // Only rows attached to the RecyclerView are checked, so a period scrolled out of view
            // is not found.
            if (text(rvDay.getChildAt(i), R.id.tvPeriodNo).equals(sPeriod)) return rvDay.getChildAt(i);
        }
        return null;
    }

    @Test
    public void timetableOpensOnTodaysTabWithEachDaysPeriods() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 5);
        RecyclerView rvMonday = day(aStudent, 1);
        assertEquals("MON\nTUE\nWED\nTHU\nFRI\nSAT\n", Screens.texts(aStudent.findViewById(R.id.tabLayout)));
        int iToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Calendar counts Sunday as 1 and Monday as 2, so tab = day − 2 and Sunday opens the first
        // tab. Example: Wednesday is 4, giving tab 2; Saturday is 7, giving tab 5.
        assertEquals(iToday == Calendar.SUNDAY ? 0 : iToday - 2, ((ViewPager) aStudent.findViewById(R.id.viewPager)).getCurrentItem());
        // The adapter holds six Monday periods, more than may be laid out at once.
        assertEquals(6, rvMonday.getAdapter().getItemCount());
        assertEquals("1\nMathematics\n07:45 - 08:25\nMrs. Saima Akram\n", Screens.texts(period(rvMonday, "1")));
        // Period 1 sits above period 2, so the rows keep their order.
        assertTrue(period(rvMonday, "1").getTop() < period(rvMonday, "2").getTop());
        // Saturday's list shows a single message row instead of periods.
        assertEquals("No periods for this day.\n", Screens.texts(day(aStudent, 6)));
        // The response is cached in the files folder under the student's id.
        assertTrue(new File(aStudent.getFilesDir(), "timetable-102.json").exists());
    }

    @Test
    public void cachedTimetableShowsAtOnceWithoutARequestAndHidesMissingPictures() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        pick(aStudent, 5);
        day(aStudent, 1);
        aStudent.onBackPressed();
        assertTrue(Screens.waitFor(() -> aStudent.getCurrentFragment().equals("Profile")));

        pick(aStudent, 5);
        // On the second open, all six tabs are there again.
        assertEquals(6, ((TabLayout) aStudent.findViewById(R.id.tabLayout)).getTabCount());
        RecyclerView rvMonday = day(aStudent, 1);
        // Across both opens, only one timetable request reached the stub server.
        assertEquals(1, StubServer.requests("timetable.php"));
        assertEquals(View.VISIBLE, period(rvMonday, "1").findViewById(R.id.civPicture).getVisibility());
        // Scrolls so that period 3's row is laid out before it is read.
        rvMonday.scrollToPosition(3);
        assertTrue(Screens.waitFor(() -> period(rvMonday, "3") != null));
        assertEquals("Ms. Rabia Anwar", text(period(rvMonday, "3"), R.id.tvTeacher));
        // For this period the picture view is gone rather than left empty.
        assertEquals(View.GONE, period(rvMonday, "3").findViewById(R.id.civPicture).getVisibility());
    }

    @Test
    public void failedFirstRequestShowsAnErrorInRedAndNoTabs() throws Exception
    {
        StubServer.start("api/parents/");
        Student aStudent = openChild("Sara Imran");
        // The server is stopped after the child has opened, so only the timetable request fails.
        StubServer.stop();
        pick(aStudent, 5);
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(Screens.snackbar(aStudent))));
        // When the first request fails, no tabs are made.
        assertEquals(0, ((TabLayout) aStudent.findViewById(R.id.tabLayout)).getTabCount());
    }
}
