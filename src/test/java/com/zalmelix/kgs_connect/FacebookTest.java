/*
 * Robolectric tests check Home's list of the school's posts against StubServer, which is started
 * for every test. facebook() waits until all five posts are bound, and tap() clicks the first
 * touchable view whose texts start with a given text. Further tests cover extra pictures
 * collapsing to "+1" and extra attachments to "+ 2 more", HomeFacebookPost showing every
 * attachment, pulls that replace an empty cache's row and end their spinner even when the server
 * is down, a video and a link opening elsewhere, and the app's own message on a server error.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.BlogTest.titles;
import static com.zalmelix.kgs_connect.ChildPagesTest.pull;
import static com.zalmelix.kgs_connect.NoticesTest.home;
import static com.zalmelix.kgs_connect.NoticesTest.row;
import static com.zalmelix.kgs_connect.NoticesTest.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J12: HomeFacebook lists the school's posts (facebook.php) with pictures and attachments; HomeFacebookPost shows one. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest
{
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /** Home on the Facebook tab, once its posts are listed. */
    static Home facebook() throws InterruptedException
    {
        Home aHome = home("1", "Y", 0);
        RecyclerView rvFacebook = aHome.findViewById(R.id.rvFacebook);
        // Exactly five items means all the server's posts are bound, so tests can look up rows by
        // title.
        assertTrue(Screens.waitFor(() -> rvFacebook.getAdapter().getItemCount() == 5));
        return aHome;
    }

    /** Taps the first view under the root that takes taps and shows the text. */
    static void tap(View vRoot, String sText)
    {
        // getTouchables lists the root too if it is clickable, so the first match may be the row
        // itself.
        for (View vTouchable : vRoot.getTouchables())
        {
            if (Screens.texts(vTouchable).startsWith(sText))
            {
                vTouchable.performClick();
                return;
            }
        }
        fail("No " + sText);
    }

    @Test
    public void postsListWithTheirPicturesAndAttachmentsAndOneOpensInFull() throws Exception
    {
        Home aHome = facebook();
        RecyclerView rvFacebook = aHome.findViewById(R.id.rvFacebook);
        assertEquals("Science Fair 2026\nPrize Distribution\nAnnual Day\nAdmissions Open 2027\nWelcome Back\n", titles(rvFacebook));
        // The main picture, then the 4 other pictures: 3 shown and "+1".
        assertTrue(Screens.texts(row(rvFacebook, "Prize Distribution")).endsWith("first term.\n\n\n+1\n"));
        // Three attachments are listed and the rest collapse into "+ 2 more Attachment".
        assertTrue(Screens.texts(row(rvFacebook, "Admissions Open")).endsWith(
                "Download the prospectus.\n\n\nProspectus 2027\nAdmission test dates\nSample papers\n+ 2 more Attachment\n"));

        tap(row(rvFacebook, "Admissions Open"), "+ 2 more Attachment");
        Activity aPost = Screens.next(aHome);
        assertTrue(aPost instanceof HomeFacebookPost);
        // The full post lists all five attachments, including the two the row hid.
        assertEquals("Facebook\nAdmissions Open 2027\n" + StubServer.date("2026-11-02") + " 10:00 AM\n"
                + "Prospectus 2027\nAdmission test dates\nSample papers\nFee structure\nApply online\n", Screens.texts(aPost.getWindow().getDecorView()));
    }

    @Test
    public void theEmptyRowGivesWayToThePostsAPullFetchesAndAFailedPullEndsItsSpinner() throws Exception
    {
        // A fresh cache with no posts shows the empty row.
        Common.writeFile(RuntimeEnvironment.getApplication(), "facebook.json", "[]");
        Home aHome = home("1", "Y", 0);
        RecyclerView rvFacebook = aHome.findViewById(R.id.rvFacebook);
        // A view holder at position 0 means the empty row from the cache is on screen before any
        // pull.
        assertTrue(Screens.waitFor(() -> rvFacebook.findViewHolderForAdapterPosition(0) != null));

        SwipeRefreshLayout srLayout = aHome.findViewById(R.id.srlFacebook);
        pull(srLayout);
        // The pull's fetch replaces the single empty row with the five posts.
        assertTrue(Screens.waitFor(() -> rvFacebook.getAdapter().getItemCount() == 5));
        // Once the empty row has faded out, another pull updates each post's row.
        Screens.idleFor(1000);
        pull(srLayout);
        // This pull only has to finish; the idle wait below lets the rebound rows settle before
        // titles are compared.
        assertTrue(Screens.waitFor(() -> !srLayout.isRefreshing()));
        Screens.idleFor(1000);
        assertEquals("Science Fair 2026\nPrize Distribution\nAnnual Day\nAdmissions Open 2027\nWelcome Back\n", titles(rvFacebook));

        // With the server stopped the fetch fails, and the spinner must still stop rather than
        // stay on.
        StubServer.stop();
        pull(srLayout);
        assertTrue(Screens.waitFor(() -> !srLayout.isRefreshing()));
    }

    @Test
    public void aVideoOpensInThePlayerAndALinkInTheBrowser() throws Exception
    {
        Home aHome = facebook();
        RecyclerView rvFacebook = aHome.findViewById(R.id.rvFacebook);
        // Tapping a video post opens VideoPlayer with the clip's full URL instead of the post
        // screen.
        tap(row(rvFacebook, "Annual Day highlights"), "Annual Day highlights");
        Activity aPlayer = Screens.next(aHome);
        assertTrue(aPlayer instanceof VideoPlayer);
        assertEquals(App.sServer + "files/clip.mp4", aPlayer.getIntent().getStringExtra("Video"));

        // Tapping the post's text opens HomeFacebookPost, where the attachment list is searched.
        tap(row(rvFacebook, "Admissions Open"), "Admissions are open");
        Activity aPost = Screens.next(aHome);
        tap(aPost.findViewById(R.id.llAttachments), "Apply online");
        Intent iLink = shadowOf(aPost).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iLink.getAction());
        // A link attachment opens as a plain ACTION_VIEW of its URL.
        assertEquals("https://www.campusportal.example/admissions", iLink.getDataString());
    }

    @Test
    public void aServerErrorShowsTheAppsMessage() throws Exception
    {
        Home aHome = home("9", "Y", 0);
        // Unlike the events list, which shows the server's message, this list shows the app's own
        // retry message.
        assertTrue(Screens.waitFor(() -> snackbars(aHome.getWindow().getDecorView()).contains("An ERROR occurred, please re-try")));
    }
}
