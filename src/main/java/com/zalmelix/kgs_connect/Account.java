/*
 * Runs a three-stage sign-up screen. The user first enters an account type, CNIC number, mobile
 * number and voucher number to request a PIN, then enters that PIN to verify it, then chooses a
 * password. Each stage checks its fields in a click handler, checks connectivity, and starts an
 * AsyncTask that posts to a server script through API.POST. Each task reads a JSON reply with a
 * Status and a Message, and the first also reads a Code. The fields iStep, sType, sCnicNo,
 * sMobileNo and sCode carry state between stages, so the stages must run in order. On success the
 * last stage saves Type and Username to the "AppInfo" preferences and to App, then closes the
 * screen.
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

public class Account extends Activity {

     /**
      * Anchor for the snackbars raised in the tasks' onPostExecute. It is assigned at the end of
      * onCreate, so those snackbars depend on onCreate having reached that point.
      */
     public CoordinatorLayout contentLayout;

     /**
      * GeneratePinTask sets this to 3 on success and VerifyPinTask sets it to 4. onBackPressed
      * only handles 3 specially, so at 2 or 4 the back key leaves the screen.
      */
     protected int iStep = 2;                                           // Processing Step (2:Generate, 3:Verify, 4:Setup Account)
     /**
      * GeneratePinTask fills these: sType, sCnicNo and sMobileNo from its parameters, and sCode
      * from the server reply. VerifyPinTask and SetupAccountTask then read them. If either runs
      * before a successful generate, it posts empty strings.
      */
     protected String sType = "", sCnicNo = "", sMobileNo = "", sCode = "";

     @Override
     public void onCreate(final Bundle state) {
          super.onCreate(state);
          setContentView(R.layout.account);

          // Firebase is initialised and crash collection turned on before any other setup, so
          // later failures on this screen can be reported.
          FirebaseApp.initializeApp(Account.this);
          FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

          // Check Offline
                 if (Common.isOffline(this)) {
                    // finish only asks for the activity to close. The remaining setup below still
                    // runs in this call, including the assignment of contentLayout.
                    Toast.makeText(getBaseContext(),"Please connect to Internet first", Toast.LENGTH_LONG).show();
                    finish();
               }

          // Hide Keyboard on Load
               getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

          // Setup Types of Account
               String sTypes[] = new String[]{"Father","Mother"};
               // The spinner's two entries become sType, the "Type" value posted in every request.
               // spinner_home styles the closed spinner and spinner_item_home styles the drop-down
               // rows.
               ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_home, sTypes);
               adapter.setDropDownViewResource(R.layout.spinner_item_home);
               ((Spinner)findViewById(R.id.spnrAccountType)).setAdapter(adapter);

          // Snackbar
               contentLayout = findViewById(R.id.clContent);
     }


     @Override
     public void onBackPressed() {
          // From the verify stage, back returns to the entry form. It swaps the panels, clears the
          // PIN text and its error, re-enables Generate (which GeneratePinTask disabled) and
          // resets iStep to 2. sCode and the saved fields are left as they are until the next
          // successful generate overwrites them.
          if (iStep == 3) {
               (findViewById(R.id.llSetup)).setVisibility(View.VISIBLE);
               (findViewById(R.id.llVerify)).setVisibility(View.GONE);
               ((TextInputLayout)findViewById(R.id.tilPinCode)).setErrorEnabled(false);
               ((TextInputLayout)findViewById(R.id.tilPinCode)).setError("");
               ((TextView)findViewById(R.id.etPinCode)).setText("");
               ((Button)findViewById(R.id.btnGenerate)).setEnabled(true);
               iStep = 2; }
          else {
               // At stage 2 or 4 the default handling applies and the activity closes.
               super.onBackPressed();
          }
     }


     /**
      * Click handler for the Generate button. Fields are checked in order (CNIC, mobile, voucher)
      * and it stops at the first failure, showing an error and moving focus there. Each field that
      * passes has its error cleared, so a message from an earlier try disappears.
      */
     public void generatePin(View view) {
          Spinner spAccountType = findViewById(R.id.spnrAccountType);
          TextInputLayout tilCnicNo = findViewById(R.id.tilCnicNo);
          EditText etCnicNo = findViewById(R.id.etCnicNo);
          TextInputLayout tilMobileNo = findViewById(R.id.tilMobileNo);
          EditText etMobileNo = findViewById(R.id.etMobileNo);
          TextInputLayout tilVoucherNo = findViewById(R.id.tilVoucherNo);
          EditText etVoucherNo = findViewById(R.id.etVoucherNo);

          String sAccountType = spAccountType.getSelectedItem().toString();
          // These locals hide the fields of the same name, so this method does not change the
          // saved values. The saved fields are only written later, in
          // GeneratePinTask.doInBackground.
          String sCnicNo = etCnicNo.getText().toString().trim();
          String sMobileNo = etMobileNo.getText().toString().trim();
          String sVoucherNo = etVoucherNo.getText().toString().trim();

          // Only the length is checked, after trimming, and any characters are accepted:
          // "1234567890123" (13 characters) passes and "123456789012" (12) fails.
          if (sCnicNo.length() <13) {                                        // Invalid CNIC#
               tilCnicNo.setErrorEnabled(true);
               tilCnicNo.setError("Please enter your valid CNIC Number");
               etCnicNo.requestFocus();
               return; }
          else {
               tilCnicNo.setErrorEnabled(false);
               tilCnicNo.setError(""); }
          // Both conditions must hold: "03001234567" passes, "3001234567" fails on length (10
          // characters), and "04001234567" fails on the prefix.
          if ((sMobileNo.length() <11) || !sMobileNo.startsWith("03")) {                                        // Invalid Contact#
               tilMobileNo.setErrorEnabled(true);
               tilMobileNo.setError("Please enter your valid Mobile Number");
               etMobileNo.requestFocus();
               return; }
          else {
               tilMobileNo.setErrorEnabled(false);
               tilMobileNo.setError(""); }
          // Any value of six or more characters after trimming is accepted. Its content is not
          // checked here.
          if (sVoucherNo.length() <6) {                                              // Incorrect Code
               tilVoucherNo.setErrorEnabled(true);
               tilVoucherNo.setError("Please enter a valid Fee Voucher No (any)");
               etVoucherNo.requestFocus();
               return; }
          else {
               tilVoucherNo.setErrorEnabled(false);
               tilVoucherNo.setError(""); }

          // Close Keyboard
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               // Uses the token of the clicked button's window, which is the window that holds the
               // keyboard.
               imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          // Check Offline
               if (Common.isOffline(this)) {
                    // These snackbars are anchored to svContents, while the task callbacks use
                    // contentLayout. Each is recoloured red with white text before it is shown.
                    Snackbar errorSnack = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    errorSnack.show();
                    return; }
          // Max Trails Check
               SimpleDateFormat sdfDailyDate = new SimpleDateFormat("dd-MM-yyyyy");
               String sCurDate = sdfDailyDate.format(new Date());
               SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
               // The counter rises before each request, whatever the result. Counts 0 to 4 are let
               // through (the fifth request takes it to 5), and any later try on the same day and
               // number is stopped: five requests per number per day.
               if (sharedPref.getInt(sCurDate+"-" +sMobileNo, 0) >=5) {
                    // LENGTH_INDEFINITE keeps this message on screen until it is dismissed or
                    // replaced.
                    Snackbar errorSnack = Snackbar.make(findViewById(R.id.svContents), "You cannot re-try more, please contact school office or try again after 24 Hours.", Snackbar.LENGTH_INDEFINITE);
                    errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    errorSnack.show();
                    return; }

          // doInBackground reads its parameters by position (0 type, 1 CNIC, 2 mobile, 3 voucher),
          // so this order must match.
          GeneratePinTask generatePinTask = new GeneratePinTask(Account.this);   // Generate Pin Task
          generatePinTask.execute(sAccountType, sCnicNo, sMobileNo, sVoucherNo);
     }


     // Generate Pin Task
     public class GeneratePinTask extends AsyncTask<String, String, String> {
          /**
           * The constructor creates the progress box, onPreExecute shows it, and the end of
           * onPostExecute dismisses it on both the success and error branches.
           */
          public final ProgressBox progressBox;

          public GeneratePinTask(Context context) {
               progressBox = ProgressBox.setup(context);
          }
          @Override
          public void onPreExecute() {
               super.onPreExecute();
               // Disabling Generate stops a second request while one is running. The failure
               // branches in onPostExecute and onBackPressed turn it back on.
               progressBox.show();
               ((Button)findViewById(R.id.btnGenerate)).setEnabled(false);
          }

          @Override
          public String doInBackground(String... params) {
               String syResult;
               // Increase Attempt Count
                    SimpleDateFormat sdfDailyDate = new SimpleDateFormat("dd-MM-yyyyy");
                    String sCurDate = sdfDailyDate.format(new Date());
                    SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Reads and increments the same date-and-mobile key that generatePin checks.
                    // commit writes synchronously, which is acceptable here because this runs off
                    // the main thread.
                    int iFailed = sharedPref.getInt(sCurDate+"-" +params[2], 0);
                    editor.putInt(sCurDate+"-" +params[2], iFailed+1);
                    editor.commit();
               // Generate' Params
                    ContentValues postParams = new ContentValues();
                    postParams.put("Type", params[0]);
                    postParams.put("CnicNo", params[1]);
                    postParams.put("MobileNo", params[2]);
                    postParams.put("VoucherNo", params[3]);
                    // The device token held in App is sent along with the form values.
                    postParams.put("TokenId", App.sTokenId);
               // Save Details for Later Process
                    sType = params[0];                                // Father or Mother
                    sCnicNo = params[1];
                    sMobileNo = params[2];
               // Perform POST call
                    syResult = API.POST("generate-pin-code.php", postParams);
               return syResult; }

          @Override
          public void onPostExecute(String sResult) {
               // If the activity is closing, no views are touched and nothing more runs.
               if (Account.this.isDestroyed() || Account.this.isFinishing()) { return; }
               try {
                    // A reply that is not JSON, or one that has no "Status" or no "Message" where
                    // it is read, throws JSONException and falls into the catch branch.
                    JSONObject jObject = new JSONObject(sResult);
                    if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                         // The server's Code is kept in sCode and sent back during verification.
                         // Status is matched without regard to case, so "ok" also counts.
                         sCode = jObject.getString("Code");
                         (findViewById(R.id.llSetup)).setVisibility(View.GONE);
                         (findViewById(R.id.llVerify)).setVisibility(View.VISIBLE);
                         iStep = 3; }
                    else {
                         // On rejection the server's Message is shown, and Generate is enabled
                         // again so the user can correct the fields and retry, subject to the
                         // daily count.
                         Snackbar errorSnack = Snackbar.make(contentLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                         errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                         ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                         errorSnack.show();

                         ((Button)findViewById(R.id.btnGenerate)).setEnabled(true);
                         ((EditText)findViewById(R.id.etCnicNo)).requestFocus(); }
               } catch (JSONException e) {
                    ((Button)findViewById(R.id.btnGenerate)).setEnabled(true);
                    Snackbar errorSnack = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                    errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    errorSnack.show(); }
               // Reached after both the success branch and the error branch.
               progressBox.dismiss();       // Close ProgressBar
          }
     }


     /**
      * Click handler for Verify. The PIN must be at least six characters after trimming, and no
      * upper limit or digit check applies.
      */
     public void verifyPin(View view) {
          TextInputLayout tilPinCode = findViewById(R.id.tilPinCode);
          EditText etPinCode = findViewById(R.id.etPinCode);
          String sPinCode = etPinCode.getText().toString().trim();
          if (sPinCode.length() <6) {                                              // Incorrect Pin Code
               tilPinCode.setErrorEnabled(true);
               tilPinCode.setError("Please enter the correct PIN Code");
               etPinCode.requestFocus();
               return; }
          else {
               tilPinCode.setErrorEnabled(false);
               tilPinCode.setError(""); }

          // Close Keyboard
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          // Check Offline
               if (Common.isOffline(this)) {
                    Snackbar errorSnack = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    errorSnack.show();
                    return; }

          // Only the PIN is passed. The mobile number, CNIC, type and code come from the fields
          // saved by GeneratePinTask.
          VerifyPinTask verifyPinTask = new VerifyPinTask(Account.this);   // Verify Pin Task
          verifyPinTask.execute(sPinCode);
     }


     // Verify Pin Task
     public class VerifyPinTask extends AsyncTask<String, String, String> {
          public final ProgressBox progressBox;

          public VerifyPinTask(Context context) {
               progressBox = ProgressBox.setup(context);
          }
          @Override
          public void onPreExecute() {
               super.onPreExecute();
               progressBox.show();
               ((Button)findViewById(R.id.btnVerify)).setEnabled(false);
          }

          @Override
          public String doInBackground(String... params) {
               String syResult;
               // Session Notification Reset
                    SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("NotificationTitle", "");
                    editor.putString("NotificationMessage", "");
                    editor.commit();
               // Generate Params
                    ContentValues postParams = new ContentValues();
                    // The server receives the typed PIN together with the saved details and the
                    // earlier Code, so it can match this PIN to that request.
                    postParams.put("PinCode", params[0]);
                    postParams.put("MobileNo", sMobileNo);
                    postParams.put("CnicNo", sCnicNo);
                    postParams.put("Type", sType);
                    postParams.put("Code", sCode);
               // Perform POST call
                    syResult = API.POST("verify-pin-code.php", postParams);
               return syResult; }

          @Override
          public void onPostExecute(String sResult) {
               if (Account.this.isDestroyed() || Account.this.isFinishing()) { return; }
               try {
                    JSONObject jObject = new JSONObject(sResult);
                    // Success hides both earlier panels, shows the password panel with the
                    // username preset to the mobile number, and sets iStep to 4, where back simply
                    // leaves.
                    if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                         (findViewById(R.id.llSetup)).setVisibility(View.GONE);
                         (findViewById(R.id.llVerify)).setVisibility(View.GONE);
                         (findViewById(R.id.llAccount)).setVisibility(View.VISIBLE);
                         ((EditText)findViewById(R.id.etUsername)).setText(sMobileNo);
                         iStep = 4; }
                    else {
                         // Failure shows the server's Message and enables Verify again, so the
                         // user can re-enter the PIN.
                         Snackbar errorSnack = Snackbar.make(contentLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                         errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                         ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                         errorSnack.show();

                         ((Button)findViewById(R.id.btnVerify)).setEnabled(true);
                         ((EditText)findViewById(R.id.etCnicNo)).requestFocus(); }
               } catch (JSONException e) {
                    ((Button)findViewById(R.id.btnVerify)).setEnabled(true);
                    Snackbar errorSnack = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                    errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    errorSnack.show(); }
               progressBox.dismiss();       // Close ProgressBar
          }
     }


     /**
      * Click handler for the last stage. Both entries are trimmed, so leading or trailing spaces
      * are dropped before the checks and before sending: "  abcd " becomes "abcd" (4 characters)
      * and is refused.
      */
     public void setupAccount(View view) {
          TextInputLayout tilPassword = findViewById(R.id.tilPassword);
          EditText etPassword = findViewById(R.id.etPassword);
          TextInputLayout tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
          EditText etConfirmPassword = findViewById(R.id.etConfirmPassword);

          String sPassword = etPassword.getText().toString().trim();
          String sConfirmPassword = etConfirmPassword.getText().toString().trim();

          if (sPassword.length() <5) {                                        // Invalid Password
               tilPassword.setErrorEnabled(true);
               tilPassword.setError("The Password length should be minimum 5 characters");
               etPassword.requestFocus();
               return; }
          else {
               tilPassword.setErrorEnabled(false);
               tilPassword.setError(""); }
          // The two entries must match exactly, so "Abcde" and "abcde" do not count as matching.
          if ((sConfirmPassword.length() <5) || !sPassword.equals(sConfirmPassword)) {            // Invalid Password 2 times
               // The error is shown on the confirm field even when the first field is valid,
               // because a mismatch is reported here.
               tilConfirmPassword.setErrorEnabled(true);
               tilConfirmPassword.setError("Invalid Password, please re-type your password to confirm");
               etConfirmPassword.requestFocus();
               return; }
          else {
               tilConfirmPassword.setErrorEnabled(false);
               tilConfirmPassword.setError(""); }

          // Close Keyboard
               InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
               imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          // Check Offline
               if (Common.isOffline(this)) {
                    Snackbar errorSnack = Snackbar.make(findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    errorSnack.show();
                    return; }

          SetupAccountTask setupAccountTask = new SetupAccountTask(Account.this);   // Setup Account Task
          // Only the password is passed. The account identity comes from the fields saved by
          // GeneratePinTask.
          setupAccountTask.execute(sPassword);
     }


     // Setup Account Task
     public class SetupAccountTask extends AsyncTask<String, String, String> {
          public final ProgressBox progressBox;

          public SetupAccountTask(Context context) {
               progressBox = ProgressBox.setup(context);
          }
          @Override
          public void onPreExecute() {
               super.onPreExecute();
               progressBox.show();
               ((Button)findViewById(R.id.btnAccount)).setEnabled(false);
          }

          @Override
          public String doInBackground(String... params) {
               String syResult;
               // Generate Params
                    ContentValues postParams = new ContentValues();
                    // Type, CNIC and mobile come from the saved fields, and the password comes
                    // from the task parameter.
                    postParams.put("Type", sType);
                    postParams.put("CnicNo", sCnicNo);
                    postParams.put("MobileNo", sMobileNo);
                    postParams.put("Password", params[0]);
               // Perform POST call
                    syResult = API.POST("setup-account.php", postParams);
               return syResult; }

          @Override
          public void onPostExecute(String sResult) {
               if (Account.this.isDestroyed() || Account.this.isFinishing()) { return; }
               try {
                    JSONObject jObject = new JSONObject(sResult);
                    if (jObject.getString("Status").equalsIgnoreCase("OK")) {
                         // Save Access Details
                         SharedPreferences sharedPref = getSharedPreferences("AppInfo", Context.MODE_PRIVATE);
                         SharedPreferences.Editor editor = sharedPref.edit();
                         editor.putString("Type", sType);
                         editor.putString("Username", sMobileNo);
                         editor.commit();
                         App.sType = sType;
                         App.sUsername = sMobileNo;
                         // The toast uses the base context, so it still appears after finish
                         // closes this screen.
                         finish();
                         Toast.makeText(getBaseContext(),"Your Account has been Created successfully", Toast.LENGTH_LONG).show();
                    }
                    else {
                         Snackbar errorSnack = Snackbar.make(contentLayout, jObject.getString("Message"), Snackbar.LENGTH_LONG);
                         errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                         ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                         errorSnack.show();

                         ((Button)findViewById(R.id.btnAccount)).setEnabled(true);
                         ((EditText)findViewById(R.id.etPassword)).requestFocus(); }
               } catch (JSONException e) {
                    ((Button)findViewById(R.id.btnAccount)).setEnabled(true);
                    Snackbar errorSnack = Snackbar.make(contentLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                    errorSnack.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)errorSnack.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    errorSnack.show(); }
               // Runs after both branches. The success branch has called finish, and the box is
               // still dismissed.
               progressBox.dismiss();       // Close ProgressBar
          }
     }
}
