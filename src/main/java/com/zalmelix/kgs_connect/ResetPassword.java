/*
 * Walks a parent through resetting an account password in three server round trips. Each round
 * trip is an AsyncTask whose response decides which panel of the screen is visible. generatePin
 * validates the CNIC and mobile number, checks a per-day attempt limit, and starts
 * GeneratePinTask, which saves the type, CNIC, mobile number and the server's Code in activity
 * fields. verifyPin then sends the typed PIN together with those saved fields, and after that
 * succeeds setupPassword sends the new password for the same type and mobile number. iStep records
 * the visible panel so the back button can step from PIN entry back to account entry.
 */
package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends Activity {
    /**
     * Panel tracker: 2 while the account panel is shown, 3 once a PIN has been issued and the
     * verify panel is shown, and 4 once the PIN is accepted and the password panel is shown.
     * onBackPressed acts only on 3.
     */
    protected int iStep = 2;
    /**
     * Set by GeneratePinTask from its request arguments and reused by both later requests, so the
     * verify and reset calls refer to the account that requested the PIN.
     */
    protected String sType = "";
    protected String sCnicNo = "";
    protected String sMobileNo = "";
    /**
     * Value the server returns with a successful PIN request; it is sent back unchanged in the
     * verify request alongside the typed PIN.
     */
    protected String sCode = "";
    /**
     * Anchor for the snackbars shown by the three tasks; it is assigned at the end of onCreate and
     * is null until then.
     */
    public CoordinatorLayout coordinatorLayout;

    @Override
    public void onBackPressed() {
        // From the PIN panel, back returns to the account panel instead of closing. The PIN field
        // and its error are cleared, and the Generate button, which stayed disabled after the PIN
        // request, is re-enabled so a new PIN can be requested. In any other step, including the
        // password panel, back closes the activity.
        if ( iStep == 3 )
        {
            LinearLayout llAccount = findViewById(R.id.llAccount);
            llAccount.setVisibility(View.VISIBLE);

            LinearLayout llVerify = findViewById(R.id.llVerify);
            llVerify.setVisibility(View.GONE);

            TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
            EditText etPinCode = findViewById(R.id.etPinCode);
            etPinCode.setText("");

            Button btnGenerate = findViewById(R.id.btnGenerate);
            btnGenerate.setEnabled(true);

            iStep = 2;
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Async Task to generate PIN Code
     * */
    public class GeneratePinTask extends AsyncTask<String, String, String> {
        /**
         * Created in the constructor from the passed context and shown in onPreExecute;
         * handlePinResponse dismisses it after either outcome.
         */
        public final ProgressBox progressBox;

        public GeneratePinTask(Context context_) {
            progressBox = ProgressBox.setup(context_);
        }

        /**
         * Runs on the background thread with args in the order type, CNIC, mobile number, as
         * passed by generatePin. Before the network call it raises the attempt counter for today
         * and this mobile number, so the limit checked in generatePin counts every request sent,
         * whether or not the server accepts it.
         */
        public String requestPin(String...args) {
            SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyyy");
            Date nowDate = new Date();
            String strCurrentDate = sdfDate.format(nowDate);
            SharedPreferences spAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);
            SharedPreferences.Editor speAppInfo = spAppInfo.edit();
            // The key joins the formatted date and the mobile number, so a new day yields a new
            // key and the count starts again at 0.
            int iCount = spAppInfo.getInt(strCurrentDate + "-" + args[2], 0);
            speAppInfo.putInt(strCurrentDate + "-" + args[2], iCount+1);
            // commit writes synchronously, which is acceptable here because this runs off the main
            // thread.
            speAppInfo.commit();

            ContentValues cv = new ContentValues();
            cv.put("Type", args[0]);
            cv.put("CnicNo", args[1]);
            cv.put("MobileNo", args[2]);
            cv.put("TokenId", App.sTokenId);

            // These fields are written on the background thread and read later on the main thread
            // by the next tasks.
            sType = args[0];
            sCnicNo = args[1];
            sMobileNo = args[2];

            // The response body becomes the string that onPostExecute hands to handlePinResponse.
            return API.POST("generate-account-pin-code.php", cv);
        }

        /**
         * Runs on the main thread. A Status of OK in any letter case switches to the verify panel
         * and moves to step 3. Any other status shows the server's Message in a red snackbar and
         * re-enables Generate. A body that is not valid JSON, or that lacks Status or Message,
         * lands in the catch block with a generic retry message.
         */
        public void handlePinResponse(String s) {
            // If the activity is already closing, nothing is touched, including the progress box.
            if(isDestroyed() || isFinishing()) return;
            try {
                JSONObject json = new JSONObject(s);
                String sStatus = json.getString("Status");

                if ( sStatus.equalsIgnoreCase("OK") )
                {
                    // Saved only on success. An OK response without Code throws here and is
                    // handled as a generic error, which leaves the account panel in place.
                    sCode = json.getString("Code");

                    LinearLayout llAccount = findViewById(R.id.llAccount);
                    llAccount.setVisibility(View.GONE);

                    LinearLayout llVerify = findViewById(R.id.llVerify);
                    llVerify.setVisibility(View.VISIBLE);

                    // Generate stays disabled in this branch; onBackPressed re-enables it when the
                    // user returns to step 2.
                    iStep = 3;
                }
                else {
                    Snackbar pinSnackbar = Snackbar.make(coordinatorLayout, json.getString("Message"), Snackbar.LENGTH_LONG);
                    View snackbarView = pinSnackbar.getView();
                    snackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
                    snackbarText.setTextColor(Color.parseColor("#ffffff"));
                    pinSnackbar.show();

                    Button btnGenerate = findViewById(R.id.btnGenerate);
                    btnGenerate.setEnabled(true);
                    EditText etCnicNo = findViewById(R.id.etCnicNo);
                    etCnicNo.requestFocus();
                }
            } catch (JSONException e) {
                Button btnGenerate = findViewById(R.id.btnGenerate);
                btnGenerate.setEnabled(true);
                Snackbar pinSnackbar = Snackbar.make(coordinatorLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                View snackbarView = pinSnackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
                TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
                snackbarText.setTextColor(Color.parseColor("#ffffff"));
                pinSnackbar.show();
            }

            // Reached after both the success branch and the error branches.
            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            // Generate is disabled before the request starts, so another tap cannot start a
            // parallel request until a response re-enables it.
            Button btnGenerate = findViewById(R.id.btnGenerate);
            btnGenerate.setEnabled(false);
        }

        @Override
        public String doInBackground(String... args) {
            return requestPin(args);
        }

        @Override
        public void onPostExecute(String s) {
            handlePinResponse(s);
        }
    }

    /**
     * Async Task
     * */
    public class VerifyPinTask extends AsyncTask<String, String, String> {
        /**
         * Same lifecycle as the progress box of GeneratePinTask: shown in onPreExecute and
         * dismissed at the end of handleVerifyResponse.
         */
        public final ProgressBox progressBox;

        public VerifyPinTask(Context context_) {
            progressBox = ProgressBox.setup(context_);
        }

        /**
         * Only args[0], the typed PIN, comes from the caller; the mobile number, type and Code
         * come from the fields set by GeneratePinTask, so this task depends on a prior successful
         * PIN request. It also blanks the saved NotificationTitle and NotificationMessage
         * preferences before sending.
         */
        public String requestPinVerification(String...args) {
            SharedPreferences spAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);
            SharedPreferences.Editor speAppInfo = spAppInfo.edit();
            speAppInfo.putString("NotificationTitle", "");
            speAppInfo.putString("NotificationMessage", "");
            speAppInfo.commit();

            ContentValues cv = new ContentValues();
            cv.put("PinCode", args[0]);
            cv.put("MobileNo", sMobileNo);
            cv.put("Type", sType);
            cv.put("Code", sCode);

            return API.POST("verify-account-pin-code.php", cv);
        }

        public void handleVerifyResponse(String s) {
            if(isDestroyed() || isFinishing()) return;
            try {
                JSONObject json = new JSONObject(s);
                String sStatus = json.getString("Status");
                // On OK the account and verify panels are hidden, the password panel is shown, and
                // the username field is filled with the mobile number the PIN was sent to.
                if ( sStatus.equalsIgnoreCase("OK") )
                {
                    LinearLayout llAccount = findViewById(R.id.llAccount);
                    llAccount.setVisibility(View.GONE);

                    LinearLayout llVerify = findViewById(R.id.llVerify);
                    llVerify.setVisibility(View.GONE);

                    LinearLayout llPassword = findViewById(R.id.llPassword);
                    llPassword.setVisibility(View.VISIBLE);

                    EditText etUsername = findViewById(R.id.etUsername);
                    etUsername.setText(sMobileNo);

                    iStep = 4;
                }
                else {
                    Snackbar pinSnackbar = Snackbar.make(coordinatorLayout, json.getString("Message"), Snackbar.LENGTH_LONG);
                    View snackbarView = pinSnackbar.getView();
                    snackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
                    snackbarText.setTextColor(Color.parseColor("#ffffff"));
                    pinSnackbar.show();

                    // Only Verify is re-enabled, so the user stays on the PIN panel and can retry.
                    Button btnVerify = findViewById(R.id.btnVerify);
                    btnVerify.setEnabled(true);
                    EditText etCnicNo = findViewById(R.id.etCnicNo);
                    etCnicNo.requestFocus();
                }
            } catch (JSONException e) {
                Button btnVerify = findViewById(R.id.btnVerify);
                btnVerify.setEnabled(true);
                Snackbar pinSnackbar = Snackbar.make(coordinatorLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                View snackbarView = pinSnackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
                TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
                snackbarText.setTextColor(Color.parseColor("#ffffff"));
                pinSnackbar.show();
            }

            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            Button btnVerify = findViewById(R.id.btnVerify);
            btnVerify.setEnabled(false);
        }

        @Override
        public String doInBackground(String... args) {
            return requestPinVerification(args);
        }

        @Override
        public void onPostExecute(String s) {
            handleVerifyResponse(s);
        }
    }

    /**
     * Async Task
     * */
    public class ResetPasswordTask extends AsyncTask<String, String, String> {
        /**
         * Shown in onPreExecute and dismissed at the end of handleResetResponse.
         */
        public final ProgressBox progressBox;

        public ResetPasswordTask(Context context_) {
            progressBox = ProgressBox.setup(context_);
        }

        /**
         * Sends the new password for the type and mobile number saved by GeneratePinTask; the
         * caller passes only the password.
         */
        public String requestPasswordReset(String...args) {
            ContentValues cv = new ContentValues();
            cv.put("Type", sType);
            cv.put("MobileNo", sMobileNo);
            cv.put("Password", args[0]);

            return API.POST("reset-password.php", cv);
        }

        public void handleResetResponse(String s) {
            if(isDestroyed() || isFinishing()) return;
            try {
                JSONObject json = new JSONObject(s);
                String sStatus = json.getString("Status");
                if ( sStatus.equalsIgnoreCase("OK") )
                {
                    // On success the type and mobile number become the saved login identity, both
                    // in the AppInfo preferences and in App's static fields, before the activity
                    // closes.
                    SharedPreferences spAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);
                    SharedPreferences.Editor speAppInfo = spAppInfo.edit();
                    speAppInfo.putString("Type", sType);
                    speAppInfo.putString("Username", sMobileNo);
                    speAppInfo.commit();

                    App.sType = sType;
                    App.sUsername = sMobileNo;

                    finish();

                    // Shown after finish(); a toast is not bound to this activity's window, so it
                    // stays visible while the screen closes.
                    Toast.makeText(getBaseContext(),"Your Account Password has been Reset successfully", Toast.LENGTH_LONG).show();
                }
                else {
                    Snackbar pinSnackbar = Snackbar.make(coordinatorLayout, json.getString("Message"), Snackbar.LENGTH_LONG);
                    View snackbarView = pinSnackbar.getView();
                    snackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
                    snackbarText.setTextColor(Color.parseColor("#ffffff"));
                    pinSnackbar.show();

                    // On failure the password panel stays, the button is re-enabled and focus
                    // returns to the password field.
                    Button btnPassword = findViewById(R.id.btnPassword);
                    btnPassword.setEnabled(true);
                    EditText etPassword = findViewById(R.id.etPassword);
                    etPassword.requestFocus();
                }
            } catch (JSONException e) {
                Button btnPassword = findViewById(R.id.btnPassword);
                btnPassword.setEnabled(true);
                Snackbar pinSnackbar = Snackbar.make(coordinatorLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                View snackbarView = pinSnackbar.getView();
                snackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
                TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
                snackbarText.setTextColor(Color.parseColor("#ffffff"));
                pinSnackbar.show();
            }

            progressBox.dismiss();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();

            Button btnPassword = findViewById(R.id.btnPassword);
            btnPassword.setEnabled(false);
        }

        @Override
        public String doInBackground(String... args) {
            return requestPasswordReset(args);
        }

        @Override
        public void onPostExecute(String s) {
            handleResetResponse(s);
        }
    }

    /**
     * Click handler for the account panel. The checks run in order and stop at the first failure:
     * CNIC length, mobile format, connectivity, then the daily attempt limit. GeneratePinTask
     * starts only when all of them pass.
     */
    public void generatePin(View view) {
        Spinner spnrAccountType = findViewById(R.id.spnrAccountType);
        TextInputLayout tilCnicNo = findViewById(R.id.tilCnicNo);
        EditText etCnicNo = findViewById(R.id.etCnicNo);
        TextInputLayout tilMobileNo = findViewById(R.id.tilMobileNo);
        EditText etMobileNo = findViewById(R.id.etMobileNo);

        String accountType = spnrAccountType.getSelectedItem().toString();
        String cnicNo = etCnicNo.getText().toString().trim();
        String mobileNo = etMobileNo.getText().toString().trim();

        // Only the trimmed length is checked, at least 13 characters; the characters themselves
        // are not checked.
        if ( cnicNo.length() < 13 ) {
            tilCnicNo.setErrorEnabled(true);
            tilCnicNo.setError("Please enter your valid CNIC Number");
            etCnicNo.requestFocus();
            return;
        }
        else {
            tilCnicNo.setErrorEnabled(false);
            tilCnicNo.setError("");
        }

        // For example, "03001234567" is 11 characters and starts with "03", so it passes;
        // "3001234567" fails both tests.
        if ( mobileNo.length() < 11 || !mobileNo.startsWith("03") ) {
            tilMobileNo.setErrorEnabled(true);
            tilMobileNo.setError("Please enter your valid Mobile Number");
            etMobileNo.requestFocus();
            return;
        }
        else {
            tilMobileNo.setErrorEnabled(false);
            tilMobileNo.setError("");
        }

        InputMethodManager inputManager = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // The offline notice is anchored to the scroll view, not to coordinatorLayout.
        if ( Common.isOffline(this) ) {
            Snackbar noInternetSnackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            View noInternetSnackbarView = noInternetSnackbar.getView();
            noInternetSnackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
            TextView snackbarText = noInternetSnackbarView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            noInternetSnackbar.show();
            return;
        }

        // Builds the same key as requestPin, with the same date pattern plus "-" plus the mobile
        // number; otherwise the limit would read a different counter.
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyyy");
        Date nowDate = new Date();
        String strCurrentDate = sdfDate.format(nowDate);
        SharedPreferences spAppInfo = getSharedPreferences("AppInfo", MODE_PRIVATE);
        int iCount = spAppInfo.getInt(strCurrentDate + "-" + mobileNo, 0);
        // With a count of 4 the request is still allowed. requestPin raises the count to 5, and
        // every later tap that day stops here with an indefinite snackbar.
        if ( iCount >= 5 ) {
            Snackbar pinSnackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "You cannot re-try more, please contact school office.", Snackbar.LENGTH_INDEFINITE);
            View snackbarView = pinSnackbar.getView();
            snackbarView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            pinSnackbar.show();

            return;
        }

        GeneratePinTask generatePinTask = new GeneratePinTask(ResetPassword.this);
        // The argument order must match requestPin: type, CNIC, mobile number.
        generatePinTask.execute(accountType, cnicNo, mobileNo);
    }

    /**
     * Click handler for the PIN panel: it requires a trimmed PIN of at least 6 characters and a
     * connection before starting VerifyPinTask with the PIN as its only argument.
     */
    public void verifyPin(View view) {
        TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
        EditText etPinCode = findViewById(R.id.etPinCode);

        String pinCode = etPinCode.getText().toString().trim();

        if ( pinCode.length() < 6 ) {
            tilPinCode.setErrorEnabled(true);
            tilPinCode.setError("Please enter the correct PIN Code");
            etPinCode.requestFocus();
            return;
        }
        else {
            tilPinCode.setErrorEnabled(false);
            tilPinCode.setError("");
        }
        InputMethodManager inputManager = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        if ( Common.isOffline(this) ) {
            Snackbar noInternetSnackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            View noInternetSnackbarView = noInternetSnackbar.getView();
            noInternetSnackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
            TextView snackbarText = noInternetSnackbarView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            noInternetSnackbar.show();
            return;
        }

        VerifyPinTask verifyPinTask = new VerifyPinTask(ResetPassword.this);
        verifyPinTask.execute(pinCode);
    }

    /**
     * Click handler for the password panel: the password must be at least 5 characters after
     * trimming, and the confirmation must match it exactly. The trimmed password is what gets
     * sent.
     */
    public void setupPassword(View view) {
        TextInputLayout tilPassword = findViewById(R.id.tilPassword);
        EditText etPassword = findViewById(R.id.etPassword);
        TextInputLayout tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);

        String strPassword = etPassword.getText().toString().trim();
        String strConfirmPassword = etConfirmPassword.getText().toString().trim();

        if ( strPassword.length() < 5 ) {
            tilPassword.setErrorEnabled(true);
            tilPassword.setError("The Password length should be minimum 5 characters");
            etPassword.requestFocus();
            return;
        }
        else  {
            tilPassword.setErrorEnabled(false);
            tilPassword.setError("");
        }

        // Any mismatch, for example "abcde" against "abcdE", puts the error on the confirmation
        // field.
        if ( strConfirmPassword.length() < 5 || !strPassword.equals(strConfirmPassword)) {
            tilConfirmPassword.setErrorEnabled(true);
            tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
            etConfirmPassword.requestFocus();
            return;
        }
        else {
            tilConfirmPassword.setErrorEnabled(false);
            tilConfirmPassword.setError("");
        }

        InputMethodManager inputManager = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // Offline is reported here both as a toast and as a snackbar.
        if ( Common.isOffline(this) ) {
            Toast.makeText(getBaseContext(),"Please connect to Internet first", Toast.LENGTH_LONG).show();
            Snackbar noInternetSnackbar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            View noInternetSnackbarView = noInternetSnackbar.getView();
            noInternetSnackbarView.setBackgroundColor(Color.parseColor("#cc0000"));
            TextView snackbarText = noInternetSnackbarView.findViewById(R.id.snackbar_text);
            snackbarText.setTextColor(Color.parseColor("#ffffff"));
            noInternetSnackbar.show();
            return;
        }

        ResetPasswordTask resetPasswordTask = new ResetPasswordTask(ResetPassword.this);
        resetPasswordTask.execute(strPassword);
    }

    /**
     * Sets up the layout, crash reporting and the account type spinner; the spinner's selected
     * text is what generatePin sends as the type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);

        FirebaseApp.initializeApp(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // finish() only schedules the close; the rest of onCreate still runs, so the views are set
        // up either way.
        if ( Common.isOffline(this) ) {
            Toast.makeText(getBaseContext(),"Please connect to Internet first", Toast.LENGTH_LONG).show();
            finish();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only these two labels can be chosen, and the chosen label string is sent to the server
        // as Type.
        String[] accountType = new String[]{"Father", "Mother"};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(ResetPassword.this, R.layout.spinner_home, accountType);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item_home);

        Spinner spnrAccountType = findViewById(R.id.spnrAccountType);
        spnrAccountType.setAdapter(spinnerArrayAdapter);

        // Must be assigned before any task reports an error, because the task snackbars are
        // anchored to it.
        coordinatorLayout = findViewById(R.id.clContent);
    }
}
