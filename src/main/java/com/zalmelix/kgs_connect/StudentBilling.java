/*
 * Shows one student's fee vouchers under a collapsing header that carries the student's name,
 * number, class and photo, with an accent colour chosen by status. The voucher list lives in
 * alVouchers, which the BillingAdapter holds by reference, and ReadCacheTask fills it from the
 * per-student cache file. On open, a fresh cache is only read by ReadCacheTask; a stale cache is
 * read and then FetchBillingTask(true) runs; with no cache, FetchBillingTask(false) runs behind a
 * ProgressBox. FetchBillingTask posts to the server, writes the returned Vouchers array to that
 * file and starts ReadCacheTask(false) to rebuild the list from it. Both tasks share one Snackbar,
 * and a pause followed by a resume starts another fetch.
 */
package com.zalmelix.kgs_connect;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Expects a Child under the "Child" argument key; onCreateView reads it straight away and uses its
 * fields throughout, so the fragment must be created with that argument set.
 */
public class StudentBilling extends Fragment {

    protected DownloadManager dManager;

    /**
     * Kept after onCreateView so FetchBillingTask can reach the summary rows for default, payable
     * and advance amounts, which sit outside the list.
     */
    protected View vRoot;
    /**
     * Supplies the header text, the student Id used in the cache file name and the POST, and the
     * school that each voucher row is compared against.
     */
    protected Child objChild;
    /**
     * One Snackbar reused by both tasks and by every error path; each task's constructor resets
     * its look before use.
     */
    protected Snackbar objSnackbar;
    /**
     * Context captured once in onCreateView and used by both tasks for cache file access and for
     * the ProgressBox.
     */
    protected Context cActivity;
    protected RecyclerView rvBilling;
    protected BillingAdapter objAdapter;
    /**
     * The same list object the adapter holds, so ReadCacheTask's clear and sort act on the
     * adapter's data directly.
     */
    protected ArrayList<Voucher> alVouchers;

