/*
 * Shows and edits one parent's profile (father when the "Type" argument is "F", otherwise mother)
 * for the student passed in the fragment arguments. On creation the fragment fills a collapsing
 * header with the student's details, wires a city spinner that rebuilds the town spinner, and
 * starts LoadProfileTask to fetch the current profile and the city, town and occupation lists. The
 * submit button checks the fields and passes them to SaveProfileTask. The townsByCity list is
 * filled by the load task and read by the city listener, so the town list follows the loaded data.
 * On a successful save the cached student file is flagged, the target fragment is told, and the
 * back stack is popped.
 */
package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;
import com.zalmelix.kgs_connect.classes.KeyValue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the parent edit form; both inner tasks read and write its view and field state
 * directly, so they must run while vRoot is the inflated layout.
 */
@SuppressWarnings("ALL")

public class StudentParentsEdit extends Fragment
{
    /**
     * Context taken in onCreateView; used for adapters, toasts, the offline check and file access
     * by both tasks.
     */
    protected Context cActivity;

    /**
     * Inflated form layout; every field lookup in the listeners and tasks goes through it.
     */
    protected View vRoot;
    /**
     * Parent view passed to onCreateView, used as the anchor for every Snackbar this fragment
     * shows.
     */
    protected ViewGroup vgContainer;
    /**
     * Holds the most recently shown Snackbar; each message replaces it.
     */
    protected Snackbar objSnackbar;
    /**
     * Student read from the "Child" argument; its id is sent to the server and matched in the
     * cached students file.
     */
    protected Child objChild;
    /**
     * Parent type from the "Type" argument; "F" selects the father wording and record, any other
     * value the mother.
     */
    protected String sType = "";

    /**
     * Pairs of city id and that city's towns as raw JSON array text, appended by LoadProfileTask
     * and searched by the city listener, where the first matching city id wins.
     */
    public ArrayList townsByCity = new ArrayList();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // No setup is needed before the view is built; all work happens in onCreateView.
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager attaches the returned view
        // itself.
        vRoot = inflater.inflate(R.layout.student_parents_edit, container, false);

        //Fragment
        objChild = (Child)getArguments().getSerializable("Child");
        // Both arguments are read before the sign-in check, so the bundle must contain "Child" and
        // "Type" even when the check then leaves.
        sType = getArguments().getString("Type");
        // Captured here and not in a field initializer because the fragment has no context until
        // it is attached.
        cActivity = getContext();
        vgContainer = container;


