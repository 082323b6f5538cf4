/*
 * Builds a form where the user picks a child, a date and a time and types details, then posts them
 * to the server as a request. onCreate fills the date and time buttons and starts
 * StudentListLoader, which reads a locally stored students file on a background thread and fills
 * the child spinner, enabling Submit only once that succeeds. The two static picker fragments
 * share the chosen date and time through the static fields selectedDate and selectedTime, which
 * submit later joins into one "yyyy-MM-dd HH:mm:00" string. submit checks the input and
 * connectivity, then PtmRequestSubmitter posts the fields and, on an OK status, hands the created
 * request JSON back as the activity result.
 */
package com.zalmelix.kgs_connect;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.kgs_connect.classes.KeyValue;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPtm extends AppCompatActivity 
{
    /**
     * Static so the static picker fragments can read and write it. It
     * holds "yyyy-MM-dd", and onCreate always overwrites it with tomorrow's date.
     */
    public static String selectedDate = "0000-00-00";
    /**
     * Held as 24-hour "HH:mm", because the time picker rebuilds itself by splitting on ":". Being
     * static, it keeps the last chosen time across instances in the same process; onCreate does
     * not reset it, unlike selectedDate.
     */
    public static String selectedTime = "09:00";
    /**
     * Optional child to preselect, read from the "Student" intent extra; 0 means none, and
     * populateSpinner only searches when it is above 0.
     */
    public int studentId = 0;
    /**
     * Anchor view for the snackbars that show the server's response.
     */
    public LinearLayout contentsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.request_ptm);

        // With no account id or username, the user is sent to the App activity and this one
        // finishes.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(getApplicationContext(), App.class));
            finish();
        }

        // Tags crash reports with the current account id, username and type.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);    
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);    
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Only warns here: the student list comes from a local file, so the form still loads
        // offline, and submit checks connectivity again before posting.
        if(Common.isOffline(this))
        {
            Toast.makeText(getBaseContext(), "Please connect to Internet first", Toast.LENGTH_LONG).show();
        }

        // Keeps the keyboard hidden until the user taps the details field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        contentsLayout = (LinearLayout)findViewById(R.id.llContents);

        // Default to tomorrow
        Calendar currentDateTime = Calendar.getInstance();
        currentDateTime.add(Calendar.DAY_OF_MONTH, 1);
        // Calendar.MONTH is zero-based, hence the +1, and the padding keeps the "yyyy-MM-dd" shape
        // that DatePickerFragment splits into three numbers. Adding one day rolls over month and
        // year, so the last day of a month becomes the first of the next.
        selectedDate = currentDateTime.get(Calendar.YEAR) + "-" + String.format("%02d", (currentDateTime.get(Calendar.MONTH)+1)) + "-" + String.format("%02d", currentDateTime.get(Calendar.DAY_OF_MONTH));
        Button b = (Button)findViewById(R.id.btnDate);
        b.setText(selectedDate);
        b = (Button)findViewById(R.id.btnTime);
        // Shows selectedTime as it stands, which may be a time picked on an earlier visit because
        // the field is static.
        b.setText(selectedTime);

        try
        {
            // getIntExtra returns 0 when the extra is absent, which leaves no child preselected.
            this.studentId = getIntent().getIntExtra("Student", 0);
        }
        catch(Exception ex){}
    
        // Started after the buttons are set up because the loader disables Submit in onPreExecute
        // and only populateSpinner enables it again.
        StudentListLoader studentListLoader = new StudentListLoader(this);
        studentListLoader.execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            // The toolbar up arrow enabled in onCreate simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the students file off the UI thread, then fills the spinner back on the UI thread.
     * Submit stays disabled from onPreExecute until the data parses.
     */
    public class StudentListLoader extends AsyncTask<String, Void, String> 
    {
        public Context context;
        public final ProgressBox progressBox;

        public StudentListLoader(Context context)
        {
            this.context = context;
            this.progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() 
        {
            super.onPreExecute();
            this.progressBox.show();

            Button button = (Button)findViewById(R.id.btnSubmit);
            button.setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) 
        {
            return readStudentsFile(params);
        }

        @Override
        public void onPostExecute(String result) 
        {
            populateSpinner(result);
        }

        public String readStudentsFile(String... params) 
        {
            // The result goes straight to populateSpinner, which treats null as a failure.
            return Common.readFile(this.context, "students.json");
        }

        public void populateSpinner(String jsonData) 
        {
            int studentPosition = 0;

            try 
            {
                if (jsonData != null) 
                {

                    ArrayAdapter<KeyValue> adapter = new ArrayAdapter<KeyValue>(RequestPtm.this, R.layout.spinner);
                    adapter.setDropDownViewResource(R.layout.spinner_item);
                    // Placeholder at position 0 with key "0". submit rejects key "0", so the user
                    // must pick a real child.
                    adapter.add(new KeyValue("0", "Select Child"));

                    JSONArray jsonArray = new JSONArray(jsonData);
                    for (int i = 0; i < jsonArray.length(); i++) 
                    {
                        String item_id = jsonArray.getJSONObject(i).getString("Id");
                        String item_name = jsonArray.getJSONObject(i).getString("Name");
                        String item_status = jsonArray.getJSONObject(i).getString("Status");

                        // Students whose status is Withdrawn or Graduated, in any letter case, are
                        // left out and cannot be chosen. Each entry needs Id, Name and Status; a
                        // missing one throws JSONException and the screen closes.
                        if(!(item_status.equalsIgnoreCase("Withdrawn") || item_status.equalsIgnoreCase("Graduated")))
                        {
                            adapter.add(new KeyValue(item_id, item_name));
                        }
                    }

                    Spinner spinner = (Spinner) findViewById(R.id.spnrStudent);
                    spinner.setAdapter(adapter);
                    
                    // Example: with studentId 42 and a filtered list of placeholder, 17 and 42,
                    // the loop stops at i = 2 and the spinner selects it. If 42 was filtered out,
                    // studentPosition stays 0 and the placeholder remains.
                    if(studentId > 0)
                    {
                        for (int i=0; i<adapter.getCount(); i++) 
                        {
                            if(Integer.valueOf(adapter.getItem(i).getKey()) == studentId)
                            {
                                studentPosition = i;
                                break;
                            }
                        }
                        
                        // Position 0 is the placeholder, which is already selected, so no call is
                        // needed.
                        if(studentPosition > 0)
                        {
                            spinner = (Spinner) findViewById(R.id.spnrStudent);
                            spinner.setSelection(studentPosition);
                        }
                    }

                    Button button = (Button)findViewById(R.id.btnSubmit);
                    button.setEnabled(true);
                } 
                else 
                {
                    // When the file cannot be read, the screen closes instead of leaving a form
                    // with no children to pick.
                    Toast.makeText(this.context, "An ERROR occurred, please try again.", Toast.LENGTH_LONG).show();
                    RequestPtm.this.onBackPressed();
                }
            } 
            catch (JSONException exception) 
            {
                Toast.makeText(this.context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                RequestPtm.this.onBackPressed();
            }

            // Reached after success and after both handled failures, so the progress box does not
            // stay on screen.
            this.progressBox.dismiss();
        }
        
    }

    /**
     * Passes the current selectedDate so the dialog opens on it. The tag "Date" is what onDateSet
     * checks before it writes.
     */
    public void selectDate(View view) 
    {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putString("Date", selectedDate);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "Date");
    }

    public void selectDateRange(View view) 
    {
    }

    /**
     * Same pattern as selectDate; onTimeSet checks for the tag "Time".
     */
    public void selectTime(View view) 
    {
        DialogFragment newFragment = new TimePickerFragment();
        Bundle args = new Bundle();
        args.putString("Time", selectedTime);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "Time");
    }

    /**
     * Static nested class, so it reads and writes the outer static selectedDate and reaches the
     * activity's views through getActivity.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener 
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {
            // This local array shadows the static field and holds [year, month, day]. The month is
            // lowered by 1 to match the picker's zero-based months.
            String[] selectedDate = getArguments().getString("Date").split("-");

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialog, this, Integer.valueOf(selectedDate[0]), Integer.valueOf(selectedDate[1])-1, Integer.valueOf(selectedDate[2]));

            // Allow dates from tomorrow up to 30 days ahead
            Calendar minDate = Calendar.getInstance();
            // Both bounds come from the current clock when the dialog is built, not from
            // selectedDate, and both keep the current time of day.
            Calendar maxDate = Calendar.getInstance();
            minDate.add(Calendar.DAY_OF_MONTH, 1);
            maxDate.add(Calendar.DAY_OF_MONTH, 30);
            dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
            dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

            return dialog;
        }   

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) 
        {
            // Writes only when the fragment was shown with tag "Date", as selectDate shows it.
            if(getTag().toString().equalsIgnoreCase("Date"))
            {
                // The picker's month is zero-based, so month 2 with day 5 becomes "-03-05",
                // restoring the "yyyy-MM-dd" shape.
                selectedDate = String.valueOf(year) + "-" + String.format("%02d", (month+1)) + "-" + String.format("%02d", day);

                Button button = (Button)getActivity().findViewById(R.id.btnDate);
                button.setText(selectedDate);
            }
        }
    }
    
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener 
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {
            // Expects "HH:mm". With is24HourView false the dialog shows AM/PM, but hours still go
            // in and come out as 0 to 23.
            String[] selectedTime = getArguments().getString("Time").split(":");

            return new TimePickerDialog(getActivity(), R.style.TimePickerDialog, this, Integer.valueOf(selectedTime[0]), Integer.valueOf(selectedTime[1]), false);
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) 
        {
            if(getTag().toString().equalsIgnoreCase("Time"))
            {
                // Example: 2:05 PM arrives as hour 14 and minute 5 and is stored as "14:05".
                selectedTime = String.format("%02d", hour) + ":" + String.format("%02d", minute);

                Button button = (Button)getActivity().findViewById(R.id.btnTime);
                button.setText(selectedTime);
            }
        }
    }

    /**
     * Checks in order that a child is selected, that details are not empty and that the device is
     * online. It stops at the first failure with an amber snackbar and starts the submitter only
     * when all three pass.
     */
    public void submit(View view)
    {
        ScrollView svMessage = (ScrollView) findViewById(R.id.svContents);;

        Spinner spinner = (Spinner) findViewById(R.id.spnrStudent);

        // The spinner holds at least the placeholder once loaded, and Submit stays disabled until
        // then.
        String selectedStudent = ((KeyValue)spinner.getSelectedItem()).getKey();

        if((selectedStudent).equalsIgnoreCase("") || (selectedStudent).equalsIgnoreCase("0"))
        {
            Snackbar snackbar = Snackbar.make(svMessage, "Please select a Child", Snackbar.LENGTH_LONG);
            snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
            TextView tvSnackbar = snackbar.getView().findViewById(R.id.snackbar_text);
            tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
            snackbar.show();
        }
        else
        {
            // Seconds are fixed at zero, so a time of "09:00" gives "<date> 09:00:00".
            String dateTime = selectedDate + " " + selectedTime + ":00";
            
            EditText editText = (EditText)findViewById(R.id.etDetails);
            // Trimmed, so details of only whitespace count as empty.
            String details = editText.getText().toString().trim();
            
            if(details.equalsIgnoreCase(""))
            {
                svMessage = (ScrollView) findViewById(R.id.svContents);

                Snackbar snackbar = Snackbar.make(svMessage, "Please enter the Request Details", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                TextView tvSnackbar = snackbar.getView().findViewById(R.id.snackbar_text);
                tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }
            else
            {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard using the clicked view's window token before the offline
                // check and the post.
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if(Common.isOffline(this))
                {
                    svMessage = (ScrollView) findViewById(R.id.svContents);

                    Snackbar snackbar = Snackbar.make(svMessage, "Please connect to Internet first", Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    TextView tvSnackbar = snackbar.getView().findViewById(R.id.snackbar_text);
                    tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();
                }
                else
                {
                    PtmRequestSubmitter ptmRequestSubmitter = new PtmRequestSubmitter(this);
                    ptmRequestSubmitter.execute(selectedStudent, dateTime, details);
                }
            }
        }
    }

    /**
     * Posts the request off the UI thread. Submit stays disabled during the call so it cannot be
     * sent twice, and it is enabled again only on failure, because success finishes the activity.
     */
    public class PtmRequestSubmitter extends AsyncTask<String, Void, String> 
    {
        public final ProgressBox progressBox;

        public PtmRequestSubmitter(Context context)
        {
            this.progressBox = ProgressBox.setup(context);
        }

        @Override
        public void onPreExecute() 
        {
            super.onPreExecute();
            this.progressBox.show();

            Button button = (Button)findViewById(R.id.btnSubmit);
            button.setEnabled(false);
        }

        @Override
        public String doInBackground(String... params) 
        {
            return postPtmRequest(params);
        }

        @Override
        public void onPostExecute(String result) 
        {
            handleSubmitResponse(result);
        }

        /**
         * The params order matches submit's execute call: student key, date-time, then details.
         * The account id is taken from App.
         */
        public String postPtmRequest(String... params) 
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Student", params[0]);
            contentValues.put("DateTime", params[1]);
            contentValues.put("Details", params[2]);
        
            return API.POST("save-ptm-request.php",contentValues);
        }

        public void handleSubmitResponse(String data) 
        {
            try 
            {
                // Expects an object with "Status". OK also needs a "Request" object; anything else
                // needs "Message". A missing key throws JSONException, which the catch below
                // handles.
                JSONObject json = new JSONObject(data);
                
                if (json.getString("Status").equalsIgnoreCase("OK")) 
                {
                    Toast.makeText(getApplicationContext(), "Your Request has been Submitted successfully", Toast.LENGTH_LONG).show();

                    // The created request goes back as a JSON string under "Request" to the
                    // activity that started this one for a result.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("Request",json.getJSONObject("Request").toString());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } 
                else 
                {
                    // Shows the server's own message on a red snackbar and enables Submit again so
                    // the user can retry.
                    Snackbar snackbar = Snackbar.make(contentsLayout, json.getString("Message"), Snackbar.LENGTH_LONG);
                    snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    TextView tvSnackbar = snackbar.getView().findViewById(R.id.snackbar_text);
                    tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
                    snackbar.show();

                    Button button = (Button)findViewById(R.id.btnSubmit);
                    button.setEnabled(true);
                }
            } 
            catch (JSONException ex) 
            {
                Button button = (Button)findViewById(R.id.btnSubmit);
                button.setEnabled(true);

                Snackbar snackbar = Snackbar.make(contentsLayout, "An ERROR occurred, please re-try", Snackbar.LENGTH_LONG);
                snackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                TextView tvSnackbar = snackbar.getView().findViewById(R.id.snackbar_text);
                tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
                snackbar.show();
            }

            // Runs on both paths, including after finish on success.
            this.progressBox.dismiss();
        }
        
    }

}
