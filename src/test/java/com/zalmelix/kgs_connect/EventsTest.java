package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.NoticesTest.home;
import static com.zalmelix.kgs_connect.NoticesTest.row;
import static com.zalmelix.kgs_connect.NoticesTest.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10: HomeEvents shows the upcoming and past events of events.php under headings, and an event's details. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest
{
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /** The texts of the two rows at the bottom of the list. */
    static String bottom(RecyclerView rvEvents) throws InterruptedException
    {
        rvEvents.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> rvEvents.findViewHolderForAdapterPosition(1) != null));
        return Screens.texts(rvEvents.findViewHolderForAdapterPosition(1).itemView)
                + Screens.texts(rvEvents.findViewHolderForAdapterPosition(0).itemView);
    }

    /** Taps the event's row and answers the texts of the details it opens. */
    static String details(RecyclerView rvEvents, String sTitle) throws InterruptedException
    {
        row(rvEvents, sTitle).performClick();
        return Screens.texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    @Test
    public void upcomingAndPastEventsShowUnderHeadingsAndOneOpensItsDetails() throws Exception
    {
        Home aHome = home("1", "Y", 2);
        RecyclerView rvEvents = aHome.findViewById(R.id.rvEvents);
        assertTrue(Screens.waitFor(() -> rvEvents.getAdapter().getItemCount() > 1));
        assertEquals("April 2027\n03 Apr\nNew Session Orientation\nMeeting\nTime: \n10:00 AM - 11:30 AM\nVenue: \nMain Hall\n", bottom(rvEvents));
        assertNull(row(rvEvents, "Parent Orientation"));
        assertTrue(details(rvEvents, "Final Term Examinations").contains("Final Term Examinations\nExam\n"
                + "Time: \n08:00 AM - 11:00 AM\nVenue: \nExamination Hall\nDates: \n08 Mar 2027  /  19 Mar 2027\n"
                + "School: \nMain Campus\nClass: \nGrade 1 to 8\nFinal term examinations. The date sheet is in the notices.\n"));

        aHome.findViewById(R.id.tvPast).performClick();
        assertTrue(bottom(rvEvents).startsWith("September 2026\n13 Sep\nParent Orientation\nMeeting\n"));
        assertNull(row(rvEvents, "Final Term Examinations"));
    }

    @Test
    public void detailsShowOnlyTheTimeVenueAndDateRangeThatAnEventHas() throws Exception
    {
        Home aHome = home("1", "Y", 2);
        RecyclerView rvEvents = aHome.findViewById(R.id.rvEvents);
        assertTrue(Screens.waitFor(() -> rvEvents.getAdapter().getItemCount() > 1));
        aHome.findViewById(R.id.tvPast).performClick();

        String sOneDay = details(rvEvents, "Parent Orientation");
        assertTrue(sOneDay, sOneDay.contains("Time: \n10:00 AM - 11:30 AM\nVenue: \nMain Hall\nSchool: "));
        String sNoTimeOrVenue = details(rvEvents, "October Monthly Tests");
        assertTrue(sNoTimeOrVenue, sNoTimeOrVenue.contains("Exam\nDates: \n13 Oct 2026  /  17 Oct 2026\nSchool: "));
    }

    @Test
    public void aServerErrorShowsTheServersMessage() throws Exception
    {
        Home aHome = home("9", "Y", 2);
        View vWindow = aHome.getWindow().getDecorView();
        assertTrue(Screens.waitFor(() -> snackbars(vWindow).contains("Invalid Account, please re-login")));
        assertFalse(snackbars(vWindow).contains("re-login in the app"));
    }
}
