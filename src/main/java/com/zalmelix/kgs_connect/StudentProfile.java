/*
 * Shows a student's profile. A collapsing header holds the name, registration number and picture,
 * and the header colours depend on the status. The body is filled from the Child's fields and from
 * its personal and emergency JSON strings. Two actions lead elsewhere: a floating button opens
 * StudentHomework, and the edit icon opens StudentProfileEdit with this fragment as target. The
 * edit screen's result comes back through onActivityResult. It is handled there on the vRoot and
 * objChild fields that onCreateView set, so onCreateView must run first.
 */
package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.zalmelix.kgs_connect.classes.Child;

import org.json.JSONObject;

public class StudentProfile extends Fragment{
    /**
     * Stored so that onActivityResult can reach the views after onCreateView has returned.
     */
    protected View vRoot;
    protected Child objChild;

    /**
     * return to fragment after edit profile submit operation
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the edit option on every result, before the result code and request code are
        // checked.
        super.onActivityResult(requestCode, resultCode, data);
        ((LinearLayout) vRoot.findViewById(R.id.llEditOption)).setVisibility(View.GONE);
        // Only an OK result carrying this fragment's request code goes on to mark a pending
        // revision.
        if (resultCode == Activity.RESULT_OK && requestCode == App.PROFILE_REVISION_REQUEST) {
            // Expects data to carry a "RevisionRequest" extra; a null Intent or a missing extra
            // throws here.
            if(data.getStringExtra("RevisionRequest").equalsIgnoreCase("Y")){
                // A Handler made on this thread runs the update 100 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((LinearLayout) vRoot.findViewById(R.id.llEditOption)).setVisibility(View.GONE);
                        ((LinearLayout) vRoot.findViewById(R.id.llEditMessage)).setVisibility(View.VISIBLE);

                        try {
                            // Writes RevisionRequest "Y" into sPersonalInfo, so later reads of
                            // this Child's personal JSON see a pending request. onCreateView would
                            // then hide the edit option and show the message. A parse failure is
                            // swallowed and leaves the string unchanged.
                            JSONObject obj = new JSONObject(objChild.sPersonalInfo);
                            obj.put("RevisionRequest", "Y");
                            objChild.sPersonalInfo = obj.toString();
                        }
                        catch (Exception e) {
                        }
                    }
                }, 100);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Assigned to the field rather than a local because onActivityResult uses it.
        vRoot = inflater.inflate(R.layout.student_profile, container, false);
        // Needs an arguments Bundle with a Child under "Child"; otherwise this line or the header
        // setup below throws.
        objChild = (Child) getArguments().getSerializable("Child");
        // If the session is empty, this restarts the App activity and finishes the host, but the
        // view is still built afterwards.
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
        }

        CollapsingToolbarLayout ctLayout = (CollapsingToolbarLayout) vRoot.findViewById(R.id.ctLayout);
        // The header starts with a blank title; the offset listener below puts in the name only
        // when the header is fully collapsed.
        ctLayout.setTitle(" ");
        // show the student name as title only while the toolbar is fully collapsed
        ((AppBarLayout) vRoot.findViewById(R.id.abLayout)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public boolean isCollapsed = false;
            // -1 means not yet measured; the total scroll range is read once, on the first offset
            // callback, and reused after that.
            public int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                // verticalOffset runs from 0 when expanded to -scrollRange when collapsed.
                // Example: with a range of 300, an offset of -300 gives a sum of 0 and shows the
                // name; a later offset of -150 blanks it again. The isCollapsed flag keeps the
                // title from being reset on every scroll event.
                if (scrollRange + verticalOffset == 0) {
                    ctLayout.setTitle(objChild.sName);
                    isCollapsed = true;
                } else if (isCollapsed) {
                    ctLayout.setTitle(" ");
                    isCollapsed = false;
                }
            }
        });

        ((TextView) ctLayout.findViewById(R.id.tvStudentName)).setText(objChild.sName);
        ((TextView) ctLayout.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
        // The picture string is the cache signature, and a half-size thumbnail loads first. The
        // placeholder is male_student only when the gender equals "Male" ignoring case; any other
        // value gets female_student.
        GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.5f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student:R.mipmap.female_student).into((CircularImageView) ctLayout.findViewById(R.id.civPicture));

        try {
            ((TextView) vRoot.findViewById(R.id.tvRegistrationNo)).setText(objChild.sRegistrationNo);
            ((TextView) vRoot.findViewById(R.id.tvStatus)).setText(objChild.sStatus);
            ((TextView) vRoot.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");
            ((TextView) vRoot.findViewById(R.id.tvSchool)).setText(objChild.sSchool);

            // Chooses one colour per status, case-insensitively: Withdrawn, Graduated, "Active
            // (Defaulter)", or a default. That colour is applied to the status text, header
            // background, picture border and collapsed-toolbar scrim. In the default case only,
            // the status text gets a different colour from the other three.
            if(objChild.sStatus.equalsIgnoreCase("Withdrawn"))
            {
                ((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#1e2830"));
                ((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#1e2830"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
                ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
            {
                ((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#00bb00"));
                ((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#00bb00"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
                ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
            {
                ((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#bb0000"));
                ((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#bb0000"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
                ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
            }
            else
            {
                ((TextView) vRoot.findViewById(R.id.tvStatus)).setTextColor(Color.parseColor("#222222"));
                ((LinearLayout) ctLayout.findViewById(R.id.llBackground)).setBackgroundColor(Color.parseColor("#e96800"));
                ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
                ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
            }

            // Every key except ClassTeacher is required. A missing key throws, and the empty catch
            // skips the remaining fields, the emergency section and the edit visibility logic.
            JSONObject obj = new JSONObject(objChild.sPersonalInfo);
            ((TextView) vRoot.findViewById(R.id.tvRegistrationDate)).setText(obj.getString("RegistrationDate"));
            ((TextView) vRoot.findViewById(R.id.tvJoiningDate)).setText(obj.getString("JoiningDate"));
            ((TextView) vRoot.findViewById(R.id.tvSession)).setText(obj.getString("Session"));
            if(obj.has("ClassTeacher"))
                ((TextView) vRoot.findViewById(R.id.tvClassTeacher)).setText(obj.getString("ClassTeacher"));
            ((TextView) vRoot.findViewById(R.id.tvPhone)).setText(obj.getString("Phone"));
            ((TextView) vRoot.findViewById(R.id.tvMobile)).setText(obj.getString("Mobile"));
            ((TextView) vRoot.findViewById(R.id.tvEmail)).setText(obj.getString("Email"));
            ((TextView) vRoot.findViewById(R.id.tvAddress)).setText(obj.getString("StreetAddress") + "\n" + obj.getString("TownCity") + " " + obj.getString("PostalCode"));
            ((TextView) vRoot.findViewById(R.id.tvDateOfBirth)).setText(obj.getString("DateOfBirth"));
            ((TextView) vRoot.findViewById(R.id.tvDisability)).setText(obj.getString("Disability"));
            ((TextView) vRoot.findViewById(R.id.tvBloodGroup)).setText(obj.getString("BloodGroup"));
            ((TextView) vRoot.findViewById(R.id.tvHand)).setText(obj.getString("Hand"));
            ((TextView) vRoot.findViewById(R.id.tvReligion)).setText(obj.getString("Religion"));
            ((TextView) vRoot.findViewById(R.id.tvNationality)).setText(obj.getString("Nationality"));

            // Parsed after the personal JSON, so a failure there leaves this section unfilled.
            // Unlike the other addresses, this one has no postal code.
            JSONObject objEmergency = new JSONObject(objChild.sEmergencyInfo);
            ((TextView) vRoot.findViewById(R.id.tvEmergencyName)).setText(objEmergency.getString("ContactName"));
            ((TextView) vRoot.findViewById(R.id.tvEmergencyRelation)).setText(objEmergency.getString("Relation"));
            ((TextView) vRoot.findViewById(R.id.tvEmergencyPhone)).setText(objEmergency.getString("Phone"));
            ((TextView) vRoot.findViewById(R.id.tvEmergencyMobile)).setText(objEmergency.getString("Mobile"));
            ((TextView) vRoot.findViewById(R.id.tvEmergencyAddress)).setText(objEmergency.getString("StreetAddress") + "\n" + objEmergency.getString("TownCity"));

            // Uses the same rule as the parents screens: a missing RevisionRequest key counts as
            // pending ("Y").
            String sRevisionRequest = "Y";
            if(obj.has("RevisionRequest"))
                sRevisionRequest = obj.getString("RevisionRequest");
            // Example: with sEdit "Y", RevisionRequest "N" and status "Active (Defaulter)", the
            // edit option is visible; with status "Withdrawn", it is GONE.
            if(App.sEdit.equalsIgnoreCase("Y") && !sRevisionRequest.equalsIgnoreCase("Y") &&
                    !objChild.sStatus.equalsIgnoreCase("Withdrawn") && !objChild.sStatus.equalsIgnoreCase("Graduated"))
                ((LinearLayout) vRoot.findViewById(R.id.llEditOption)).setVisibility(View.VISIBLE);
            else
                ((LinearLayout) vRoot.findViewById(R.id.llEditOption)).setVisibility(View.GONE);
            // Only set to VISIBLE here; when the condition fails, the message keeps its layout
            // visibility.
            if(sRevisionRequest.equalsIgnoreCase("Y") && !objChild.sStatus.equalsIgnoreCase("Withdrawn") && !objChild.sStatus.equalsIgnoreCase("Graduated"))
                ((LinearLayout) vRoot.findViewById(R.id.llEditMessage)).setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
        }

        /**
         * open homework list screen
         */
        FloatingActionButton fabHomework = (FloatingActionButton) vRoot.findViewById(R.id.fabHomework);
        fabHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Menu navMenu = ((NavigationView) getActivity().findViewById(R.id.nvDrawer)).getMenu();
                // Highlights drawer item 4 to match the homework screen.
                navMenu.getItem(4).setChecked(true);
                StudentHomework fHomework = new StudentHomework();
                Bundle b = new Bundle();
                b.putSerializable("Child", objChild);
                fHomework.setArguments(b);
                // Uses the fragment manager this fragment belongs to, while the parents screens
                // use the activity's manager.
                getFragmentManager().beginTransaction().replace(R.id.flScreen, fHomework, "Homework").addToBackStack(null).commit();
            }
        });

        /**
         * edit student profile
         */
        ImageView ivEdit = (ImageView) vRoot.findViewById(R.id.ivEdit);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Menu navMenu = ((NavigationView) getActivity().findViewById(R.id.nvDrawer)).getMenu();
                // Checks drawer item 0 so the drawer highlight matches the profile edit screen.
                navMenu.getItem(0).setChecked(true);
                StudentProfileEdit fProfileEdit = new StudentProfileEdit();
                Bundle b = new Bundle();
                b.putSerializable("Child", objChild);
                fProfileEdit.setArguments(b);
                // Targets this fragment, so the edit screen's result comes back to
                // onActivityResult above with PROFILE_REVISION_REQUEST.
                fProfileEdit.setTargetFragment(StudentProfile.this, App.PROFILE_REVISION_REQUEST);
                getFragmentManager().beginTransaction().replace(R.id.flScreen, fProfileEdit, "ProfileEdit").addToBackStack(null).commit();
            }
        });

        return vRoot;
    }
}
