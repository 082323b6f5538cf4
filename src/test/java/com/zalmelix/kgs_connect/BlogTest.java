/*
 * Drives the blog tab of Home against the stub server that the rule starts under api/parents/,
 * using the Home builder and row finder that NoticesTest shares. Each test waits for the five
 * posts to load, then works one feature: the order of the list, whether the posts.json cache or
 * the server feeds it, the comments popup with its paging and posting, or a row's share and video
 * actions. The titles helper reads the list row by row, and pull stands in for a real finger on
 * the SwipeRefreshLayout.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.NoticesTest.home;
import static com.zalmelix.kgs_connect.NoticesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

/**
 * J11: HomeBlog lists the posts (posts.php, cache posts.json), a pull loads newer ones, comments
 * are read (post-comments.php) and posted (save-comments.php), a post is shared, and HomeBlogPost
 * shows a post with its YouTube video.
 */
@RunWith(RobolectricTestRunner.class)
public class BlogTest
{
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /** The titles of the list's rows, top to bottom. */
    static String titles(RecyclerView rvBlog) throws InterruptedException
    {
        // Titles are joined with a trailing newline each, so three posts give "A\nB\nC\n" and an
        // empty list gives "".
        String sTitles = "";
        for (int i = 0; i < rvBlog.getAdapter().getItemCount(); i++)
        {
            final int iRow = i;
            // A RecyclerView keeps holders only for rows it has laid out, so each position is
            // scrolled to and waited for before its holder is read; without the wait,
            // findViewHolderForAdapterPosition answers null for rows off screen.
            rvBlog.scrollToPosition(iRow);
            assertTrue(Screens.waitFor(() -> rvBlog.findViewHolderForAdapterPosition(iRow) != null));
            sTitles += ((TextView) rvBlog.findViewHolderForAdapterPosition(iRow).itemView.findViewById(R.id.tvTitle)).getText() + "\n";
        }
        return sTitles;
    }

