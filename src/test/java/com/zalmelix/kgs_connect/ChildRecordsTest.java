/*
 * Robolectric tests drive the first child's screen, opened after a parent logs in, through its
 * teacher comments, daily reports, documents and exams lists, all served by StubServer, and check
 * which drawer items each login prefix shows. Each test logs in with BillingTest.login and opens a
 * child with openChild(0). select, given a menu item id and a list id, yields that RecyclerView,
 * and Screens.waitFor polls until the expected rows are bound. A row is read as its texts joined
 * by newlines, colours come from ColorDrawable backgrounds, and taps are judged by the next intent
 * Robolectric recorded on the Student activity. Two tests seed and age a cache file first, so that
 * the server's data has to replace it.
 */
package com.zalmelix.kgs_connect;

import static com.zalmelix.kgs_connect.BillingTest.login;
import static com.zalmelix.kgs_connect.BillingTest.openChild;
import static com.zalmelix.kgs_connect.BillingTest.select;
import static com.zalmelix.kgs_connect.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J30-J33: a child's teacher comments, daily reports, documents and exams. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChildRecordsTest
{
    /**
     * StubServer is stopped after every test, so one test's server state never reaches the next.
     */
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    /**
     * Reads a child view's plain background colour. The cast throws ClassCastException if that
     * background is any other Drawable, and a missing view id fails with NullPointerException.
     */
    static int colour(View vRow, int iView)
    {
        return ((ColorDrawable) vRow.findViewById(iView).getBackground()).getColor();
    }

    /** Answers the screen that the student asked for last, with its extras. */
    static Intent opened(Student aStudent, Class<?> cScreen)
    {
        // Robolectric hands back and removes the oldest intent that is still pending, so
        // back-to-back calls check successive launches in order.
        Intent iNext = shadowOf(aStudent).getNextStartedActivity();
        assertEquals(cScreen.getName(), iNext.getComponent().getClassName());
        return iNext;
    }

    /**
     * The URL is the server root plus "files/" plus the file, so "s-report.pdf" is expected as
     * App.sServer + "files/s-report.pdf".
     */
    static void assertPdf(Intent iPdf, String sTitle, String sFile, String sFileName)
    {
        assertEquals(sTitle, iPdf.getStringExtra("Title"));
        assertEquals(App.sServer + "files/" + sFile, iPdf.getStringExtra("URL"));
        assertEquals(sFileName, iPdf.getStringExtra("FileName"));
    }

    @Test
    public void commentsShowEachTeachersCommentColouredByItsNature() throws Exception
    {
        login("api/parents/");
        RecyclerView rvComments = select(openChild(0), R.id.iComments, R.id.rvComments);
        // The list is bound after the fetch returns, so the test polls until all five comments are
        // on screen.
        assertTrue(Screens.waitFor(() -> rvComments.getChildCount() == 5));
        // The date comes through StubServer.date rather than a literal, so the expected text
        // follows that helper's formatting.
        assertTrue(Screens.texts(row(rvComments, "Homework")).startsWith("Homework\n" + StubServer.date("2026-10-09") + "\nMathematics homework was incomplete twice this week."));

        String[] sTitles = {"Good start", "Homework", "Science project", "Late arrivals", "Winter vacation"};
        String[] sColours = {"#d5eed5", "#ffdada", "#abd7ab", "#f1c1c1", "#dddddd"};
        for (int i = 0; i < sTitles.length; i++)
        {
            // sTitles and sColours are parallel arrays paired by index. The title is the failure
            // message, so a wrong colour names its row.
            assertEquals(sTitles[i], Color.parseColor(sColours[i]), colour(row(rvComments, sTitles[i]), R.id.llBorder));
        }
        // Besides being shown, the fetched list must be saved to the comments-101.json cache file.
        assertTrue(Common.readFile(RuntimeEnvironment.getApplication(), "comments-101.json").contains("\"Title\":\"Late arrivals\""));
    }

    @Test
    public void dailyReportsListThePeriodsAndOpenTheirPdf() throws Exception
    {
        // This prefix is the one whose drawer offers Daily Report; the last test checks this.
        login("campus-b.example/api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvReports = select(aStudent, R.id.iDailyReport, R.id.rvDailyReport);
        assertTrue(Screens.waitFor(() -> rvReports.getChildCount() == 3));
        View vOctober = row(rvReports, "October");
        // Each text ends with a newline, so the expected string ends with one after the last date.
        assertEquals("October\n2026\n" + StubServer.date("2026-10-01") + "\nto\n" + StubServer.date("2026-10-31") + "\n", Screens.texts(vOctober));
        vOctober.findViewById(R.id.ivDownload).performClick();
        // The file name joins the report label, the month and year, and 101.
        assertPdf(opened(aStudent, PdfViewer.class), "October 2026 Report", "s-report.pdf", "Daily Report - October 2026 - 101.pdf");
    }

    @Test
    public void documentsShowPicturesInTheViewerAndOpenOrDownloadTheirFiles() throws Exception
    {
        login("api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvDocuments = select(aStudent, R.id.iDocuments, R.id.rvDocuments);
        assertTrue(Screens.waitFor(() -> rvDocuments.getChildCount() == 3));
        // trim drops the newline that closes the joined texts.
        assertEquals("Medical Check-up\nAnnual check-up on 15 October 2026: all clear.", Screens.texts(row(rvDocuments, "Medical Check-up")).trim());

        // Tapping a picture document opens PictureViewer with the full file URL, not a PDF screen.
        row(rvDocuments, "Birth Certificate").findViewById(R.id.ivPicture).performClick();
        assertEquals(App.sServer + "files/s-doc.png", opened(aStudent, PictureViewer.class).getStringExtra("Picture"));

        View vForm = row(rvDocuments, "Admission Form");
        // The row shows the file's bare name, while the toast below names the .pdf file being
        // downloaded.
        assertEquals("Admission Form\ns-admission-form\n", Screens.texts(vForm));
        vForm.findViewById(R.id.tvFile).performClick();
        assertEquals("Downloading s-admission-form.pdf ...", ShadowToast.getTextOfLatestToast());

        // Once the file is in the downloads folder, it opens in another app.
        File fForm = new File(BillingTest.downloads(), "s-admission-form.pdf");
        // A few PDF header bytes are enough to make the file exist in the downloads folder, which
        // switches the tap on ivFile from downloading to opening.
        Files.write(fForm.toPath(), "%PDF-1.4".getBytes());
        vForm.findViewById(R.id.ivFile).performClick();
        Intent iOpen = shadowOf(aStudent).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, iOpen.getAction());
        assertEquals("application/pdf", iOpen.getType());
        // The file is handed to the other app as a content URI of the app's provider, not as a
        // file path.
        assertTrue(iOpen.getDataString().startsWith("content://com.zalmelix.kgs_connect.provider/"));
    }

    @Test
    public void documentsRefetchedOverAStaleCacheShowInOrderWithoutOnesSinceRemoved() throws Exception
    {
        login("api/parents/");
        // The cache holds Ids 3, 1 and 9 in that order, including Old Form, which the server no
        // longer returns.
        Common.writeFile(RuntimeEnvironment.getApplication(), "documents-101.json", "[{\"Id\":3,\"Title\":\"Medical Check-up\",\"Details\":\"\",\"File\":\"\"},"
                + "{\"Id\":1,\"Title\":\"Birth Certificate\",\"Details\":\"\",\"File\":\"\"},{\"Id\":9,\"Title\":\"Old Form\",\"Details\":\"\",\"File\":\"\"}]");
        // Aging the cache is what makes the screen fetch again instead of showing the cached list
        // as it is.
        BillingTest.age("documents-101.json");
        RecyclerView rvDocuments = select(openChild(0), R.id.iDocuments, R.id.rvDocuments);
        // Admission Form is only in the server's data, so its row shows that the fetch has been
        // applied.
        assertTrue(Screens.waitFor(() -> row(rvDocuments, "Admission Form") != null));
        assertEquals("[Birth Certificate, Admission Form, Medical Check-up]",
                Screens.rows(rvDocuments).stream().map(s -> s.substring(0, s.indexOf('\n'))).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void examsShowResultsWithSubjectRowsAndOpenTheirPapers() throws Exception
    {
        login("api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvExams = select(aStudent, R.id.iExams, R.id.rvExams);
        // Three exams come from the server: October Monthly Tests, First Term Examination and
        // Final Term Examination.
        assertTrue(Screens.waitFor(() -> rvExams.getChildCount() == 3));
        View vOctober = row(rvExams, "October Monthly Tests");
        assertEquals("October Monthly Tests\n2026-2027\nGrade 5 (A)\nMarks: \n74\n / \n100\nComments\nGood effort; revise fractions.\nDate Sheet\nSyllabus\n",
                Screens.texts(vOctober));
        // llStatus carries the published exam's colour; the unpublished exam in the next test
        // checks a different one.
        assertEquals(Color.parseColor("#00aa00"), colour(vOctober, R.id.llStatus));
        // Tapping the arrow expands llDetails, which lists one group of five texts per subject.
        vOctober.findViewById(R.id.ivArrow).performClick();
        assertTrue(Screens.texts(vOctober.findViewById(R.id.llDetails)).startsWith("English\nMs. Farah Naz\n21\n25\nA\nMathematics\nMr. Usman Ali\n14\n25\nD\n"));

        // The date sheet opens from its title text and the syllabus from its icon; each opens
        // PdfViewer with its own title and file name.
        vOctober.findViewById(R.id.tvDateSheetTitle).performClick();
        assertPdf(opened(aStudent, PdfViewer.class), "Exam Date Sheet", "s-datesheet.pdf", "Date Sheet - 1.pdf");
        vOctober.findViewById(R.id.ivSyllabusIcon).performClick();
        assertPdf(opened(aStudent, PdfViewer.class), "Exam Syllabus", "s-syllabus.pdf", "Syllabus - 1.pdf");
        row(rvExams, "First Term Examination").findViewById(R.id.llReportTitle).performClick();
        // The report card opens from the First Term row, not from the October row.
        assertPdf(opened(aStudent, PdfViewer.class), "Report Card", "s-report-card.pdf", "Report Card - 2-101.pdf");
    }

    @Test
    public void anUnpublishedExamShowsNoResultsButStillItsDateSheet() throws Exception
    {
        login("api/parents/");
        RecyclerView rvExams = select(openChild(0), R.id.iExams, R.id.rvExams);
        assertTrue(Screens.waitFor(() -> rvExams.getChildCount() == 3));
        View vFinal = row(rvExams, "Final Term Examination");
        // Without published results the marks show "-" over "-" and there is no Comments block,
        // but the Date Sheet and Syllabus links stay.
        assertEquals("Final Term Examination\n2026-2027\nGrade 5 (A)\nMarks: \n-\n / \n-\nDate Sheet\nSyllabus\n", Screens.texts(vFinal));
        // The arrow is GONE, so there are no subject rows to expand.
        assertEquals(View.GONE, vFinal.findViewById(R.id.ivArrow).getVisibility());
        assertEquals(Color.parseColor("#aaaaaa"), colour(vFinal, R.id.llStatus));
    }

    /** Exams from the server replace those shown from a cache older than a minute: an empty cache's placeholder, and a result it held unpublished with older marks. */
    @Test
    public void examsFromTheServerReplaceTheCachedOnes() throws Exception
    {
        login("api/parents/");
        // An aged empty cache shows its placeholder row until the server's three exams replace it.
        Common.writeFile(RuntimeEnvironment.getApplication(), "exams-101.json", "[]");
        BillingTest.age("exams-101.json");
        RecyclerView rvExams = select(openChild(0), R.id.iExams, R.id.rvExams);
        assertTrue(Screens.waitFor(() -> rvExams.getChildCount() == 3));

        // The file is the one the first fetch wrote back. Its first exam is edited into an
        // unpublished exam with marks 70, then aged again.
        JSONArray jaExams = new JSONArray(Common.readFile(RuntimeEnvironment.getApplication(), "exams-101.json"));
        jaExams.getJSONObject(0).put("Marks", "70").put("Published", "N");
        Common.writeFile(RuntimeEnvironment.getApplication(), "exams-101.json", jaExams.toString());
        BillingTest.age("exams-101.json");
        // Opening the child again must show the server's 74 and a visible arrow, not the cached 70
        // with the arrow hidden.
        RecyclerView rvAgain = select(openChild(0), R.id.iExams, R.id.rvExams);
        assertTrue(Screens.waitFor(() -> {
            View vOctober = row(rvAgain, "October Monthly Tests");
            return vOctober != null && Screens.texts(vOctober).contains("\n74\n") && vOctober.findViewById(R.id.ivArrow).getVisibility() == View.VISIBLE;
        }));
    }

    @Test
    public void weeklyPlansAndDailyReportsAreInTheDrawerOnlyForTheirCampus() throws Exception
    {
        // The prefixes and expected drawer titles are parallel arrays: the plain prefix shows
        // neither item, campus-a shows only Weekly Plans and campus-b shows only Daily Report.
        String[] sPrefixes = {"api/parents/", "campus-a.example/api/parents/", "campus-b.example/api/parents/"};
        String[] sItems = {"", "Weekly Plans", "Daily Report"};
        for (int i = 0; i < sPrefixes.length; i++)
        {
            login(sPrefixes[i]);
            Menu mDrawer = openChild(0).navigationView.getMenu();
            String sShown = "";
            for (int iItem : new int[]{R.id.iWeeklyPlans, R.id.iDailyReport})
            {
                // Visible titles are joined in the fixed order Weekly Plans then Daily Report, so
                // the expected string also fixes the order.
                if (mDrawer.findItem(iItem).isVisible()) sShown += mDrawer.findItem(iItem).getTitle();
            }
            assertEquals(sItems[i], sShown);
        }
    }
}
