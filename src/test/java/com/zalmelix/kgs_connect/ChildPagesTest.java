/*
 * Drives a child's homework and weekly plans screens inside Student, which BillingTest's login,
 * openChild and select open against a stub server. Lists load 25 entries a page with a "Loading
 * more" row while more may follow, and reaching the list's end asks for the next page. The tests
 * check the counts page by page, that shown rows match their positions after a page shifts them,
 * that a pull goes back to the first page, that a stale cache is refetched, and what the detail
 * screens, attachments and downloads do. The rule stops the server after each test, and each test
 * starts it again through login or StubServer.start.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.BillingTest.login;
import static com.zalmelix.kgs_connect.BillingTest.openChild;
import static com.zalmelix.kgs_connect.BillingTest.select;
import static com.zalmelix.kgs_connect.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** J34, J35: a child's homework and weekly plans, 25 a page, with their detail screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ChildPagesTest
{
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    static int rows(RecyclerView rvList)
    {
        // The count includes the "Loading more" row, so a full first page gives 25 + 1 = 26.
        return rvList.getAdapter().getItemCount();
    }

    /** Scrolls to the list's end, where the newest entries and the "Loading more" row are, and flings on. */
    static void scrollToEnd(RecyclerView rvList) throws Exception
    {
        // Waiting until the list can't scroll down confirms position 0 sits at that end; the extra
        // 300 pixels of scroll past it are what bring the next page in these tests.
        rvList.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> !rvList.canScrollVertically(1)));
        rvList.smoothScrollBy(0, 300);
    }

    /** Asserts, once the list is laid out, that each row on screen shows what its position holds, as a row bound to it afresh does. */
    static void assertRowsShowTheirPositions(RecyclerView rvList)
    {
        // The idle lets pending layout passes finish, so the holders read below are the ones on
        // screen.
        Screens.idleFor(100);
        RecyclerView.Adapter aList = rvList.getAdapter();
        for (int i = 0; i < aList.getItemCount(); i++)
        {
            RecyclerView.ViewHolder vhShown = rvList.findViewHolderForAdapterPosition(i);
            // Positions with no holder on screen are skipped; only rows already shown can hold
            // text left over from before the page moved them.
            if (vhShown == null) continue;
            // A holder created and bound fresh for the same position shows what the adapter holds
            // there now, so any difference means a shown row was not rebound.
            RecyclerView.ViewHolder vhFresh = aList.createViewHolder(rvList, aList.getItemViewType(i));
            aList.bindViewHolder(vhFresh, i);
            assertEquals(Screens.texts(vhFresh.itemView), Screens.texts(vhShown.itemView));
        }
    }

    /** Pulls the list down, as the user's swipe makes the layout call its listener. */
    static void pull(SwipeRefreshLayout srLayout) throws Exception
    {
        // mListener is private, so reflection reads the listener the screen set.
        Field fListener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        fListener.setAccessible(true);
        // setRefreshing alone never calls the listener, so the spinner is turned on first, as a
        // swipe would, and onRefresh is then called directly.
        srLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) fListener.get(srLayout)).onRefresh();
    }

    /** Native graphics lays the rows out as a phone does, so rows already on screen show what the next page moved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeworkPagesByTwentyFiveRefreshesOnPullAndOpensOneWithItsAttachments() throws Exception
    {
        login("api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvHomework = select(aStudent, R.id.iHomework, R.id.rvHomework);
        // The first page is 25 entries plus the "Loading more" row.
        assertTrue(Screens.waitFor(() -> rows(rvHomework) == 26));
        // Only the first page is cached, so the file holds 25 entries, not 26.
        assertEquals(25, new JSONArray(Common.readFile(aStudent, "homework-101.json")).length());
        scrollToEnd(rvHomework);
        // The second page brings the last ten, and no "Loading more" row stays.
        assertTrue(Screens.waitFor(() -> rows(rvHomework) == 35));
        assertRowsShowTheirPositions(rvHomework);
        SwipeRefreshLayout srLayout = aStudent.findViewById(R.id.srlHomework);
        pull(srLayout);
        // The pull reloads from the first page, so the count falls back to 26 and the spinner
        // stops.
        assertTrue(Screens.waitFor(() -> rows(rvHomework) == 26 && !srLayout.isRefreshing()));

        rvHomework.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> Screens.texts(rvHomework).startsWith("Loading more\nIslamiat\n" + StubServer.date("2026-12-15") + "\n")));
        row(rvHomework, "Social Studies").findViewById(R.id.tvDetails).performClick();
        Activity aDetail = Screens.next(aStudent);
        assertTrue(aDetail instanceof StudentHomeworkDetail);
        // The detail screen lists the subject, date and topic, then the three attachments by
        // title.
        assertEquals("Campus Portal\nSocial Studies\n" + StubServer.date("2026-12-14") + "\nTopic\nMaps\nExperiment video\nReading list\nWorksheet\n", BillingTest.shown(aDetail));
    }

    @Test
    public void homeworkAttachmentsOpenByTheirType() throws Exception
    {
        login("api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvHomework = select(aStudent, R.id.iHomework, R.id.rvHomework);
        assertTrue(Screens.waitFor(() -> rows(rvHomework) == 26));
        rvHomework.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> Screens.texts(rvHomework).contains("Experiment video\n")));
        row(rvHomework, "Social Studies").findViewById(R.id.tvDetails).performClick();
        Activity aDetail = Screens.next(aStudent);
        android.view.ViewGroup vAttachments = aDetail.findViewById(R.id.llAttachments);

        // A video attachment opens VideoPlayer with its address resolved against App.sServer.
        row(vAttachments, "Experiment video").findViewById(R.id.tvTitle).performClick();
        Intent iVideo = shadowOf(aDetail).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), iVideo.getComponent().getClassName());
        assertEquals(App.sServer + "files/clip.mp4", iVideo.getStringExtra("Video"));
        // A link attachment opens with ACTION_VIEW, here from a tap on its icon instead of its
        // title.
        row(vAttachments, "Reading list").findViewById(R.id.ivIcon).performClick();
        Intent iLink = shadowOf(aDetail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iLink.getAction());
        assertEquals(App.sServer + "files/s-reading.html", iLink.getDataString());
        // A file attachment starts a download, which shows as a toast naming the file.
        row(vAttachments, "Worksheet").findViewById(R.id.tvTitle).performClick();
        assertEquals("Downloading s-worksheet.pdf ...", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A cache older than a minute shows first and is then refreshed from the first page: an empty one's placeholder gives way to
     * the rows, and a full one is rewritten. A pull that fails stops its spinner.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeworkRefreshesAStaleCacheFromTheFirstPageAndStopsAFailedPull() throws Exception
    {
        // Homework runs the shared stale cache steps with its own cache file, drawer item, list
        // and swipe layout.
        refreshesAStaleCacheFromTheFirstPageAndStopsAFailedPull("api/parents/", "homework-101.json", R.id.iHomework, R.id.rvHomework, R.id.srlHomework);
    }

    private static void refreshesAStaleCacheFromTheFirstPageAndStopsAFailedPull(String sPrefix, String sCache, int iItem, int iList, int iSwipe) throws Exception
    {
        login(sPrefix);
        File fCache = new File(RuntimeEnvironment.getApplication().getFilesDir(), sCache);
        // An empty cache that is aged past a minute shows its placeholder first, and the fetch
        // then has to fill the list with the first page's 26 rows.
        Common.writeFile(RuntimeEnvironment.getApplication(), sCache, "[]");
        BillingTest.age(sCache);
        Student aStudent = openChild(0);
        RecyclerView rvList = select(aStudent, iItem, iList);
        assertTrue(Screens.waitFor(() -> rows(rvList) == 26));

        // With the server stopped the pull fails, and the test passes only if the spinner still
        // stops.
        StubServer.stop();
        SwipeRefreshLayout srLayout = aStudent.findViewById(iSwipe);
        pull(srLayout);
        assertTrue(Screens.waitFor(() -> !srLayout.isRefreshing()));

        StubServer.start(sPrefix);
        // Aging sets the file's time 61 seconds into the past, so any rewrite by the next fetch
        // gives a later time than lAged.
        BillingTest.age(sCache);
        long lAged = fCache.lastModified();
        select(openChild(0), iItem, iList);
        assertTrue(Screens.waitFor(() -> fCache.lastModified() > lAged));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weeklyPlansPageByTwentyFiveDownloadAPlanAndOpenOne() throws Exception
    {
        // Weekly plans are served under the campus-a prefix.
        login("campus-a.example/api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvPlans = select(aStudent, R.id.iWeeklyPlans, R.id.rvWeeklyPlans);
        assertTrue(Screens.waitFor(() -> rows(rvPlans) == 26));
        scrollToEnd(rvPlans);
        // The second page here holds three plans, so the rows grow to 25 + 3 = 28 with no "Loading
        // more" row.
        assertTrue(Screens.waitFor(() -> rows(rvPlans) == 28));
        assertRowsShowTheirPositions(rvPlans);

        rvPlans.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> Screens.texts(rvPlans).startsWith("Week 28\n" + StubServer.date("2026-12-14") + "\nWeek 27\n" + StubServer.date("2026-12-07") + "\nTest on Friday.\n")));
        row(rvPlans, "Week 28").findViewById(R.id.ivDownload).performClick();
        assertEquals("Downloading Week 28.pdf ...", ShadowToast.getTextOfLatestToast());

        row(rvPlans, "Week 27").findViewById(R.id.ivArrow).performClick();
        Intent iDetail = shadowOf(aStudent).getNextStartedActivity();
        // The detail is built from the intent the arrow started, keeping its controller so the
        // test can pause it later.
        ActivityController<StudentWeeklyPlansDetail> cDetail = Robolectric.buildActivity(StudentWeeklyPlansDetail.class, iDetail).setup();
        StudentWeeklyPlansDetail aDetail = cDetail.get();
        assertEquals("Campus Portal\nDownload\nWeek 27\n" + StubServer.date("2026-12-07") + "\nComments\nTest on Friday.\nEnglish\nUnit 27: reading and comprehension.\nMathematics\nChapter 10 exercises.\n"
                + "Science\nLesson 14 with a short experiment.\n", BillingTest.shown(aDetail));
        aDetail.onOptionsItemSelected(new RoboMenuItem(R.id.iDownload));
        assertEquals("Downloading Week 27.pdf ...", ShadowToast.getTextOfLatestToast());
        cDetail.pause();
        // Once paused, none of the application's registered receivers is the detail's download
        // receiver.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == aDetail.brFileDownloaded));
    }

    /** As homework's: a stale cache is refreshed from the first page, and a pull that fails stops its spinner. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void weeklyPlansRefreshAStaleCacheFromTheFirstPageAndStopAFailedPull() throws Exception
    {
        refreshesAStaleCacheFromTheFirstPageAndStopsAFailedPull("campus-a.example/api/parents/", "weekly-plans-101.json", R.id.iWeeklyPlans, R.id.rvWeeklyPlans, R.id.srlWeeklyPlans);
    }

    @Test
    public void aShortFirstPageEndsPagingAndAPlanInDownloadsOpensInsteadOfDownloadingAgain() throws Exception
    {
        login("campus-a.example/api/parents/");
        Student aStudent = openChild(1);
        RecyclerView rvPlans = select(aStudent, R.id.iWeeklyPlans, R.id.rvWeeklyPlans);
        // This child has only 12 plans, fewer than a page of 25, so no "Loading more" row is added
        // and paging ends.
        assertTrue(Screens.waitFor(() -> rows(rvPlans) == 12));
        rvPlans.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> !rvPlans.canScrollVertically(1)));
        assertFalse(Screens.texts(rvPlans).contains("Loading more"));

        // An empty file under the plan's name in the downloads folder is enough for the row to
        // treat the plan as downloaded.
        File fPlan = new File(BillingTest.downloads(), "Week 24.pdf");
        assertTrue(fPlan.createNewFile());
        View vWeek = row(rvPlans, "Week 24");
        vWeek.findViewById(R.id.ivDownload).performClick();
        Intent iOpen = shadowOf(aStudent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iOpen.getAction());
        // The row opens the existing file with ACTION_VIEW, its space encoded as %20 in the
        // address.
        assertTrue(iOpen.getDataString().endsWith("/Download/Week%2024.pdf"));

        vWeek.findViewById(R.id.ivArrow).performClick();
        StudentWeeklyPlansDetail aDetail = (StudentWeeklyPlansDetail) Screens.next(aStudent);
        aDetail.onOptionsItemSelected(new RoboMenuItem(R.id.iDownload));
        // The detail screen finds the same file and shows a toast instead of downloading it again.
        assertEquals("This File is already Downloaded on the Phone", ShadowToast.getTextOfLatestToast());
    }
}
