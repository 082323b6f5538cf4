/*
 * Shows one student's weekly timetable: a collapsing header with the student's name, number,
 * class, photo and status colour, above six day tabs. The timetable is kept as a per-student JSON
 * file. When that file is absent or stale, a background POST runs, and an OK reply overwrites the
 * file. The day tabs are built at once when a file already exists, or otherwise after the first
 * successful fetch. Each tab is a StudentTimetableDay that reads the same file and picks its day
 * from the index the pager hands it.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.zalmelix.kgs_connect.classes.Child;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class StudentTimetable extends Fragment {

    /**
     * Set in onCreateView; the fetch task's progress box and file writes use it, so a task must
     * only be created after onCreateView has set it.
     */
    protected Context cActivity;
    /**
     * One indefinite snackbar shared by every fetch of this fragment; the task restyles it, swaps
     * in error text, and onPause dismisses it.
     */
    protected Snackbar objSnackbar;
    protected Child objChild;

    public ViewPager viewPager;
    public TabLayout tabLayout;
    protected View vRoot;

    /**
     * Starts with no pages, and its page count serves as the sign that the tabs have been set up
     * (see handleResponse).
     */
    protected TimetablePagerAdapter objAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        vRoot = layoutInflater.inflate(R.layout.student_timetable, viewGroup, false);

        // The caller must pass the student as a serializable "Child" argument; every header field
        // and the cache file name come from it.
        objChild = (Child) getArguments().getSerializable("Child");
        objSnackbar = Snackbar.make(viewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();

        // Execution does not stop here: after finish() the rest of the view is still built.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            // no account set, go back to the App screen
            Intent intLogin = new Intent(getActivity().getApplicationContext(), App.class);
            startActivity(intLogin);
            getActivity().finish();
        }

        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);
        collapsingToolbar.setTitle(" ");

        AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            // Tracks whether the name title is showing, so the blank title is restored once on
            // expanding rather than on every offset change.
            public boolean collapsed = false;
            public int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                if (scrollRange == -1)
                    scrollRange = appBarLayout.getTotalScrollRange();

                // The offset is 0 when fully expanded and grows negative as the bar collapses, so
                // the name appears once the header has moved 5 pixels up.
                if (verticalOffset <= -5) {

                    collapsingToolbar.setTitle(objChild.sName);
                    collapsed = true;

                } else if (collapsed) {

                    collapsingToolbar.setTitle(" ");
                    collapsed = false;
                }
            }
        });

        ((TextView) collapsingToolbar.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) collapsingToolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView) collapsingToolbar.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The picture URL doubles as the cache signature, so a new URL loads fresh, and the
        // placeholder icon follows the gender field.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder((objChild.sGender.equalsIgnoreCase("Male")) ? R.mipmap.male_student : R.mipmap.female_student)
                .into(((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)));

        // The status string picks one colour for the separator, the photo border and the collapsed
        // scrim; any status not matched, plain Active included, gets the orange default.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawn")) {
            // Withdrawn
            ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            // Graduated
            ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            // Active (Defaulter)
            ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            // Active
            ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
        }

        // setup adapter for timetable
        viewPager = vRoot.findViewById(R.id.viewPager);
        objAdapter = new TimetablePagerAdapter(getChildFragmentManager());

        // The cache name is per student, e.g. student 42 gives "timetable-42.json";
        // StudentTimetableDay reads the same name.
        long lModifiedTime = Common.getModifiedTime(cActivity, "timetable-" + objChild.iStudent + ".json");
        boolean bForceRefresh = false;

        // A time of 0 counts as no cached copy; a copy older than App.CACHE_TIME milliseconds
        // counts as stale. With a copy, the fetch is a refresh under the snackbar; without one it
        // uses the progress box and the tabs wait for the reply.
        if ((lModifiedTime == 0) || (System.currentTimeMillis() > (lModifiedTime + App.CACHE_TIME))) {

            bForceRefresh = (lModifiedTime != 0);

            new TimetableFetchTask(bForceRefresh).execute();
        }

        // show timetable anyways, if found earlier
        if (lModifiedTime > 0)
            setupTimetableTabs();

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The snackbar is indefinite, so apart from a successful reply this is the only place it
        // is taken down.
        if (objSnackbar != null)
            objSnackbar.dismiss();
    }

    /**
     * Each call appends six more pages, so it must run only once per adapter. The pages start
     * without arguments; the pager adapter attaches them.
     */
    public void setupTimetableTabs() {

        objAdapter.addPage(new StudentTimetableDay(), "MON");
        objAdapter.addPage(new StudentTimetableDay(), "TUE");
        objAdapter.addPage(new StudentTimetableDay(), "WED");
        objAdapter.addPage(new StudentTimetableDay(), "THU");
        objAdapter.addPage(new StudentTimetableDay(), "FRI");
        objAdapter.addPage(new StudentTimetableDay(), "SAT");

        objAdapter.notifyDataSetChanged();
        viewPager.setAdapter(objAdapter);
        // Keeping all six pages alive means each day's file read and list build happen once, not
        // again on every swipe.
        viewPager.setOffscreenPageLimit(objAdapter.getCount());
        tabLayout = vRoot.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Subtracting 2 maps Monday (2) to tab 0 and
        // Saturday (7) to tab 5, and Sunday falls back to tab 0.
        int iDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (iDay > 1)
            iDay -= 2;
        else
            iDay = 0;

        viewPager.setCurrentItem(iDay);
    }

    /**
     * Fragments and titles sit in two parallel lists filled in the same order, so index i of each
     * belongs to the same tab.
     */
    public class TimetablePagerAdapter extends FragmentPagerAdapter {

        public final List pages = new ArrayList();
        public final List pageTitles = new ArrayList();

        public TimetablePagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        public void addPage(Fragment fragment, String title) {
            pages.add(fragment);
            pageTitles.add(title);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f = (Fragment) pages.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("Child", objChild);
            // Day is 1-based (MON=1 to SAT=6), and the day page looks up "Day" plus this number,
            // e.g. position 2 gives Day3 for WED.
            bundle.putInt("Day", position + 1);
            f.setArguments(bundle);
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (CharSequence) pageTitles.get(position);
        }
    }

    public class TimetableFetchTask extends AsyncTask {

        public boolean showSnackbar;
        /**
         * Built along with the task, so cActivity must already be set; it is shown only on a first
         * load with no cached file.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);

        public TimetableFetchTask(boolean showSnackbar) {
            super();
            this.showSnackbar = showSnackbar;
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) (objSnackbar.getView()).findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        /**
         * Called from doInBackground, so it runs off the main thread; the server gets the account
         * and student id, and its raw reply is returned unchanged.
         */
        public String requestTimetable(Void... voids) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("AccountId", App.sAccountId);
            contentValues.put("Student", objChild.iStudent);
            return API.POST("timetable.php", contentValues);
        }

        public void handleResponse(String sResponse) {
            try {
                JSONObject jsonObject = new JSONObject(sResponse);

                // Only a reply whose Status is OK is written to the cache, so a failed reply never
                // replaces an earlier file.
                if (jsonObject.getString("Status").equalsIgnoreCase("OK")) {
                    Common.writeFile(cActivity, "timetable-" + objChild.iStudent + ".json", sResponse);

                    // When tabs built from the cached file are already up, the new file is only
                    // saved and the adapter is not filled a second time.
                    if (objAdapter.getCount() == 0)
                        setupTimetableTabs();

                    objSnackbar.dismiss();

                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception ex) {

                // Any parse failure lands here, e.g. a reply that is not JSON or has no Status;
                // unlike the branch above, this keeps the snackbar's current duration.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }
            // The progress box is shown only for runs without the snackbar, so for those runs it
            // is closed on every outcome.
            if ((!showSnackbar) && (progressBox != null) && (progressBox.isShowing()))
                progressBox.dismiss();
        }

        @Override
        public Object doInBackground(Object[] objects) {
            return requestTimetable();
        }

        @Override
        public void onPostExecute(Object o) {
            handleResponse((String) o);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Refreshes show the snackbar over the existing tabs; first loads block with the
            // progress box instead.
            if (showSnackbar)
                objSnackbar.show();
            else
                progressBox.show();
        }
    }
}
