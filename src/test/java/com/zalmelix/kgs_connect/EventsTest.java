/*
 * Robolectric tests check Home's events list against StubServer, which is started for every test.
 * Upcoming events, and past events after tapping tvPast, share one RecyclerView, with month
 * headings among the rows. Tapping a row opens a popup window whose texts the details helper
 * reads. Further tests cover a stale cache being replaced, rows and details showing time, venue
 * and date range only when an event has them, and an error account getting the server's own
 * message.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.NoticesTest.home;
import static com.zalmelix.kgs_connect.NoticesTest.row;
import static com.zalmelix.kgs_connect.NoticesTest.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.File;
import java.util.List;

/** J10: HomeEvents shows the upcoming and past events of events.php under headings, and an event's details. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest
{
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /** Taps the event's row and answers the texts of the details it opens. */
    static String details(RecyclerView rvEvents, String sTitle) throws InterruptedException
    {
        // Robolectric keeps the latest popup window on the application shadow, so the texts read
        // are those of the window this tap opened.
        row(rvEvents, sTitle).performClick();
        return Screens.texts(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
    }

    @Test
    public void upcomingAndPastEventsShowUnderHeadingsAndOneOpensItsDetails() throws Exception
    {
        Home aHome = home("1", "Y", 2);
        RecyclerView rvEvents = aHome.findViewById(R.id.rvEvents);
        // More than one item means the fetched events are bound, not only a placeholder.
        assertTrue(Screens.waitFor(() -> rvEvents.getAdapter().getItemCount() > 1));
        List<String> lUpcoming = Screens.rows(rvEvents);
        // The last upcoming row reads day and month, title, category, then the time and venue
        // lines.
        assertEquals(StubServer.date("2027-04-03", "dd MMM") + "\nNew Session Orientation\nMeeting\nTime: \n10:00 AM - 11:30 AM\nVenue: \nMain Hall\n",
                lUpcoming.get(lUpcoming.size() - 1));
        // Month headings are rows of their own, holding just the month and year followed by a
        // newline.
        assertTrue(lUpcoming.contains(StubServer.date("2027-04-03", "MMMM yyyy") + "\n"));
        // A past event must not leak into the upcoming list; the past list checks the reverse
        // below.
        assertFalse(String.join("", lUpcoming).contains("Parent Orientation"));
        assertTrue(details(rvEvents, "Final Term Examinations").contains("Final Term Examinations\nExam\n"
                + "Time: \n08:00 AM - 11:00 AM\nVenue: \nExamination Hall\nDates: \n" + StubServer.date("2027-03-08") + "  /  " + StubServer.date("2027-03-19")
                + "\nSchool: \nMain Campus\nClass: \nGrade 1 to 8\nFinal term examinations. The date sheet is in the notices.\n"));

        // tvPast swaps the past events into the same RecyclerView, so rvEvents now holds past
        // rows.
        aHome.findViewById(R.id.tvPast).performClick();
        List<String> lPast = Screens.rows(rvEvents);
        // Past rows show date, title and category only, with no time or venue.
        assertEquals(StubServer.date("2026-09-13", "dd MMM") + "\nParent Orientation\nMeeting\n", lPast.get(lPast.size() - 1));
        assertTrue(lPast.contains(StubServer.date("2026-09-13", "MMMM yyyy") + "\n"));
        assertFalse(String.join("", lPast).contains("Final Term Examinations"));
    }

    @Test
    public void aStaleCacheGivesWayToTheServersEvents() throws Exception
    {
        // The cache holds an event since cancelled and an older title of New Session Orientation (Id 14).
        String sEvent = "{\"Id\":\"%s\",\"Category\":\"Meeting\",\"Title\":\"%s\",\"Venue\":\"\",\"Details\":\"\",\"StartTime\":\"\","
                + "\"EndTime\":\"\",\"StartDate\":\"\",\"EndDate\":\"\",\"Day\":\"\",\"School\":\"\",\"Class\":\"\"}";
        Common.writeFile(RuntimeEnvironment.getApplication(), "events.json", "{\"Status\":\"OK\",\"UpcomingEvents\":["
                + String.format(sEvent, "900", "Cancelled Trip") + "," + String.format(sEvent, "14", "Orientation Day") + "],\"PastEvents\":[]}");
        // The cache's modified time is set 90000 ms (90 seconds) back, which makes it count as
        // stale so Home fetches from the server.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "events.json").setLastModified(System.currentTimeMillis() - 90000);
        Home aHome = home("1", "Y", 2);
        RecyclerView rvEvents = aHome.findViewById(R.id.rvEvents);
        // More than three items rules out the two cached events being the only rows still shown.
        assertTrue(Screens.waitFor(() -> rvEvents.getAdapter().getItemCount() > 3));
        String sUpcoming = String.join("", Screens.rows(rvEvents));
        assertTrue(sUpcoming.contains("\nNew Session Orientation\n"));
        // The server's title for Id 14 replaces the cached one, and Id 900, which the server no
        // longer returns, is dropped.
        assertFalse(sUpcoming, sUpcoming.contains("Cancelled Trip") || sUpcoming.contains("Orientation Day"));
    }

    @Test
    public void rowsShowTheTimeAndVenueOnlyOfUpcomingEventsThatHaveThem() throws Exception
    {
        Home aHome = home("1", "Y", 2);
        RecyclerView rvEvents = aHome.findViewById(R.id.rvEvents);
        assertTrue(Screens.waitFor(() -> rvEvents.getAdapter().getItemCount() > 1));
        // The holidays (Winter Break, Kashmir Day) have neither; scrolling binds their rows to views that other events used.
        for (String sRow : Screens.rows(rvEvents))
        {
            // Only Holiday rows among upcoming events are checked, as other upcoming rows do show
            // time and venue.
            if (sRow.contains("\nHoliday\n")) assertFalse(sRow, sRow.contains("Time: ") || sRow.contains("Venue: "));
        }
        aHome.findViewById(R.id.tvPast).performClick();
        // Past rows never show time or venue, whatever the event has.
        for (String sRow : Screens.rows(rvEvents)) assertFalse(sRow, sRow.contains("Time: ") || sRow.contains("Venue: "));
    }

    @Test
    public void detailsShowOnlyTheTimeVenueAndDateRangeThatAnEventHas() throws Exception
    {
        Home aHome = home("1", "Y", 2);
        RecyclerView rvEvents = aHome.findViewById(R.id.rvEvents);
        assertTrue(Screens.waitFor(() -> rvEvents.getAdapter().getItemCount() > 1));
        aHome.findViewById(R.id.tvPast).performClick();

        String sOneDay = details(rvEvents, "Parent Orientation");
        // A one-day event goes from Venue straight to School, with no Dates line.
        assertTrue(sOneDay, sOneDay.contains("Time: \n10:00 AM - 11:30 AM\nVenue: \nMain Hall\nSchool: "));
        String sNoTimeOrVenue = details(rvEvents, "October Monthly Tests");
        // An event without time or venue shows its Dates range directly after the category.
        assertTrue(sNoTimeOrVenue, sNoTimeOrVenue.contains("Exam\nDates: \n" + StubServer.date("2026-10-13") + "  /  " + StubServer.date("2026-10-17") + "\nSchool: "));
    }

    @Test
    public void aServerErrorShowsTheServersMessage() throws Exception
    {
        // Account "9" makes the server answer with an error status and a message of its own.
        Home aHome = home("9", "Y", 2);
        View vWindow = aHome.getWindow().getDecorView();
        assertTrue(Screens.waitFor(() -> snackbars(vWindow).contains("Invalid Account, please re-login")));
        // The snackbar shows the server's message as given, not a reworded one.
        assertFalse(snackbars(vWindow).contains("re-login in the app"));
    }
}