    /**
     * Drags a finger down the list, as a pull to refresh. The spinner then animates and refreshes
     * when its animation ends, in a frame that Robolectric never draws: that end is called here.
     */
    static void pull(ViewGroup vList) throws Exception
    {
        // Every event shares one down time and gets later event times, so the layout reads them as
        // one continuing gesture.
        long lNow = SystemClock.uptimeMillis();
        vList.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // Ten moves take the finger from y 100 to y 1000, far past the distance a swipe needs
        // before it counts as a refresh.
        for (int y = 100; y <= 1000; y += 100)
        {
            vList.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        vList.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        // View.onAnimationEnd is protected, so it is reached by reflection and opened with
        // setAccessible.
        Method mAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        mAnimationEnd.setAccessible(true);
        for (int i = 0; i < vList.getChildCount(); i++)
        {
            // Only children that still hold an animation are ended; calling it on the others would
            // run end logic for an animation that never started.
            if (vList.getChildAt(i).getAnimation() != null) mAnimationEnd.invoke(vList.getChildAt(i));
        }
    }

    @Test
    public void postsListNewestFirstAndOneOpensWithItsYouTubeVideo() throws Exception
    {
        Home aHome = home("1", "Y", 1);
        RecyclerView rvBlog = aHome.findViewById(R.id.rvBlog);
        // Posts load asynchronously, so the count is waited for before the titles are read.
        assertTrue(Screens.waitFor(() -> rvBlog.getAdapter().getItemCount() == 5));
        assertEquals("Science Fair 2026\nHow to Help with Homework\nAnnual Day Highlights\nGrade 5 Trip to the Museum\nOur New Library\n", titles(rvBlog));

        // Tapping a row's summary starts HomeBlogPost, which Screens.next hands back as a running
        // activity.
        row(rvBlog, "How to Help with Homework").findViewById(R.id.tvSummary).performClick();
        HomeBlogPost aPost = (HomeBlogPost) Screens.next(aHome);
        // The post's text fills in after the screen opens, so the whole window text is polled
        // until it starts with the expected heading, date, category and video line.
        assertTrue(Screens.waitFor(() -> Screens.texts(aPost.getWindow().getDecorView()).startsWith("Campus Portal\nHow to Help with Homework\n"
                + StubServer.date("2026-12-01") + " 09:00 AM\nParenting\nYouTube video aqz-KE-bpKQ\n"
                + "Our teachers share five tips that help children finish homework on their own. Watch the talk below.\n")));

        // Back first leaves the player's full screen, then closes the post.
        aPost.getFragmentManager().findFragmentById(R.id.ytVideo).getView().performClick();
        // The first back is taken by the player's full screen, so the post stays open; only the
        // second back finishes it.
        aPost.onBackPressed();
        assertFalse(aPost.isFinishing());
        aPost.onBackPressed();
        assertTrue(aPost.isFinishing());
    }

    @Test
    public void theCacheIsShownWhileFreshAndAPullAddsOnlyTheNewerPosts() throws Exception
    {
        // Opening Home once lets the fetch write the full five posts into posts.json.
        Home aFirst = home("1", "Y", 1);
        assertTrue(Screens.waitFor(() -> ((RecyclerView) aFirst.findViewById(R.id.rvBlog)).getAdapter().getItemCount() == 5));
        // The cache as it was before posts 4 and 5 were published.
        File fCache = new File(aFirst.getFilesDir(), "posts.json");
        JSONArray jaPosts = new JSONArray(new String(Files.readAllBytes(fCache.toPath()), StandardCharsets.UTF_8));
        // The two entries removed are the cache's first two, leaving three: 5 - 2 = 3.
        jaPosts.remove(0);
        jaPosts.remove(0);
        Files.write(fCache.toPath(), jaPosts.toString().getBytes(StandardCharsets.UTF_8));

        // The cache file was just written, so it is younger than a minute and the new Home shows
        // its three posts instead of fetching.
        Home aHome = home("1", "Y", 1);
        RecyclerView rvBlog = aHome.findViewById(R.id.rvBlog);
        assertTrue(Screens.waitFor(() -> rvBlog.getAdapter().getItemCount() == 3));
        assertEquals("Annual Day Highlights\nGrade 5 Trip to the Museum\nOur New Library\n", titles(rvBlog));

        // SwipeRefreshLayout starts a refresh only when its child can't scroll up, so the list is
        // brought to its top and waited on before the pull.
        rvBlog.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> !rvBlog.canScrollVertically(-1)));
        pull(aHome.findViewById(R.id.srlBlog));
        assertTrue(Screens.waitFor(() -> rvBlog.getAdapter().getItemCount() == 5));
        assertEquals("Science Fair 2026\nHow to Help with Homework\nAnnual Day Highlights\nGrade 5 Trip to the Museum\nOur New Library\n", titles(rvBlog));
        // After the pull the newer posts are merged into the cache too, which holds all five
        // again.
        assertEquals(5, new JSONArray(new String(Files.readAllBytes(fCache.toPath()), StandardCharsets.UTF_8)).length());

