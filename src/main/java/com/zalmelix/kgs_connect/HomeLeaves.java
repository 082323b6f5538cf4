/*
 * Shows the logged-in account's leave records in a pull-to-refresh list that is backed by the
 * cache file leaves.json. On creation the fragment either reads the cache through LoadLeavesTask,
 * with an optional network refresh afterwards, or fetches straight from the API through
 * FetchLeavesTask. FetchLeavesTask posts the account id, writes the returned array to the cache,
 * and starts a LoadLeavesTask that merges the file into the list. The leave application screen's
 * result also adds records, and a leave with id 0 stands in for an empty list. Both tasks share
 * one snackbar and the bSwipeRefresh flag, and LeavesAdapter renders the alLeaves list itself.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Leave;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeLeaves extends Fragment {
    /**
     * Root view inflated in onCreateView and returned to the fragment manager; the views below are
     * looked up from it.
     */
    protected View vRoot;
    protected Context cActivity;
    protected RecyclerView rvLeaves;
    protected SwipeRefreshLayout srLayout;
    /**
     * One snackbar shared by both tasks as their progress and error message, so each task
     * constructor restores its text and colours before use.
     */
    protected Snackbar objSnackbar;
    /**
     * The same list object is handed to LeavesAdapter, so sorting or changing alLeaves changes
     * what the adapter shows without copying.
     */
    protected ArrayList<Leave> alLeaves;
    protected LeavesAdapter objAdapter;
    protected LinearLayoutManager llManager;
    /**
     * True while a pull-to-refresh is in progress; the tasks then skip their own progress display
     * because the swipe spinner already shows it.
     */
    protected boolean bSwipeRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        //get views
        vRoot = inflater.inflate(R.layout.home_leaves, container, false);
        // Built once here and reused by every task, so its text, duration and colours have to be
        // reset each time it is shown again.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = this.getContext();

        //redirect to login screen if no user is logged in
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")){
            // The login check only starts the App screen and finishes the hosting activity; the
            // rest of this method still runs afterwards.
            startActivity(new Intent(this.getActivity().getApplicationContext(), App.class));
            getActivity().finish();
        }

        // Lookup the swipe container view
        srLayout = (SwipeRefreshLayout) vRoot.findViewById(R.id.srlLeaves);

        // Setup refresh listener which triggers new data loading
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //fetch the leaves data
                bSwipeRefresh = true;
                // A swipe always goes to the API, with the snackbar chosen as the fallback
                // progress, though it stays hidden while bSwipeRefresh is set.
                new FetchLeavesTask(true).execute();
            }
        });

        //setup recyclerview
        rvLeaves = (RecyclerView) vRoot.findViewById(R.id.rvLeaves);
        alLeaves = new ArrayList<Leave>();
        // The adapter starts empty; the first load task fills it once its background read or
        // request returns.
        objAdapter = new LeavesAdapter(cActivity, alLeaves);
        rvLeaves.setHasFixedSize(false);
        rvLeaves.setAdapter(objAdapter);

        final FloatingActionButton fabLeave = (FloatingActionButton) vRoot.findViewById(R.id.fabLeave);
        fabLeave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //open the leave application screen
                Intent intent = new Intent(getActivity(), LeaveApplication.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The result comes back through onActivityResult under the App.LEAVE_APPLICATION
                // request code.
                startActivityForResult(intent, App.LEAVE_APPLICATION);
            }
        });

        llManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        llManager.scrollToPosition(0);
        rvLeaves.setLayoutManager(llManager);

        //initiate leaves load
        long lFileTime = Common.getModifiedTime(cActivity, "leaves.json");

        // A modified time above zero is taken to mean the cache exists. If the file was written at
        // time T, the cache is shown first and the API is queried afterwards only when now is past
        // T plus App.CACHE_TIME.
        if(lFileTime > 0){
            //if has file cache, refresh from the API afterwards when older than a minute
            new LoadLeavesTask(System.currentTimeMillis() > (lFileTime + App.CACHE_TIME)).execute();
        } else {
            //if no file cache
            new FetchLeavesTask(false).execute();
        }

        return vRoot;
    }

    /**
     * Merges leaves returned by the leave application screen: the "Leaves" extra is parsed as a
     * JSON array with the same fields as the cache file.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        //when result from leave application screen is received
        if (resultCode == Activity.RESULT_OK && requestCode == App.LEAVE_APPLICATION) {
            //result data
            String sData = intent.getStringExtra("Leaves");

            JSONArray jsonLeaves;

            try {
                // Any parse error, including a missing extra, lands in the empty catch, so records
                // after the failing one are dropped without a message.
                jsonLeaves = new JSONArray(sData);

                for(int a = 0; a < jsonLeaves.length(); a++) {
                    //read leave
                    int iLeave = jsonLeaves.getJSONObject(a).getInt("Id");
                    String sStudent = jsonLeaves.getJSONObject(a).getString("Student");
                    String sClass = jsonLeaves.getJSONObject(a).getString("Class");
                    String sDetails = jsonLeaves.getJSONObject(a).getString("Details");
                    String sFromDate = jsonLeaves.getJSONObject(a).getString("FromDate");
                    String sToDate = jsonLeaves.getJSONObject(a).getString("ToDate");
                    String sStatus = jsonLeaves.getJSONObject(a).getString("Status");
                    String sAttachments = jsonLeaves.getJSONObject(a).getJSONArray("Attachments").toString();

                    Leave objLeave = new Leave(iLeave, sStudent, sClass, sDetails, sFromDate, sToDate, sStatus, sAttachments);

                    //remove the empty placeholder, then add the record
                    if (objAdapter.getItemCount() == 1 && alLeaves.get(0).iLeave == 0) {
                        // When the list holds only the id 0 placeholder, it is removed before the
                        // first real record goes in. The records are added without the exists
                        // check that LoadLeavesTask uses.
                        objAdapter.remove(0);
                    }

                    objAdapter.add(objLeave);
                }

                // add() inserts at the front, so the final order comes from sorting Leave's own
                // ordering, and notifyDataSetChanged redraws every row after the sort.
                Collections.sort(alLeaves);
                objAdapter.notifyDataSetChanged();

                //set correct layout orientation based on items present
                if (alLeaves.size() < 5) {
                    llManager.setReverseLayout(false);
                }

                rvLeaves.scrollToPosition(0);
            } catch (Exception exc){}
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //hide any pending message
        if (objSnackbar != null) {
            // Dismissed on pause so an indefinite "Refreshing" message does not outlive the
            // screen.
            objSnackbar.dismiss();
        }
    }

    //fetch leaves data via API
    public class FetchLeavesTask extends AsyncTask {
        /**
         * Created with the task, but shown only when the task does not use the snackbar and no
         * swipe is in progress.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean useSnackbar = false;

        /**
         * When true, progress shows on the snackbar, which lets a LoadLeavesTask's still-visible
         * "Refreshing" message carry on into this fetch.
         */
        public FetchLeavesTask(boolean defaultToSnackbar){
            useSnackbar = defaultToSnackbar;
            // An earlier failure may have left its message on the shared snackbar and turned it
            // red. This resets its text, duration and colours before it is shown as progress again.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView txt = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            txt.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public String doInBackground(Object... data) {
            //get leaves data
            ContentValues arrParams = new ContentValues();
            arrParams.put("AccountId", App.sAccountId);

            // Runs off the main thread; the raw response string is handed to onPostExecute, which
            // parses it.
            return API.POST("leaves.php", arrParams);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // With a swipe in progress no extra progress is shown; otherwise useSnackbar picks the
            // snackbar or the progress box.
            if(!bSwipeRefresh){
                //show progress
                if(useSnackbar){
                    objSnackbar.show();
                } else {
                    progressBox.show();
                }
            }
        }

        @Override
        public void onPostExecute(Object objResult) {
            try{
                // A null or non-JSON response throws here and reaches the catch, which shows the
                // red error snackbar.
                JSONObject json = new JSONObject((String)objResult);

                // On a Status of "OK" the list is not updated directly: the "Leaves" array is
                // written to leaves.json and a LoadLeavesTask then reads it back, so the cache and
                // the list show the same data. If the write returns false, nothing is reloaded.
                if(json.getString("Status").equalsIgnoreCase("OK")){
                    //write to cache file
                    if(Common.writeFile(cActivity, "leaves.json", json.getJSONArray("Leaves").toString())){
                        //load updated cached leaves
                        new LoadLeavesTask(false).execute();
                    }
                } else {
                    //show failure message
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    // Failures switch the shared snackbar to red. The next task constructor
                    // restores the normal text and colours.
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }catch(Exception ex){
                //show failure message
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Only the progress box is closed here; when the snackbar was used, the follow-up
            // LoadLeavesTask dismisses it.
            if(!useSnackbar){
                if (progressBox != null && progressBox.isShowing()) {
                    progressBox.dismiss();
                }
            }

            // A swipe's spinner stops once the answer is in, whether or not it reloads the list.
            if(bSwipeRefresh){
                // Stops the swipe spinner and clears the flag so later tasks show their own
                // progress again.
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }
        }
    }

    //load cached leaves
    public class LoadLeavesTask extends AsyncTask {
        /**
         * When true, this task keeps the snackbar up and starts a FetchLeavesTask at the end, so
         * the cached list appears first and the network data is merged in after.
         */
        public boolean refreshAfter = false;

        public LoadLeavesTask(boolean doRefresh){
            refreshAfter = doRefresh;
            // This resets the shared snackbar for the same reason as in FetchLeavesTask.
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView txt = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            txt.setTextColor(Color.parseColor("#ffffff"));
        }

        /**
         * The file read runs on a background thread; an empty or null result leaves the list as it
         * is.
         */
        @Override
        public String doInBackground(Object... data){
            //read cache file
            return Common.readFile(cActivity, "leaves.json");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The snackbar is shown as progress unless a swipe spinner is already visible.
            if(!bSwipeRefresh){
                objSnackbar.show();
            }
        }

        @Override
        public void onPostExecute(Object objResult) {
            JSONArray jsonLeaves;

            try{
                String sData = (String)objResult;

                // Each cached record is matched by iLeave: a known id has its fields overwritten
                // in place, and a new id is inserted.
                if(sData != null && !sData.equalsIgnoreCase("")){
                    jsonLeaves = new JSONArray(sData);

                    for(int a = 0; a < jsonLeaves.length(); a++){
                        //read leave
                        int iLeave = jsonLeaves.getJSONObject(a).getInt("Id");
                        String sStudent = jsonLeaves.getJSONObject(a).getString("Student");
                        String sClass = jsonLeaves.getJSONObject(a).getString("Class");
                        String sDetails = jsonLeaves.getJSONObject(a).getString("Details");
                        String sFromDate = jsonLeaves.getJSONObject(a).getString("FromDate");
                        String sToDate = jsonLeaves.getJSONObject(a).getString("ToDate");
                        String sStatus = jsonLeaves.getJSONObject(a).getString("Status");
                        String sAttachments = jsonLeaves.getJSONObject(a).getJSONArray("Attachments").toString();

                        Leave objLeave = new Leave(iLeave, sStudent, sClass, sDetails, sFromDate, sToDate, sStatus, sAttachments);

                        //add the record if non-existent, or update it
                        if(objAdapter.exists(objLeave) == false){

                            // The placeholder is removed only when it is the sole item, which
                            // happens before the first real record of an empty list goes in.
                            if(objAdapter.getItemCount() == 1 && alLeaves.get(0).iLeave == 0){
                                objAdapter.remove(0);
                            }

                            objAdapter.add(objLeave);
                        } else {
                            objAdapter.update(objLeave);
                        }
                    }

                    // Sorting after the merge gives one order however many records were updated or
                    // inserted, and notifyDataSetChanged covers the reordering.
                    Collections.sort(alLeaves);
                    objAdapter.notifyDataSetChanged();

                    //set correct layout orientation based on items present
                    if(alLeaves.size() < 5){
                        llManager.setReverseLayout(false);
                    }

                    rvLeaves.scrollToPosition(0);
                }

                // With refreshAfter set, the snackbar stays visible and the FetchLeavesTask
                // started below continues to use it.
                if(!refreshAfter) objSnackbar.dismiss();
            }catch(Exception ex){
                //show message
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            //add an empty placeholder when there are no leaves
            if(objAdapter.getItemCount() == 0){
                // Runs even after a parse error, so an empty list always ends up with the id 0
                // placeholder and shows the empty layout.
                objAdapter.add(new Leave());
            }

            // bSwipeRefresh is set by the swipe listener and cleared here and once FetchLeavesTask
            // has its answer. While it is set, both tasks hide their own progress because the
            // swipe spinner already shows it.
            if(bSwipeRefresh){
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // The fetch starts only after the cache is merged, and its own success runs a
            // LoadLeavesTask(false) that finally dismisses the snackbar.
            if(refreshAfter){
                new FetchLeavesTask(true).execute();
            }
        }
    }

    //leaves adapter
    public class LeavesAdapter extends RecyclerView.Adapter<LeavesAdapter.ViewHolder> {
        /**
         * Used for the inflater that builds attachment rows in onBindViewHolder and for queueing
         * downloads in fileClickListener.
         */
        public Context context;
        public List items;

        //LeavesAdapter constructor, assigning leaves and context to internal variables
        public LeavesAdapter(Context cContext, List<Leave> leavesList){
            // Keeps the caller's list reference, so the fragment's changes to alLeaves reach the
            // adapter directly.
            this.items = leavesList;
            this.context = cContext;
        }

        @Override
        public LeavesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;

            //inflate item layout, or the empty layout for the placeholder
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The card layout is inflated first and replaced by the empty layout only for the
            // placeholder's view type.
            itemView = inflater.inflate(R.layout.home_leaves_item, parent, false);

            // A single item with iLeave 0 is the placeholder for "no leaves". Its view type (-1)
            // gets the empty layout instead of a card.
            if(viewType == -1){
                itemView = inflater.inflate(R.layout.home_leaves_empty, parent, false);
            }

            //create holder
            LeavesAdapter.ViewHolder viewHolder = new LeavesAdapter.ViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(LeavesAdapter.ViewHolder viewHolder, int position) {
            //get leave
            Leave objLeave = (Leave)items.get(position);

            // The placeholder's empty layout has no tvStudent, so the null check together with
            // iLeave 0 skips binding for it.
            if(objLeave.iLeave != 0 && viewHolder != null && viewHolder.tvStudent != null){
                //layout items
                viewHolder.tvStudent.setText(objLeave.sStudent);
                viewHolder.tvClass.setText(objLeave.sClass);
                viewHolder.tvStatus.setText(Html.fromHtml("<b>Status: </b>" + objLeave.sStatus));
                viewHolder.tvDetails.setText(Html.fromHtml(objLeave.sDetails));
                // A single date is shown when from and to are equal, ignoring case; otherwise both
                // are joined as "from / to".
                viewHolder.tvDate.setText(objLeave.sFromDate + (objLeave.sFromDate.equalsIgnoreCase(objLeave.sToDate) ? "" : " / " + objLeave.sToDate));

                try{
                    LinearLayout llContainer = viewHolder.llAttachments;

                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Cleared first because a holder can be bound again, for example after
                    // update() calls notifyItemChanged, and old attachment rows would otherwise be
                    // duplicated.
                    llContainer.removeAllViews();

                    // Each attachment object carries URL and Type, and non-picture entries also
                    // carry Title; a Type of "P" gets an image viewer and any other Type gets a
                    // file row.
                    JSONArray jsonPictures = new JSONArray(objLeave.sAttachments);

                    for(int a = 0; a < jsonPictures.length(); a++){
                        String sURL = jsonPictures.getJSONObject(a).getString("URL");

                        if(jsonPictures.getJSONObject(a).getString("Type").equalsIgnoreCase("P")){
                            //add image viewer
                            LinearLayout llImage = (LinearLayout) inflater.inflate(com.zalmelix.kgs_connect.R.layout.global_picture_single, null);
                            llContainer.addView(llImage);
                            // Glide loads the image keyed by its URL, shows a thumbnail at 0.2 of
                            // full size first, and cross-fades from the placeholder. The URL is
                            // stored as the content description because pictureClickListener reads
                            // it back from there.
                            ImageView ivPicture = (ImageView) llImage.findViewById(R.id.ivPicture);

                            //set image
                            GlideApp.with(cActivity)
                                    .load(sURL)
                                    .signature(new ObjectKey(sURL))
                                    .thumbnail(0.2f)
                                    .placeholder(R.mipmap.placeholder)
                                    .transition(DrawableTransitionOptions.withCrossFade())
                                    .into(ivPicture);

                            //set content description
                            ivPicture.setContentDescription(sURL);

                            //set onclick listener
                            ivPicture.setOnClickListener(pictureClickListener);
                        } else {
                            //add file viewer
                            LinearLayout llFile = (LinearLayout) inflater.inflate(com.zalmelix.kgs_connect.R.layout.global_file_attachment, null);
                            // The icon depends on the URL ending: ".pdf" gets the pdf icon, ".doc"
                            // and ".docx" get the doc icon, and anything else keeps the icon from
                            // the layout.
                            llContainer.addView(llFile);

                            if(sURL.endsWith(".pdf")){
                                ((ImageView)llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
                            } else if(sURL.endsWith(".doc") || sURL.endsWith(".docx")){
                                ((ImageView)llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
                            }

                            //set on click listeners
                            ((ImageView)llFile.findViewById(R.id.ivIcon)).setTag(jsonPictures.getJSONObject(a));
                            ((ImageView)llFile.findViewById(R.id.ivIcon)).setOnClickListener(fileClickListener);
                            ((TextView)llFile.findViewById(R.id.tvTitle)).setText(jsonPictures.getJSONObject(a).getString("Title"));
                            ((TextView)llFile.findViewById(R.id.tvTitle)).setTag(jsonPictures.getJSONObject(a));
                            ((TextView)llFile.findViewById(R.id.tvTitle)).setOnClickListener(fileClickListener);
                        }
                    }
                }catch(Exception ex){}
            }
        }

        /**
         * Ids follow positions, so an id changes whenever sorting moves a record.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so a holder is only reused at the position it was
         * made for. The placeholder has its own type (-1), so its empty layout is never reused
         * for a real leave.
         */
        @Override
        public int getItemViewType(int position) {
            return ((Leave) items.get(position)).iLeave == 0 ? -1 : position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Inserts at the front and notifies only that slot; callers sort and refresh the whole
         * list afterwards.
         */
        public void add(Leave objLeave) {
            items.add(0, objLeave);
            notifyItemInserted(0);
        }

        public void add(int iPosition, Leave objLeave) {
            items.add(iPosition, objLeave);
            notifyItemInserted(iPosition);
        }

        /**
         * Removes by index and notifies only that position.
         */
        public void remove(int iPosition) {
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        public void remove(Leave objLeave) {
            // Looks the leave up with the list's indexOf, so it depends on how Leave defines
            // equality.
            int iPosition = items.indexOf(objLeave);
            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        /**
         * Linear scan comparing iLeave only, so a record with the same id but different fields
         * still counts as existing.
         */
        public boolean exists(Leave objLeave){
            boolean bExists = false;

            for(int a = 0; a < items.size(); a++){
                if(((Leave) items.get(a)).iLeave == objLeave.iLeave){
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        public void update(Leave objLeave){
            // The matching item is changed in place rather than replaced, so the same Leave object
            // stays in the list and only that position is redrawn.
            int iPosition = 0;

            for(int a = 0; a < items.size(); a++){
                if(((Leave) items.get(a)).iLeave == objLeave.iLeave){
                    ((Leave) items.get(a)).sStudent = objLeave.sStudent;
                    ((Leave) items.get(a)).sClass = objLeave.sClass;
                    ((Leave) items.get(a)).sFromDate = objLeave.sFromDate;
                    ((Leave) items.get(a)).sToDate = objLeave.sToDate;
                    ((Leave) items.get(a)).sDetails = objLeave.sDetails;
                    ((Leave) items.get(a)).sStatus = objLeave.sStatus;
                    ((Leave) items.get(a)).sAttachments = objLeave.sAttachments;
                    iPosition = a;
                    break;
                }
            }

            // Redraws the matched position; if no id matched, the loop never sets iPosition and
            // position 0 is redrawn.
            notifyItemChanged(iPosition);
        }

        //viewholder class, holding references to all UI components for the card
        public class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * On the placeholder's empty layout these lookups are expected to find nothing, which
             * is why onBindViewHolder checks tvStudent for null.
             */
            public TextView tvStudent, tvClass, tvDate, tvDetails, tvStatus;
            public LinearLayout llAttachments;

            public ViewHolder(View vRoot) {
                super(vRoot);
                tvStudent = (TextView)vRoot.findViewById(R.id.tvStudent);
                tvClass = (TextView)vRoot.findViewById(R.id.tvClass);
                tvDate = (TextView)vRoot.findViewById(R.id.tvDate);
                tvStatus = (TextView)vRoot.findViewById(R.id.tvStatus);
                tvDetails = (TextView)vRoot.findViewById(R.id.tvDetails);
                llAttachments = (LinearLayout) vRoot.findViewById(R.id.llAttachments);
            }
        }

        /**
         * Shared by every picture view; the URL to open comes from the clicked view's content
         * description, set during binding.
         */
        public View.OnClickListener pictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start picture viewer activity
                Intent intent = new Intent(getActivity(), PictureViewer.class);
                // PictureViewer receives the image URL as the "Picture" extra.
                intent.putExtra("Picture", v.getContentDescription().toString());
                startActivity(intent);
            }
        };

        /**
         * Shared by the icon and title of every file row; both carry the attachment's JSON object
         * as their tag.
         */
        public View.OnClickListener fileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // The attachment's URL also gives the local file name, through
                    // Common.getUrlFileName, inside the downloads directory.
                    JSONObject jsonFile = (JSONObject) v.getTag();
                    String sURL = jsonFile.getString("URL");

                    //check if file has been download earlier
                    File objFile = new File(Common.getDownloadsDir(), Common.getUrlFileName(sURL));

                    // A file that is already downloaded is opened at once; otherwise it is queued
                    // for download and can be opened with a later click. Any error is ignored
                    // without a message.
                    if(objFile.exists()){
                        //open file
                        Common.openApp(cActivity, objFile.getAbsolutePath());
                    } else {
                        //download file
                        Common.addToDownloads(context, sURL);
                    }
                }catch(Exception ex){}
            }
        };
    }
}
