package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalmelix.kgs_connect.classes.Child;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

/** J28, J29: a child's fee vouchers and the payment screens. Also holds the helpers that open a child. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BillingTest
{
    @Rule
    public final TestRule trServer = StubServer.stoppedAfterEachTest();

    /** Starts a fresh stub under the prefix and, once per test, logs in through App as the seed Father. */
    static void login(String sPrefix) throws Exception
    {
        StubServer.start(sPrefix);
        if (RuntimeEnvironment.getApplication().getSharedPreferences(App.APP_INFO, 0).getString("AccountId", "").isEmpty())
        {
            Screens.logIn("03001234567", "secret1");
            shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        }
    }

    /** Opens Student with the account's child, built from students.json as HomeChilds builds it. */
    static Student openChild(int iChild) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject jo = new JSONArray(Common.readFile(app, "students.json")).getJSONObject(iChild);
        Child objChild = new Child(Integer.valueOf(jo.getString("Id")), jo.getString("Name"), jo.getString("RegistrationNo"),
                jo.getString("Class"), jo.getString("Section"), jo.getString("School"), jo.getString("Gender"), jo.getString("Status"),
                jo.getString("Picture"), jo.getJSONObject("PersonalInfo").toString(), jo.getJSONObject("EmergencyInfo").toString(),
                jo.getJSONObject("FatherInfo").toString(), jo.getJSONObject("MotherInfo").toString());
        Screens.grantPictureAndNotificationPermissions();
        return Robolectric.buildActivity(Student.class, new Intent(app, Student.class).putExtra("Child", objChild)).setup().get();
    }

    /** Makes a cache file older than the screens' one minute. */
    static void age(String sFile)
    {
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), sFile).setLastModified(System.currentTimeMillis() - 61000));
    }

    /**
     * Answers the downloads folder, which lies in the storage that the app's provider shares, as on a device. FileProvider keeps
     * the roots it read for the process, so it reads this test's again.
     */
    static File downloads() throws Exception
    {
        ShadowEnvironment.setExternalStorageDirectory(Common.getDownloadsDir().getParentFile().toPath());
        Screens.forgetFileProviderRoots();
        Common.getDownloadsDir().mkdirs();
        return Common.getDownloadsDir();
    }

    /** Picks a drawer item and answers the screen's list once its first load has been shown. */
    static RecyclerView select(Student aStudent, int iItem, int iList) throws Exception
    {
        aStudent.onNavigationItemSelected(aStudent.navigationView.getMenu().findItem(iItem));
        assertTrue(Screens.waitFor(() -> aStudent.findViewById(iList) != null && ((RecyclerView) aStudent.findViewById(iList)).getChildCount() > 0));
        return aStudent.findViewById(iList);
    }

    static String shown(Activity aScreen)
    {
        return Screens.texts(aScreen.getWindow().getDecorView());
    }

    /**
     * The text of the snackbar that the child's fees screen shows its messages in. Read from the screen, not from the window: a
     * message set while the snackbar's earlier dismissal is still under way goes with it, which the clock's steps would make chance.
     */
    static String billingMessage(Student aStudent)
    {
        StudentBilling fBilling = (StudentBilling) aStudent.getSupportFragmentManager().findFragmentByTag("Billing");
        return fBilling == null ? null : ((TextView) fBilling.objSnackbar.getView().findViewById(R.id.snackbar_text)).getText().toString();
    }

    static String fetch(String sUrl) throws Exception
    {
        try (Scanner sc = new Scanner(new URL(sUrl).openStream(), "UTF-8"))
        {
            return sc.useDelimiter("\\A").next();
        }
    }

    @Test
    public void billingListsTheVouchersWithTheirBreakdownAndOpensTheVoucherPdf() throws Exception
    {
        login("api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvBilling = select(aStudent, R.id.iBilling, R.id.rvBilling);
        assertTrue(Screens.waitFor(() -> rvBilling.getChildCount() == 4));
        View vOctober = Screens.row(rvBilling, "2026100101");
        assertTrue(Screens.texts(vOctober), Screens.texts(vOctober).startsWith("2026100101\nOctober 2026 Fee\nClass\nGrade 5 (A)\nSession\n2026-2027\nAmount\nRs 7,300\n"));
        vOctober.findViewById(R.id.ivArrow).performClick();
        assertTrue(Screens.texts(vOctober.findViewById(R.id.llDetails)), Screens.texts(vOctober.findViewById(R.id.llDetails)).startsWith(
                "Tuition Fee\nRs 6,500\nComputer Lab\nRs 500\nIssue Date\n" + StubServer.date("2026-10-01") + "\nPaid Date\n" + StubServer.date("2026-10-14") + "\nFine\nRs 300\nTotal Amount\nRs 7,300\n"));

        View vDecember = Screens.row(rvBilling, "2026120101");
        vDecember.findViewById(R.id.ivArrow).performClick();
        assertTrue(Screens.texts(vDecember.findViewById(R.id.llDetails)), Screens.texts(vDecember.findViewById(R.id.llDetails)).contains("Winter Uniform\nSweater and blazer\nRs 2,200\n"));
        assertEquals(View.GONE, vDecember.findViewById(R.id.llPaidDate).getVisibility());
        vDecember.findViewById(R.id.tvFile).performClick();
        Intent iPdf = shadowOf(aStudent).getNextStartedActivity();
        assertEquals(PdfViewer.class.getName(), iPdf.getComponent().getClassName());
        assertEquals(App.sServer + "download-fee.php?FeeId=2026120101", iPdf.getStringExtra("URL"));
        assertEquals("Fee Voucher - 2026120101.pdf", iPdf.getStringExtra("FileName"));
    }

    @Test
    public void payOpensEachPaymentPageForTheVoucherWhichAnswersUnpaid() throws Exception
    {
        login("billing-portal.example/api/parents/");
        Student aStudent = openChild(0);
        RecyclerView rvBilling = select(aStudent, R.id.iBilling, R.id.rvBilling);
        assertTrue(Screens.waitFor(() -> rvBilling.getChildCount() == 4));
        assertEquals(View.GONE, Screens.row(rvBilling, "2026110101").findViewById(R.id.btnPay).getVisibility());
        Screens.row(rvBilling, "2026120101").findViewById(R.id.btnPay).performClick();
        PayOnline aPay = (PayOnline) Screens.next(aStudent);

        ViewGroup vgButtons = (ViewGroup) aPay.findViewById(R.id.toolbar).getRootView().findViewById(android.R.id.content);
        String[] sGateways = {"Online Payment", "Blinq", "Online Payment", "Online Payment", "KuickPay"};
        int n = 0;
        for (View vButton : vgButtons.getFocusables(View.FOCUS_FORWARD))
        {
            if (!(vButton instanceof android.widget.Button)) continue;
            vButton.performClick();
            Activity aGateway = Screens.next(aPay);
            String sPage = fetch(shadowOf((WebView) aGateway.findViewById(R.id.wvPayments)).getLastLoadedUrl());
            assertTrue(sPage, sPage.contains("<h2>" + sGateways[n++] + "</h2><p>Fee Voucher <b>2026120101</b>: December 2026 Fee</p>"));
            assertTrue(sPage.contains("Status: <b id=\"status\">Unpaid</b>"));
        }
        assertEquals(5, n);

        aPay.onOptionsItemSelected(new RoboMenuItem(R.id.iDownload));
        Intent iPdf = shadowOf(aPay).getNextStartedActivity();
        assertEquals(App.sServer + "download-fee.php?FeeId=2026120101", iPdf.getStringExtra("URL"));
        assertEquals("Fee Voucher - 2026120101.pdf", iPdf.getStringExtra("FileName"));
    }

    @Test
    public void aPaymentScreenWithNoAccountOpensLoginAndLoadsNoPage() throws Exception
    {
        login("billing-portal.example/api/parents/");
        App.sAccountId = "";
        for (Class<? extends Activity> cGateway : Arrays.asList(PayViaAlpha.class, PayViaBlinq.class, PayViaCard.class, PayViaJazzCash.class, PayViaKuickPay.class))
        {
            Activity aGateway = Robolectric.buildActivity(cGateway, new Intent().putExtra("VoucherNo", "2026120101")).setup().get();
            assertTrue(aGateway.isFinishing());
            assertEquals(App.class.getName(), shadowOf(aGateway).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf((WebView) aGateway.findViewById(R.id.wvPayments)).getLastLoadedUrl());
        }
    }

    /** Opens the child's fees with the server at the prefix, once the text shows. */
    static String billing(String sPrefix, int iChild, String sText) throws Exception
    {
        StubServer.start(sPrefix);
        Student aStudent = openChild(iChild);
        select(aStudent, R.id.iBilling, R.id.rvBilling);
        assertTrue(Screens.waitFor(() -> shown(aStudent).contains(sText)));
        return shown(aStudent);
    }

    @Test
    public void payButtonAndSummaryRowsShowOnlyWhenTheServerNamesTheirSchool() throws Exception
    {
        // Sara owes Rs 5,450 for December and has paid Rs 5500 in advance.
        login("api/parents/");
        String sPlain = billing("api/parents/", 1, "2026120102\n");
        assertFalse(sPlain.matches("(?s).*(Default Amount|Payable Amount|Advance Fee|\nPay\n).*"));

        // The summary rows come with a fetch, which a cache older than a minute brings.
        age("billing-102.json");
        String sSchoolB = billing("school-b.portal.example/api/parents/", 1, "Advance Fee\n5500\n");
        assertFalse(sSchoolB.matches("(?s).*(Default Amount|Payable Amount).*"));

        // Before its due date the 5,450 is payable only; after it, it is the defaulted amount too and shows once.
        age("billing-102.json");
        String sSchoolA = billing("school-a.portal.example/api/parents/", 1, "Amount\n5,450\n");
        assertEquals(2, sSchoolA.split("Amount\n5,450\n", -1).length);
        assertFalse(sSchoolA.contains("Advance Fee"));
    }

    @Test
    public void aStaleCacheIsShownThenRefetchedAndAnUnreachableServerShowsTheRedError() throws Exception
    {
        login("api/parents/");
        RecyclerView rvFirst = select(openChild(0), R.id.iBilling, R.id.rvBilling);
        assertTrue(Screens.waitFor(() -> rvFirst.getChildCount() == 4));

        // The refetch replaces what the cache held: an empty list's placeholder, or a voucher since paid and one since withdrawn.
        Application app = RuntimeEnvironment.getApplication();
        JSONArray jaCached = new JSONArray(Common.readFile(app, "billing-101.json"));
        jaCached.getJSONObject(2).put("PaidDate", "");
        jaCached.put(new JSONObject(jaCached.getJSONObject(0).toString()).put("Id", 9).put("VoucherNo", "2026080101"));
        for (String sCached : new String[]{"[]", jaCached.toString()})
        {
            Common.writeFile(app, "billing-101.json", sCached);
            age("billing-101.json");
            RecyclerView rvRefetched = select(openChild(0), R.id.iBilling, R.id.rvBilling);
            assertTrue(sCached, Screens.waitFor(() -> rvRefetched.getChildCount() == 4 && Screens.row(rvRefetched, "2026110101") != null
                    && Screens.row(rvRefetched, "2026110101").findViewById(R.id.llPaidDate).getVisibility() == View.VISIBLE));
        }
        StubServer.stop();

        age("billing-101.json");
        Student aStale = openChild(0);
        RecyclerView rvStale = select(aStale, R.id.iBilling, R.id.rvBilling);
        assertTrue(Screens.waitFor(() -> App.ERROR_MSG.equals(billingMessage(aStale))));
        assertEquals(4, rvStale.getChildCount());

        // With no cache there is nothing to show under the error.
        Student aNoCache = openChild(1);
        aNoCache.onNavigationItemSelected(aNoCache.navigationView.getMenu().findItem(R.id.iBilling));
        assertTrue(Screens.waitFor(() -> App.ERROR_MSG.equals(billingMessage(aNoCache))));
        assertEquals(0, ((RecyclerView) aNoCache.findViewById(R.id.rvBilling)).getChildCount());
    }
}