        //Restart the app if no account is signed in
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            // With no account id or username the app is started afresh through App and the host
            // activity is finished, so no request runs without an account.
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
            // Returns the bare layout so the framework still receives a view while the activity
            // closes.
            return vRoot;
        }


        //Collapsing Toolbar
        final CollapsingToolbarLayout collapsingToolbar = vRoot.findViewById(R.id.ctLayout);

        // A blank space rather than an empty title keeps the header text hidden while the bar is
        // expanded.
        collapsingToolbar.setTitle(" ");
        AppBarLayout appBarLayout = vRoot.findViewById(R.id.abLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean titleShown = false;
            // Filled from the app bar on the first offset callback and not read after that.
            int totalScrollRange = -1;


            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The -1 sentinel makes the scroll range be fetched only once, on the first
                // callback.
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange();
                }

                // Offsets go negative as the bar collapses; at -12 the student's name appears, at
                // -3 the blank title stays, and titleShown stops the blank title being reset on
                // every callback.
                if (verticalOffset <= -5) {
                    collapsingToolbar.setTitle(objChild.sName);
                    titleShown = true;
                } else if (titleShown) {
                    // Only clears the title when it was shown, so scrolling within the expanded
                    // range does no work.
                    collapsingToolbar.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        //Student's Info
        TextView tvStudentName = collapsingToolbar.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);
        TextView tvStudentRegNo = collapsingToolbar.findViewById(R.id.tvStudentRegNo);
        // The registration number is shown with a leading "# ".
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        TextView tvClassSection = collapsingToolbar.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");
        // The picture URL is both the source and the cache signature, so a new URL loads a fresh
        // image; the gender picks the placeholder shown until loading finishes or if it fails.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male")? R.mipmap.male_student: R.mipmap.female_student)
                .into((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture));

        // Any exception here, such as a null status, is swallowed and leaves the layout's own
        // colors in place.
        try {
            // Each recognised status (compared without case) sets one color on the separator, the
            // picture border and the collapsed scrim together; any other status uses the last
            // branch's color.
            if (objChild.sStatus.equalsIgnoreCase("Withdrawn")) {
                ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
                ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
                collapsingToolbar.setContentScrimColor(Color.parseColor("#1e2830"));
            } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
                ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
                ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
                collapsingToolbar.setContentScrimColor(Color.parseColor("#00bb00"));
            } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
                ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
                ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
                collapsingToolbar.setContentScrimColor(Color.parseColor("#bb0000"));
            } else {
                ((LinearLayout) collapsingToolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
                ((CircularImageView) collapsingToolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
                collapsingToolbar.setContentScrimColor(Color.parseColor("#e96800"));
            }
        } catch (Exception ex) { }


        ((Spinner) vRoot.findViewById(R.id.spnrCity)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
                try {
                    // The chosen city entry; the leading "-" entry has key "0" and matches no
                    // stored city, giving an empty town list.
                    KeyValue objCity = (KeyValue) adapter.getItemAtPosition(i);
                    // The content description of the city spinner carries the saved town id, set
                    // by LoadProfileTask, so the town can be reselected after the town list is
                    // rebuilt here.
                    String sTownId = ((Spinner) vRoot.findViewById(R.id.spnrCity)).getContentDescription().toString();

                    int j;
                    String sTowns = "";
                    // Linear search of townsByCity for the selected city's id; it stops at the
                    // first match.
                    for (j=0; j<townsByCity.size(); j++) {
                        if (((KeyValue) townsByCity.get(j)).getKey().equalsIgnoreCase(objCity.getKey())) {
                            sTowns = ((KeyValue) townsByCity.get(j)).getValue();
                            break;
                        }
                    }
                    // A new adapter on every city change, so towns of a previously chosen city
                    // never remain.
                    ArrayAdapter<KeyValue> adaptTown = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    adaptTown.setDropDownViewResource(R.layout.spinner_item);
                    // Key "0" with "-" is always the first town entry, meaning no town chosen.
                    adaptTown.add(new KeyValue("0", "-"));

                    // An empty string means the city was not found or has no towns, and the list
                    // stays at "-" only.
                    if (! sTowns.equalsIgnoreCase("")) {
                        // Each element must carry "id" and "name"; a malformed entry throws and is
                        // swallowed below, leaving any towns added before it without the town
                        // spinner being updated.
                        JSONArray jTowns = new JSONArray(sTowns);
                        for(j = 0; j < jTowns.length(); j++) {
                            String sId   = jTowns.getJSONObject(j).getString("id");
                            String sName = jTowns.getJSONObject(j).getString("name");
                            adaptTown.add(new KeyValue(sId, sName));
                        }
                    }
                    ((Spinner) vRoot.findViewById(R.id.spnrTown)).setAdapter(adaptTown);

                    // With no stored town id the town spinner keeps its first entry, "-".
                    if (sTownId != null && ! sTownId.equalsIgnoreCase("")) {
                        for (j=0; j<adaptTown.getCount(); j++) {
                            // The comparison ignores case, matching how city ids are compared
                            // above.
                            if (adaptTown.getItem(j).getKey().equalsIgnoreCase(sTownId)) {
                                ((Spinner) vRoot.findViewById(R.id.spnrTown)).setSelection(j);
                                break;
                            }
                        }
                    }
                } catch (Exception ex) { }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) { }
        });


        // Disabled by both tasks while they run, and enabled again by LoadProfileTask only when
        // the profile loaded.
        final Button btnSubmit = vRoot.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Get values entered
                String sName = ((EditText) vRoot.findViewById(R.id.etName)).getText().toString();
                String sCnicNo = ((EditText) vRoot.findViewById(R.id.etCnicNo)).getText().toString();
                // Stores the visible text of the marital status spinner, one of the three fixed
                // choices set when the profile loads.
                String sMaritalStatus = ((Spinner) vRoot.findViewById(R.id.spnrMaritalStatus)).getSelectedItem().toString();
                String sPhone = ((EditText) vRoot.findViewById(R.id.etPhone)).getText().toString();
                String sMobile = ((EditText) vRoot.findViewById(R.id.etMobile)).getText().toString();
                String sEmail = ((EditText) vRoot.findViewById(R.id.etEmail)).getText().toString();
                KeyValue objTown = (KeyValue) (((Spinner) vRoot.findViewById(R.id.spnrTown)).getSelectedItem());
                // The town and occupation are sent as their ids, so "-" is sent as "0".
                String sTown = objTown.getKey();
                String sAddress = ((EditText) vRoot.findViewById(R.id.etAddress)).getText().toString();
                String sPostalCode = ((EditText) vRoot.findViewById(R.id.etPostalCode)).getText().toString();
                String sQualification = ((EditText) vRoot.findViewById(R.id.etQualification)).getText().toString();
                KeyValue objOccupation = (KeyValue) (((Spinner) vRoot.findViewById(R.id.spnrOccupation)).getSelectedItem());
                String sOccupation = objOccupation.getKey();
                String sCompany = ((EditText) vRoot.findViewById(R.id.etCompany)).getText().toString();
                String sDepartment = ((EditText) vRoot.findViewById(R.id.etDepartment)).getText().toString();
                String sDesignation = ((EditText) vRoot.findViewById(R.id.etDesignation)).getText().toString();

                //Check if everything isALRIGHT
                if (sName.equalsIgnoreCase("")) {
                    // Created indefinite with placeholder text that setText then replaces;
                    // setDuration makes it a long Snackbar after all.
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    // The message names the father for type "F" and the mother for any other type.
                    objSnackbar.setText("Please enter the " + (sType.equalsIgnoreCase("F")? "Father": "Mother") + " Name");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    ((EditText) vRoot.findViewById(R.id.etName)).requestFocus();
                } else if (sCnicNo.equalsIgnoreCase("") == false && sCnicNo.length() < 13) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid CNIC Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    ((EditText) vRoot.findViewById(R.id.etCnicNo)).requestFocus();
                } else if (sPhone.equalsIgnoreCase("") == false && sPhone.length() < 11) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Phone Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    ((EditText) vRoot.findViewById(R.id.etPhone)).requestFocus();
                } else if (!(sType.equalsIgnoreCase("M") && sMobile.equalsIgnoreCase("")) && (sMobile.length() < 11 || sMobile.substring(0, 2).equalsIgnoreCase("03") == false)) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Mobile Number");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    ((EditText) vRoot.findViewById(R.id.etMobile)).requestFocus();
                } else if (sEmail.equalsIgnoreCase("") == false && Patterns.EMAIL_ADDRESS.matcher(sEmail).matches() == false) {
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText("Please enter a valid Email Address");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#000000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    ((EditText) vRoot.findViewById(R.id.etEmail)).requestFocus();
                } else {
                    // The argument order is the contract with SaveProfileTask.save, which reads
                    // these values back by index 0 to 13.
                    new SaveProfileTask(cActivity).execute(sName, sCnicNo, sMaritalStatus, sPhone, sMobile, sEmail, sTown, sAddress, sPostalCode, sQualification, sOccupation, sCompany, sDepartment, sDesignation);
                }
            }
        });


        // Started after the city listener is attached, so the city selection set by the load also
        // triggers the town rebuild.
        new LoadProfileTask(getContext()).execute();

        return vRoot;
    }


    /**
     * Fetches the parent profile plus the city, town and occupation lists, then fills the form; on
     * any failure it shows a message and leaves the screen.
     */
    public class LoadProfileTask extends AsyncTask<String, String, String>
    {
        /**
         * Progress dialog shown in onPreExecute and dismissed at the end of onPostExecute.
         */
        private final ProgressBox progressBox;

        public LoadProfileTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        /**
         * Runs on the background thread; when offline it builds an error reply in the same shape
         * as a server reply so onPostExecute handles both alike.
         */
        protected String reload(String... params)
        {
            String sResult = "", sURL = "get-parents-profile.php";

            if (Common.isOffline(cActivity)) {
                // Single quotes are accepted by the org.json parser, so this parses into Status
                // and Message.
                sResult = "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            } else {
                ContentValues values = new ContentValues();
                values.put("AccountId", App.sAccountId);
                values.put("Student", objChild.iStudent);
                values.put("Type", sType);

                // Sends the account, student id and parent type, and returns the reply text for
                // parsing.
                sResult = API.POST(sURL, values);
            }
            return sResult;
        }

        protected void onPostExecute(String sResult)
        {
            // The profile reply needs "Status" and, when OK, every field read below; a missing key
            // raises JSONException and the catch leaves the screen.
            try {
                JSONObject jPost = new JSONObject(sResult);
                String sStatus = jPost.getString("Status");

                // Only an "OK" status (any case) fills the form; other statuses show the server
                // message and go back.
                if (sStatus.equalsIgnoreCase("OK")) {
                    ((EditText) vRoot.findViewById(R.id.etName)).setText(jPost.getString("Name"));
                    ((EditText) vRoot.findViewById(R.id.etCnicNo)).setText(jPost.getString("CnicNo"));
                    ((EditText) vRoot.findViewById(R.id.etPhone)).setText(jPost.getString("Phone"));
                    ((EditText) vRoot.findViewById(R.id.etMobile)).setText(jPost.getString("Mobile"));
                    ((EditText) vRoot.findViewById(R.id.etEmail)).setText(jPost.getString("Email"));
                    ((EditText) vRoot.findViewById(R.id.etAddress)).setText(jPost.getString("Address"));
                    ((EditText) vRoot.findViewById(R.id.etPostalCode)).setText(jPost.getString("PostalCode"));
                    ((EditText) vRoot.findViewById(R.id.etQualification)).setText(jPost.getString("Qualification"));
                    ((EditText) vRoot.findViewById(R.id.etCompany)).setText(jPost.getString("Company"));
                    ((EditText) vRoot.findViewById(R.id.etDepartment)).setText(jPost.getString("Department"));
                    ((EditText) vRoot.findViewById(R.id.etDesignation)).setText(jPost.getString("Designation"));

                    //Marital Status
                    String[] arrMarital = { "Married", "Separated", "Divorced" };
                    // Only three fixed choices; a stored value outside them leaves the spinner on
                    // its first item, "Married".
                    ArrayAdapter<String> adaptMarital = new ArrayAdapter<String>(cActivity, R.layout.spinner, arrMarital);
                    adaptMarital.setDropDownViewResource(R.layout.spinner_item);
                    ((Spinner) vRoot.findViewById(R.id.spnrMaritalStatus)).setAdapter(adaptMarital);

                    // Case-insensitive match of the stored marital status against the three
                    // choices.
                    for (int j=0; j<adaptMarital.getCount(); j++) {
                        if (adaptMarital.getItem(j).equalsIgnoreCase(jPost.getString("MaritalStatus"))) {
                            ((Spinner) vRoot.findViewById(R.id.spnrMaritalStatus)).setSelection(j);
                            break;
                        }
                    }

                    //Cities
                    JSONArray jCities = jPost.getJSONArray("Locations");
                    // First entry "-" with key "0" stands for no city.
                    ArrayAdapter<KeyValue> adaptCity = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    adaptCity.setDropDownViewResource(R.layout.spinner_item);
                    adaptCity.add(new KeyValue("0", "-"));

                    for(int i = 0; i < jCities.length(); i++) {
                        String sId    = jCities.getJSONObject(i).getString("id");
                        String sName  = jCities.getJSONObject(i).getString("name");
                        // Each city's towns arrive as a nested JSON array read back as text, kept
                        // in townsByCity and parsed only when that city is chosen.
                        String sTowns = jCities.getJSONObject(i).getString("towns");

                        // Appended without clearing, so a repeated load adds entries again;
                        // lookups use the first matching id.
                        townsByCity.add(new KeyValue(sId, sTowns));
                        adaptCity.add(new KeyValue(sId, sName));
                    }

                    //Towns
                    ArrayAdapter<KeyValue> adaptTown = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    adaptTown.setDropDownViewResource(R.layout.spinner_item);
                    adaptTown.add(new KeyValue("0", "-"));

                    ((Spinner) vRoot.findViewById(R.id.spnrCity)).setAdapter(adaptCity);
                    ((Spinner) vRoot.findViewById(R.id.spnrTown)).setAdapter(adaptTown);

                    // Finds the saved city by id; if none matches, both spinners stay on "-".
                    for (int i=0; i<adaptCity.getCount(); i++) {
                        if (adaptCity.getItem(i).getKey().equalsIgnoreCase(jPost.getString("City"))) {
                            ((Spinner) vRoot.findViewById(R.id.spnrCity)).setSelection(i);
                            ((Spinner) vRoot.findViewById(R.id.spnrCity)).setContentDescription(jPost.getString("Town"));

                            // Same lookup as in the city listener, done here so the town list is
                            // filled straight away.
                            String sTowns = "";
                            for (int j=0; j<townsByCity.size(); j++) {
                                if (((KeyValue) townsByCity.get(j)).getKey().equalsIgnoreCase(adaptCity.getItem(i).getKey())) {
                                    sTowns = ((KeyValue) townsByCity.get(j)).getValue();
                                    break;
                                }
                            }
                            // A city with no stored towns leaves the town list at "-" only.
                            if (! sTowns.equalsIgnoreCase("")) {
                                JSONArray jTowns = new JSONArray(sTowns);
                                for(int j = 0; j < jTowns.length(); j++) {
                                    String sId = jTowns.getJSONObject(j).getString("id");
                                    String sName = jTowns.getJSONObject(j).getString("name");
                                    adaptTown.add(new KeyValue(sId, sName));
                                }

                                // Selects the saved town by id, ignoring case; no match keeps "-".
                                for (int j=0; j<adaptTown.getCount(); j++) {
                                    if (adaptTown.getItem(j).getKey().equalsIgnoreCase(jPost.getString("Town"))) {
                                        ((Spinner) vRoot.findViewById(R.id.spnrTown)).setSelection(j);
                                        break;
                                    }
                                }
                            }

                            // Stops after the first city whose key matches.
                            break;
                        }
                    }

                    //Occupations
                    JSONArray jOccupations = jPost.getJSONArray("Occupations");
                    // First entry "-" with key "0" stands for no occupation.
                    ArrayAdapter<KeyValue> adaptOccupation = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
                    adaptOccupation.setDropDownViewResource(R.layout.spinner_item);
                    adaptOccupation.add(new KeyValue("0", "-"));

                    for(int i = 0; i < jOccupations.length(); i++) {
                        String sId   = jOccupations.getJSONObject(i).getString("id");
                        String sName = jOccupations.getJSONObject(i).getString("name");
                        adaptOccupation.add(new KeyValue(sId, sName));
                    }

                    ((Spinner) vRoot.findViewById(R.id.spnrOccupation)).setAdapter(adaptOccupation);

                    // Selects the saved occupation by id; with no match "-" stays selected.
                    for (int i=0; i<adaptOccupation.getCount(); i++) {
                        if (adaptOccupation.getItem(i).getKey().equalsIgnoreCase(jPost.getString("Occupation"))) {
                            ((Spinner) vRoot.findViewById(R.id.spnrOccupation)).setSelection(i);
                            break;
                        }
                    }

                    ((Button) vRoot.findViewById(R.id.btnSubmit)).setEnabled(true);
                } else {
                    // Shows the server's message and leaves the screen, since there is no profile
                    // to edit.
                    Toast.makeText(cActivity, jPost.getString("Message"), Toast.LENGTH_LONG).show();
                    getActivity().onBackPressed();
                }
            } catch (JSONException ex) {
                // A reply that is not valid JSON or lacks a key read above ends here and also
                // leaves the screen.
                Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                getActivity().onBackPressed();
            }
            // Reached after either path above, so the dialog closes whether the load worked or
            // not.
            progressBox.dismiss();
        }

        /**
         * Runs on the main thread before the request: shows progress and blocks submitting until
         * the profile is in place.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            ((Button) vRoot.findViewById(R.id.btnSubmit)).setEnabled(false);
        }

        /**
         * Delegates to reload; no parameters are passed by the caller.
         */
        protected String doInBackground(String... params) {
            return reload(params);
        }
    }


    /**
     * Sends the edited profile and, on success, flags a revision request in the cached student
     * list and returns the result to the target fragment.
     */
    public class SaveProfileTask extends AsyncTask<String, String, String>
    {
        private final ProgressBox progressBox;

        public SaveProfileTask(Context context) {
            progressBox = ProgressBox.setup(context);
        }

        /**
         * Parameters come from the submit handler in a fixed order: name, CNIC, marital status,
         * phone, mobile, email, town id, address, postal code, qualification, occupation id,
         * company, department, designation.
         */
        protected String save(String... params)
        {
            String sResult = "", sURL = "save-parents-profile.php";

            if (Common.isOffline(cActivity)) {
                // Same offline reply shape as in LoadProfileTask, handled by the normal error
                // branch.
                sResult = "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
            } else {
                ContentValues values = new ContentValues();
                values.put("AccountId", App.sAccountId);
                values.put("Student", objChild.iStudent);
                values.put("Type", sType);
                values.put("Name", params[0]);
                values.put("CnicNo", params[1]);
                values.put("MaritalStatus", params[2]);
                values.put("Phone", params[3]);
                values.put("Mobile", params[4]);
                values.put("Email", params[5]);
                values.put("Town", params[6]);
                values.put("Address", params[7]);
                values.put("PostalCode", params[8]);
                values.put("Qualification", params[9]);
                values.put("Occupation", params[10]);
                values.put("Company", params[11]);
                values.put("Department", params[12]);
                values.put("Designation", params[13]);

                // Sends all fields with the account, student id and parent type.
                sResult = API.POST(sURL, values);
            }
            return sResult;
        }

        protected void onPostExecute(String sResult)
        {
            try {
                JSONObject jPost = new JSONObject(sResult);
                String sStatus  = jPost.getString("Status");

                // Only an "OK" status counts as saved; anything else shows the server message and
                // lets the user try again.
                if (sStatus.equalsIgnoreCase("OK")) {

                    //Mark RevisionRequest Flag
                    try {

                        // The cached students file is a JSON array whose entries carry "Id" as
                        // text and father and mother info objects; any failure reading, parsing or
                        // writing it is ignored so success still proceeds.
                        String cStudents = Common.readFile(cActivity, "students.json");
                        JSONArray jStudents = new JSONArray(cStudents);
                        for (int j=0; j<jStudents.length(); j++) {
                            // The id is stored as text and compared as an int with the student's
                            // id.
                            int iId = Integer.valueOf(jStudents.getJSONObject(j).getString("Id"));
                            if (objChild.iStudent == iId) {
                                // Type "F" flags the father's info, any other type the mother's,
                                // so the cached list shows the request as pending.
                                if (sType.equalsIgnoreCase("F")) {
                                    jStudents.getJSONObject(j).getJSONObject("FatherInfo").put("RevisionRequest", "Y");
                                } else {
                                    jStudents.getJSONObject(j).getJSONObject("MotherInfo").put("RevisionRequest", "Y");
                                }

                                break;
                            }
                        }

                        // Writes the whole array back, including unchanged entries; if no student
                        // matched, the same content is written.
                        Common.writeFile(cActivity, "students.json", jStudents.toString());

                    } catch (Exception ex){ }



                    //Send back result OK
                    Toast.makeText(getContext(), "Your Request has been Submitted successfully", Toast.LENGTH_LONG).show();
                    // The caller gets RESULT_OK with the revision flag and type, through the
                    // target fragment and request code it set.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent().putExtra("RevisionRequest", "Y").putExtra("Type", sType));

                    // Pops this fragment off its manager; if that throws, it tries the activity's
                    // support manager, and finishes the activity when neither is available.
                    try {
                        getFragmentManager().popBackStack();
                    } catch (Exception ex) {
                        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        } else if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                } else {
                    // Server rejection: the message is shown on a Snackbar and submit is
                    // re-enabled for another try.
                    objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                    objSnackbar.setText(jPost.getString("Message"));
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                    objSnackbar.show();

                    ((Button) vRoot.findViewById(R.id.btnSubmit)).setEnabled(true);
                }
            } catch (JSONException ex) {
                ((Button) vRoot.findViewById(R.id.btnSubmit)).setEnabled(true);

                // A reply that cannot be parsed also re-enables submit and shows a generic retry
                // message.
                objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
                objSnackbar.show();
            }
            // Closes the dialog after any of the outcomes above.
            progressBox.dismiss();
        }

        /**
         * Disables submit while the request runs, so a second tap cannot send the form twice.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            progressBox.show();
            ((Button) vRoot.findViewById(R.id.btnSubmit)).setEnabled(false);
        }

        /**
         * Hands the fourteen form values to save.
         */
        protected String doInBackground(String... params) {
            return save(params);
        }
    }
}