        // A pull that can't reach the server ends its spinner too.
        StubServer.stop();
        rvBlog.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> !rvBlog.canScrollVertically(-1)));
        SwipeRefreshLayout srBlog = aHome.findViewById(R.id.srlBlog);
        pull(srBlog);
        // The spinner is checked at once, while the failing request is still under way, and then
        // waited on until the failure stops it.
        assertTrue(srBlog.isRefreshing());
        assertTrue(Screens.waitFor(() -> !srBlog.isRefreshing()));
    }

    @Test
    public void commentsLoadOlderOnesAndTakeANewOneButNotABlankOne() throws Exception
    {
        Home aHome = home("1", "Y", 1);
        RecyclerView rvBlog = aHome.findViewById(R.id.rvBlog);
        assertTrue(Screens.waitFor(() -> rvBlog.getAdapter().getItemCount() == 5));
        row(rvBlog, "Science Fair 2026").findViewById(R.id.tvComment).performClick();
        View vPopup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView rvComments = vPopup.findViewById(R.id.rvComments);
        TextView tvHeading = vPopup.findViewById(R.id.tvHeading);
        // Six rows are five comments plus the "Load previous comments" row, while the heading
        // counts all 8 the post has.
        assertTrue(Screens.waitFor(() -> rvComments.getAdapter().getItemCount() == 6));
        assertEquals("8 Comments", tvHeading.getText().toString());

        // The last row loads the 3 older comments once, though tapped twice, after which none is left to load.
        View vLoadMore = row(rvComments, "Load previous comments").findViewById(R.id.tvLoadMore);
        vLoadMore.performClick();
        vLoadMore.performClick();
        // Tasks run one after another: once this one has run, every load's answer is on its way to the list.
        FutureTask<Object> ftAfterLoads = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(ftAfterLoads);
        ftAfterLoads.get();
        // After the older three arrive the list holds 5 + 3 = 8 comments and no load row, since
        // nothing older is left.
        assertTrue(Screens.waitFor(() -> rvComments.getAdapter().getItemCount() == 8));
        assertEquals(null, row(rvComments, "Load previous comments"));

        EditText etComments = vPopup.findViewById(R.id.etComments);
        // A comment of spaces only is refused with a toast, so blank input never reaches
        // save-comments.php.
        etComments.setText("   ");
        vPopup.findViewById(R.id.ivSend).performClick();
        assertTrue(Screens.waitFor(() -> "Please enter your comments".equals(ShadowToast.getTextOfLatestToast())));
        etComments.setText("Thank you for the pictures");
        vPopup.findViewById(R.id.ivSend).performClick();
        // Posting raises the heading from 8 to 9, which is waited for because the save runs in the
        // background.
        assertTrue(Screens.waitFor(() -> tvHeading.getText().toString().equals("9 Comments")));
        assertEquals("Your Comments have been posted successfully", ShadowToast.getTextOfLatestToast());
        rvComments.scrollToPosition(0);
        assertTrue(Screens.waitFor(() -> rvComments.findViewHolderForAdapterPosition(0) != null));
        // The new comment is checked at the top of the list, under the name of the account that
        // posted it.
        assertTrue(Screens.texts(rvComments.findViewHolderForAdapterPosition(0).itemView).startsWith("Imran Ahmed\n"));
        // The new comment is written into posts.json as well, so a later open from the cache still
        // shows it.
        assertTrue(new String(Files.readAllBytes(new File(aHome.getFilesDir(), "posts.json").toPath()), StandardCharsets.UTF_8)
                .contains("Thank you for the pictures"));
    }

    @Test
    public void aRowSharesItsPostAndPlaysItsYouTubeVideo() throws Exception
    {
        Home aHome = home("1", "Y", 1);
        RecyclerView rvBlog = aHome.findViewById(R.id.rvBlog);
        assertTrue(Screens.waitFor(() -> rvBlog.getAdapter().getItemCount() == 5));
        // A post with no video keeps its video frame gone, while one with a video shows it.
        assertEquals(View.GONE, row(rvBlog, "Our New Library").findViewById(R.id.flYoutubeVideo).getVisibility());
        View vRow = row(rvBlog, "How to Help with Homework");
        assertEquals(View.VISIBLE, vRow.findViewById(R.id.flYoutubeVideo).getVisibility());

        // The play icon and the thumbnail each start a view intent for the same YouTube watch
        // address.
        vRow.findViewById(R.id.ivPlayVideo).performClick();
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(aHome).getNextStartedActivity().getDataString());
        vRow.findViewById(R.id.ytThumbnail).performClick();
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", shadowOf(aHome).getNextStartedActivity().getDataString());

        vRow.findViewById(R.id.tvShare).performClick();
        // Sharing starts a chooser, and the share intent itself rides inside it as EXTRA_INTENT.
        Intent iShare = shadowOf(aHome).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("How to Help with Homework", iShare.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.campusportal.example/blog/help-with-homework", iShare.getStringExtra(Intent.EXTRA_TEXT));
    }
}
