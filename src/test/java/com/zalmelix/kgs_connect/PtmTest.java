/*
 * Tests meeting requests across three screens: the list in Home opened from the drawer, RequestPtm
 * reached through the floating button for a result, and the HomePtmDetail comment thread.
 * Robolectric does not launch started activities, so tests build RequestPtm from Home's next
 * intent for result and hand its result back with receiveResult, which makes the list show the new
 * request. LeavesTest helpers log in, open drawer entries and read rows and snackbars; pickDate,
 * press and send drive the date dialog, dialog buttons and the send button. Some tests stop the
 * server to reach the error paths.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.LeavesTest.day;
import static com.zalmelix.kgs_connect.LeavesTest.iso;
import static com.zalmelix.kgs_connect.LeavesTest.login;
import static com.zalmelix.kgs_connect.LeavesTest.millis;
import static com.zalmelix.kgs_connect.LeavesTest.openFromDrawer;
import static com.zalmelix.kgs_connect.LeavesTest.rows;
import static com.zalmelix.kgs_connect.LeavesTest.snackbar;
import static com.zalmelix.kgs_connect.LeavesTest.snackbarColor;
import static com.zalmelix.kgs_connect.LeavesTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** J14: HomePtm lists meeting requests; RequestPtm adds one; HomePtmDetail shows and adds comments. */
@RunWith(RobolectricTestRunner.class)
public class PtmTest
{
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    @Test
    public void requestIsSavedListedAndCommentedOn() throws Exception
    {
        // The LeavesTest login returns Home signed in with these credentials.
        Home home = login("03001234567", "secret1");
        RecyclerView rvRequests = openFromDrawer(home, R.id.iPtm, R.id.rvRequests);
        assertTrue(Screens.waitFor(() -> rows(rvRequests).size() == 1));
        // Each row reads student, class, date and time, status, details and comment count, one per
        // line.
        assertEquals("Ali Imran\nGrade 5 (A)\n" + StubServer.date("2026-12-19") + " 10:00 AM\nStatus: Approved\nI would like to discuss Ali's Mathematics test results.\n2 Comments\n", rows(rvRequests).get(0));

        home.findViewById(R.id.fabPtm).performClick();
        // The floating button starts RequestPtm for a result; its intent is kept to build the
        // screen and to return the result later.
        ShadowActivity.IntentForResult ifrRequest = shadowOf(home).getNextStartedActivityForResult();
        RequestPtm aRequest = Robolectric.buildActivity(RequestPtm.class, ifrRequest.intent).setup().get();
        Spinner spnrStudent = aRequest.findViewById(R.id.spnrStudent);
        // The spinner gets its adapter only once the children are loaded.
        assertTrue(Screens.waitFor(() -> spnrStudent.getAdapter() != null));
        assertEquals("Select Child, Ali Imran, Sara Imran", spnrStudent.getAdapter().getItem(0) + ", " + spnrStudent.getAdapter().getItem(1) + ", " + spnrStudent.getAdapter().getItem(2));
        // Position 0 is the "Select Child" prompt, so 2 is the second child.
        spnrStudent.setSelection(2);
        // Five days ahead, inside the tomorrow-to-30-days range tested below.
        Calendar cDay = day(5);
        pickDate(aRequest).updateDate(cDay.get(Calendar.YEAR), cDay.get(Calendar.MONTH), cDay.get(Calendar.DAY_OF_MONTH));
        // Confirming the dialog writes the date onto the date button.
        press(DialogInterface.BUTTON_POSITIVE);
        aRequest.findViewById(R.id.btnTime).performClick();
        // Idling lets the time dialog show before it is read as the latest dialog.
        Screens.idleFor(100);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(14, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        // The buttons show the date in ISO form and the time on a 24-hour clock.
        assertEquals(iso(cDay) + " 14:30", ((Button) aRequest.findViewById(R.id.btnDate)).getText() + " " + ((Button) aRequest.findViewById(R.id.btnTime)).getText());
        ((EditText) aRequest.findViewById(R.id.etDetails)).setText("Her reading progress.");
        aRequest.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(aRequest::isFinishing));
        assertEquals("Your Request has been Submitted successfully", ShadowToast.getTextOfLatestToast());

        // Hands RequestPtm's result back to Home, as the system would on return.
        shadowOf(home).receiveResult(ifrRequest.intent, shadowOf(aRequest).getResultCode(), shadowOf(aRequest).getResultIntent());
        assertTrue(Screens.waitFor(() -> rows(rvRequests).size() == 2));
        // The list shows dd MMM yyyy and a 12-hour clock, so 14:30 becomes 02:30 PM; the new
        // request is row 0, above the older one.
        String sWhen = new SimpleDateFormat("dd MMM yyyy", Locale.US).format(cDay.getTime()) + " 02:30 PM";
        assertEquals("Sara Imran\nGrade 3 (B)\n" + sWhen + "\nStatus: Pending\nHer reading progress.\n0 Comments\n", rows(rvRequests).get(0));

        rvRequests.getChildAt(0).findViewById(R.id.tvComments).performClick();
        HomePtmDetail aDetail = (HomePtmDetail) Screens.next(home);
        TextView tvHeading = aDetail.findViewById(R.id.tvHeading);
        // A new request starts with "0 Comments"; after one send it reads "1 Comment", singular.
        assertTrue(Screens.waitFor(() -> tvHeading.getText().toString().equals("0 Comments")));
        assertEquals("Sara Imran", ((TextView) aDetail.findViewById(R.id.tvStudent)).getText().toString());
        ((EditText) aDetail.findViewById(R.id.etComments)).setText("Is Monday possible?");
        send(aDetail);
        assertTrue(Screens.waitFor(() -> tvHeading.getText().toString().equals("1 Comment")));
        assertEquals("Your Comments have been submitted successfully", ShadowToast.getTextOfLatestToast());
        // The field is emptied once the comment is accepted.
        assertEquals("", ((EditText) aDetail.findViewById(R.id.etComments)).getText().toString());
        // The new comment comes first in the thread.
        assertTrue(Screens.texts(aDetail.findViewById(R.id.llComments)).startsWith("Imran Ahmed\nIs Monday possible?\n"));
    }

