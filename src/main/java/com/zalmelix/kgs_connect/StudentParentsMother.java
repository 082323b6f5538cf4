/*
 * Shows a child's mother details and offers a route to the parents edit screen. The view is filled
 * from the JSON string objChild.sMotherInfo, where objChild is the Child passed under the "Child"
 * argument. The parsed RevisionRequest flag, App.sEdit and the child's status decide whether the
 * edit option or the pending-revision message appears. Tapping the edit icon opens
 * StudentParentsEdit in flScreen with Type "M". That screen's result goes to this fragment's
 * parent fragment.
 */
package com.zalmelix.kgs_connect;

import android.content.Intent;
import android.os.Bundle;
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

import com.google.android.material.navigation.NavigationView;
import com.zalmelix.kgs_connect.classes.Child;

import org.json.JSONObject;

public class StudentParentsMother extends Fragment{
    /**
     * Kept as a field because the edit click listener reads it after onCreateView returns.
     */
    protected Child objChild;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View vRoot = inflater.inflate(R.layout.student_parents_mother, container, false);
        // Needs an arguments Bundle with a Child under "Child"; without a Bundle, getArguments()
        // is null and this line throws.
        objChild = (Child) getArguments().getSerializable("Child");
        // If either session value is empty, this starts the App activity and finishes the host.
        // Execution still continues and builds the view.
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
        }
        // A missing key makes getString throw, and the empty catch skips all later fields and the
        // edit visibility decisions.
        try {
            JSONObject obj = new JSONObject(objChild.sMotherInfo);
            ((TextView) vRoot.findViewById(R.id.tvName)).setText(obj.getString("Name"));
            ((TextView) vRoot.findViewById(R.id.tvCnic)).setText(obj.getString("CnicNo"));
            ((TextView) vRoot.findViewById(R.id.tvMaritalStatus)).setText(obj.getString("MaritalStatus"));
            ((TextView) vRoot.findViewById(R.id.tvPhone)).setText(obj.getString("Phone"));
            ((TextView) vRoot.findViewById(R.id.tvMobile)).setText(obj.getString("Mobile"));
            ((TextView) vRoot.findViewById(R.id.tvEmail)).setText(obj.getString("Email"));
            ((TextView) vRoot.findViewById(R.id.tvAddress)).setText(obj.getString("StreetAddress") + "\n" + obj.getString("TownCity") + " " + obj.getString("PostalCode"));
            ((TextView) vRoot.findViewById(R.id.tvQualification)).setText(obj.getString("Qualification"));
            ((TextView) vRoot.findViewById(R.id.tvOccupation)).setText(obj.getString("Occupation"));
            ((TextView) vRoot.findViewById(R.id.tvCompany)).setText(obj.getString("Company"));
            ((TextView) vRoot.findViewById(R.id.tvDepartment)).setText(obj.getString("Department"));
            ((TextView) vRoot.findViewById(R.id.tvDesignation)).setText(obj.getString("Designation"));

            // A missing RevisionRequest key counts as "Y" (pending): the edit option is hidden and
            // the message is shown unless the child is Withdrawn or Graduated.
            String sRevisionRequest = "Y";
            if(obj.has("RevisionRequest"))
                sRevisionRequest = obj.getString("RevisionRequest");
            // Example: with sEdit "Y", RevisionRequest "N" and status "Active", the option is
            // visible; if sEdit is anything other than "Y", it is GONE.
            if(App.sEdit.equalsIgnoreCase("Y") && !sRevisionRequest.equalsIgnoreCase("Y") &&
                    !objChild.sStatus.equalsIgnoreCase("Withdrawn") && !objChild.sStatus.equalsIgnoreCase("Graduated"))
                ((LinearLayout) vRoot.findViewById(R.id.llEditOption)).setVisibility(View.VISIBLE);
            else
                ((LinearLayout) vRoot.findViewById(R.id.llEditOption)).setVisibility(View.GONE);
            // Never hidden here; when the condition fails, the message keeps its layout
            // visibility.
            if(sRevisionRequest.equalsIgnoreCase("Y") && !objChild.sStatus.equalsIgnoreCase("Withdrawn") && !objChild.sStatus.equalsIgnoreCase("Graduated"))
                ((LinearLayout) vRoot.findViewById(R.id.llEditMessage)).setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
        }

        /**
         * edit parents mother
         */
        ImageView ivEdit = (ImageView) vRoot.findViewById(R.id.ivEdit);
        ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Menu navMenu = ((NavigationView) getActivity().findViewById(R.id.nvDrawer)).getMenu();
                // Checks drawer item 1 to match the edit screen.
                navMenu.getItem(1).setChecked(true);
                StudentParentsEdit fParentsEdit = new StudentParentsEdit();
                Bundle b = new Bundle();
                b.putSerializable("Child", objChild);
                // "M" marks the mother; the father screen sends "F" under the same key.
                b.putString("Type", "M");
                fParentsEdit.setArguments(b);
                // The result is delivered to the parent fragment with request code
                // PROFILE_REVISION_REQUEST.
                fParentsEdit.setTargetFragment(getParentFragment(), App.PROFILE_REVISION_REQUEST);
                // Replaces flScreen through the activity's fragment manager; Back returns here.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fParentsEdit, "ParentsEdit").addToBackStack(null).commit();
            }
        });

        return vRoot;
    }
}
