/*
 * Robolectric tests for the picture viewer, the video player and attachment downloads, each run
 * against a stub server started per test under "api/parents/". setUp fills App's static sign-in
 * fields and calls a Screens helper for public folders, which tearDown pairs with a Screens call
 * of its own. Robolectric only records download requests, so finishDownload plays the system's
 * part: it copies the last queued request's address into its destination, marks it successful and
 * broadcasts completion, which is what makes the app toast or open the file. pinch and scale drive
 * and read the TouchImageView's zoom.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.FacebookTest.facebook;
import static com.zalmelix.kgs_connect.FacebookTest.tap;
import static com.zalmelix.kgs_connect.NoticesTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

/**
 * J17 PictureViewer shows, zooms and downloads a picture; J18 VideoPlayer plays a video; J20 an
 * attachment is downloaded once, then opens in another app.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
    /**
     * The application context, used both to reach the download service and to send completion
     * broadcasts.
     */
    private final Application oApp = RuntimeEnvironment.getApplication();
    /**
     * Built in setUp from App.sServer; the picture and video tests append a file name to it.
     */
    private String sFiles;

    /**
     * A fresh stub server for every test, so picture, video and download addresses return bytes
     * when opened.
     */
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    @Before
    public void setUp() throws Exception
    {
        sFiles = App.sServer + "files/";
        // Signed in, as App leaves it.
        FirebaseApp.initializeApp(oApp);
        // The static fields the screens read as the signed-in account, set directly rather than
        // through the login screen.
        App.sAccountId = "1";
        App.sUsername = "03001234567";
        App.sType = "Father";
        Screens.putPublicFoldersInExternalStorage();
    }

    @After
    public void tearDown() throws Exception
    {
        // Runs after every test, pairing with the Screens call at the end of setUp.
        Screens.forgetFileProviderRoots();
    }

    /** Finishes the last queued download as the system does: fetches the file, marks it done and announces it. */
    void finishDownload() throws Exception
    {
        ShadowDownloadManager sdmDownloads = shadowOf((DownloadManager) oApp.getSystemService(Context.DOWNLOAD_SERVICE));
        // The shadow numbers requests from 0 in the order queued, so count minus one is the last;
        // with one request queued its id is 0, the id the receiver test broadcasts by hand.
        long lId = sdmDownloads.getRequestCount() - 1;
        ShadowDownloadManager.ShadowRequest srFile = Shadow.extract(sdmDownloads.getRequest(lId));
        File fFile = new File(srFile.getDestination().getPath());
        // The destination folder may not exist yet, and Files.copy does not create it.
        fFile.getParentFile().mkdirs();
        try (InputStream isFile = new URL(srFile.getUri().toString()).openStream())
        {
            // With no copy options this throws if the file already exists, so each queued request
            // can be finished only once.
            Files.copy(isFile, fFile.toPath());
        }
        // Marks the request done, so a later status query on this id reports success.
        srFile.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The same broadcast the system sends; the id extra is what the app matches against the
        // download it queued.
        oApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lId));
        // A condition that holds at once, used after each broadcast to let queued main-thread work
        // run before the caller checks toasts.
        Screens.waitFor(() -> true);
    }

    /** Two fingers on the picture move apart by 20 times fSpread. */
    static void pinch(TouchImageView ivPicture, float fSpread)
    {
        MotionEvent.PointerProperties[] ppFingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first finger keeps id 0; the second needs its own id so the two are tracked apart.
        ppFingers[1].id = 1;
        long lNow = SystemClock.uptimeMillis();
        // Eleven events: i = 0 puts one finger down, i = 1 adds the second, the rest move. The
        // fingers start at x 140 and 160; at i = 10 they are 20 + 20 * fSpread apart, so with
        // fSpread 15 the gap grows from 20 to 320.
        for (int i = 0; i <= 10; i++)
        {
            MotionEvent.PointerCoords[] pcFingers = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            pcFingers[0].x = 150 - 10 - i * fSpread;
            pcFingers[1].x = 150 + 10 + i * fSpread;
            pcFingers[0].y = pcFingers[1].y = 200;
            // For ACTION_POINTER_DOWN the pointer index goes in the action's upper bits, here
            // index 1 for the second finger.
            int iAction = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Only one pointer is reported on the first event; events are 20 ms apart from one
            // shared down time, and the trailing arguments are zero metadata and precision 1.
            ivPicture.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + i * 20, iAction, i == 0 ? 1 : 2, ppFingers, pcFingers, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /**
     * Reads the horizontal scale of the image matrix, the value the zoom changes.
     */
    static float scale(TouchImageView ivPicture)
    {
        float[] fMatrix = new float[9];
        ivPicture.getImageMatrix().getValues(fMatrix);
        return fMatrix[Matrix.MSCALE_X];
    }

    @Test
    public void aPictureShowsZoomsAndDownloads() throws Exception
    {
        PictureViewer aViewer = Robolectric.buildActivity(PictureViewer.class, new Intent().putExtra("Picture", sFiles + "notice-exam.jpg")).setup().get();
        TouchImageView ivPicture = aViewer.findViewById(R.id.ivPicture);
        // The bitmap arrives from the server asynchronously; until it is a BitmapDrawable the
        // matrix holds no fitted scale.
        assertTrue(Screens.waitFor(() -> ivPicture.getDrawable() instanceof BitmapDrawable));
        float fFitted = scale(ivPicture);
        pinch(ivPicture, 15);
        assertTrue(scale(ivPicture) > fFitted);
        // A spread of 20 * 50 = 1000 pixels would zoom far past four times, so the next check
        // expects zoom to stop at exactly four times the fitted scale.
        pinch(ivPicture, 50);
        assertEquals(4 * fFitted, scale(ivPicture), 1e-4);

        shadowOf(aViewer).clickMenuItem(R.id.iDownload);
        assertEquals("Downloading notice-exam.jpg ...", ShadowToast.getTextOfLatestToast());
        finishDownload();
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        // The file written by finishDownload is now present, so this tap only toasts and queues
        // nothing.
        shadowOf(aViewer).clickMenuItem(R.id.iDownload);
        assertEquals("This Picture is already Downloaded on Phone", ShadowToast.getTextOfLatestToast());
    }

    /**
     * PictureViewer as on Android, where an activity can't unregister a receiver that another
     * context (the application) registered; Robolectric would let it.
     */
    public static class Viewer extends PictureViewer
    {
        @Override
        public void unregisterReceiver(BroadcastReceiver brReceiver)
        {
            // Throws on every call, so the test below fails if the viewer ever unregisters through
            // the activity itself.
            throw new IllegalArgumentException("Receiver not registered: " + brReceiver);
        }
    }

    @Test
    public void theDownloadReceiverListensOnlyWhileTheScreenShows() throws Exception
    {
        // Viewer is not in the manifest, so Robolectric needs its ActivityInfo, with the app's
        // theme, before it can be built.
        ActivityInfo aiViewer = new ActivityInfo();
        aiViewer.name = Viewer.class.getName();
        aiViewer.packageName = oApp.getPackageName();
        aiViewer.theme = R.style.AppTheme_NoActionBar;
        shadowOf(oApp.getPackageManager()).addOrUpdateActivity(aiViewer);
        ActivityController<Viewer> acViewer = Robolectric.buildActivity(Viewer.class,
                new Intent().putExtra("Picture", sFiles + "notice-winter.jpg")).setup();
        // Two full pause and resume cycles; had a receiver been added on each resume and kept, the
        // completion would toast more than once.
        acViewer.pause().resume().pause().resume();
        shadowOf(acViewer.get()).clickMenuItem(R.id.iDownload);
        finishDownload();
        // Two toasts: the "Downloading" one and one "Download completed".
        assertEquals(2, ShadowToast.shownToastCount());

        acViewer.pause();
        // Id 0 is the request queued above; with the screen paused no toast follows, so the count
        // stays 2.
        oApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Screens.waitFor(() -> true);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aVideoPlaysToItsEndAndThenTheScreenCloses() throws Exception
    {
        VideoPlayer aPlayer = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("Video", sFiles + "clip.mp4")).setup().get();
        // waitWithClockRunning lets time advance, which playback needs both to start and to reach
        // the end.
        assertTrue(Screens.waitWithClockRunning(() -> aPlayer.player.isPlaying()));
        assertTrue(Screens.waitWithClockRunning(aPlayer::isFinishing));
        // Playback reached at least 2000 ms before the screen closed.
        assertTrue(aPlayer.player.getCurrentPosition() >= 2000);
    }

    @Test
    public void aBadVideoEndsInTheErrorDialogAndAYouTubeOneGoesToAViewer() throws Exception
    {
        // A PDF given as a video cannot be played, which must end in the error dialog.
        VideoPlayer aPlayer = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("Video", sFiles + "circular.pdf")).setup().get();
        assertTrue(Screens.waitWithClockRunning(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog adError = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Video Play Error", shadowOf(adError).getTitle().toString());
        adError.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Screens.waitFor(aPlayer::isFinishing));

        // A watch link on a video site is not played in place: the player hands it to another
        // activity in full screen and finishes.
        Activity aYouTube = Robolectric.buildActivity(VideoPlayer.class, new Intent().putExtra("Video", "https://www.youtube.com/watch?v=aqz-KE-bpKQ")).setup().get();
        Intent iViewer = shadowOf(aYouTube).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=aqz-KE-bpKQ", iViewer.getDataString());
        assertTrue(iViewer.getBooleanExtra("force_fullscreen", false));
        assertTrue(aYouTube.isFinishing());
    }

    @Test
    public void anAttachmentDownloadsOnceAndThenOpensInAnotherApp() throws Exception
    {
        // Home comes from the shared helper; row finds the post by its title text and tap presses
        // the label that opens the full post.
        Home aHome = facebook();
        tap(row(aHome.findViewById(R.id.rvFacebook), "Admissions Open"), "+ 2 more Attachment");
        Activity aPost = Screens.next(aHome);
        // The first tap of an attachment only queues its download, so no activity is started yet.
        tap(aPost.findViewById(R.id.llAttachments), "Prospectus 2027");
        assertEquals("Downloading prospectus.pdf ...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(aPost).getNextStartedActivity());

        finishDownload();
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());
        // After completion the app opens the file with ACTION_VIEW on a file-provider content
        // address, typed as a PDF.
        Intent iOpen = shadowOf(aPost).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iOpen.getAction());
        assertEquals("content://com.zalmelix.kgs_connect.provider/external/Download/prospectus.pdf", iOpen.getDataString());
        assertEquals("application/pdf", iOpen.getType());

        // Now in the downloads folder, it opens at once.
        tap(aPost.findViewById(R.id.llAttachments), "Prospectus 2027");
        // The second tap opens the same address straight away.
        assertEquals(iOpen.getData(), shadowOf(aPost).getNextStartedActivity().getData());
        // Still one request in total, so the second tap queued no new download.
        assertEquals(1, shadowOf((DownloadManager) oApp.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void anAttachmentTappedInHomesListsOpensOnceDownloaded() throws Exception
    {
        Home aHome = facebook();
        // Tapping the attachment's label in Home's own list, without opening the post.
        tap(row(aHome.findViewById(R.id.rvFacebook), "Admissions Open"), "Prospectus 2027");
        assertEquals("Downloading prospectus.pdf ...", ShadowToast.getTextOfLatestToast());
        finishDownload();
        // Here Home itself starts the viewer once the download completes.
        assertEquals("content://com.zalmelix.kgs_connect.provider/external/Download/prospectus.pdf", shadowOf(aHome).getNextStartedActivity().getDataString());
    }
}