    @Test
    public void requestRefusesNoChildOrBlankDetailsAndItsDateRunsFromTomorrowFor30Days() throws Exception
    {
        RequestPtm aRequest = openRequest(login("03001234567", "secret1"));
        // Submit is enabled only once the screen has loaded.
        assertTrue(Screens.waitFor(() -> aRequest.findViewById(R.id.btnSubmit).isEnabled()));
        assertEquals(iso(day(1)), ((Button) aRequest.findViewById(R.id.btnDate)).getText().toString());
        DatePickerDialog dpdDate = pickDate(aRequest);
        // The dialog allows tomorrow through 30 days ahead.
        assertEquals(iso(day(1)), iso(millis(dpdDate.getDatePicker().getMinDate())));
        assertEquals(iso(day(30)), iso(millis(dpdDate.getDatePicker().getMaxDate())));
        press(DialogInterface.BUTTON_NEGATIVE);

        ((EditText) aRequest.findViewById(R.id.etDetails)).setText("Homework");
        aRequest.findViewById(R.id.btnSubmit).performClick();
        // Position 0, the prompt, counts as no child and is refused before the details are
        // checked.
        assertEquals("Please select a Child", snackbar(aRequest));
        ((Spinner) aRequest.findViewById(R.id.spnrStudent)).setSelection(1);
        ((EditText) aRequest.findViewById(R.id.etDetails)).setText("  ");
        // Drops the earlier snackbar so the next read sees the new one.
        Screens.forgetSnackbars();
        aRequest.findViewById(R.id.btnSubmit).performClick();
        // Details of spaces only count as blank.
        assertEquals("Please enter the Request Details", snackbar(aRequest));
        // A different colour from the red used for server errors.
        assertEquals(Color.parseColor("#da9f00"), snackbarColor(aRequest));
        assertFalse(aRequest.isFinishing());
    }

    @Test
    public void threadShowsNewestFirstWithSchoolRepliesHighlightedAndRefusesBlankComments() throws Exception
    {
        Home home = login("03001234567", "secret1");
        RecyclerView rvRequests = openFromDrawer(home, R.id.iPtm, R.id.rvRequests);
        assertTrue(Screens.waitFor(() -> rows(rvRequests).size() == 1));
        rvRequests.getChildAt(0).findViewById(R.id.tvDetails).performClick();
        HomePtmDetail aDetail = (HomePtmDetail) Screens.next(home);
        TextView tvHeading = aDetail.findViewById(R.id.tvHeading);
        assertTrue(Screens.waitFor(() -> tvHeading.getText().toString().equals("2 Comments")));
        LinearLayout llComments = aDetail.findViewById(R.id.llComments);
        // Newest first: the school's reply heads the thread and gets its own background colour,
        // unlike the parent's comment below it.
        assertEquals("Ms. Farah Naz (Class Teacher)\nFriday at 10 AM suits best. Please bring the test copy.\n" + StubServer.date("2026-12-14") + " 12:30 PM\n", Screens.texts(llComments.getChildAt(0)));
        assertEquals(Color.parseColor("#ffffe6"), ((ColorDrawable) llComments.getChildAt(0).getBackground()).getColor());
        assertEquals("Imran Ahmed\nIs Saturday morning possible instead?\n" + StubServer.date("2026-12-14") + " 09:10 AM\n", Screens.texts(llComments.getChildAt(1)));
        assertEquals(Color.parseColor("#fafafa"), ((ColorDrawable) llComments.getChildAt(1).getBackground()).getColor());

        ((EditText) aDetail.findViewById(R.id.etComments)).setText(" \n ");
        // Spaces and a newline count as blank; a toast refuses them and no row is added.
        send(aDetail);
        assertEquals("Please enter your Comments", ShadowToast.getTextOfLatestToast());
        assertEquals(2, llComments.getChildCount());
    }

