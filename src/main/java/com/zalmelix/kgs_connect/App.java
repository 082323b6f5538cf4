/*
 * Runs the sign-in screen and keeps the session state that other screens read through public
 * static fields. onCreate loads saved preferences into those fields, fills in default server,
 * school and logo values, subscribes to a messaging topic and fetches a push token in the
 * background. Each onResume re-reads the preferences and jumps to Home once a username, account id
 * and type are all stored; it also opens the notification screen when one is pending and starts a
 * version check. login validates the input and checks connectivity before LoginTask posts the
 * credentials, stores the returned account data and a students file, and then opens Home.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher activity; its static fields act as process-wide session state for the other screens, so
 * they last only as long as the process.
 */
public class App extends AppCompatActivity {

    /**
     * Request codes 1001 to 1009 (APP_UPDATE_REQUEST is declared further down) all differ, so each
     * activity result or permission callback can be matched to its request by value alone.
     */
    public static final int PTM_REQUEST = 1008;
    public static final int LEAVE_APPLICATION = 1007;
    public static final int GALLERY_PHOTO = 1006;
    public static final int CAMERA_PHOTO = 1005;
    public static final int PROFILE_REVISION_REQUEST = 1004;
    public static final int PERMISSIONS_DIALOG_BOX = 1003;
    protected static final int CAMERA_PERMISSIONS = 1002;
    protected static final int STORAGE_PERMISSIONS = 1001;

    public static final String APP_FOLDER = "academyConnect";
    /**
     * Stays empty until onCreate fills it from Common.getAppDir.
     */
    public static String APP_DIR = "";
    public static final String LOG_TAG = "CampusPortal";
    public static final int PAGE_SIZE = 25;

    /**
     * Shared counter that starts at zero; an AtomicInteger can be incremented from any thread
     * without extra locking.
     */
    protected static AtomicInteger aiNotification = new AtomicInteger(0);

    public static final String DOMAIN = "https://www.academy.example/";
    public static final String ESCHOOL_PK = "https://www.campusportal.example/";
    public static final int LOAD_MORE_INDEX = 9999999;
    /**
     * Built in onCreate from the package name, so it is empty before the first onCreate.
     */
    public static String PLAYSTORE = "";
    public static final String APP_SCHOOL = "campusportal.example";
    public static final String API_SERVER = "https://academy.campusportal.example/api/parents/";
    protected static final String WORKING_MSG = "Refreshing ...";
    protected static final String ERROR_MSG = "An ERROR occurred, please re-try";
    public static final int APP_UPDATE_REQUEST = 1009;

    protected static final int CACHE_TIME = 60 * 1000; //ONE Minute

