/*
 * Shows one student's attendance for a month as counts, a month label, previous/next arrows and a
 * 42-cell day grid, using a JSON file per student and month kept in internal storage. onCreateView
 * fills the collapsing header from the "Child" argument, then starts a LoadAttendanceTask for the
 * current month when Common reports a positive modified time for that file, or a
 * FetchAttendanceTask when it does not. A load draws the file and, if the file was judged stale,
 * chains a fetch. A fetch posts to the server, saves the reply under the same file name and chains
 * a load. Both task types restyle and reuse the single Snackbar field, and the arrows carry their
 * target month in their content description.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentAttendance extends Fragment
{
    /**
     * Assigned in onCreateView before any task is constructed, because the tasks use it for file
     * access and to build the ProgressBox.
     */
    protected Context cActivity;

    protected View vRoot;

    /**
     * Created once on the parent view and shared by every task, so each task constructor restores
     * its refresh text, duration and colours after an error has changed them.
     */
    protected Snackbar objSnackbar;

    /**
     * Read from the "Child" Serializable argument; its iStudent is part of every cache file name,
     * "attendance-" + iStudent + "-" + year-month + ".json", which the fetch and load code must
     * build identically.
     */
    protected Child objChild;

    @Override
    public void onCreate(Bundle bState)
    {
        super.onCreate(bState);
    }

    @Override
    public View onCreateView(LayoutInflater objInflater, final ViewGroup objParent, Bundle bState)
    {
        // Initiate the Root GUI view using the specified Layout
        vRoot = objInflater.inflate(R.layout.student_attendance, objParent, false);

        // Extract the Arguments
        objChild = (Child) getArguments().getSerializable("Child");

        // Initialize Snackbar
        objSnackbar = Snackbar.make(objParent, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        // Make sure we are logged-in as a Valid User
        cActivity = getContext();
        // An empty account id or username starts the App activity and finishes this one, but the
        // rest of onCreateView still runs.
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
        }

        // Setup Collapsing Toolbar Layout
        final CollapsingToolbarLayout collapsingLayout = vRoot.findViewById(R.id.ctLayout);
        // A single space keeps the expanded header free of a title until the offset listener below
        // swaps in the student's name.
        collapsingLayout.setTitle(" ");

        // Setup the Listener for Collapse/Expand of the Toolbar View
        ((AppBarLayout) vRoot.findViewById(R.id.abLayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            // scrollRange is read from the bar once, on the first callback, with -1 meaning not
            // yet read; expanded records whether the name is currently shown as the title.
            public int scrollRange = -1;
            public boolean expanded = false;
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if(scrollRange == -1)
                    scrollRange = appBarLayout.getTotalScrollRange();

                // Once the bar has moved 5 pixels or more upward (offset -5 or lower) the name is
                // shown; moving back above that resets the title to a space only once, guarded by
                // expanded.
                if(verticalOffset <= -5)
                {
                    collapsingLayout.setTitle(objChild.sName);
                    expanded = true;
                }
                else
                {
                    if(expanded)
                    {
                        collapsingLayout.setTitle(" ");
                        expanded = false;
                    }
                }
            }
        });

        // Setup Child Details on the Toolbar
        ((TextView) collapsingLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) collapsingLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) collapsingLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // Load Children Pictures
        GlideApp
                .with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture)) // Force invalidate cache
                .thumbnail(0.5f)
                .placeholder((objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student))
                .into((CircularImageView) collapsingLayout.findViewById(R.id.civPicture));

        // Restyle the Toolbar depending upon the Status of the Student
        if(objChild.sStatus.equalsIgnoreCase("Withdrawn"))
        {
            ((LinearLayout) collapsingLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) collapsingLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            // The status is matched case-insensitively, and each branch gives the separator,
            // picture border and collapsed scrim the same colour.
            collapsingLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            ((LinearLayout) collapsingLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) collapsingLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            collapsingLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            ((LinearLayout) collapsingLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) collapsingLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            collapsingLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        else
        {
            ((LinearLayout) collapsingLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) collapsingLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            // Any status not matched above, including a plain active one, falls through to this
            // orange.
            collapsingLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }

        // Setup data load for the Current Month
        Calendar objCalendar = Calendar.getInstance();
        int iYear = objCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so index 2 becomes 3 and is padded to "03", giving
        // "<year>-03"; months 10 to 12 get no padding.
        int iMonth = (1 + objCalendar.get(Calendar.MONTH));
        String sYearMonth = (iYear) + "-" + ((iMonth < 10) ? "0" : "") + iMonth;

        // Check for local file copy and it's modified time
        long lModified = Common.getModifiedTime(cActivity, "attendance-" + objChild.iStudent + "-" + sYearMonth + ".json");
        // The first view judges staleness by App.CACHE_TIME, while arrow clicks use a fixed 30
        // minutes. With no positive modified time, the fetch runs with useSnackbar false, so the
        // progress box shows instead of the snackbar.
        if(lModified > 0)
            new LoadAttendanceTask((System.currentTimeMillis() > lModified + App.CACHE_TIME ? true : false), sYearMonth).execute(); // If the file is more than a minute old then fetch from server
        else
            new FetchAttendanceTask(false, sYearMonth).execute();

        // Setup listeners for the Navigation Buttons
        ((ImageView) vRoot.findViewById(R.id.ivPrevMonth)).setOnClickListener(monthNavListener);
        ((ImageView) vRoot.findViewById(R.id.ivNextMonth)).setOnClickListener(monthNavListener);

        return vRoot;
    }

    // Close any open Dialogs or Alerts, so as to prevent Window Leak
    @Override
    public void onPause()
    {
        super.onPause();
        if (objSnackbar != null)
            objSnackbar.dismiss();
    }

    /**
     * Both arrows share this listener; the month each one opens comes from the PrevMonth or
     * NextMonth value that LoadAttendanceTask stored in its content description.
     */
    public View.OnClickListener monthNavListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View vAnchor)
        {
            String sYearMonth = vAnchor.getContentDescription().toString();
            // An empty description means there is no month to open, so the click does nothing;
            // LoadAttendanceTask also hides an arrow whose month is empty.
            if(sYearMonth != null && !sYearMonth.equalsIgnoreCase(""))
            {
                // Check for local file copy and it's modified time
                long lModified = Common.getModifiedTime(cActivity, "attendance-" + objChild.iStudent + "-" + sYearMonth + ".json");
                // 30 * 60 * 1000 is 1,800,000 ms, so a file modified at time T is shown at once
                // and then refreshed from the server once the current time passes T + 1,800,000.
                if (lModified > 0)
                    new LoadAttendanceTask(((System.currentTimeMillis() > lModified + (30 * 60 * 1000)) ? true : false), sYearMonth).execute(); // If the file is more than 30 mins old then fetch from server
                else
                    new FetchAttendanceTask(false, sYearMonth).execute();
            }
        }
    };

    // Fetch the Children Attendance from Server
    public class FetchAttendanceTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Built when the task is constructed, but shown and dismissed only when useSnackbar is
         * false.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        /**
         * True for the background refresh chained from a stale load, where the already-drawn data
         * stays visible; false for a first fetch with nothing cached.
         */
        public boolean useSnackbar = false;
        public String yearMonth;

        public FetchAttendanceTask(boolean snackbar, String yearMonth)
        {
            this.useSnackbar = snackbar;
            this.yearMonth = yearMonth;

            // Setup Snackbar in Theme, with the text and duration that an error may have changed
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            // The error path turns this background red but never changes the text colour, so the
            // white set here applies in both states.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView objTextView = objSnackbar.getView().findViewById(R.id.snackbar_text);
            objTextView.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            if(this.useSnackbar)
                objSnackbar.show();
            else
                progressBox.show();
        }

        @Override
        public String doInBackground(Void... arg0)
        {
            // Setup the parameters to send to the URL
            ContentValues cvPars = new ContentValues();
            cvPars.put("AccountId", App.sAccountId);
            cvPars.put("Student", objChild.iStudent);
            cvPars.put("YearMonth", yearMonth);
            // Sends AccountId, Student and YearMonth to attendance.php through API.POST and
            // returns the raw response body for onPostExecute.
            return API.POST("attendance.php", cvPars);
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // A response that is not a JSON object, or that lacks Status, throws and reaches
                // the catch below, which shows the same error snackbar.
                JSONObject objResult = new JSONObject(result);
                // Only an "OK" status writes the file. The whole response is stored as it is and
                // parsed later by LoadAttendanceTask. If writeFile returns false, no load follows
                // and no error is shown.
                if(objResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    // Save the file to local Internal Storage
                    if(Common.writeFile(cActivity, "attendance-" + objChild.iStudent + "-" + yearMonth + ".json", result))
                        new LoadAttendanceTask(false, yearMonth).execute(); // Load the Children Attendance
                }
                else
                {
                    // Whatever month was last drawn stays on screen; only the snackbar reports the
                    // failure.
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception Ex)
            {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // Dismiss Progress Indicator
            if(!useSnackbar && progressBox != null && progressBox.isShowing())
                progressBox.dismiss();
        }
    }

    // Load the Saved Attendance to View
    public class LoadAttendanceTask extends AsyncTask<Void, Void, String>
    {
        /**
         * When true, the snackbar stays up after drawing and a FetchAttendanceTask(true) for the
         * same month starts at the end of onPostExecute.
         */
        public boolean stale;
        public String yearMonth;

        public LoadAttendanceTask(boolean mstale, String yearMonth)
        {
            this.stale = mstale;
            this.yearMonth = yearMonth;
            // Constructing the task resets the shared snackbar from any earlier error state,
            // because onPreExecute shows it.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView objTextView = objSnackbar.getView().findViewById(R.id.snackbar_text);
            objTextView.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // The snackbar appears even for a fresh local load, for the short time until
            // onPostExecute dismisses it.
            objSnackbar.show();
        }

        @Override
        public String doInBackground(Void... arg0)
        {
            // Reads the same file name that FetchAttendanceTask writes, so both must keep the same
            // naming pattern.
            return Common.readFile(cActivity, "attendance-" + objChild.iStudent + "-" + yearMonth + ".json");
        }

        @Override
        public void onPostExecute(String result)
        {
            try
            {
                // A missing or empty file draws nothing, but the snackbar is still dismissed, or kept
                // up for a stale refresh, which still runs.
                if(result != null && !result.equalsIgnoreCase(""))
                {
                    // Extract the result in a JSONObject and Populate the data to the UI
                    JSONObject objResult = new JSONObject(result);

                    // Read the Month details and the Attendance figures
                    String sMonthYear = objResult.getString("MonthYear");
                    // These are year-month strings for the arrows; an empty string hides that
                    // arrow.
                    String sPrevMonth = objResult.getString("PrevMonth");
                    String sNextMonth = objResult.getString("NextMonth");

                    // The counts are shown exactly as the file stores them, with no arithmetic
                    // here.
                    String sPresents = objResult.getString("Presents");
                    String sAbsents = objResult.getString("Absents");
                    String sLeaves = objResult.getString("Leaves");
                    String sHolidays = objResult.getString("Holidays");

                    // Update the TextViews with Fetched Attendance figures
                    ((TextView) vRoot.findViewById(R.id.tvPresents)).setText(sPresents);
                    ((TextView) vRoot.findViewById(R.id.tvAbsents)).setText(sAbsents);
                    ((TextView) vRoot.findViewById(R.id.tvLeaves)).setText(sLeaves);
                    ((TextView) vRoot.findViewById(R.id.tvHolidays)).setText(sHolidays);

                    ((TextView) vRoot.findViewById(R.id.tvMonthYear)).setText(sMonthYear);

                    ((ImageView) vRoot.findViewById(R.id.ivPrevMonth)).setContentDescription(sPrevMonth);
                    ((ImageView) vRoot.findViewById(R.id.ivPrevMonth)).setVisibility((sPrevMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE));

                    ((ImageView) vRoot.findViewById(R.id.ivNextMonth)).setContentDescription(sNextMonth);
                    ((ImageView) vRoot.findViewById(R.id.ivNextMonth)).setVisibility((sNextMonth.equalsIgnoreCase("") ? View.GONE : View.VISIBLE));

                    // 42 cells form six rows of seven, so the grid's seventh column holds indexes
                    // 6, 13, 20, 27, 34 and 41.
                    int[] iTextViewIds = new int[]{R.id.tvDay1, R.id.tvDay2, R.id.tvDay3, R.id.tvDay4, R.id.tvDay5, R.id.tvDay6, R.id.tvDay7, R.id.tvDay8, R.id.tvDay9, R.id.tvDay10, R.id.tvDay11, R.id.tvDay12, R.id.tvDay13, R.id.tvDay14, R.id.tvDay15, R.id.tvDay16, R.id.tvDay17, R.id.tvDay18, R.id.tvDay19, R.id.tvDay20, R.id.tvDay21, R.id.tvDay22, R.id.tvDay23, R.id.tvDay24, R.id.tvDay25, R.id.tvDay26, R.id.tvDay27, R.id.tvDay28, R.id.tvDay29, R.id.tvDay30, R.id.tvDay31, R.id.tvDay32, R.id.tvDay33, R.id.tvDay34, R.id.tvDay35, R.id.tvDay36, R.id.tvDay37, R.id.tvDay38, R.id.tvDay39, R.id.tvDay40, R.id.tvDay41, R.id.tvDay42};
                    JSONArray jaDays = objResult.getJSONArray("Attendance");
                    // Entries beyond the array's length are skipped, and array entries beyond
                    // index 41 are never read.
                    for (int iIndex = 0; iIndex < 42; iIndex++)
                    {
                        if(iIndex < jaDays.length())
                        {
                            // Each entry holds a Day text and a Status code; a Day of exactly one
                            // space marks a padding cell outside the month.
                            String sDayNo = jaDays.getJSONObject(iIndex).getString("Day");
                            String sStatus = jaDays.getJSONObject(iIndex).getString("Status");

                            // attendance_none stays the drawable for padding cells, which the else
                            // branch below fills with the blank Day text.
                            int iDrawable = R.drawable.attendance_none;
                            if(!sDayNo.equalsIgnoreCase(" ")) // Is a Valid Day of the Month
                            {
                                // The status codes are checked before the weekend rule, so a day
                                // in the seventh column marked "H" shows as a holiday. The same
                                // day with an unknown or empty status shows as a weekend, for
                                // example index 13, since (13 + 1) % 7 == 0.
                                if (sStatus.equalsIgnoreCase("P")) // Mark Present
                                    iDrawable = R.drawable.attendance_present;
                                else if (sStatus.equalsIgnoreCase("A")) // Mark Absent
                                    iDrawable = R.drawable.attendance_absent;
                                else if (sStatus.equalsIgnoreCase("L")) // Mark Leave
                                    iDrawable = R.drawable.attendance_leave;
                                else if (sStatus.equalsIgnoreCase("H")) // Mark Holiday
                                    iDrawable = R.drawable.attendance_holiday;
                                else if (((iIndex + 1) % 7 == 0)) // Mark Weekend
                                    iDrawable = R.drawable.attendance_weekend;
                                else
                                    iDrawable = R.drawable.attendance_day; // Mark Normal Day

                                ((TextView) vRoot.findViewById(iTextViewIds[iIndex])).setText(sDayNo);
                                ((TextView) vRoot.findViewById(iTextViewIds[iIndex])).setBackgroundResource(iDrawable);
                            }
                            else
                            {
                                // Clear the Day Cell
                                ((TextView) vRoot.findViewById(iTextViewIds[iIndex])).setText(sDayNo);
                                ((TextView) vRoot.findViewById(iTextViewIds[iIndex])).setBackgroundResource(iDrawable);
                            }
                        }
                    }
                }

                // Dismiss Snackbar
                if(!stale) objSnackbar.dismiss();
            }
            catch(Exception Ex)
            {
                // The red style keeps the indefinite duration set by the constructor, so the
                // message stays up, and a stale refresh is still started after this catch.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Fetch new data from server, if the current data in local file is stale
            if(stale)
                new FetchAttendanceTask(true, yearMonth).execute();
        }
    }
}