    @Test
    public void freshCacheIsListedAndARequestUnknownToTheServerClosesItsDetail() throws Exception
    {
        Home home = login("03001234567", "secret1");
        // A cache written before the list opens, holding an id the server does not know.
        Common.writeFile(home, "ptm.json", "[{\"Id\":99,\"Student\":\"Sara Imran\",\"Class\":\"Grade 3 (B)\",\"Details\":\"Old\","
                + "\"DateTime\":\"01 Dec 2026 09:00 AM\",\"Status\":\"Held\",\"Comments\":0}]");
        RecyclerView rvRequests = openFromDrawer(home, R.id.iPtm, R.id.rvRequests);
        assertTrue(Screens.waitFor(() -> rows(rvRequests).size() == 1));
        assertEquals("Sara Imran\nGrade 3 (B)\n01 Dec 2026 09:00 AM\nStatus: Held\nOld\n0 Comments\n", rows(rvRequests).get(0));

        rvRequests.getChildAt(0).findViewById(R.id.tvStatus).performClick();
        HomePtmDetail aDetail = (HomePtmDetail) Screens.next(home);
        // The server does not know id 99, so the detail screen toasts and closes.
        assertTrue(Screens.waitFor(aDetail::isFinishing));
        assertEquals("This request was not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullStopsSpinningOnAnErrorAndLaterBringsTheRequestsInPlaceOfTheNote() throws Exception
    {
        // The shared LeavesTest scenario, given this screen's cache file, ids, empty-list note and
        // the one row expected.
        RecyclerView rvRequests = LeavesTest.pullFailsThenBringsRowsInPlaceOfTheNote("ptm.json", R.id.iPtm, R.id.rvRequests, R.id.srlRequests, "No PTM requests found\n", 1);
        assertTrue(rows(rvRequests).get(0).startsWith("Ali Imran\nGrade 5 (A)\n"));
    }

    @Test
    public void unreachableServerShowsRedErrorsAndSubmitCanBeRetried() throws Exception
    {
        Home home = login("03001234567", "secret1");
        // Stopped before the list opens, so the first load fails.
        StubServer.stop();
        openFromDrawer(home, R.id.iPtm, R.id.rvRequests);
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(snackbar(home))));
        assertEquals(Color.parseColor("#cc0000"), snackbarColor(home));

        RequestPtm aRequest = openRequest(home);
        assertTrue(Screens.waitFor(() -> aRequest.findViewById(R.id.btnSubmit).isEnabled()));
        ((Spinner) aRequest.findViewById(R.id.spnrStudent)).setSelection(1);
        ((EditText) aRequest.findViewById(R.id.etDetails)).setText("Fees");
        Screens.forgetSnackbars();
        aRequest.findViewById(R.id.btnSubmit).performClick();
        assertTrue(Screens.waitFor(() -> "An ERROR occurred, please re-try".equals(snackbar(aRequest))));
        assertEquals(Color.parseColor("#cc0000"), snackbarColor(aRequest));
        // A failed submit leaves the button enabled and the screen open, so it can be retried.
        assertTrue(aRequest.findViewById(R.id.btnSubmit).isEnabled());
        assertFalse(aRequest.isFinishing());
    }

    static RequestPtm openRequest(Home home) throws Exception
    {
        // Opens the list only when the floating button is not shown yet, so Home may come in
        // either state.
        if (home.findViewById(R.id.fabPtm) == null) openFromDrawer(home, R.id.iPtm, R.id.rvRequests);
        home.findViewById(R.id.fabPtm).performClick();
        return Robolectric.buildActivity(RequestPtm.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps the date button and answers the date dialog it opens. */
    static DatePickerDialog pickDate(RequestPtm aRequest)
    {
        aRequest.findViewById(R.id.btnDate).performClick();
        // Idling lets the dialog show before it is read as the latest dialog.
        Screens.idleFor(100);
        return (DatePickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog shown last. */
    static void press(int iButton)
    {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(iButton).performClick();
        // Idling lets the click's effects run before the caller checks them.
        Screens.idleFor(100);
    }

    /** Taps the thread's send button. */
    static void send(HomePtmDetail aDetail)
    {
        // Clicks every image button under the window whose content description is "Send"; a
        // missing description is compared as empty.
        for (ImageButton ibSend : views(aDetail.getWindow().getDecorView(), ImageButton.class))
            if ("Send".contentEquals(ibSend.getContentDescription() == null ? "" : ibSend.getContentDescription())) ibSend.performClick();
    }
}