    public static final String APP_INFO = "AppInfo";
    /**
     * Session fields where an empty string means unset; they are filled from preferences in
     * onCreate and onResume and replaced by LoginTask after a successful login.
     */
    public static String sServer = "";
    public static String sSchool = "";
    public static String sLogo = "";
    public static String sUsername = "";
    public static String sTokenId = "";
    public static String sAccountId = "";
    public static String sType = "";
    public static String sFacebook = "";
    public static String sBlog = "";
    public static String sEvents = "";
    public static String sEdit = "N";
    /**
     * Opened in onCreate; onResume and LoginTask both use it, which is safe because onCreate
     * always runs before either of them.
     */
    public SharedPreferences preferences;
    /**
     * Tab index handed to Home; it survives recreation through onSaveInstanceState.
     */
    public int tab = 0;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.app);

        // Firebase must be initialised before the Crashlytics instance is requested on the next
        // line.
        FirebaseApp.initializeApp(App.this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        //Wake the device and show the screen over the lock screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        APP_DIR = Common.getAppDir(this.getApplicationContext());
        PLAYSTORE = "https://play.google.com/store/apps/details?id=" + this.getApplicationContext().getPackageName();

        // Saved state wins over the launching intent, so a recreated activity keeps its tab; both
        // sources default to 0.
        if(savedInstance != null){
            tab = savedInstance.getInt("Tab", 0);
        }else{
            tab = getIntent().getIntExtra("Tab", 0);
        }

        // Facebook, Blog and Events default to empty here but to "N" in onResume, which always
        // runs afterwards, so the "N" defaults are what remain when the keys are absent.
        preferences = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
        sUsername = preferences.getString("Username", "");
        sAccountId = preferences.getString("AccountId", "");
        sType = preferences.getString("Type", "");
        sFacebook = preferences.getString("Facebook", "");
        sBlog = preferences.getString("Blog", "");
        sEvents = preferences.getString("Events", "");
        sEdit = preferences.getString("Edit", "N");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The statics survive while the process is alive, so defaults are applied only when at
        // least one of the three is empty; all three are then overwritten together, even values
        // that were already set.
        if(sServer.equalsIgnoreCase("") || sSchool.equalsIgnoreCase("") || sLogo.equalsIgnoreCase("")){
            sServer = API_SERVER;
            sSchool = APP_SCHOOL;
            sLogo = "https://www.campusportal.example/images/clients/campusportal.png";
        }

        // Prefills the last stored username, so a returning user only needs to type the password.
        if(sUsername.equalsIgnoreCase("") == false) {
            ((EditText)findViewById(R.id.etUsername)).setText(sUsername);
        }

        // Subscribes to a topic named after the package. The token arrives asynchronously, so a
        // login sent before it completes posts an empty TokenId.
        FirebaseMessaging.getInstance().subscribeToTopic(this.getApplicationContext().getPackageName());
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure sTokenId keeps its previous value, which may be empty.
                if (task.isSuccessful() == false) {
                    return;
                }
                sTokenId = task.getResult();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt("Tab", tab);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Re-read on every resume because LoginTask, or another screen, may have changed the
        // stored values since onCreate.
        sUsername = preferences.getString("Username", "");
        sAccountId = preferences.getString("AccountId", "");
        sType = preferences.getString("Type", "");
        sFacebook = preferences.getString("Facebook", "N");
        sBlog = preferences.getString("Blog", "N");
        sEvents = preferences.getString("Events", "N");
        sEdit = preferences.getString("Edit", "N");

        // All three must be non-empty. finish() does not stop this method, so the notification
        // check and the version check below still run before the activity closes.
        if(sUsername.equalsIgnoreCase("") == false
                && sAccountId.equalsIgnoreCase("") == false
                && sType.equalsIgnoreCase("") == false){
            Intent home = new Intent(App.this, Home.class);
            home.putExtra("Tab", tab);
            startActivity(home);
            finish();
        }

        final String notificationTitle = preferences.getString("NotificationTitle", "");
        final String notificationMessage = preferences.getString("NotificationMessage", "");

        // A notification is treated as pending only when both its title and its message are
        // non-empty.
        if(notificationTitle.equalsIgnoreCase("") == false && notificationMessage.equalsIgnoreCase("") == false){
            Intent notification = new Intent(getApplicationContext(), FcmNotification.class);
            startActivity(notification);
        }

        // An AsyncTask instance can execute only once, so each resume creates a new one.
        new VersionCheckTask().execute();

    }

    public void forgotPassword(View view){
        startActivity(new Intent(getApplicationContext(), ResetPassword.class));
    }

    public void openPlayStore(View view){
        //Falls back to the web store page if no app handles the market link
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
        }catch(Exception ex){
            // If the web page cannot be opened either, the failure is dropped and nothing is
            // shown.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PLAYSTORE)));
            }catch(Exception ex2){}
        }
    }

    public void openSchoolWebsite(View view){
        // If no app can open the link, the exception is swallowed and the tap does nothing.
        try{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(DOMAIN)));
        }catch(Exception ex){}
    }

    /**
     * Shows a spinner, posts version.php with no parameters, then colours the version label by
     * comparing the server's build code with the installed one.
     */
    public class VersionCheckTask extends AsyncTask<Void, Void, String> {
        @Override
        public void onPreExecute(){
            super.onPreExecute();
            findViewById(R.id.pbVersion).setVisibility(View.VISIBLE);
        }
        @Override
        public String doInBackground(Void... v){
            return API.POST("version.php", null);
        }
        @Override
        public void onPostExecute(String response){
            showVersion(response);
        }
        public void showVersion(String response){

            // The response can arrive after the activity has closed; returning early avoids
            // touching views that are gone.
            if(App.this.isDestroyed() == true || App.this.isFinishing() == true) return;

            try{
                JSONObject json = new JSONObject(response);
                // Any status other than OK leaves the label unchanged and only hides the spinner.
                if(json.getString("Status").equalsIgnoreCase("OK")){
                    String appVersion = json.getString("Version");
                    int serverCode = Integer.parseInt(json.getString("Code"));
                    String localVersion = "";
                    int clientCode = 0;
                    // If the package lookup fails, clientCode stays 0 and the check below falls to
                    // the red branch.
                    try {
                        localVersion = App.this.getPackageManager().getPackageInfo(App.this.getPackageName(), 0).versionName;
                        clientCode = App.this.getPackageManager().getPackageInfo(App.this.getPackageName(), 0).versionCode;
                    }catch(PackageManager.NameNotFoundException error){}

                    // For example, an installed code of 2 against a server code of 2 shows the
                    // server's version name in green; a server code of 3 (or 0) shows the local
                    // name in red and blinking.
                    if(clientCode > 0 && serverCode > 0 && clientCode >= serverCode){
                        ((TextView)findViewById(R.id.tvVersion)).setText("Version: " + appVersion);
                        ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#006600"));
                    }else{
                        ((TextView)findViewById(R.id.tvVersion)).setText("Version: " + localVersion);
                        ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
                        // Alpha goes from 1 to 0 over 600 ms, then REVERSE brings it back, so the
                        // label fades out and in every 1.2 s without end.
                        Animation blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
                        blinkAnimation.setDuration(600);
                        blinkAnimation.setInterpolator(new LinearInterpolator());
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        findViewById(R.id.tvVersion).startAnimation(blinkAnimation);
                    }
                }
            }catch(JSONException error){
                ((TextView)findViewById(R.id.tvVersion)).setTextColor(Color.parseColor("#d60000"));
            }
            // Reached after both the parsed and the malformed-JSON paths, so the spinner is hidden
            // either way unless the early return was taken.
            findViewById(R.id.pbVersion).setVisibility(View.GONE);
        }

    }

    public void setupAccount(View view){
        startActivity(new Intent(getApplicationContext(), Account.class));
    }
    /**
     * Validates the fields one at a time, showing at most one error. For example, "0312345678" has
     * 10 characters and is rejected even though it starts with "03".
     */
    public void login(View view){

        TextInputLayout tilUsername = (TextInputLayout) findViewById(R.id.tilUsername);
        EditText etUsername = (EditText) findViewById(R.id.etUsername);
        TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.tilPassword);
        EditText etPassword = (EditText) findViewById(R.id.etPassword);
        String username = etUsername.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if(username.length() < 11 || username.startsWith("03") == false){
            tilUsername.setErrorEnabled(true);
            tilUsername.setError("Please enter your correct Username");
            etUsername.requestFocus();
            return;
        }else{
            tilUsername.setErrorEnabled(false);
            tilUsername.setError("");
            // The password is checked only after the username passes, and it must have at least 5
            // characters after trimming.
            if(password.length() < 5){
                tilPassword.setErrorEnabled(true);
                tilPassword.setError("Please enter your correct Password");
                etPassword.requestFocus();
                return;
            }else{
                tilPassword.setErrorEnabled(false);
                tilPassword.setError("");
            }
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the tapped view's window token to close the keyboard before the progress box
        // appears.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        // When offline no task is started and the login button stays enabled.
        if (Common.isOffline(App.this)) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), "No internet connection found", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
            return;
        }

        // Argument order matters: doInBackground reads the username from index 0 and the password
        // from index 1.
        new LoginTask(App.this).execute(username, password);

    }

    /**
     * Posts the credentials, then stores the returned account fields and students list and opens
     * Home on success.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;
        public LoginTask(Context context) {
            // Built in the constructor, which runs on the UI thread because login is a click
            // handler.
            this.progressBox = ProgressBox.setup(context);
        }
        @Override
        public void onPreExecute(){
            super.onPreExecute();
            progressBox.show();
            // Disabled to stop repeat submissions; only the failure paths enable it again, since
            // success finishes the activity.
            findViewById(R.id.btnLogin).setEnabled(false);
        }
        @Override
        public String doInBackground(String... credentials){
            ContentValues params = new ContentValues();
            params.put("Username", credentials[0]);
            params.put("Password", credentials[1]);
            params.put("TokenId", App.sTokenId);

            // Written before the request, so the stored username changes even when login fails.
            // onResume still stays on this screen, because AccountId and Type are not written
            // until the login succeeds.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("Username", credentials[0]);
            editor.putString("Server", App.sServer);
            editor.putString("School", App.sSchool);
            editor.putString("Logo", App.sLogo);
            editor.commit();

            return API.POST("login.php", params);
        }
        @Override
        public void onPostExecute(String response){
            if(App.this.isDestroyed() == true || App.this.isFinishing() == true) return;

            try{
                JSONObject json = new JSONObject(response);
                // Username, Type, AccountId, Blog, Events and Students are required; getString and
                // getJSONArray throw JSONException when any of them is missing, which leads to the
                // generic error. Facebook and Edit are optional and otherwise keep their previous
                // values.
                if(json.getString("Status").equalsIgnoreCase("OK")){
                    App.sUsername = json.getString("Username");
                    App.sType = json.getString("Type");
                    App.sAccountId = json.getString("AccountId");
                    App.sBlog = json.getString("Blog");
                    App.sEvents = json.getString("Events");

                    if(json.has("Facebook")){
                        App.sFacebook = json.getString("Facebook");
                    }
                    if(json.has("Edit")){
                        App.sEdit = json.getString("Edit");
                    }

                    // Persisting these three lets onResume skip the login screen on the next
                    // launch.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("AccountId", App.sAccountId);
                    editor.putString("Username", App.sUsername);
                    editor.putString("Type", App.sType);
                    editor.putString("Facebook", App.sFacebook);
                    editor.putString("Blog", App.sBlog);
                    editor.putString("Events", App.sEvents);
                    editor.putString("Edit", App.sEdit);
                    editor.commit();

                    // This runs after the commit, so a missing Students array shows the generic
                    // error while the stored account still sends the next onResume to Home.
                    Common.writeFile(getBaseContext(), "students.json", json.getJSONArray("Students").toString());

                    Intent home = new Intent(App.this.getApplicationContext(), Home.class);
                    home.putExtra("Tab", tab);
                    startActivity(home);
                    finish();
                }else{
                    // Shows the server's Message; if that key is missing, the JSONException is
                    // handled below after the button has already been re-enabled.
                    findViewById(R.id.etUsername).requestFocus();
                    findViewById(R.id.btnLogin).setEnabled(true);
                    Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), json.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
            }catch(JSONException error){
                findViewById(R.id.btnLogin).setEnabled(true);
                Snackbar snackbar = Snackbar.make(findViewById(R.id.rlLogin), ERROR_MSG, Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            // Dismissed on the success path and on both failure paths, but not when the early
            // return above is taken.
            progressBox.dismiss();
        }
    }

}
