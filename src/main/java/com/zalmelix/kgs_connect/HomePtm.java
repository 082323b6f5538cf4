/*
 * Shows the account's PTM requests in a RecyclerView, filled from a cached JSON file and refreshed
 * from the server. onCreateView picks the starting path. With no cache it runs RefreshRequests,
 * which posts the account id, writes the returned Requests array to ptm.json and then runs
 * LoadCachedRequests. With a cache it runs LoadCachedRequests directly, and once the file is older
 * than App.CACHE_TIME that task chains a RefreshRequests after showing the cached list.
 * LoadCachedRequests merges each parsed request into the adapter by id, sorts the shared list and
 * adds a placeholder if the list ends up empty. A request returned by RequestPtm is inserted the
 * same way.
 */
package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.PtmRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePtm extends Fragment
{
    /**
     * True while a swipe started the refresh. The swipe spinner is already visible, so the tasks
     * skip the snackbar and progress box. Cleared once RefreshRequests has its answer and at the
     * end of LoadCachedRequests.onPostExecute.
     */
    protected boolean bSwipeRefresh = false;
    /**
     * The same list object is handed to the adapter, so sorting it here reorders what the adapter
     * shows. Callers change it through the adapter's add, remove and update and then notify.
     */
    protected ArrayList<PtmRequest> alRequests;
    protected View vRoot;
    protected Context cActivity;
    /**
     * Created top-down in onCreateView. The load paths set reverse layout off again whenever fewer
     * than five requests are listed.
     */
    protected LinearLayoutManager llManager;
    protected PtmAdapter objAdapter;
    protected RecyclerView rvRequests;
    /**
     * Created once in onCreateView and reused by every task. Each task constructor resets it
     * before use, and onPause dismisses it.
     */
    protected Snackbar objSnackbar;
    protected SwipeRefreshLayout srLayout;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the RequestPtm screen opened by the button carries a new
        // request, as a JSON string in the Request extra.
        if (resultCode == Activity.RESULT_OK && requestCode == App.PTM_REQUEST)
        {
            try
            {
                // Every key is read before the list is touched, so a missing extra or key jumps to
                // the catch with the list unchanged.
                JSONObject objRequest = new JSONObject(data.getStringExtra("Request"));
                int iId = objRequest.getInt("Id");
                String sStudent = objRequest.getString("Student");
                String sClass = objRequest.getString("Class");
                String sDetails = objRequest.getString("Details");
                String sDateTime = objRequest.getString("DateTime");
                String sStatus = objRequest.getString("Status");
                int iComments = objRequest.getInt("Comments");
                PtmRequest objPtmRequest = new PtmRequest(iId, sStudent, sClass, sDetails, sDateTime, sStatus, iComments);

                // A request id of 0 marks the placeholder row, so it is removed before the first
                // real request goes in.
                if (objAdapter.getItemCount() == 1 && alRequests.get(0).iRequest == 0)
                {
                    objAdapter.remove(0);
                }

                // add always inserts at index 0. The sort below then sets the final order, which
                // follows PtmRequest's compareTo.
                objAdapter.add(objPtmRequest);

                Collections.sort(alRequests);
                // A full notify is needed because the sort moves items without per-item
                // notifications.
                objAdapter.notifyDataSetChanged();

                if (alRequests.size() < 5)
                {
                    llManager.setReverseLayout(false);
                }

                rvRequests.scrollToPosition(0);

            }
            catch (Exception e)
            {

            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.home_ptm, container, false);
        // Attached to the container passed in, so it shows over the fragment's parent view rather
        // than the inflated root.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = this.getContext();

        // With no stored account id or username, the App activity is started and the host activity
        // finished. The rest of this method still runs.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            Intent intent = new Intent(getActivity().getApplicationContext(), App.class);
            startActivity(intent);
            getActivity().finish();
        }

        srLayout = vRoot.findViewById(R.id.srlRequests);
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                bSwipeRefresh = true;
                // true keeps the progress box hidden. With the swipe flag set, onPreExecute also
                // skips the snackbar, leaving only the swipe spinner.
                new RefreshRequests(true).execute(new Void[0]);
            }
        });

        rvRequests = vRoot.findViewById(R.id.rvRequests);

        alRequests = new ArrayList<PtmRequest>();
        objAdapter = new PtmAdapter(cActivity, alRequests);

        rvRequests.setHasFixedSize(false);
        rvRequests.setAdapter(objAdapter);

        llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        llManager.scrollToPosition(0);
        rvRequests.setLayoutManager(llManager);

        FloatingActionButton fab = vRoot.findViewById(R.id.fabPtm);
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), RequestPtm.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The new request comes back through onActivityResult under App.PTM_REQUEST.
                startActivityForResult(intent, App.PTM_REQUEST);
            }
        });

        // A modification time above 0 counts as a usable cache. Otherwise the server is asked at
        // once.
        long iLastModified = Common.getModifiedTime(cActivity, "ptm.json");

        if (iLastModified > 0)
        {
            boolean bRefreshAfter = false;

            // For example, with the file last written at time t, any start after t +
            // App.CACHE_TIME shows the cached list first and then refreshes it.
            if (System.currentTimeMillis() > (iLastModified + App.CACHE_TIME))
            {
                bRefreshAfter = true;
            }

            new LoadCachedRequests(bRefreshAfter).execute(new Void[0]);
        }
        else
        {
            // false makes this first fetch show the progress box instead of the snackbar, since
            // there is nothing on screen yet.
            new RefreshRequests(false).execute(new Void[0]);
        }

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The refresh snackbar has an indefinite duration, so it stays up until dismissed here.
        if (objSnackbar != null)
        {
            objSnackbar.dismiss();
        }
    }

    /**
     * Reads ptm.json in doInBackground and merges its requests into the list in onPostExecute.
     */
    public class LoadCachedRequests extends AsyncTask
    {
        /**
         * When true, the snackbar is left showing after the merge, and a snackbar-style
         * RefreshRequests starts at the end of onPostExecute.
         */
        public boolean refreshAfter;

        public LoadCachedRequests(boolean _refreshAfter)
        {
            refreshAfter = _refreshAfter;

            // Reset the text, duration and colours, because an earlier failure may have left its
            // message on the shared snackbar and turned it red.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        public void onPreExecute()
        {
            super.onPreExecute();

            if (!bSwipeRefresh)
            {
                objSnackbar.show();
            }
        }

        public String readCache(Void... voids)
        {
            // The returned text may be null or empty. onPostExecute then merges nothing.
            return Common.readFile(cActivity, "ptm.json");
        }

        public void onPostExecute(Object jResult)
        {
            String sJSON = (String) jResult;
            JSONArray aRequests;

            try
            {
                // Empty content skips the merge, but the placeholder check and the swipe reset
                // below still run.
                if (sJSON != null && !sJSON.equalsIgnoreCase(""))
                {
                    aRequests = new JSONArray(sJSON);

                    for (int ii = 0; ii < aRequests.length(); ii++)
                    {
                        int iId = aRequests.getJSONObject(ii).getInt("Id");
                        String sStudent = aRequests.getJSONObject(ii).getString("Student");
                        String sClass = aRequests.getJSONObject(ii).getString("Class");
                        String sDetails = aRequests.getJSONObject(ii).getString("Details");
                        String sDateTime = aRequests.getJSONObject(ii).getString("DateTime");
                        String sStatus = aRequests.getJSONObject(ii).getString("Status");
                        int iComments = aRequests.getJSONObject(ii).getInt("Comments");

                        PtmRequest objRequest = new PtmRequest(iId, sStudent, sClass, sDetails, sDateTime, sStatus, iComments);

                        // Requests are matched by id. A known id has its fields overwritten in
                        // place, so reloading the same file never duplicates rows.
                        if (objAdapter.exists(objRequest) == false)
                        {
                            // This fires at most once per load, because after the placeholder goes
                            // the count no longer meets the condition with an id of 0.
                            if (objAdapter.getItemCount() == 1 && alRequests.get(0).iRequest == 0)
                            {
                                objAdapter.remove(0);
                            }

                            objAdapter.add(objRequest);
                        }
                        else
                        {
                            objAdapter.update(objRequest);
                        }
                    }

                    Collections.sort(alRequests);
                    objAdapter.notifyDataSetChanged();

                    if (alRequests.size() < 5)
                    {
                        llManager.setReverseLayout(false);
                    }

                    rvRequests.scrollToPosition(0);
                }

                // With a refresh to follow, the snackbar stays up and RefreshRequests reuses it
                // without a gap.
                if (!refreshAfter) objSnackbar.dismiss();
            }
            catch (Exception e)
            {
                // A malformed cache shows the error in red. The duration stays indefinite, as set
                // by the constructor.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The list is never left empty. The placeholder's view type makes onCreateViewHolder
            // inflate the empty layout.
            if (objAdapter.getItemCount() == 0)
            {
                objAdapter.add(new PtmRequest());
            }

            if (bSwipeRefresh == true)
            {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // The refresh is chained here so the cached list is on screen before the server copy
            // is fetched and merged.
            if (refreshAfter)
            {
                new RefreshRequests(true).execute(new Void[0]);
            }
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            return readCache((Void[]) objects);
        }
    }

    /**
     * Posts the account id to ptm-requests.php in doInBackground. The server's list reaches the
     * screen only by being written to ptm.json and read back through LoadCachedRequests.
     */
    public class RefreshRequests extends AsyncTask
    {
        public boolean useSnackbar;
        /**
         * Built with the fragment's context when the task object is created. It is shown only for
         * a first load that is not a swipe.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);

        public RefreshRequests(boolean useSnackbar)
        {
            this.useSnackbar = useSnackbar;

            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        public void onPreExecute()
        {
            super.onPreExecute();

            if (!bSwipeRefresh)
            {
                if (useSnackbar)
                {
                    objSnackbar.show();
                }
                else
                {
                    progressBox.show();
                }
            }
        }

        public String fetchRequests(Void... voids)
        {
            ContentValues param = new ContentValues();
            param.put("AccountId", App.sAccountId);

            // The response string goes to onPostExecute. Anything that does not parse as a JSON
            // object is treated as an error in handleResponse.
            return API.POST("ptm-requests.php", param);
        }

        public void handleResponse(String result)
        {
            JSONObject jResult;

            try
            {
                jResult = new JSONObject(result);

                // Status is compared case-insensitively. setDuration below changes the shared
                // snackbar until the next task resets it.
                if (jResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    // The reload runs only if the write reports true. The reload is given false,
                    // so it dismisses the snackbar when done.
                    if (Common.writeFile(cActivity, "ptm.json", jResult.getJSONArray("Requests").toString()) == true)
                    {
                        new LoadCachedRequests(false).execute(new Void[0]);
                    }
                }
                else
                {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            catch (Exception e)
            {
                // Parse failures keep the indefinite duration, unlike the non-OK branch above,
                // which sets it to LENGTH_LONG.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // The progress box is shown only on runs that do not use the snackbar, so only those
            // runs close it.
            if (!useSnackbar)
            {
                if (progressBox != null && progressBox.isShowing())
                {
                    progressBox.dismiss();
                }
            }

            // A swipe's spinner stops once the answer is in, whether or not it reloads the list.
            if (bSwipeRefresh == true)
            {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }
        }

        @Override
        public void onPostExecute(Object result)
        {
            handleResponse((String) result);
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            return fetchRequests((Void[]) objects);
        }
    }

    /**
     * Wraps the fragment's list directly rather than a copy, so every change to that list must be
     * followed by a notify call.
     */
    public class PtmAdapter extends RecyclerView.Adapter<PtmAdapter.ViewHolder>
    {
        public List items;
        public Context context;

        public PtmAdapter(Context context, List<PtmRequest> items)
        {
            this.items = items;
            this.context = context;
        }

        // Each position has its own view type, and the placeholder its own (-1), so the empty
        // layout is never reused for a real request.
        @Override
        public int getItemViewType(int position)
        {
            return ((PtmRequest) items.get(position)).iRequest == 0 ? -1 : position;
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are list positions, not request ids.
            return position;
        }

        @Override
        public int getItemCount()
        {
            // return how many items to display
            return items.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // The item layout is inflated for every row and replaced only for the placeholder's
            // view type.
            View contactView = inflater.inflate(R.layout.home_ptm_item, parent, false);

            // The empty layout is used only for the placeholder's view type. Its views may lack
            // tvStudent, which onBindViewHolder checks.
            if (viewType == -1)
            {
                contactView = inflater.inflate(R.layout.home_ptm_empty, parent, false);
            }

            return new ViewHolder(contactView);
        }

        // Involves populating data into the item through holder
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            PtmRequest pr = (PtmRequest) items.get(position);

            // The placeholder row, and any holder built from the empty layout, is left as
            // inflated.
            if (pr.iRequest == 0 || holder == null || holder.tvStudent == null)
            {
                return;
            }
            holder.tvStudent.setText(pr.sStudent);
            holder.tvClass.setText(pr.sClass);
            holder.tvStatus.setText(Html.fromHtml("<b>Status: </b>" + pr.sStatus));
            holder.tvDateTime.setText(pr.sDateTime);
            holder.tvDetails.setText(Html.fromHtml(pr.sDetails));
            // For example, 1 gives "1 Comment", while 0 and 3 give "0 Comments" and "3 Comments".
            holder.tvComments.setText(pr.iComments + " Comment" + (pr.iComments == 1 ? "" : "s"));

            // Each clickable view carries its request as a tag, so the one shared listener knows
            // which request to open.
            holder.tvStatus.setTag(pr);
            holder.tvStatus.setOnClickListener(itemClickListener);

            holder.tvDetails.setTag(pr);
            holder.tvDetails.setOnClickListener(itemClickListener);

            holder.ivComments.setTag(pr);
            holder.ivComments.setOnClickListener(itemClickListener);

            holder.tvComments.setTag(pr);
            holder.tvComments.setOnClickListener(itemClickListener);
        }

        public void add(PtmRequest objRequest)
        {
            // New items always go to the top. The callers in this fragment sort the list
            // afterwards.
            items.add(0, objRequest);
            notifyItemInserted(0);
        }

        public void add(int position, PtmRequest objRequest)
        {
            items.add(position, objRequest);
            notifyItemInserted(position);
        }

        /**
         * Compares ids only, so objects with different field values but the same id count as the
         * same request.
         */
        public boolean exists(PtmRequest objRequest)
        {
            boolean bExists = false;

            for (int ii = 0; ii < items.size(); ii++)
            {
                if (((PtmRequest) items.get(ii)).iRequest == objRequest.iRequest)
                {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        public void remove(int position)
        {
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(PtmRequest objRequest)
        {
            // indexOf relies on PtmRequest's equals to find the object.
            int iRequestPosition = items.indexOf(objRequest);
            items.remove(iRequestPosition);
            notifyItemRemoved(iRequestPosition);
        }

        public void update(PtmRequest objRequest)
        {
            // LoadCachedRequests calls this only after exists has found the id. The stored object
            // is edited in place, not replaced.
            int iPosition = 0;

            for (int ii = 0; ii < items.size(); ii++)
            {
                if (((PtmRequest) items.get(ii)).iRequest == objRequest.iRequest)
                {
                    ((PtmRequest) items.get(ii)).sStudent = objRequest.sStudent;
                    ((PtmRequest) items.get(ii)).sClass = objRequest.sClass;
                    ((PtmRequest) items.get(ii)).sDetails = objRequest.sDetails;
                    ((PtmRequest) items.get(ii)).sDateTime = objRequest.sDateTime;
                    ((PtmRequest) items.get(ii)).sStatus = objRequest.sStatus;
                    ((PtmRequest) items.get(ii)).iComments = objRequest.iComments;
                    iPosition = ii;
                    break;
                }
            }

            notifyItemChanged(iPosition);
        }

        public View.OnClickListener itemClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The tag set in onBindViewHolder. The detail screen reads it back with
                // getSerializableExtra.
                PtmRequest objRequest = (PtmRequest) view.getTag();

                Intent intent = new Intent(getActivity(), HomePtmDetail.class);
                intent.putExtra("PtmRequest", objRequest);
                startActivity(intent);
            }
        };

        // Provides a direct reference to each of the views within a data item
        // Used to cache the views within the item layout for fast access
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvStudent;
            public TextView tvClass;
            public TextView tvDateTime;
            public TextView tvDetails;
            public TextView tvStatus;
            public TextView tvComments;
            public ImageView ivComments;

            public ViewHolder(View itemView)
            {
                super(itemView);

                // findViewById returns null for ids that are not in the inflated layout.
                // onBindViewHolder relies on this to spot empty-layout holders.
                tvStudent = itemView.findViewById(R.id.tvStudent);
                tvClass = itemView.findViewById(R.id.tvClass);
                tvDateTime = itemView.findViewById(R.id.tvDateTime);
                tvDetails = itemView.findViewById(R.id.tvDetails);
                tvStatus = itemView.findViewById(R.id.tvStatus);
                tvComments = itemView.findViewById(R.id.tvComments);
                ivComments = itemView.findViewById(R.id.ivComments);
            }
        }
    }
}
