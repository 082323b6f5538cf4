/*
 * Tests PdfViewer, which saves a PDF address into the downloads folder and, since its renderer
 * cannot run on the JVM, then starts a view intent for the address and finishes. view builds the
 * activity's intent with a title, the address and an optional FileName and brings it through
 * setup. The rule only stops the stub server after each test; each test starts it through
 * BillingTest.login with the parents path. The cases cover a save, a file name that climbs out of
 * downloads, a missing account, no network and a failed fetch.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** J19: PdfViewer saves a PDF into the downloads folder; its renderer can't run on the JVM, so its own fallback opens the address. */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest
{
    /**
     * Stops the server after each test; starting it is left to BillingTest.login.
     */
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    static ActivityController<PdfViewer> view(String sUrl, String sFileName)
    {
        Intent iPdf = new Intent(RuntimeEnvironment.getApplication(), PdfViewer.class).putExtra("Title", "Fee Voucher").putExtra("URL", sUrl);
        // Without FileName the screen names the file itself; the last test expects the address's
        // last segment, missing.pdf.
        if (sFileName != null) iPdf.putExtra("FileName", sFileName);
        return Robolectric.buildActivity(PdfViewer.class, iPdf).setup();
    }

    @Test
    public void pdfViewerSavesTheVoucherIntoDownloadsThenFallsBackToThePhonesViewer() throws Exception
    {
        BillingTest.login("api/parents/");
        String sUrl = App.sServer + "download-fee.php?FeeId=2026120101";
        ActivityController<PdfViewer> cPdf = view(sUrl, "Fee Voucher - 2026120101.pdf");
        PdfViewer aPdf = cPdf.get();
        assertEquals("Fee Voucher", aPdf.getSupportActionBar().getTitle());
        // Saving and the fallback run asynchronously, so the test waits until the screen finishes.
        assertTrue(Screens.waitFor(aPdf::isFinishing));

        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
        String sPdf = new String(Files.readAllBytes(new File(Common.getDownloadsDir(), "Fee Voucher - 2026120101.pdf").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(sPdf.startsWith("%PDF-1.4") && sPdf.contains("(Voucher No: 2026120101)") && sPdf.contains("(Unpaid)"));
        Intent iPhone = shadowOf(aPdf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iPhone.getAction());
        assertEquals(sUrl, iPhone.getDataString());
        // The in-app PDF view stays hidden once the fallback runs.
        assertEquals(View.GONE, aPdf.findViewById(R.id.pdfViewer).getVisibility());

        // The menu choice is invoked directly with a RoboMenuItem carrying the download id.
        aPdf.onOptionsItemSelected(new RoboMenuItem(R.id.iDownload));
        assertEquals("This File is already Downloaded on the Phone", ShadowToast.getTextOfLatestToast());
        cPdf.pause();
        // After pause, the screen's completion receiver is no longer registered with the
        // application.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == aPdf.brFileDownloaded));
    }

    @Test
    public void aFileNameOutsideDownloadsIsRefused() throws Exception
    {
        BillingTest.login("api/parents/");
        // "../" would place the file in the folder above downloads; the screen refuses it during
        // setup.
        PdfViewer aPdf = view(App.sServer + "files/s-report.pdf", "../s-report.pdf").get();
        assertTrue(aPdf.isFinishing());
        assertEquals("Failed to load the File, please re-try.", ShadowToast.getTextOfLatestToast());
        // A second of idle time gives any late write a chance to happen before the check that
        // nothing was written above downloads.
        Screens.idleFor(1000);
        assertFalse(new File(Common.getDownloadsDir().getParentFile(), "s-report.pdf").exists());
        assertNull(shadowOf(aPdf).getNextStartedActivity());
    }

    @Test
    public void withNoAccountOrOfflineTheScreenClosesAndKeepsTheSavedPdf() throws Exception
    {
        BillingTest.login("api/parents/");
        File fSaved = new File(Common.getDownloadsDir(), "s-report.pdf");
        fSaved.getParentFile().mkdirs();
        Files.write(fSaved.toPath(), "%PDF-1.4".getBytes(StandardCharsets.ISO_8859_1));
        String sAccountId = App.sAccountId;
        // An empty account id sends the user back to App; the test restores the id afterwards.
        App.sAccountId = "";
        PdfViewer aNoAccount = view(App.sServer + "files/s-report.pdf", null).get();
        assertEquals(App.class.getName(), shadowOf(aNoAccount).getNextStartedActivity().getComponent().getClassName());
        assertTrue(fSaved.exists());

        App.sAccountId = sAccountId;
        // No active network makes the screen close with the internet message.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        PdfViewer aOffline = view(App.sServer + "files/s-report.pdf", null).get();
        assertTrue(aOffline.isFinishing());
        assertEquals("Internet is required to perform this action", ShadowToast.getTextOfLatestToast());
        // Closing, in either case, leaves a PDF already saved in downloads in place.
        assertTrue(fSaved.exists());
    }

    @Test
    public void aFailedDownloadFallsBackAndTheMenuThenQueuesTheDownload() throws Exception
    {
        BillingTest.login("api/parents/");
        String sUrl = App.sServer + "files/missing.pdf";
        PdfViewer aPdf = view(sUrl, null).get();
        assertTrue(Screens.waitFor(aPdf::isFinishing));
        assertEquals(sUrl, shadowOf(aPdf).getNextStartedActivity().getDataString());
        // The failed fetch still falls back to the viewer and leaves no file behind.
        assertFalse(new File(Common.getDownloadsDir(), "missing.pdf").exists());

        aPdf.onOptionsItemSelected(new RoboMenuItem(R.id.iDownload));
        // The menu then queues the file with the download service, named from the address.
        assertEquals("Downloading missing.pdf ...", ShadowToast.getTextOfLatestToast());
    }
}
