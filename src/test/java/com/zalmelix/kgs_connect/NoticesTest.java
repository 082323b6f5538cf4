package com.zalmelix.kgs_connect;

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

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    @Test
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
        assertNotNull(row(rvNotices, "Welcome Back to School"));
        assertNull(row(rvNotices, "Loading more"));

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
    }

    @Test
    public void withNoOtherTabNoticesLoadAtOnceAndAServerErrorShowsTheAppsMessage() throws Exception
    {
        Home aHome = home("9", "N", 0);
        assertTrue(Screens.waitFor(() -> snackbars(aHome.getWindow().getDecorView()).contains("An ERROR occurred, please re-try")));
        assertFalse(snackbars(aHome.getWindow().getDecorView()).contains("Invalid request"));
    }
}
