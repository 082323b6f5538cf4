/*
 * Drives the account-setup and password-reset screens through their views under Robolectric,
 * against StubServer. generate fills the form and asks for a PIN, pin finds the last PIN the stub
 * logged for a mobile, verify enters it and waits for the password form, and password submits the
 * new password. Each test then checks the outcome through the login screen, snackbars, toasts,
 * field errors or the stub's log.
 */
package com.zalmelix.kgs_connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J3 creating an account and J4 resetting a password, each followed by a login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    /**
     * JUnit makes a new test instance, and so a new rule, for each test method, which gives each
     * test its own stub server.
     */
    @Rule
    public final TestRule trServer = StubServer.startedForEachTest("api/parents/");

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity aScreen, int iView, String sText)
    {
        ((EditText) aScreen.findViewById(iView)).setText(sText);
    }

    /** Picks the type, fills CNIC, mobile and (if the screen has it) voucher, and asks for a PIN. */
    static void generate(Activity aScreen, int iType, String sCnic, String sMobile, String sVoucher) throws Exception
    {
        ((Spinner) aScreen.findViewById(R.id.spnrAccountType)).setSelection(iType);
        type(aScreen, R.id.etCnicNo, sCnic);
        type(aScreen, R.id.etMobileNo, sMobile);
        // A null voucher is skipped for the reset screen, which has no voucher field.
        if (sVoucher != null) type(aScreen, R.id.etVoucherNo, sVoucher);
        // Called before the click, so that a snackbar checked afterwards comes from this request.
        Screens.forgetSnackbars();
        aScreen.findViewById(R.id.btnGenerate).performClick();
    }

    /** The last PIN the stub server "texted" to a mobile (it prints it in its log). */
    static String pin(String sMobile) throws Exception
    {
        // The greedy ".*" makes each match take the last six-digit group on its line, and the loop
        // keeps the last matching line in the log; null means no PIN was sent to that mobile.
        Matcher mPin = Pattern.compile("SMS to " + sMobile + ": .* (\\d{6})").matcher(StubServer.log());
        String sPin = null;
        while (mPin.find()) sPin = mPin.group(1);
        return sPin;
    }

    static boolean shown(Activity aScreen, int iView)
    {
        return aScreen.findViewById(iView).getVisibility() == View.VISIBLE;
    }

    /** Enters the PIN the server sent and waits for the password form. */
    static void verify(Activity aScreen, String sMobile, int iPasswordForm) throws Exception
    {
        // waitFor gives false if the condition never holds, so the assertion fails instead of the
        // test hanging.
        assertTrue(Screens.waitFor(() -> shown(aScreen, R.id.llVerify)));
        type(aScreen, R.id.etPinCode, pin(sMobile));
        aScreen.findViewById(R.id.btnVerify).performClick();
        assertTrue(Screens.waitFor(() -> shown(aScreen, iPasswordForm)));
        // After verification the username field is expected to hold the mobile number.
        assertEquals(sMobile, ((EditText) aScreen.findViewById(R.id.etUsername)).getText().toString());
    }

    static void password(Activity aScreen, String sPassword, int iButton)
    {
        type(aScreen, R.id.etPassword, sPassword);
        // The confirmation gets the same text, so the two fields always match here.
        type(aScreen, R.id.etConfirmPassword, sPassword);
        aScreen.findViewById(iButton).performClick();
    }

    @Test
    public void createAccountWithPinThenLogIn() throws Exception
    {
        App aLogin = LoginTest.start();
        aLogin.setupAccount(aLogin.findViewById(R.id.rlLogin));
        Activity aAccount = Screens.next(aLogin);
        // Account type 1 is expected to end up as Type "Mother" in the preferences checked below.
        generate(aAccount, 1, "3310076543212", "03007654321", "2026090101");
        verify(aAccount, "03007654321", R.id.llAccount);
        password(aAccount, "mother1", R.id.btnAccount);
        assertTrue(Screens.waitFor(aAccount::isFinishing));
        assertEquals("Your Account has been Created successfully", ShadowToast.getTextOfLatestToast());

        // The new password has to log in and lead to Home, and the account's type and id have to
        // be saved under "AppInfo".
        Screens.logIn(aLogin, "03007654321", "mother1");
        assertTrue(Screens.waitFor(aLogin::isFinishing));
        assertTrue(Screens.next(aLogin) instanceof Home);
        SharedPreferences spInfo = aLogin.getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
        assertEquals("Mother", spInfo.getString("Type", ""));
        assertEquals("3", spInfo.getString("AccountId", ""));
    }

    @Test
    public void resetPasswordWithPinThenOnlyNewPasswordLogsIn() throws Exception
    {
        App aLogin = LoginTest.start();
        aLogin.forgotPassword(aLogin.findViewById(R.id.rlLogin));
        Activity aReset = Screens.next(aLogin);
        generate(aReset, 0, "3310012345671", "03001234567", null);
        verify(aReset, "03001234567", R.id.llPassword);
        password(aReset, "father9", R.id.btnPassword);
        assertTrue(Screens.waitFor(aReset::isFinishing));
        assertEquals("Your Account Password has been Reset successfully", ShadowToast.getTextOfLatestToast());

        // Any other password for this mobile, here "secret1", has to be refused.
        Screens.logIn(aLogin, "03001234567", "secret1");
        assertTrue(Screens.waitFor(() -> LoginTest.snackbar(aLogin) != null));
        assertEquals("Invalid Username or Password, please try again", LoginTest.snackbar(aLogin));
        Screens.logIn(aLogin, "03001234567", "father9");
        assertTrue(Screens.waitFor(aLogin::isFinishing));
        assertTrue(Screens.next(aLogin) instanceof Home);
    }

    @Test
    public void fivePinRequestsADayPerMobileThenBlockedInBothScreens() throws Exception
    {
        App aLogin = LoginTest.start();
        aLogin.setupAccount(aLogin.findViewById(R.id.rlLogin));
        Activity aAccount = Screens.next(aLogin);
        View vGenerate = aAccount.findViewById(R.id.btnGenerate);
        // Five requests with a voucher the stub rejects; waiting for the button to be enabled
        // again means each request has finished.
        for (int i = 0; i < 5; i++)
        {
            generate(aAccount, 1, "3310076543212", "03007654321", "2099000000");
            assertTrue(Screens.waitFor(vGenerate::isEnabled));
            assertEquals("The details you entered do not match the school's records", LoginTest.snackbar(aAccount));
        }
        // The sixth request is refused even with the voucher that succeeds in the first test, and
        // the snackbar is read without waiting.
        generate(aAccount, 1, "3310076543212", "03007654321", "2026090101");
        assertTrue(vGenerate.isEnabled());
        assertEquals("You cannot re-try more, please contact school office or try again after 24 Hours.", LoginTest.snackbar(aAccount));

        // The limit belongs to the mobile, so the reset screen has to refuse it too.
        aLogin.forgotPassword(aLogin.findViewById(R.id.rlLogin));
        Activity aReset = Screens.next(aLogin);
        generate(aReset, 1, "3310076543212", "03007654321", null);
        assertEquals("You cannot re-try more, please contact school office.", LoginTest.snackbar(aReset));
        // None of these requests, nor the refused ones, produced a PIN.
        assertEquals(null, pin("03007654321"));
    }

    @Test
    public void accountFieldsAreCheckedBeforeEachRequest() throws Exception
    {
        App aLogin = LoginTest.start();
        aLogin.setupAccount(aLogin.findViewById(R.id.rlLogin));
        Activity aAccount = Screens.next(aLogin);
        // The CNIC here has 12 digits, where the valid one has 13; the next calls try a mobile
        // starting with "1" and a 5-digit voucher.
        generate(aAccount, 1, "331007654321", "03007654321", "2026090101");
        assertEquals("Please enter your valid CNIC Number", error(aAccount, R.id.tilCnicNo));
        generate(aAccount, 1, "3310076543212", "13007654321", "2026090101");
        assertEquals("Please enter your valid Mobile Number", error(aAccount, R.id.tilMobileNo));
        generate(aAccount, 1, "3310076543212", "03007654321", "20260");
        assertEquals("Please enter a valid Fee Voucher No (any)", error(aAccount, R.id.tilVoucherNo));
        // Each of the three was stopped on the screen, so no PIN reached the log.
        assertEquals(null, pin("03007654321"));

        generate(aAccount, 1, "3310076543212", "03007654321", "2026090101");
        assertTrue(Screens.waitFor(() -> shown(aAccount, R.id.llVerify)));
        // A 5-digit PIN is rejected on the screen, so the error is asserted at once.
        type(aAccount, R.id.etPinCode, "12345");
        aAccount.findViewById(R.id.btnVerify).performClick();
        assertEquals("Please enter the correct PIN Code", error(aAccount, R.id.tilPinCode));
        // A six-digit PIN that is certainly wrong: 000000, unless that is the real one, in which
        // case 111111.
        type(aAccount, R.id.etPinCode, pin("03007654321").equals("000000") ? "111111" : "000000");
        aAccount.findViewById(R.id.btnVerify).performClick();
        assertTrue(Screens.waitFor(aAccount.findViewById(R.id.btnVerify)::isEnabled));
        assertEquals("Invalid PIN Code, please enter the PIN Code sent to your mobile", LoginTest.snackbar(aAccount));

        // Back from the PIN step has to return to the setup form and clear the entered PIN.
        aAccount.onBackPressed();
        assertTrue(shown(aAccount, R.id.llSetup) && !shown(aAccount, R.id.llVerify));
        assertEquals("", ((EditText) aAccount.findViewById(R.id.etPinCode)).getText().toString());
    }

    static String error(Activity aScreen, int iLayout)
    {
        // String.valueOf turns a missing error into the text "null", so the assertion compares
        // strings.
        return String.valueOf(((TextInputLayout) aScreen.findViewById(iLayout)).getError());
    }
}
