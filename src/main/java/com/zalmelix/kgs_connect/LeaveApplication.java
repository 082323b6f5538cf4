/*
 * Screen where the user applies for leave for one or more children over a date range. onCreate
 * checks the session, tags crash reports with the account, and starts FetchStudentsTask, which
 * reads the locally stored children list and adds one checkbox per active child, enabling Submit
 * when done. The date button opens a range picker whose callback stores the choice in
 * selectedDate. submit joins the checked children's ids, validates children, dates and details in
 * that order, and hands them to SubmitLeaveTask. On success that task returns the server's updated
 * Leaves list to the calling activity as its result.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveApplication extends AppCompatActivity {
    /**
     * Start and end days chosen in the picker; it is null until a range is picked, and submit
     * refuses to send while it is null.
     */
    public SelectedDate selectedDate = null;
    /**
     * Id of a child to pre-check, taken from the "Student" intent extra; when the extra is absent
     * it stays 0, which pre-checks nothing unless a listed id is 0.
     */
    public int studentId = 0;
    /**
     * Anchor view for the snackbars that SubmitLeaveTask shows.
     */
    public LinearLayout contentsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_application);

        // An empty account id or username means no session is loaded, so the App activity is
        // started and this one finishes.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            Intent intent = new Intent(getApplicationContext(), App.class);
            startActivity(intent);
            finish();
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // This only warns, because the children list comes from a local file and the screen can
        // still load offline; the network is checked again in submit.
        if (Common.isOffline(this)) { Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show(); }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        contentsLayout = findViewById(R.id.llContents);

        try { studentId = getIntent().getIntExtra("Student", 0); } catch (Exception e) { }

        new FetchStudentsTask(this).execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the range picker as a dialog without a title, passing options from buildPickerOptions
     * under the "SUBLIME_OPTIONS" key; the result comes back through dateCallback, and only the
     * second part of the pair is used.
     */
    public void selectDateRange(View view) {
        SublimePickerFragment pickerFrag = new SublimePickerFragment();
        pickerFrag.setCallback(dateCallback);

        Pair<Boolean, SublimeOptions> optionsPair = buildPickerOptions();
        Bundle bundle = new Bundle();
        bundle.putParcelable("SUBLIME_OPTIONS", optionsPair.second);
        pickerFrag.setArguments(bundle);
        pickerFrag.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DatePickerDialog);
        pickerFrag.show(getSupportFragmentManager(), "SUBLIME_PICKER");
    }

    public void submit(View view) {
        LinearLayout llStudents = findViewById(R.id.llStudents);
        String students = "";
        // Joins each checked box's content description, which populateStudents set to the child's
        // id, with commas; checking ids 12 and 15 gives "12,15", with no comma before the first.
        for (int i = 0; i < llStudents.getChildCount(); i++) {
            LinearLayout llStudent = (LinearLayout) llStudents.getChildAt(i);
            if (((CheckBox) llStudent.findViewById(R.id.cbStudent)).isChecked()) {
                if (students.equalsIgnoreCase("") == false) {
                    students += ",";
                }
                students += ((CheckBox) llStudent.findViewById(R.id.cbStudent)).getContentDescription().toString();
            }
        }

        // The checks run children, then dates, then details, and the first failure shows a warning
        // snackbar and returns without sending.
        if (students.equalsIgnoreCase("")) {
            Snackbar snackBar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please select a Child", Snackbar.LENGTH_LONG);
            snackBar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackBar.show();
            return;
        }

        if (selectedDate == null) {
            Snackbar snackBar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please select the Leave Date(s)", Snackbar.LENGTH_LONG);
            snackBar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackBar.show();
            return;
        }
        // Both ends are sent as year-month-day text, formatted in the device's default time zone.
        String fromDate = new SimpleDateFormat("yyyy-MM-dd").format(selectedDate.getStartDate().getTime());
        String toDate = new SimpleDateFormat("yyyy-MM-dd").format(selectedDate.getEndDate().getTime());

        String details = ((EditText) findViewById(R.id.etDetails)).getText().toString().trim();
        if (details.equalsIgnoreCase("")) {
            Snackbar snackBar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please enter the Leave Details", Snackbar.LENGTH_LONG);
            snackBar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackBar.show();
            return;
        }

        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        if (Common.isOffline(this)) {
            Snackbar snackBar = Snackbar.make((ScrollView) findViewById(R.id.svContents), "Please connect to Internet first", Snackbar.LENGTH_LONG);
            snackBar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.parseColor("#ffffff"));
            snackBar.show();
            return;
        }

        // The argument order students, fromDate, toDate, details matches the indexes that
        // submitLeave reads.
        new SubmitLeaveTask(this).execute(students, fromDate, toDate, details);
    }

    /* Getting the callback and the selected date */
    public SublimePickerFragment.Callback dateCallback = new SublimePickerFragment.Callback() {
        @Override
        public void onCancelled() { }

        @Override
        public void onDateTimeRecurrenceSet(SelectedDate selectedDateParam,
                                            int hourOfDay, int minute,
                                            SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                            String recurrenceRule) {
            // Stored first so that submit and the next buildPickerOptions call see it; a null
            // selection resets the button text, and otherwise the button shows start and end
            // joined by a slash.
            selectedDate = selectedDateParam;
            if (selectedDate == null) {
                ((Button) findViewById(R.id.btnDateRange)).setText("Select Date Range");
            } else {
                ((Button) findViewById(R.id.btnDateRange)).setText(new SimpleDateFormat("yyyy-MM-dd").format(selectedDateParam.getStartDate().getTime()) + "   /   " + new SimpleDateFormat("yyyy-MM-dd").format(selectedDateParam.getEndDate().getTime()));
            }
        }
    };

    /* Picker settings */
    public Pair<Boolean, SublimeOptions> buildPickerOptions() {
        // Date picker only, with range picking on; the Boolean in the returned pair is always
        // true.
        SublimeOptions options = new SublimeOptions();
        options.setPickerToShow(SublimeOptions.Picker.DATE_PICKER);
        int flags = 0;
        flags |= SublimeOptions.ACTIVATE_DATE_PICKER;
        options.setDisplayOptions(flags);
        options.setCanPickDateRange(true);
        // The window runs from seven days before now to 23 days after, since the second add counts
        // 30 days from the already shifted minimum; on the 10th of a 31-day month the range runs
        // from the 3rd to the 2nd of the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -7);
        Date minDate = calendar.getTime();
        calendar.add(Calendar.DATE, 30);
        Date maxDate = calendar.getTime();
        options.setDateRange(minDate.getTime(), maxDate.getTime());

        SelectedDate selectedDateParam = selectedDate;
        // Reopening the picker preselects the range chosen before.
        if (selectedDateParam != null) {
            options.setDateParams(selectedDateParam.getStartDate(), selectedDate.getEndDate());
        }

        return new Pair<>(true, options);
    }

    /**
     * Loads the children list from local storage in the background and builds one checkbox row per
     * active child on the UI thread; Submit stays disabled from onPreExecute until the rows are
     * built.
     */
    public class FetchStudentsTask extends AsyncTask<String, Void, String> {
        public Context context;
        public final ProgressBox progressBox;

        public FetchStudentsTask(Context context) {
            this.context = context;
            this.progressBox = ProgressBox.setup(context);
        }

        /**
         * Returns the contents of "students.json" read through Common.readFile; populateStudents
         * treats a null result as a failure.
         */
        public String readStudentsFile(String... strings) {  return Common.readFile(this.context, "students.json"); }

        /**
         * Expects a JSON array of objects with Id, Name and Status. A null result or a parse error
         * shows a toast and leaves the screen through onBackPressed, and the progress box is
         * dismissed in every case that reaches the end.
         */
        public void populateStudents(String result) {
            try {
                if (result != null) {
                    LinearLayout llStudents = findViewById(R.id.llStudents);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Looks up the framework's holo light checkbox drawable by name, so every row
                    // uses it as its button.
                    int resId = Resources.getSystem().getIdentifier ("btn_check_holo_light", "drawable", "android");
                    JSONArray studentsArray = new JSONArray(result);
                    for (int i = 0; i < studentsArray.length(); i++) {
                        String _id = studentsArray.getJSONObject(i).getString("Id");
                        String _name = studentsArray.getJSONObject(i).getString("Name");
                        String _status = studentsArray.getJSONObject(i).getString("Status");
                        // Withdrawn or Graduated children, matched in any case, get no row.
                        if (_status.equalsIgnoreCase("Withdrawn") || _status.equalsIgnoreCase("Graduated")) { continue; }

                        LinearLayout llStudent = (LinearLayout) inflater.inflate(R.layout.global_student_checkbox, null);
                        llStudents.addView(llStudent);
                        ((CheckBox) llStudent.findViewById(R.id.cbStudent)).setContentDescription(_id);
                        ((CheckBox) llStudent.findViewById(R.id.cbStudent)).setText(_name);
                        ((CheckBox) llStudent.findViewById(R.id.cbStudent)).setButtonDrawable(resId);
                        // A row starts checked when the array holds exactly one entry, or when its
                        // id equals studentId; with entries of Id 7 and Id 9 and studentId 9, only
                        // the second row is checked.
                        if ((i == 0 && studentsArray.length() == 1) || studentId == Integer.valueOf(_id)) {
                            ((CheckBox) llStudent.findViewById(R.id.cbStudent)).setChecked(true);
                        }
                    }
                    ((Button) findViewById(R.id.btnSubmit)).setEnabled(true);
                } else {
                    Toast.makeText(this.context, "An ERROR occurred, please try again.", Toast.LENGTH_LONG).show();
                    LeaveApplication.this.onBackPressed();
                }
            } catch (JSONException e) {
                Toast.makeText(this.context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                LeaveApplication.this.onBackPressed();
            }

            progressBox.dismiss();
        }

        @Override
        public String doInBackground(String... strings) {
            return readStudentsFile(strings);
        }

        @Override
        public void onPostExecute(String result) {
            populateStudents(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            ((Button) findViewById(R.id.btnSubmit)).setEnabled(false);
        }
    }

    /**
     * Posts the leave request. Submit is disabled while the request is in flight and is re-enabled
     * only on failure, because success finishes the activity.
     */
    public class SubmitLeaveTask extends AsyncTask<String, Void, String> {
        public final ProgressBox progressBox;

        public SubmitLeaveTask(Context context) {
            this.progressBox = ProgressBox.setup(context);
        }

        /**
         * Fields are read by position as children ids, from date, to date and details, and the
         * session's account id is added.
         */
        public String submitLeave(String... fields) {
            ContentValues data = new ContentValues();
            data.put("AccountId", App.sAccountId);
            data.put("Students", fields[0]);
            data.put("FromDate", fields[1]);
            data.put("ToDate", fields[2]);
            data.put("Details", fields[3]);
            return API.POST("save-leave.php", data);
        }

        @Override
        public String doInBackground(String... strings) {
            return submitLeave(strings);
        }

        /**
         * On status "OK", in any case, the reply's Leaves array goes back as a JSON string under
         * the "Leaves" extra with RESULT_OK, and the activity finishes. Other statuses show the
         * server's Message, and a reply that is not a JSON object or lacks the needed fields shows
         * a generic retry message.
         */
        public void onLeaveSubmitted(String result) {
            try {
                JSONObject leaveJsonObj = new JSONObject(result);
                String status = leaveJsonObj.getString("Status");
                if (status.equalsIgnoreCase("OK")) {
                    Toast.makeText(getApplicationContext(), "Your Application has been Submitted successfully", Toast.LENGTH_LONG).show();
                    Intent data = new Intent();
                    data.putExtra("Leaves", leaveJsonObj.getJSONArray("Leaves").toString());
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    Snackbar snackBar = Snackbar.make(contentsLayout, leaveJsonObj.getString("Message"), Snackbar.LENGTH_LONG);
                    snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.parseColor("#ffffff"));
                    snackBar.show();
                    ((Button) findViewById(R.id.btnSubmit)).setEnabled(true);
                }
            } catch (JSONException e) {
                ((Button) findViewById(R.id.btnSubmit)).setEnabled(true);
                Snackbar snackBar = Snackbar.make(contentsLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackBar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView textView = snackBar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.parseColor("#ffffff"));
                snackBar.show();
            }
            progressBox.dismiss();
        }

        @Override
        public void onPostExecute(String result) {
            onLeaveSubmitted(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            ((Button) findViewById(R.id.btnSubmit)).setEnabled(false);
        }
    }
}