    protected boolean bPayOnline = false;
    /**
     * Set on every onPause, not only after PayOnline opens, so any return to this fragment from
     * the background refetches from the server.
     */
    protected boolean bSentToPayment = false;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, final ViewGroup viewGroup, Bundle bundle) {
        // Set Layout
        vRoot = layoutInflater.inflate(R.layout.student_billing, viewGroup, false);

        // Initialize Variables
        objChild = (Child)getArguments().getSerializable("Child");
        // Made against the container rather than vRoot, and indefinite so it stays up through a
        // read-then-fetch chain until a task dismisses it.
        objSnackbar = Snackbar.make(viewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        // Check whether or not User Is Logged In
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            // If either id is empty, the user is sent to the App activity and the host activity is
            // finished; the header, list and tasks are not set up in that case.
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
            return vRoot;
        }

        // Set Toolbar Title
        final CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout)vRoot.findViewById(R.id.ctLayout);
        toolbarLayout.setTitle(" ");

        // Initialize AppBarLayout
        final AppBarLayout appBarLayout = (AppBarLayout)vRoot.findViewById(R.id.abLayout);
        // Shows the student's name once the bar has moved at least 5 pixels up (offset -5 or
        // lower) and restores the blank title when it comes back above that. titleShown keeps the
        // reset from repeating on every offset change; for example, offset -12 sets the name, and
        // a later offset of -2 sets the blank title once.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean titleShown = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                if (offset <= -5) {
                    toolbarLayout.setTitle(objChild.sName);
                    titleShown = true;
                } else if (titleShown) {
                    toolbarLayout.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        ((TextView)toolbarLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView)toolbarLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        ((TextView)toolbarLayout.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");
        // The signature is the picture URL itself, so Glide's cached image is reused only while
        // the URL stays the same; a half-size thumbnail loads first, and the gender-based
        // placeholder shows until the image arrives.
        GlideApp.with(getActivity()).load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .into(((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)));

        // Status picks one accent colour for the separator, the photo border and the collapsed
        // toolbar scrim; the comparisons ignore case, and any status string not listed gets the
        // last colour.
        if (objChild.sStatus.equalsIgnoreCase("Withdrawn")) {
            toolbarLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            toolbarLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            toolbarLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            toolbarLayout.findViewById(R.id.llSeparator).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }

        rvBilling = vRoot.findViewById(R.id.rvBilling);
        // The assignment inside the call makes alVouchers and the adapter's items the same
        // ArrayList.
        objAdapter = new BillingAdapter(alVouchers = new ArrayList<Voucher>());
        rvBilling.setHasFixedSize(false);
        rvBilling.setAdapter(objAdapter);

        LinearLayoutManager objLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        objLayout.setStackFromEnd(true);
        // Reverse layout lays out index 0 at the end and each later index before it, so the
        // descending sort in ReadCacheTask decides the visible order.
        objLayout.setReverseLayout(true);
        objLayout.scrollToPosition(0);
        rvBilling.setLayoutManager(objLayout);

        // A modified time above 0 means a cache file for this student exists; its age then decides
        // whether a server refresh follows.
        long iModified = Common.getModifiedTime(cActivity, "billing-" + objChild.iStudent + ".json");
        if (iModified > 0) {
            // Example: a file written at time T is shown on its own until T plus App.CACHE_TIME;
            // an open after that reads it first and then fetches, with the snackbar as indicator.
            new ReadCacheTask(System.currentTimeMillis() > iModified + App.CACHE_TIME ? true : false).execute();
        } else {
            // With no cache, the fetch uses the ProgressBox rather than the snackbar while the
            // empty list waits.
            new FetchBillingTask(false).execute();
        }

        // Initialize DownloadManager
        dManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps an indefinite snackbar from staying up while the fragment is away;
        // the flag makes the next onResume refetch.
        if (objSnackbar != null) { objSnackbar.dismiss(); }
        bSentToPayment = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // False on first display, so this does not duplicate the load onCreateView already
        // started; after any pause, it fetches with the snackbar and clears the flag.
        if (bSentToPayment) {
            new FetchBillingTask(true).execute();
            bSentToPayment = false;
        }
    }

    /**
     * Reads the cached voucher JSON off the main thread and rebuilds the list from it; with
     * bRefreshData set, it leaves the snackbar up and starts a server fetch afterwards.
     */
    public class ReadCacheTask extends AsyncTask<Void, Integer, String> {

        public final boolean bRefreshData;

        /**
         * Tasks are constructed on the UI thread, so the snackbar can be reset here; an earlier
         * error leaves it red, with error text and a long duration.
         */
        public ReadCacheTask(boolean refresh) {
            bRefreshData = refresh;

            // Reset Snackbar Color, Text and Duration
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            objSnackbar.show();
        }

        // Execute on Background Thread
        @Override
        protected String doInBackground(Void... params) {
            // Same per-student file name that FetchBillingTask writes and onCreateView checks.
            return Common.readFile(cActivity, "billing-" + objChild.iStudent + ".json");
        }

        // Execute on UI Thread
        @Override
        protected void onPostExecute(String sResult) {
            bPayOnline = false;
            try {
                // A null or empty cache leaves the list untouched and only dismisses the snackbar,
                // which a refresh that follows keeps up instead.
                if (sResult != null && !sResult.equalsIgnoreCase("")) {
                    // add() inserts each voucher at index 0, so the loop leaves them in reverse
                    // array order; the sort that follows puts the highest Id at index 0, and the
                    // scroll targets the last index, which holds the lowest Id.
                    JSONArray jaVouchers = new JSONArray(sResult);
                    // The list is rebuilt from the file, so a voucher paid or removed since the
                    // last load shows as the server now has it.
                    alVouchers.clear();
                    objAdapter.notifyDataSetChanged();

                    // Each element must carry Id, VoucherNo, Title, Session, School, Class,
                    // Section, IssueDate, DueDate, PaidDate, Concession, Amount, Fine, Defaulter
                    // and a FeeDetails array; a missing key throws into the catch below, and the
                    // vouchers added before it stay.
                    for (int i = 0; i < jaVouchers.length(); i++) {
                        // When Ids repeat within the array, only the first voucher with that Id is
                        // kept, because exists() checks each new voucher's Id against the list.
                        int iVoucher = jaVouchers.getJSONObject(i).getInt("Id");
                        String sVoucherNo = jaVouchers.getJSONObject(i).getString("VoucherNo");
                        String sTitle = jaVouchers.getJSONObject(i).getString("Title");
                        String sSession = jaVouchers.getJSONObject(i).getString("Session");
                        String sSchool = jaVouchers.getJSONObject(i).getString("School");
                        String sClass = jaVouchers.getJSONObject(i).getString("Class");
                        String sSection = jaVouchers.getJSONObject(i).getString("Section");
                        String sIssueDate = jaVouchers.getJSONObject(i).getString("IssueDate");
                        String sDueDate = jaVouchers.getJSONObject(i).getString("DueDate");
                        String sPaidDate = jaVouchers.getJSONObject(i).getString("PaidDate");
                        String sConcession = jaVouchers.getJSONObject(i).getString("Concession");
                        String sAmount = jaVouchers.getJSONObject(i).getString("Amount");
                        String sFine = jaVouchers.getJSONObject(i).getString("Fine");
                        String sDefaulter = jaVouchers.getJSONObject(i).getString("Defaulter");
                        JSONArray jaFeeDetails = jaVouchers.getJSONObject(i).getJSONArray("FeeDetails");
                        // VoucherUrl is the only optional key; when absent it becomes an empty
                        // string, which the file listener ignores because it does not start with
                        // http.
                        String sVoucherURL = jaVouchers.getJSONObject(i).has("VoucherUrl") ? jaVouchers.getJSONObject(i).getString("VoucherUrl") : "";

                        // Create Voucher Object
                        Voucher objVoucher = new Voucher(iVoucher, sVoucherNo, sTitle, sSession, sSchool,
                                sClass, sSection, sIssueDate, sDueDate, sPaidDate, sConcession, sAmount,
                                sFine, sDefaulter, sVoucherURL, jaFeeDetails);

                        // Add To Array List If Not Already Exists
                        if(!objAdapter.exists(objVoucher)) {

                            // Remove Dummy Item
                            if (objAdapter.getItemCount() == 1 && alVouchers.get(0).iVoucher == 0) {
                                // The placeholder is recognised as the single item with Id 0, and
                                // it is removed before the first real voucher goes in.
                                objAdapter.remove(0);
                            }

                            // Add Item
                            objAdapter.add(objVoucher);
                        }
                    }

                    // Sort Vouchers
                    Collections.sort(alVouchers);

                    // Scroll to Last Voucher
                    rvBilling.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                // Hide Snackbar
                if (!bRefreshData) objSnackbar.dismiss();
            } catch (Exception e) {
                // Any parse error ends here; vouchers added before it stay, and the red
                // long-duration message replaces the progress text even when a refresh is still to
                // follow.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // Add Dummy Item Incase No Existing Items Present
            if (objAdapter.getItemCount() == 0) {
                // Runs after success or error; an empty list gets the placeholder Voucher, whose
                // empty voucher number selects the empty layout.
                objAdapter.add(new Voucher());
            }

            // Fetch Data From Server, if required
            if (bRefreshData) {
                // Starts only after the cached list is on screen; its own snackbar keeps the
                // indicator up, and the ReadCacheTask(false) it starts after saving dismisses it.
                new FetchBillingTask(true).execute();
            }
        }
    }

    /**
     * Posts the account and student to billing.php, updates the summary rows for particular
     * servers and saves the Vouchers array to the cache file; the list itself is refreshed only by
     * the ReadCacheTask it then starts.
     */
    public class FetchBillingTask extends AsyncTask<Void, Integer, String> {

        public final boolean bUseSnackbar;
        /**
         * Created together with the task, from cActivity; it is shown and dismissed only when the
         * snackbar is not used.
         */
        public final ProgressBox objLoader = ProgressBox.setup(cActivity);

        /**
         * Same snackbar reset as in ReadCacheTask, needed because a fetch may follow an earlier
         * error.
         */
        public FetchBillingTask(boolean showSnackbar) {
            bUseSnackbar = showSnackbar;

            // Reset Snackbar Color, Text and Duration
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The snackbar is used when a list is already visible, and the blocking ProgressBox
            // when the fetch is the first load.
            if (bUseSnackbar) {
                objSnackbar.show();
            } else {
                objLoader.show();
            }
        }

        // Execute on Background Thread
        @Override
        protected String doInBackground(Void... arg0) {
            // Create Object
            ContentValues objValues = new ContentValues();
            // Only the account and student Id are sent; whatever API.POST returns reaches
            // onPostExecute as the raw response.
            objValues.put("AccountId", App.sAccountId);
            objValues.put("Student", objChild.iStudent);

            // Post Values and Get Response
            return API.POST("billing.php", objValues);
        }

        // Execute on UI Thread
        @Override
        protected void onPostExecute(String sResult) {
            // Convert Response to JSON
            try {
                // A response that is not a JSON object, or that lacks Status, falls into the catch
                // and shows the error snackbar.
                JSONObject objResponse = new JSONObject(sResult);

                // On OK, the summary rows are updated for the matching server, then the Vouchers
                // array is written to the student's cache file, and a ReadCacheTask(false)
                // rebuilds the list from that file and dismisses the snackbar.
                if (objResponse.getString("Status").equalsIgnoreCase("OK")) {
                    // The default and payable amount rows are handled only when App.sServer
                    // contains this host; on other servers these rows are left as they are.
                    if (App.sServer.contains("school-a.portal.example")) {
                        if (objResponse.has("DefaultAmount") && !objResponse.getString("DefaultAmount").equalsIgnoreCase("")) {
                            ((LinearLayout)vRoot.findViewById(R.id.llDefaultAmount)).setVisibility(View.VISIBLE);
                            ((TextView)vRoot.findViewById(R.id.tvDefaultAmount)).setText(objResponse.getString("DefaultAmount"));
                        } else {
                            ((LinearLayout)vRoot.findViewById(R.id.llDefaultAmount)).setVisibility(View.GONE);
                        }

                        // The payable row shows only when PayableAmount is present, non-empty and
                        // different from DefaultAmount. Example: DefaultAmount "5000" with
                        // PayableAmount "5000" hides the row, while "4500" shows 4500.
                        if (objResponse.has("PayableAmount") && !objResponse.getString("PayableAmount").equalsIgnoreCase(objResponse.getString("DefaultAmount")) && !objResponse.getString("PayableAmount").equalsIgnoreCase("")) {
                            ((LinearLayout)vRoot.findViewById(R.id.llPayableAmount)).setVisibility(View.VISIBLE);
                            ((TextView)vRoot.findViewById(R.id.tvPayableAmount)).setText(objResponse.getString("PayableAmount"));
                        } else {
                            ((LinearLayout)vRoot.findViewById(R.id.llPayableAmount)).setVisibility(View.GONE);
                        }
                    }

                    // The advance fee row is handled only when App.sServer contains this second
                    // host.
                    if (App.sServer.contains("school-b.portal.example")) {
                        // Hidden when AdvanceFee is absent, empty or exactly "0"; only that exact
                        // string counts as zero.
                        if (objResponse.has("AdvanceFee") && !objResponse.getString("AdvanceFee").equalsIgnoreCase("") && !objResponse.getString("AdvanceFee").equalsIgnoreCase("0")) {
                            ((LinearLayout)vRoot.findViewById(R.id.llAdvanceFee)).setVisibility(View.VISIBLE);
                            ((TextView)vRoot.findViewById(R.id.tvAdvanceFee)).setText(objResponse.getString("AdvanceFee"));
                        } else {
                            ((LinearLayout)vRoot.findViewById(R.id.llAdvanceFee)).setVisibility(View.GONE);
                        }
                    }

                    // Save Vouchers JSON Object to Cache File
                    if (Common.writeFile(cActivity, "billing-" + objChild.iStudent + ".json", objResponse.getJSONArray("Vouchers").toString())) {
                        // Update List Data
                        new ReadCacheTask(false).execute();
                    } else {
                        // A failed write leaves the list as it was and only takes the snackbar
                        // down; the ProgressBox below is still closed.
                        objSnackbar.dismiss();
                    }
                } else {
                    // Show ERROR Message
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    // A non-OK Status replaces the progress text with the red error message, shown
                    // for a long duration.
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }

            // Hide Progress Box
            if (!bUseSnackbar) {
                // Only the ProgressBox path closes here; on the snackbar path, the snackbar stays
                // until the following ReadCacheTask dismisses it or its error duration runs out.
                if (objLoader != null && objLoader.isShowing()) {
                    objLoader.dismiss();
                }
            }
        }
    }

    // Voucher Object
    public class Voucher implements Serializable, Comparable<Voucher> {
        /**
         * The defaults describe the placeholder: Id 0, empty strings and no fee details;
         * getItemViewType and onBindViewHolder treat an empty voucher number as that placeholder.
         */
        protected int iVoucher = 0;
        protected String sVoucherNo = "", sTitle = "", sSession = "", sSchool = "", sClass = "", sSection = "";
        protected String sIssueDate = "", sDueDate = "", sPaidDate = "", sConcession = "", sAmount = "", sFine = "", sDefaulter = "", sVoucherUrl = "";
        protected JSONArray jaFeeDetails = null;

        // Return Voucher Title
        public String getTitle() {
            return sTitle;
        }

        /**
         * Builds the placeholder that ReadCacheTask adds to an empty list.
         */
        public Voucher() { }

        /**
         * All values stay the strings read from JSON; amounts and dates are only shown or compared
         * as text, never parsed.
         */
        public Voucher(int iVoucher, String sVoucherNo, String sTitle, String sSession, String sSchool,
                       String sClass, String sSection, String sIssueDate, String sDueDate, String sPaidDate,
                       String sConcession, String sAmount, String sFine, String sDefaulter, String sVoucherUrl,
                       JSONArray jaFeeDetails) {
            this.iVoucher = iVoucher;
            this.sVoucherNo = sVoucherNo;
            this.sTitle = sTitle;
            this.sSession = sSession;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sSection = sSection;
            this.sIssueDate = sIssueDate;
            this.sDueDate = sDueDate;
            this.sPaidDate = sPaidDate;
            this.sConcession = sConcession;
            this.sAmount = sAmount;
            this.sFine = sFine;
            this.sDefaulter = sDefaulter;
            this.sVoucherUrl = sVoucherUrl;
            this.jaFeeDetails = jaFeeDetails;
        }

        /**
         * Orders by Id, highest first. Example: Ids 12, 15 and 9 sort to 15, 12, 9; equal Ids
         * compare as 0.
         */
        @Override
        public int compareTo(Voucher objVoucher) {
            if(this.iVoucher > objVoucher.iVoucher) { return -1; }
            if (this.iVoucher == objVoucher.iVoucher) { return 0; }
            else { return 1; }
        }
    }

    /**
     * Adapter over the fragment's alVouchers list. ReadCacheTask clears and sorts the list in
     * place and tells the RecyclerView once; other mutations go through add/remove, which update
     * the list and notify the RecyclerView together.
     */
    public class BillingAdapter extends RecyclerView.Adapter<BillingAdapter.ViewHolder> {

        /**
         * A raw List that is the same object as alVouchers; every read casts its elements back to
         * Voucher.
         */
        public final List items;

        public BillingAdapter(List<Voucher> items) {
            this.items = items;
        }

        /**
         * Inserts at the given index and notifies the RecyclerView of only that position.
         */
        public void add(int position, Voucher voucher) {
            items.add(position, voucher);
            notifyItemInserted(position);
        }

        /**
         * New items go to index 0, so repeated adds build the list in reverse call order until
         * ReadCacheTask sorts it.
         */
        public void add(Voucher voucher) {
            items.add(0, voucher);
            notifyItemInserted(0);
        }

        /**
         * ReadCacheTask calls this with 0 to drop the placeholder.
         */
        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * indexOf falls back to identity because Voucher does not override equals, so the exact
         * object held in the list must be passed.
         */
        public void remove(Voucher voucher) {
            int position = items.indexOf(voucher);
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Linear scan that compares Ids only; a voucher whose Id is already listed is treated as
         * present even if its other fields differ.
         */
        public boolean exists(Voucher voucher) {
            boolean bExists = false;
            for (int i = 0; i < items.size(); i++) {
                if (((Voucher)items.get(i)).iVoucher == voucher.iVoucher) {
                    bExists = true;
                    break;
                }
            }
            return bExists;
        }

        /**
         * Item ids are simply positions.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Each voucher position has its own view type, so a holder is created per position and
            // never reused for another position. The placeholder has type -1, so its empty layout
            // is never handed to a voucher.
            return ((Voucher) items.get(position)).sVoucherNo.equalsIgnoreCase("") ? -1 : position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * View type -1 gets the empty-list layout; any other type, which is a position, keeps the
         * voucher layout.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Create a new View
            LayoutInflater objInflater = LayoutInflater.from(parent.getContext());
            View vVoucher = objInflater.inflate(R.layout.student_billing_voucher, parent, false);

            // Replace With No Voucher Layout If Billing Does Not Exist
            if (i == -1) {
                vVoucher = objInflater.inflate(R.layout.student_billing_empty, parent, false);
            }

            // Return Correct ViewHolder Object
            return new ViewHolder(vVoucher);
        }

        /**
         * Every row element is driven by the voucher's strings: paid date, defaulter flag, school,
         * concession and fine each toggle a row or a colour.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int i) {
            // Get Current Voucher
            Voucher objVoucher = (Voucher) items.get(i);

            // If No Voucher Exists
            if (objVoucher.sVoucherNo.equalsIgnoreCase("")) {
                // The placeholder's empty layout has nothing to fill.
                return;
            }

            // Change Voucher Text Color
            if (!objVoucher.sPaidDate.equalsIgnoreCase("")) {
                // A paid voucher shows its number in green with the pay button hidden; an unpaid
                // one shows the button only when App.sServer contains the billing host.
                holder.tvVoucherNo.setTextColor(Color.parseColor("#009900"));
                holder.btnPay.setVisibility(View.GONE);
            } else {
                holder.tvVoucherNo.setTextColor(Color.parseColor("#333333"));
                if (App.sServer.contains("billing-portal.example")) { holder.btnPay.setVisibility(View.VISIBLE); }
                else { holder.btnPay.setVisibility(View.GONE); }
                bPayOnline = true;
            }

            // Checked after the paid colour so a defaulter's red number wins whether the voucher
            // is paid or not; only the flag Y, in either case, counts.
            if (objVoucher.sDefaulter.equalsIgnoreCase("Y")) {
                holder.tvVoucherNo.setTextColor(Color.parseColor("#990000"));
                holder.llVoucher.setBackgroundColor(Color.parseColor("#bb0000"));
            } else {
                holder.llVoucher.setBackgroundColor(Color.parseColor("#e6e6e6"));
            }

            // Set Voucher Details Into Objects
            holder.tvVoucherNo.setText(objVoucher.sVoucherNo);

            // The school row shows only when the voucher's school differs from the child's.
            if (!objChild.sSchool.equalsIgnoreCase(objVoucher.sSchool)) {
                holder.llSchool.setVisibility(View.VISIBLE);
                holder.tvSchool.setText(objVoucher.sSchool);
            } else {
                holder.llSchool.setVisibility(View.GONE);
            }

            holder.tvClassSection.setText(objVoucher.sClass + " (" + objVoucher.sSection + ")");
            holder.tvSession.setText(objVoucher.sSession);
            holder.tvTitle.setText(objVoucher.sTitle);
            // Both the amount and the total show sAmount; the concession and fine have their own
            // rows.
            holder.tvAmount.setText("Rs " + objVoucher.sAmount);
            holder.tvDueDate.setText(objVoucher.sDueDate);
            holder.tvIssueDate.setText(objVoucher.sIssueDate);
            holder.tvTotalAmount.setText("Rs " + objVoucher.sAmount);
            // The concession row hides for an empty string, while the fine row below hides only
            // for the exact string "0".
            if (objVoucher.sConcession.equalsIgnoreCase("")) {
                holder.llConcession.setVisibility(View.GONE);
            } else {
                holder.llConcession.setVisibility(View.VISIBLE);
                holder.tvConcession.setText(objVoucher.sConcession);
            }
            if (objVoucher.sPaidDate.equalsIgnoreCase("")) {
                holder.llPaidDate.setVisibility(View.GONE);
            } else {
                holder.llPaidDate.setVisibility(View.VISIBLE);
                holder.tvPaidDate.setText(objVoucher.sPaidDate);
            }
            if (objVoucher.sFine.equalsIgnoreCase("0")) {
                holder.llFine.setVisibility(View.GONE);
            } else {
                holder.llFine.setVisibility(View.VISIBLE);
                holder.tvFine.setText("Rs " + objVoucher.sFine);
            }

            // Set ViewHolder To ImageView
            holder.ivArrow.setOnClickListener(arrowClickListener);
            // Tagging the holder lets the shared arrowClickListener reach the details panel of the
            // row that was tapped.
            holder.ivArrow.setTag(holder);

            // Fee rows are rebuilt on every bind, and the old rows are removed first so rebinding
            // does not stack copies. Rows alternate between two shades, with even indexes lighter,
            // and each needs Category, Comments and Amount. A JSON error stops adding rows, keeps
            // those already added and goes on to the listeners.
            try {
                // Get LayoutInflater
                LayoutInflater objInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Remove All Views
                holder.llVoucherDetails.removeAllViewsInLayout();

                // Loop Through All Fee Category
                for (int j = 0; j < objVoucher.jaFeeDetails.length(); j++) {
                    // Define TableLayout
                    TableLayout tlVoucher = (TableLayout)objInflater.inflate(R.layout.student_billing_voucher_row, null);

                    // Add TableLayout To Layout
                    holder.llVoucherDetails.addView(tlVoucher);

                    // Set Background Color
                    tlVoucher.setBackgroundColor(Color.parseColor((j % 2 == 0) ? "#f9f9f9" : "#f0f0f0"));

                    // Set Fee Category
                    String sCategory = objVoucher.jaFeeDetails.getJSONObject(j).getString("Category");
                    ((TextView)tlVoucher.findViewById(R.id.tvCategory)).setText(sCategory);

                    // Set Fee Comments
                    if(!objVoucher.jaFeeDetails.getJSONObject(j).getString("Comments").equalsIgnoreCase("")) {
                        String sComments = objVoucher.jaFeeDetails.getJSONObject(j).getString("Comments");
                        ((TextView)tlVoucher.findViewById(R.id.tvComments)).setText(sComments);
                        ((TextView)tlVoucher.findViewById(R.id.tvComments)).setVisibility(View.VISIBLE);
                    } else {
                        ((TextView)tlVoucher.findViewById(R.id.tvComments)).setVisibility(View.GONE);
                    }

                    // Set Fee Amount
                    String sAmount = objVoucher.jaFeeDetails.getJSONObject(j).getString("Amount");
                    ((TextView)tlVoucher.findViewById(R.id.tvAmount)).setText("Rs " + sAmount);
                }


            } catch (Exception e) { }

            // Link View Voucher Listeners
            holder.ivFile.setTag(objVoucher);
            // Each clickable view carries its voucher as a tag, so the three shared listeners need
            // no position lookup.
            holder.tvFile.setTag(objVoucher);
            holder.btnPay.setTag(objVoucher);
            holder.ivFile.setOnClickListener(fileClickListener);
            holder.tvFile.setOnClickListener(fileClickListener);
            holder.btnPay.setOnClickListener(payClickListener);
        }

        /**
         * The arrow's content description acts as its state: Right expands the details and
         * switches to Down, and any other value collapses them and switches to Right.
         */
        public View.OnClickListener arrowClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get ImageView From Arrow
                ImageView ivArrow = (ImageView)v;

                // Get View Holder
                ViewHolder holder = (ViewHolder)ivArrow.getTag();

                // Toggle Voucher Details
                if (ivArrow.getContentDescription().toString().equalsIgnoreCase("Right")) {
                    holder.llDetails.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.mipmap.down_arrow);
                    ivArrow.setContentDescription("Down");
                } else {
                    holder.llDetails.setVisibility(View.GONE);
                    ivArrow.setImageResource(R.mipmap.right_arrow);
                    ivArrow.setContentDescription("Right");
                }
            }
        };

        /**
         * Only URLs starting with http, which includes https, open in PdfViewer; the file name
         * comes from the voucher number, for example "Fee Voucher - 1024.pdf".
         */
        public View.OnClickListener fileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Voucher From View Tag
                final Voucher objVoucher = (Voucher)v.getTag();

                // Define File Name
                final String sFileName = "Fee Voucher - " + objVoucher.sVoucherNo + ".pdf";

                // Check if File URL Begins With HTTP
                if (!objVoucher.sVoucherUrl.startsWith("http")) { return; }

                // Open PdfViewer
                Intent intent = new Intent(getActivity(), PdfViewer.class);
                intent.putExtra("Title", "Fee Voucher");
                intent.putExtra("URL", objVoucher.sVoucherUrl);
                intent.putExtra("FileName", sFileName);
                startActivity(intent);
            }
        };

        /**
         * Opens PayOnline with only the voucher number; coming back pauses and resumes this
         * fragment, which refetches so the list then matches the server.
         */
        public View.OnClickListener payClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get Voucher From View Tag
                final Voucher cVoucher = (Voucher)v.getTag();

                // Open PayOnline Activity
                Intent cIntent = new Intent(getActivity(), PayOnline.class);
                cIntent.putExtra("VoucherNo", cVoucher.sVoucherNo);
                startActivity(cIntent);
            }
        };

        /**
         * Looks up every row view once per holder; with the empty layout, binding returns before
         * using any of them.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout llVoucher, llDetails, llSchool, llVoucherDetails, llConcession, llPaidDate, llFine;
            public TextView tvVoucherNo, tvTitle, tvSchool, tvClassSection, tvSession, tvAmount, tvDueDate, tvIssueDate;
            public TextView tvConcession, tvPaidDate, tvFine, tvTotalAmount, tvFile;
            public Button btnPay;
            public ImageView ivArrow, ivFile;

            public ViewHolder(View view) {
                super(view);

                // Initialize Views
                llVoucher = (LinearLayout)view.findViewById(R.id.llVoucher);
                llDetails = (LinearLayout)view.findViewById(R.id.llDetails);
                llSchool = (LinearLayout)view.findViewById(R.id.llSchool);
                llVoucherDetails = (LinearLayout)view.findViewById(R.id.llVoucherDetails);
                llConcession = (LinearLayout)view.findViewById(R.id.llConcession);
                llPaidDate = (LinearLayout)view.findViewById(R.id.llPaidDate);
                llFine = (LinearLayout)view.findViewById(R.id.llFine);

                tvVoucherNo = (TextView)view.findViewById(R.id.tvVoucherNo);
                tvTitle = (TextView)view.findViewById(R.id.tvTitle);
                tvSchool = (TextView)view.findViewById(R.id.tvSchool);
                tvClassSection = (TextView)view.findViewById(R.id.tvClassSection);
                tvSession = (TextView)view.findViewById(R.id.tvSession);
                tvAmount = (TextView)view.findViewById(R.id.tvAmount);
                tvDueDate = (TextView)view.findViewById(R.id.tvDueDate);
                tvConcession = (TextView)view.findViewById(R.id.tvConcession);
                tvIssueDate = (TextView)view.findViewById(R.id.tvIssueDate);
                tvPaidDate = (TextView)view.findViewById(R.id.tvPaidDate);
                tvFine = (TextView)view.findViewById(R.id.tvFine);
                tvTotalAmount = (TextView)view.findViewById(R.id.tvTotalAmount);
                tvFile = (TextView)view.findViewById(R.id.tvFile);

                ivArrow = (ImageView)view.findViewById(R.id.ivArrow);
                ivFile = (ImageView)view.findViewById(R.id.ivFile);

                btnPay = (Button)view.findViewById(R.id.btnPay);
            }
        }
    }
}
