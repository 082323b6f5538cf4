/*
 * Lists the signed-in account's students in a RecyclerView, using a students.json file as a cache.
 * The first time the fragment becomes visible, it loads the cache if one exists and refetches when
 * the cache is older than App.CACHE_TIME; with no cache it fetches directly. LoadChildsTask reads
 * the file and merges students into the adapter. FetchChildsTask posts the AccountId to
 * students.php, writes the returned Students array to the file, and then runs a LoadChildsTask
 * that does not fetch again. The fragment and adapter share one list, in which a Child with
 * iStudent 0 is a placeholder row shown when the list would otherwise be empty.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeChilds extends Fragment
{


    // Global Controls
    protected View vRoot;
    protected RecyclerView rvChilds;
    /**
     * One Snackbar is reused for progress and error messages; each LoadChildsTask resets its text,
     * colour and duration.
     */
    protected Snackbar objSnackbar;

    /**
     * The same list the adapter wraps, so LoadChildsTask can inspect its first row directly.
     */
    protected ArrayList<Child> alChilds;
    protected ChildAdapter objAdapter;

    /**
     * Captured in onCreateView and used by both tasks for file access.
     */
    protected Context cActivity;


    // Global Variables
    public boolean dataRequested = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.vRoot = inflater.inflate(R.layout.home_childs, container, false);

        this.rvChilds = this.vRoot.findViewById(R.id.rvChilds);


        // Created indefinite because it is dismissed explicitly when loading ends.
        this.objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        this.cActivity = getContext();

        // check if User is not signed in yet
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            // Opens App for sign-in and finishes the host activity.
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
        }


        // A new, empty list each time the view is created; the tasks fill it.
        alChilds = new ArrayList<>();
        this.objAdapter = new ChildAdapter(alChilds);
        this.rvChilds.setAdapter(this.objAdapter);

        LinearLayoutManager llmLayoutManager = new LinearLayoutManager(this.cActivity, RecyclerView.VERTICAL, false);
        llmLayoutManager.scrollToPosition(0);
        this.rvChilds.setLayoutManager(llmLayoutManager);

        return this.vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(this.objSnackbar != null)
            this.objSnackbar.dismiss();

        // Cleared so that the next setUserVisibleHint(true) requests data again.
        this.dataRequested = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Reloads on resume only when rows already exist; the first load comes from
        // setUserVisibleHint. For example, if App.CACHE_TIME were 60000 and the file was written
        // 90000 ms ago, 90000 > 60000 and a server fetch follows the local load.
        if(this.objAdapter.getItemCount() > 0)
        {
            long lLastModified = Common.getModifiedTime(cActivity, "students.json");


            boolean bFetch = false;

            if(System.currentTimeMillis() > lLastModified + App.CACHE_TIME)
                bFetch = true;

            new LoadChildsTask(bFetch).execute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the first visible call after each pause requests data.
        if(isVisibleToUser && !this.dataRequested)
        {
            this.dataRequested = true;

            long lLastModified = Common.getModifiedTime(cActivity, "students.json");

            // A modified time above zero means a cache was written earlier; without one, the data
            // is fetched from the server directly.
            if(lLastModified > 0)
            {
                boolean bFetch = false;

                if(System.currentTimeMillis() > lLastModified + App.CACHE_TIME)
                    bFetch = true;

                new LoadChildsTask(bFetch).execute();
            }
            else
            {
                new FetchChildsTask().execute();
            }
        }
    }


    // Asynchronous Thread to read Students feed
    public class LoadChildsTask extends AsyncTask<Void, Void, String>
    {
        /**
         * True when the cache is stale; after the local load, the task starts a FetchChildsTask.
         */
        public final boolean fetchFromServer;

        public LoadChildsTask(boolean fetchFromServer)
        {
            this.fetchFromServer = fetchFromServer;

            // Apply default Snackbar style
            objSnackbar.setText("Refreshing ...");
            // The defaults are restored here because the error path leaves the Snackbar red and
            // short-lived.
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView objText = objSnackbar.getView().findViewById(R.id.snackbar_text);
            objText.setTextColor(Color.parseColor("#ffffff"));
        }


        @Override
        public void onPreExecute()
        {
            super.onPreExecute();

            // Progress is shown on the UI thread before the file is read in the background.
            objSnackbar.show();
        }


        @Override
        public String doInBackground(Void... p)
        {
            // A null or empty result skips parsing, and the Snackbar is simply dismissed.
            return Common.readFile(cActivity, "students.json");
        }


        @Override
        public void onPostExecute(String sContent)
        {
            try
            {
                if(sContent != null && !sContent.equalsIgnoreCase(""))
                {
                    final JSONArray jaStudents = new JSONArray(sContent);
                    for (int index = 0; index < jaStudents.length(); index++)
                    {
                        // The Id arrives as a string; a non-numeric value throws and leads to the
                        // error Snackbar.
                        int iStudent = Integer.valueOf(jaStudents.getJSONObject(index).getString("Id"));
                        String sName = jaStudents.getJSONObject(index).getString("Name");
                        String sRegistrationNo = jaStudents.getJSONObject(index).getString("RegistrationNo");
                        String sClass = jaStudents.getJSONObject(index).getString("Class");
                        String sSection = jaStudents.getJSONObject(index).getString("Section");
                        String sSchool = jaStudents.getJSONObject(index).getString("School");
                        String sGender = jaStudents.getJSONObject(index).getString("Gender");
                        String sStatus = jaStudents.getJSONObject(index).getString("Status");
                        String sPicture = jaStudents.getJSONObject(index).getString("Picture");
                        // The nested info objects are kept as JSON strings on the Child.
                        String sPersonalInfo = jaStudents.getJSONObject(index).getJSONObject("PersonalInfo").toString();
                        String sEmergencyInfo = jaStudents.getJSONObject(index).getJSONObject("EmergencyInfo").toString();
                        String sFatherInfo = jaStudents.getJSONObject(index).getJSONObject("FatherInfo").toString();
                        String sMotherInfo = jaStudents.getJSONObject(index).getJSONObject("MotherInfo").toString();

                        // Create Student object
                        final Child objChild = new Child(iStudent, sName, sRegistrationNo, sClass, sSection, sSchool, sGender, sStatus, sPicture, sPersonalInfo, sEmergencyInfo, sFatherInfo, sMotherInfo);

                        // Add Student to list if it doesn't exists already
                        if(!objAdapter.exists(objChild))
                        {
                            // When the only row is the placeholder, it is removed before the first
                            // real student is added. Because add inserts at the top, file order A,
                            // B, C ends up shown as C, B, A.
                            if(objAdapter.getItemCount() == 1 && alChilds.get(0).iStudent == 0)
                                objAdapter.remove(0);

                            // Students already listed are matched by iStudent and only have their
                            // info strings updated, so a reload does not duplicate rows.
                            objAdapter.add(objChild);
                        }
                        else
                        {
                            // Update Student details in user list
                            objAdapter.update(iStudent, sPersonalInfo, sFatherInfo, sMotherInfo, sEmergencyInfo);
                        }
                    }


                    // Move to the last item in list
                    rvChilds.scrollToPosition(objAdapter.getItemCount()-1);
                }

                // Reached after a successful parse, including an empty or missing file.
                objSnackbar.dismiss();
            }
            catch (Exception ex)
            {
                // Any parse error shows a red message for LENGTH_LONG; students parsed before the
                // error stay in the list.
                objSnackbar.setText("An ERROR occurred, please re-login in the app");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }


            // Check if the list is empty
            if(objAdapter.getItemCount() == 0)
            {
                // Add note item to the empty list
                objAdapter.add(new Child());
            }


            // Fetch updated feed from server
            if(this.fetchFromServer)
                new FetchChildsTask().execute();
        }
    }


    // Asynchronous Thread to fetch Students feed
    public class FetchChildsTask extends AsyncTask<Void, Void, String>
    {

        @Override
        public String doInBackground(Void... voids)
        {
            ContentValues cvData = new ContentValues();
            cvData.put("AccountId", App.sAccountId);

            // The account id is the only parameter sent; the response body is parsed on the UI
            // thread.
            return API.POST("students.php", cvData);
        }


        @Override
        public void onPostExecute(String sResponse)
        {
            try
            {
                // Any exception, including a malformed response, is ignored; so is a Status other
                // than OK. In those cases the list and the cache stay unchanged.
                JSONObject joResponse = new JSONObject(sResponse);
                if(joResponse.getString("Status").equalsIgnoreCase("OK"))
                {
                    String sContent = joResponse.getJSONArray("Students").toString();

                    // The list is reloaded only if the cache write succeeded; passing false stops
                    // the load from starting another fetch.
                    if(Common.writeFile(cActivity, "students.json", sContent))
                    {
                        new LoadChildsTask(false).execute();
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }


    // RecycleView Adapter for Children Feed
    public class ChildAdapter extends RecyclerView.Adapter<ChildAdapter.ViewHolder>
    {
        /**
         * Shares the fragment's alChilds instance, so changes by either side are seen by both.
         */
        private final List<Child> children;


        public ChildAdapter(List<Child> alChildren)
        {
            this.children = alChildren;
        }


        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            public TextView tvName;
            public TextView tvRegistrationNo;
            public TextView tvClassSection;
            public TextView tvSchool;
            public CircularImageView civPicture;


            public ViewHolder(View vCard)
            {
                super(vCard);

                this.tvName = vCard.findViewById(R.id.tvName);
                this.tvRegistrationNo = vCard.findViewById(R.id.tvRegistrationNo);
                this.tvClassSection = vCard.findViewById(R.id.tvClassSection);
                this.tvSchool = vCard.findViewById(R.id.tvSchool);
                this.civPicture = vCard.findViewById(R.id.civPicture);


                vCard.setOnClickListener(this);
            }


            @Override
            public void onClick(View vView)
            {
                // NO_POSITION covers taps that arrive while the item is being removed or rebound.
                int iPosition = getAdapterPosition();
                if (iPosition != RecyclerView.NO_POSITION)
                {
                    Child objChild = ChildAdapter.this.children.get(iPosition);
                    // Placeholder rows have iStudent 0 and ignore taps.
                    if(objChild.iStudent > 0)
                    {
                        Intent iStudent = new Intent(getActivity(), Student.class);
                        iStudent.putExtra("Child", objChild);
                        startActivity(iStudent);
                    }
                }
            }
        }


        // Gets the number of items in the list
        @Override
        public int getItemCount() {
            return children.size();
        }

        // The placeholder item (iStudent 0) has its own view type, so its note is never bound as
        // a student
        @Override
        public int getItemViewType(int position) {
            return children.get(position).iStudent == 0 ? 1 : 0;
        }

        // Inflates the item layouts
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View vCard = inflater.inflate(R.layout.home_childs_item, parent, false);

            // Show the empty note for the placeholder item's view type
            if(viewType == 1)
                vCard = inflater.inflate(R.layout.home_childs_empty, parent, false);

            // onBindViewHolder returns early for the placeholder, so this holder's view fields are
            // never used for that row.
            ChildAdapter.ViewHolder vhViewHolder = new ChildAdapter.ViewHolder(vCard);

            return vhViewHolder;
        }

        // Binds views to the data source
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            final Child objChild = children.get(position);
            if (objChild.iStudent == 0)
                return;

            holder.tvName.setText(objChild.sName);
            holder.tvRegistrationNo.setText("Registration No: " + objChild.sRegistrationNo);
            holder.tvClassSection.setText("Class: " + objChild.sClass + " (" + objChild.sSection + ")");
            holder.tvSchool.setText(objChild.sSchool);

            // Until the photo loads, the placeholder image is chosen by gender; any value other
            // than "Male" gets the female image.
            GlideApp.with(getActivity()).load(objChild.sPicture).signature(new ObjectKey(objChild.sPicture)).thumbnail(0.3f).placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student).dontAnimate().into(holder.civPicture);

            // Border color reflects the student status
            if(objChild.sStatus.equalsIgnoreCase("Withdrawn"))
            {
                // Unknown statuses fall through to the grey border.
                holder.civPicture.setBorderColor(Color.parseColor("#1e2830"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
            {
                holder.civPicture.setBorderColor(Color.parseColor("#00bb00"));
            }
            else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
            {
                holder.civPicture.setBorderColor(Color.parseColor("#cc0000"));
            }
            else
            {
                holder.civPicture.setBorderColor(Color.parseColor("#bbbbbb"));
            }
        }

        // Method to add an item in list
        public void add(int position, Child p)
        {
            children.add(position, p);

            notifyItemInserted(position);
        }

        // Helper method for adding items to an empty list
        public void add(Child p)
        {
            // Always inserts at index 0, so each call places the new item above the existing rows.
            children.add(0, p);

            notifyItemInserted(0);
        }

        // Helper method to remove an item from list
        public void remove(int position)
        {
            children.remove(position);

            notifyItemRemoved(position);
        }

        // Helper method to remove an item from list
        public void remove(Child p)
        {
            // The item must be in the list: indexOf returns -1 otherwise, and remove throws.
            int position = children.indexOf(p);

            children.remove(position);

            notifyItemRemoved(position);
        }

        // Helper method to check if the student exists in list or not
        public boolean exists(Child p)
        {
            // Students match by iStudent alone, so two records with the same id count as the same
            // student.
            boolean bExists = false;

            for(int index = 0; index < children.size(); index++)
            {
                if(children.get(index).iStudent == p.iStudent)
                {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        // Helper method to update the details of a student in list
        public void update(int iStudent, String sPersonalInfo, String sFatherInfo, String sMotherInfo, String sEmergencyInfo)
        {
            // Starts at 0, so an id not in the list would update the first row; LoadChildsTask
            // calls this only after exists returned true.
            int iIndex = 0;

            for(int index = 0; index < children.size(); index++)
            {
                if(children.get(index).iStudent == iStudent)
                {
                    iIndex = index;
                    break;
                }
            }

            children.get(iIndex).sPersonalInfo = sPersonalInfo;
            children.get(iIndex).sFatherInfo = sFatherInfo;
            children.get(iIndex).sMotherInfo = sMotherInfo;
            children.get(iIndex).sEmergencyInfo = sEmergencyInfo;

            // A full refresh, although only one row's data changes.
            notifyDataSetChanged();
        }

    }


}
