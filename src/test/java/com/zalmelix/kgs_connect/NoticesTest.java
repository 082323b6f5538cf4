package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.ChildPagesTest.assertRowsShowTheirPositions;
import static com.zalmelix.kgs_connect.ChildPagesTest.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** J9: HomeNotices pages the notices (notices.php, 25 a page, cache notices.json); HomeNoticesDetail shows one. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest
{
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /**
     * Opens the app with a saved login of the account (Facebook, Blog and Events flags all sFlags),
     * which App turns into Home, and taps the dashboard's tab (all flags Y: 0 Facebook, 1 Blog,
     * 2 Events, 3 Notices, 4 Childs). Shared by the other school news tests.
     */
    static Home home(String sAccountId, String sFlags, int iTab)
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppInfo", Context.MODE_PRIVATE).edit()
                .putString("AccountId", sAccountId).putString("Username", "03001234567").putString("Type", "Father")
                .putString("Facebook", sFlags).putString("Blog", sFlags).putString("Events", sFlags).commit();
        Home aHome = (Home) Screens.next(Robolectric.buildActivity(App.class).setup().get());
        ((TabLayout) aHome.findViewById(R.id.tabLayout)).getTabAt(iTab).select();
        return aHome;
    }

    /** Scrolls the list through its rows and answers the first that shows the text, or null. */
    static View row(RecyclerView rvList, String sText) throws InterruptedException
    {
        for (int i = 0; i < rvList.getAdapter().getItemCount(); i++)
        {
            final int iRow = i;
            rvList.scrollToPosition(iRow);
            assertTrue(Screens.waitFor(() -> rvList.findViewHolderForAdapterPosition(iRow) != null));
            View vRow = rvList.findViewHolderForAdapterPosition(iRow).itemView;
            if (Screens.texts(vRow).contains(sText)) return vRow;
        }
        return null;
    }

    /** The texts of the snackbars in the view's window. */
    static String snackbars(View vRoot)
    {
        String sTexts = "";
        for (TextView tvText : Screens.snackbarTexts(vRoot, false)) sTexts += tvText.getText() + "\n";
        return sTexts;
    }

    /** Native graphics lays the rows out as a phone does, so rows already on screen show what a page moved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noticesComeTwentyFiveAPageAndOneOpensInFull() throws Exception
    {
        Home aHome = home("1", "Y", 3);
        RecyclerView rvNotices = aHome.findViewById(R.id.rvNotices);
        assertTrue(Screens.waitFor(() -> rvNotices.getAdapter().getItemCount() == 26));
        assertNotNull(row(rvNotices, "Loading more"));
        assertNull(row(rvNotices, "Welcome Back to School"));

        // Reaching the end of the list loads page 2, the last 5 notices, and paging stops.
        rvNotices.smoothScrollToPosition(0);
        assertTrue(Screens.waitFor(() -> rvNotices.getAdapter().getItemCount() == 30));
        assertRowsShowTheirPositions(rvNotices);
        assertNotNull(row(rvNotices, "Welcome Back to School"));
        assertNull(row(rvNotices, "Loading more"));

        // Back on the tab after a pause, the list is the cached first page again, and paging goes on from it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(aHome);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(aHome);
        ((TabLayout) aHome.findViewById(R.id.tabLayout)).getTabAt(0).select();
        ((TabLayout) aHome.findViewById(R.id.tabLayout)).getTabAt(3).select();
        assertTrue(Screens.waitFor(() -> rvNotices.getAdapter().getItemCount() == 26));
        rvNotices.smoothScrollToPosition(0);
        assertTrue(Screens.waitFor(() -> rvNotices.getAdapter().getItemCount() == 30));

        row(rvNotices, "Sports Week").findViewById(R.id.tvNotice).performClick();
        Activity aDetail = Screens.next(aHome);
        assertTrue(aDetail instanceof HomeNoticesDetail);
        String sShown = Screens.texts(aDetail.getWindow().getDecorView());
        assertTrue(sShown, sShown.startsWith("Notice Detail\nSports Week\n" + StubServer.date("2026-12-02") + "\nSports Week circular\n"));
        assertEquals(App.sServer + "files/notice-sports.jpg",
                aDetail.findViewById(R.id.ivPicture).getContentDescription().toString());
    }

    @Test
    public void theFirstPageIsCachedAndFetchedAgainOnlyWhenAMinuteOld() throws Exception
    {
        RecyclerView rvFirst = home("1", "Y", 3).findViewById(R.id.rvNotices);
        assertTrue(Screens.waitFor(() -> rvFirst.getAdapter().getItemCount() == 26));
        StubServer.stop();

        // A fresh cache is shown without asking the (now stopped) server.
        Home aHome = home("1", "Y", 3);
        RecyclerView rvCached = aHome.findViewById(R.id.rvNotices);
        assertTrue(Screens.waitFor(() -> rvCached.getAdapter().getItemCount() == 26));
        Screens.idleFor(2000);
        assertEquals("", snackbars(aHome.getWindow().getDecorView()));

        // A stale one is shown too, then fetched again; the failed fetch says so in red.
        new File(aHome.getFilesDir(), "notices.json").setLastModified(System.currentTimeMillis() - 61000);
        Home aStale = home("1", "Y", 3);
        RecyclerView rvStale = aStale.findViewById(R.id.rvNotices);
        assertTrue(Screens.waitFor(() -> snackbars(aStale.getWindow().getDecorView()).contains("An ERROR occurred, please re-try")));
        assertEquals(26, rvStale.getAdapter().getItemCount());

        // A stale empty one shows the empty row, then the first page fetched again in its place, and is rewritten.
        StubServer.start("api/parents/");
        File fCache = new File(aHome.getFilesDir(), "notices.json");
        Common.writeFile(aHome, "notices.json", "[]");
        fCache.setLastModified(System.currentTimeMillis() - 61000);
        RecyclerView rvEmpty = home("1", "Y", 3).findViewById(R.id.rvNotices);
        assertTrue(Screens.waitFor(() -> !Common.readFile(aHome, "notices.json").equals("[]")));
        assertEquals(25, new JSONArray(Common.readFile(aHome, "notices.json")).length());
        assertTrue(Screens.waitFor(() -> rvEmpty.getAdapter().getItemCount() == 26));
        assertRowsShowTheirPositions(rvEmpty);
    }

    @Test
    public void aFailedNextPageCanBeAskedAgainAndAFailedPullEndsItsSpinner() throws Exception
    {
        Home aHome = home("1", "Y", 3);
        RecyclerView rvNotices = aHome.findViewById(R.id.rvNotices);
        assertTrue(Screens.waitFor(() -> rvNotices.getAdapter().getItemCount() == 26));
        StubServer.stop();
        rvNotices.smoothScrollToPosition(0);
        assertTrue(Screens.waitFor(() -> snackbars(aHome.getWindow().getDecorView()).contains("An ERROR occurred, please re-try")));

        StubServer.start("api/parents/");
        rvNotices.scrollToPosition(25);
        assertTrue(Screens.waitFor(() -> rvNotices.canScrollVertically(1)));
        rvNotices.smoothScrollToPosition(0);
        assertTrue(Screens.waitFor(() -> rvNotices.getAdapter().getItemCount() == 30));

        StubServer.stop();
        SwipeRefreshLayout srLayout = aHome.findViewById(R.id.srlNotices);
        pull(srLayout);
        assertTrue(Screens.waitFor(() -> !srLayout.isRefreshing()));
    }

    @Test
    public void withNoOtherTabNoticesLoadAtOnceAndAServerErrorShowsTheAppsMessage() throws Exception
    {
        Home aHome = home("9", "N", 0);
        assertTrue(Screens.waitFor(() -> snackbars(aHome.getWindow().getDecorView()).contains("An ERROR occurred, please re-try")));
        assertFalse(snackbars(aHome.getWindow().getDecorView()).contains("Invalid request"));
    }
}
