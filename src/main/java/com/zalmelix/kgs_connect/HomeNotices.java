/*
 * Shows a paged list of notices, keeping the first page in the file notices.json and fetching
 * later pages from notices.php as the user scrolls. Loading starts in onCreateView, or later in
 * setUserVisibleHint when any of the sFacebook, sBlog or sEvents flags is "Y". A fresh cache is
 * shown by NoticesLoader, a stale cache is shown and then fetched again, and a missing cache is
 * fetched first. NoticesFetcher posts the request, writes a first page to the cache and shows it
 * through NoticesLoader, and hands later pages to NextPageLoader. The tasks share the adapter's
 * list, the snackbar, iPageNo and the bLoading and bSwipeRefresh flags, and make every list change
 * in onPostExecute on the main thread.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Notice;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNotices extends Fragment
{
    /**
     * Root view inflated in onCreateView; the task and listener code looks up the refresh layout
     * and list inside it.
     */
    protected View vRoot;

    protected RecyclerView rvNotices;
    protected NoticesAdapter objAdapter;
    /**
     * The same list object the adapter holds, so loaders can append the load-more row and sort it
     * here directly, then notify the adapter themselves.
     */
    protected ArrayList<Notice> alNotices;
    protected LinearLayoutManager llManager;
    /**
     * One snackbar is shared by every task, so each task constructor resets its text and colours
     * before the snackbar is shown again.
     */
    protected Snackbar objSnackbar;
    protected SwipeRefreshLayout srLayout;
    /**
     * Set only by the swipe listener; while true, a first-page fetch shows neither the snackbar
     * nor the progress box, because the swipe spinner already shows progress.
     */
    protected boolean bSwipeRefresh = false;

    /**
     * Captured in onCreateView and used by the tasks and the adapter for file access, the progress
     * box, Glide and toasts.
     */
    protected Context cActivity;

    /**
     * While false, the next setUserVisibleHint(true) starts a load and sets it true. onPause
     * clears it, so the list is read again each time the page becomes visible after a pause.
     */
    public boolean hasLoaded = false;

    public HomeNotices()
    {
        hasLoaded = false;
        // When no flag is "Y", onCreateView starts the load itself, so marking the fragment as
        // loaded here stops setUserVisibleHint from starting a second load.
        if(!App.sFacebook.equalsIgnoreCase("Y") && !App.sBlog.equalsIgnoreCase("Y") && !App.sEvents.equalsIgnoreCase("Y") && !App.sEvents.equalsIgnoreCase("Y")) {
            hasLoaded = true;
        }
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Guards the scroll listener against starting a second page request before the current one has
     * been handled.
     */
    protected boolean bLoading = false;
    /**
     * Value sent as PageNo. The loaders set it to 0 when no more pages are expected, and to the
     * next page number when a full page has arrived.
     */
    protected int iPageNo = 1;

    @Override
    public View onCreateView(LayoutInflater lInflater, ViewGroup vGroup, Bundle savedInstanceState)
    {
        vRoot = lInflater.inflate(R.layout.home_notices, vGroup, false);

        // Created with an indefinite duration but not shown here; each task decides whether to
        // show it.
        objSnackbar = Snackbar.make(vGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);

        cActivity = getContext();

        // Without an account id or user name, the code opens App and finishes the host activity,
        // but the rest of this method still runs and returns the view.
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            Intent objIntent = new Intent(getActivity().getApplicationContext(), App.class);
            startActivity(objIntent);
            getActivity().finish();
        }

        srLayout = (SwipeRefreshLayout) vRoot.findViewById(R.id.srlNotices);
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        srLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // A swipe always restarts from the first page. bSwipeRefresh suppresses the
                    // snackbar and progress box, and NoticesLoader (or a failed fetch) clears it
                    // together with the spinner.
                    iPageNo = 1;
                    bSwipeRefresh = true;
                    new NoticesFetcher(true).execute();
                }
            }
        );

        rvNotices = (RecyclerView) vRoot.findViewById(R.id.rvNotices);

        alNotices = new ArrayList<Notice>();

        objAdapter = new NoticesAdapter(cActivity, alNotices);

        rvNotices.setHasFixedSize(false);
        rvNotices.setAdapter(objAdapter);

        llManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // With reverse layout, adapter position 0 is drawn at the bottom and the last position at
        // the top. This is why a full reload scrolls to getItemCount()-1.
        llManager.setStackFromEnd(true);
        llManager.setReverseLayout(true);
        llManager.scrollToPosition(0);
        rvNotices.setLayoutManager(llManager);

        // If any flag is "Y", loading waits for setUserVisibleHint; otherwise the constructor has
        // already set hasLoaded, and the load starts here.
        if(App.sFacebook.equalsIgnoreCase("Y") || App.sBlog.equalsIgnoreCase("Y") || App.sEvents.equalsIgnoreCase("Y") || App.sEvents.equalsIgnoreCase("Y"))
        {
            // Do nothing ...
        }
        else
        {
            // A positive time means a cache file exists. It is compared with currentTimeMillis, so
            // App.CACHE_TIME is in milliseconds. For example, a file written at time T and checked
            // at T plus CACHE_TIME plus 1 gives bGetNew true, so the cache is shown and then
            // fetched again.
            long lModified = Common.getModifiedTime(cActivity, "notices.json");
            if(lModified>0)
            {
                boolean bGetNew = (System.currentTimeMillis() > (lModified+App.CACHE_TIME)) ? true : false;
                new NoticesLoader(bGetNew).execute();
            }
            else
            {
                // With no cache, page 1 is fetched with the progress box, because the snackbar
                // argument is false.
                new NoticesFetcher(false).execute();
            }
        }

        rvNotices.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move any further downward
                // on screen.
                if(!recyclerView.canScrollVertically(1))
                {
                    // Paging starts only when iPageNo is 2 or more. A value of 0 means the last
                    // page has arrived, and 1 means the first page is still being handled.
                    // bLoading stays true until a loader clears it one second after finishing (a
                    // failed fetch at once), so repeated scroll-state callbacks cannot start
                    // duplicate requests.
                    if( !bLoading && iPageNo>1 )
                    {
                        new NoticesFetcher(true).execute();
                        // Set right after execute. Both this line and the line that clears the
                        // flag run on the main thread, so the check above and this write cannot
                        // interleave.
                        bLoading = true;
                    }
                }
            }
        });

        return vRoot;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The snackbar may have an indefinite duration, so it is dismissed here so it does not
        // stay on screen after the fragment pauses.
        if(objSnackbar!=null)
            objSnackbar.dismiss();

        // Clearing the flag makes the next visible hint reload from the cache or the network.
        hasLoaded = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if(isVisibleToUser)
        {
            if(!hasLoaded)
            {
                hasLoaded = true;

                // Same cache choice as onCreateView: a cache older than CACHE_TIME is shown and
                // then fetched again, a newer one is only shown, and a missing one is fetched.
                long lModified = Common.getModifiedTime(cActivity, "notices.json");
                if(lModified>0)
                {
                    boolean bGetNew = (System.currentTimeMillis() > (lModified+App.CACHE_TIME)) ? true : false;
                    new NoticesLoader(bGetNew).execute();
                }
                else
                {
                    new NoticesFetcher(false).execute();
                }
            }
        }
    }

    public class NoticesFetcher extends AsyncTask<Void,Void,String> {

        /**
         * Each task builds its own progress box. It is shown only for a first-page fetch made
         * without a swipe and without the snackbar.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);

        /**
         * Chooses the indicator. True uses the shared snackbar, and false uses this task's
         * progress box, which onPostExecute dismisses.
         */
        public boolean showSnackbar;

        public NoticesFetcher(boolean snackbar) {
            showSnackbar = snackbar;

            // The shared snackbar may still carry the red error colour, text and short duration from
            // an earlier failure, so each task resets it to the normal text, duration and colours.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView txt = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            txt.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The request carries the account id and the current iPageNo, which is read when the
            // background work runs.
            ContentValues params = new ContentValues();
            params.put("AccountId", App.sAccountId);
            params.put("PageNo", iPageNo);
            // The raw response text goes to onPostExecute. A response that is not JSON, or that
            // lacks Status, lands in the catch block there.
            String _sResponse = API.POST("notices.php",params);

            return _sResponse;
        }

        @Override
        protected void onPostExecute(String _sResponse) {
            try
            {
                JSONObject _objResult = new JSONObject(_sResponse);
                if(_objResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    // The first page replaces the cache, and NoticesLoader(false) then shows it
                    // from the file. The list and the cache hold the same data, and no further
                    // fetch follows.
                    if(iPageNo==1) {
                        Common.writeFile(cActivity, "notices.json", _objResult.getJSONArray("Notices").toString());
                        new HomeNotices.NoticesLoader(false).execute();
                    } else {
                        // Later pages are not cached; they are appended to the list already shown.
                        new NextPageLoader(_objResult.getJSONArray("Notices")).execute();
                    }
                }
                else
                {
                    // ERROR PROCESSING REQUEST
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // A long duration lets the error hide by itself. The catch branch below sets
                    // no duration, so there the snackbar keeps the indefinite duration set in the
                    // constructor.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    srLayout.setRefreshing(false);
                    bSwipeRefresh = false;
                    // bLoading is cleared at once and iPageNo is left unchanged, so the next
                    // scroll to the end asks for the same page again.
                    bLoading = false;
                }
            }
            catch(Exception ex)
            {
                // ERROR READING RESPONSE
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
                bLoading = false;
            }

            // Only the progress box is closed here. On success the snackbar stays until
            // NoticesLoader dismisses it; NextPageLoader never dismisses it.
            if(!showSnackbar)
            {
                if(progressBox!=null && progressBox.isShowing())
                {
                    progressBox.dismiss();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Indicators appear only for a first page outside a swipe. Requests for page 2 or
            // later show nothing at this point.
            if(!bSwipeRefresh && iPageNo==1) {
                if(showSnackbar) {
                    objSnackbar.show();
                } else {
                    progressBox.show();
                }
            }
        }
    }

    public class NoticesLoader extends AsyncTask<Void,Void,String> {

        /**
         * True when the cache was older than CACHE_TIME: the cached list is shown first, and a
         * fetch of page 1 follows.
         */
        public boolean refreshAfter;

        public NoticesLoader(boolean refresh) {
            refreshAfter = refresh;

            // Resets the shared snackbar to the normal text, duration and colours, in case an
            // earlier failure left it red.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView txt = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            txt.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Reads the cached JSON on the background thread; onPostExecute parses it on the main
            // thread.
            return Common.readFile(cActivity, "notices.json");
        }

        @Override
        protected void onPostExecute(String _sResponse) {
            try
            {
                // Null or empty text skips the rebuild and leaves the current rows in place; the
                // empty check further down still adds a placeholder if no rows remain.
                if(_sResponse!=null && _sResponse.equalsIgnoreCase("")==false)
                {
                    // Clearing first makes a reload replace the rows rather than add to them.
                    // After this, exists below can only match an id repeated within the same
                    // array.
                    objAdapter.removeAll();

                    JSONArray _objNotices = new JSONArray(_sResponse);
                    for(int i=0; i<_objNotices.length(); i++)
                    {
                        int iId = _objNotices.getJSONObject(i).getInt("Id");
                        String sTitle = _objNotices.getJSONObject(i).getString("Title");
                        String sDate = _objNotices.getJSONObject(i).getString("Date");
                        String sNotice = _objNotices.getJSONObject(i).getString("Notice");
                        // Attachments are kept as JSON text on the Notice and parsed again each
                        // time a row is bound.
                        String sAttachments = _objNotices.getJSONObject(i).getJSONArray("Attachments").toString();

                        Notice _objNotice = new Notice(iId, sTitle, sNotice, sDate, sAttachments);
                        if(!objAdapter.exists(_objNotice))
                        {
                            // An empty-state row with iNotice 0 is removed when it is the only
                            // row, so it never sits beside real notices.
                            if( objAdapter.getItemCount()==1 &&
                                alNotices.get(0).iNotice==0 )
                            {
                                objAdapter.remove(0);
                            }

                            // The add method inserts at index 0; the final order comes from the
                            // sort below.
                            objAdapter.add(_objNotice);
                        }
                        else
                        {
                            objAdapter.update(_objNotice);
                        }
                    }

                    // A full page is 25 notices, so a positive multiple of 25 is taken to mean
                    // more may follow. In that case a load-more row (id 9999999) is appended and
                    // the next page is 2, as the cache holds the first. For example, 25 cached
                    // notices set page 2, while 30 or 0 notices set page 0, which the scroll
                    // listener treats as nothing more to load.
                    if(_objNotices.length()>0 && (_objNotices.length()%App.PAGE_SIZE)==0)
                    {
                        alNotices.add(new Notice(App.LOAD_MORE_INDEX));
                        iPageNo = 2;
                    }
                    else
                    {
                        iPageNo = 0;
                    }

                    // The sort runs after the load-more row is added, so that row's position
                    // follows Notice's ordering like every other row.
                    Collections.sort(alNotices);
                    objAdapter.notifyDataSetChanged();

                    rvNotices.scrollToPosition(objAdapter.getItemCount()-1);
                }

                // When refreshAfter is true, the snackbar stays up and the NoticesFetcher(true)
                // below reuses it, so "Refreshing ..." shows until the fetched page has been
                // loaded.
                if(!refreshAfter)
                    objSnackbar.dismiss();
            }
            catch(Exception ex)
            {
                // ERROR READING STORED RESPONSE
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Leaves at least one row, so an empty or unreadable cache still shows the empty-state
            // layout.
            if(objAdapter.getItemCount()==0)
            {
                objAdapter.add(new Notice());
            }

            if(bSwipeRefresh)
            {
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            // Runs only when the cache was older than a minute; this fetch uses the snackbar
            // instead of the progress box, and asks for the first page again.
            if(refreshAfter)
            {
                iPageNo = 1;
                new NoticesFetcher(true).execute();
            }

            // The Handler is created on the main thread, so bLoading is cleared there after 1000
            // ms. Until then the scroll listener cannot start another page request.
            Handler delay = new Handler();
            delay.postDelayed(new Runnable() {
                public void run() {
                    bLoading = false;
                }
            },1000);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(!bSwipeRefresh)
                objSnackbar.show();
        }
    }

    public class NextPageLoader extends AsyncTask<Void, Void, String>
    {
        /**
         * The page's notices array, already read from the response by NoticesFetcher.
         */
        public JSONArray notices;

        public NextPageLoader(JSONArray data)
        {
            notices = data;

            // Resets only the colours; the text and duration of the shared snackbar are left as
            // they are.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            TextView txt = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
            txt.setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // No background work is needed; the data came with the constructor, and all processing
            // happens in onPostExecute.
            String result = "";
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try
            {
                // The load-more row is removed first, so at most one exists; it is added again
                // below if this page was full.
                objAdapter.removeNotice(App.LOAD_MORE_INDEX);

                for(int i=0; i<notices.length(); i++)
                {
                    int iId = notices.getJSONObject(i).getInt("Id");
                    String sTitle = notices.getJSONObject(i).getString("Title");
                    String sDate = notices.getJSONObject(i).getString("Date");
                    String sNotice = notices.getJSONObject(i).getString("Notice");
                    String sAttachments = notices.getJSONObject(i).getJSONArray("Attachments").toString();

                    Notice _objNotice = new Notice(iId, sTitle, sNotice, sDate, sAttachments);
                    // Notices already present, by id, are updated in place rather than added
                    // twice.
                    if(!objAdapter.exists(_objNotice))
                        objAdapter.add(_objNotice);
                    else
                        objAdapter.update(_objNotice);
                }

                // For example, a page 2 response with 25 notices adds the row again and sets
                // iPageNo to 3, while one with 12 notices sets it to 0 and paging stops.
                if(notices.length()>0 && (notices.length()%App.PAGE_SIZE)==0)
                {
                    alNotices.add(new Notice(App.LOAD_MORE_INDEX));
                    iPageNo += 1;
                }
                else
                {
                    iPageNo = 0;
                }

                Collections.sort(alNotices);
                objAdapter.notifyDataSetChanged();
            }
            catch(Exception ex)
            {
                // ERROR READING RESPONSE
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Keeps at least one row, so the empty-state layout shows when nothing was loaded.
            if(objAdapter.getItemCount()==0)
            {
                objAdapter.add(new Notice());
            }

            Handler delay = new Handler();
            delay.postDelayed(new Runnable() {
            public void run() {
                bLoading = false;
            }
            },1000);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * items is the same list object as alNotices, so changes through either are seen by both.
     */
    public class NoticesAdapter extends RecyclerView.Adapter<NoticesAdapter.ViewHolder>
    {
        /**
         * One holder type serves all three layouts. A field is null when the inflated layout has
         * no view with that id.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvTitle, tvDate, tvNotice;
            public LinearLayout llAttachments;

            public ViewHolder(View v)
            {
                super(v);

                tvTitle = (TextView) v.findViewById(R.id.tvTitle);
                tvDate = (TextView) v.findViewById(R.id.tvDate);
                tvNotice = (TextView) v.findViewById(R.id.tvNotice);
                llAttachments = (LinearLayout) v.findViewById(R.id.llAttachments);
            }
        }

        public Context context;
        /**
         * A raw List that holds Notice objects; every read casts to Notice.
         */
        public List items;

        public NoticesAdapter(Context context, List<Notice> items)
        {
            this.items = items;
            this.context = context;
        }

        @Override
        public NoticesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = null;

            LayoutInflater vFlater = LayoutInflater.from(parent.getContext());
            // View type 1 gets the load-more layout. Types 0 and 2 first get the notice item
            // layout, and type 2 replaces it below.
            if(viewType==1)
            {
                v = vFlater.inflate(R.layout.global_load_more, parent, false);
            }
            else
            {
                v = vFlater.inflate(R.layout.home_notices_item, parent, false);
            }

            // The empty placeholder (iNotice 0) has its own view type and the empty-state layout.
            if(viewType==2)
            {
                v = vFlater.inflate(R.layout.home_notices_empty, parent, false);
            }

            NoticesAdapter.ViewHolder vHolder = new NoticesAdapter.ViewHolder(v);

            return vHolder;
        }

        @Override
        public void onBindViewHolder(NoticesAdapter.ViewHolder vHolder, int position)
        {
            Notice notice = (Notice) items.get(position);

            int iId = notice.iNotice;
            // Only real notices are filled in. The empty placeholder (id 0) and the load-more row
            // keep their layout as inflated, and the tvTitle null check skips holders whose layout
            // lacks that view.
            if(iId!=0 && vHolder!=null && vHolder.tvTitle!=null && iId!=App.LOAD_MORE_INDEX)
            {
                vHolder.tvTitle.setText(notice.sTitle);
                // The notice body is treated as HTML, so its markup is rendered rather than shown
                // as text.
                vHolder.tvNotice.setText(Html.fromHtml(notice.sNotice));

                vHolder.tvDate.setText(notice.sDate);

                // The bound Notice is stored as the tag so noticeClickListener can pass it to the
                // detail screen.
                vHolder.tvNotice.setTag(notice);
                vHolder.tvNotice.setOnClickListener(noticeClickListener);

                // Any JSON or view error in this block stops adding attachments for this row, and
                // the empty catch ignores it, leaving the text fields already set.
                try
                {
                    LinearLayout llAttachments = vHolder.llAttachments;
                    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Holders are recycled, so attachment views from an earlier notice are cleared
                    // before new ones are added.
                    llAttachments.removeAllViews();

                    JSONArray jAttachments = new JSONArray(notice.sAttachments);
                    JSONArray atFiles = new JSONArray();
                    ArrayList alPictures = new ArrayList();
                    for(int j=0; j<jAttachments.length(); j++)
                    {
                        // Attachments of type "P" become pictures; any other type goes to the file
                        // list.
                        if(jAttachments.getJSONObject(j).getString("Type").equalsIgnoreCase("P"))
                        {
                            alPictures.add(jAttachments.getJSONObject(j).getString("URL"));
                        }
                        else
                        {
                            atFiles.put(jAttachments.getJSONObject(j));
                        }
                    }

                    if(alPictures.size()>0)
                    {
                        ImageView ivPicture1 = null, ivPicture2 = null, ivPicture3 = null;

                        // The layout follows the picture count: single for 1, double for 2, triple
                        // for 3 or more.
                        LinearLayout llPicture = (LinearLayout) li.inflate(R.layout.global_picture_single, null);
                        if(alPictures.size()==2)
                            llPicture = (LinearLayout) li.inflate(R.layout.global_picture_double, null);
                        if(alPictures.size()>=3)
                            llPicture = (LinearLayout) li.inflate(R.layout.global_picture_triple, null);

                        llAttachments.addView(llPicture);

                        if(alPictures.size()==2)
                        {
                            ivPicture1 = (ImageView) llPicture.findViewById(R.id.ivPicture1);
                            ivPicture2 = (ImageView) llPicture.findViewById(R.id.ivPicture2);
                        }
                        else if(alPictures.size()>=3)
                        {
                            ivPicture1 = (ImageView) llPicture.findViewById(R.id.ivPicture1);
                            ivPicture2 = (ImageView) llPicture.findViewById(R.id.ivPicture2);
                            ivPicture3 = (ImageView) llPicture.findViewById(R.id.ivPicture3);
                        }
                        else
                        {
                            ivPicture1 = (ImageView) llPicture.findViewById(R.id.ivPicture);
                        }

                        // Glide's signature is keyed on the URL, so cached images are reused per
                        // URL; the 0.2 thumbnail loads a preview at a fifth of full size first.
                        GlideApp.with(cActivity).load((String) alPictures.get(0))
                                .signature(new ObjectKey((String) alPictures.get(0)))
                                .thumbnail(0.2f)
                                .placeholder(R.mipmap.placeholder)
                                .into(ivPicture1);
                        // The URL is kept in the content description because pictureClickListener
                        // reads it from there.
                        ivPicture1.setContentDescription((String) alPictures.get(0));
                        ivPicture1.setOnClickListener(pictureClickListener);
                        if(alPictures.size()>=2)
                        {
                            GlideApp.with(cActivity).load((String) alPictures.get(1))
                                    .signature(new ObjectKey((String) alPictures.get(1)))
                                    .thumbnail(0.2f)
                                    .placeholder(R.mipmap.placeholder)
                                    .into(ivPicture2);
                            ivPicture2.setContentDescription((String) alPictures.get(1));
                            ivPicture2.setOnClickListener(pictureClickListener);
                        }
                        if(alPictures.size()>=3)
                        {
                            GlideApp.with(cActivity).load((String) alPictures.get(2))
                                    .signature(new ObjectKey((String) alPictures.get(2)))
                                    .thumbnail(0.2f)
                                    .placeholder(R.mipmap.placeholder)
                                    .into(ivPicture3);
                            ivPicture3.setContentDescription((String) alPictures.get(2));
                            ivPicture3.setOnClickListener(pictureClickListener);

                            // For example, 5 pictures show three images and a "+2" label, and
                            // tapping the label opens the notice detail.
                            if(alPictures.size()>3)
                            {
                                TextView tvAdditional = (TextView) llPicture.findViewById(R.id.tvAdditional);
                                tvAdditional.setVisibility(View.VISIBLE);
                                tvAdditional.setText("+"+(alPictures.size()-3));
                                tvAdditional.setTag(notice);
                                tvAdditional.setOnClickListener(noticeClickListener);
                            }
                        }
                    }

                    for(int k=0; k<atFiles.length(); k++)
                    {
                        // Lower-casing the URL makes the extension checks below match any letter
                        // case.
                        String sURL = atFiles.getJSONObject(k).getString("URL").toLowerCase();
                        LinearLayout llFile = (LinearLayout) li.inflate(R.layout.global_file_attachment, null);
                        llAttachments.addView(llFile);

                        // Type "V" gets the video icon, or the YouTube icon when the URL contains
                        // a YouTube host.
                        if(atFiles.getJSONObject(k).getString("Type").equalsIgnoreCase("V"))
                        {
                            ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);

                            if(sURL.contains("youtube.com") || sURL.contains("youtu.be") || sURL.contains(".youtube."))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);
                            }
                        }
                        else
                        {
                            // Other types get an icon by file extension. The link icon goes to
                            // type "L" only when no extension matched; otherwise the layout's
                            // default icon stays.
                            if(sURL.endsWith(".pdf"))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
                            }
                            else if(sURL.endsWith(".zip") || sURL.endsWith(".rar"))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);
                            }
                            else if(sURL.endsWith(".doc") || sURL.endsWith(".docx"))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
                            }
                            else if(sURL.endsWith(".xls") || sURL.endsWith(".xlsx"))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);
                            }
                            else if(sURL.endsWith(".ppt") || sURL.endsWith(".pptx"))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);
                            }
                            else if(sURL.endsWith(".flv") ||
                                    sURL.endsWith(".swf") ||
                                    sURL.endsWith(".mpg") ||
                                    sURL.endsWith(".mp4") ||
                                    sURL.endsWith(".wmv") ||
                                    sURL.endsWith(".3gp") )
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                            }
                            else if(sURL.endsWith(".wav") ||
                                    sURL.endsWith(".mp3"))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);
                            }
                            else if(atFiles.getJSONObject(k).getString("Type").equalsIgnoreCase("L"))
                            {
                                ((ImageView) llFile.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
                            }
                        }

                        ((ImageView) llFile.findViewById(R.id.ivIcon)).setTag(atFiles.getJSONObject(k));
                        ((ImageView) llFile.findViewById(R.id.ivIcon)).setOnClickListener(attachmentClickListener);
                        ((TextView) llFile.findViewById(R.id.tvTitle)).setText(atFiles.getJSONObject(k).getString("Title"));
                        ((TextView) llFile.findViewById(R.id.tvTitle)).setTag(atFiles.getJSONObject(k));
                        ((TextView) llFile.findViewById(R.id.tvTitle)).setOnClickListener(attachmentClickListener);

                        // Show at most three file attachments
                        if(k==2)
                            break;
                    }

                    // For example, 5 file attachments show three rows plus a "+ 2 more Attachment"
                    // row that opens the notice detail.
                    if(atFiles.length()>3)
                    {
                        LinearLayout llMore = (LinearLayout) li.inflate(R.layout.global_file_attachment, null);
                        llAttachments.addView(llMore);

                        ((ImageView) llMore.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
                        ((TextView) llMore.findViewById(R.id.tvTitle)).setText("+ " + (atFiles.length() - 3) + " more Attachment");
                        ((TextView) llMore.findViewById(R.id.tvTitle)).setTag(notice);
                        ((TextView) llMore.findViewById(R.id.tvTitle)).setOnClickListener(noticeClickListener);
                    }
                }
                catch(Exception ex) { ; }
            }
        }

        public int getItemViewType(int position) {
            // The row's id chooses the layout used by onCreateViewHolder.
            Notice notice = (Notice) items.get(position);
            // View type 1 marks the load-more row, 2 the empty placeholder, and 0 a normal notice.
            return (notice.iNotice==App.LOAD_MORE_INDEX) ? 1 : (notice.iNotice==0) ? 2 : 0;
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so it changes whenever rows are inserted before it.
            return position;
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        public void add(int position, Notice item) {
            // Inserts at the given index and notifies only that one position.
            items.add(position, item);
            notifyItemInserted(position);
        }

        public void add(Notice item) {
            // New notices go to index 0, which is drawn at the bottom in this reversed layout
            // until a sort reorders the list.
            items.add(0, item);
            notifyItemInserted(0);
        }

        public void update(Notice item) {
            // If no row has the same id, nothing changes, but position 0 is still notified as
            // changed.
            int iPosition = 0;
            for(int i=0; i<items.size(); i++)
            {
                if(((Notice) items.get(i)).iNotice==item.iNotice)
                {
                    iPosition = i;

                    ((Notice) items.get(i)).sTitle = item.sTitle;
                    ((Notice) items.get(i)).sDate = item.sDate;
                    ((Notice) items.get(i)).sNotice = item.sNotice;
                    ((Notice) items.get(i)).sAttachments = item.sAttachments;
                    break;
                }
            }

            notifyItemChanged(iPosition);
        }

        /**
         * A linear scan comparing iNotice only; the other fields are not compared.
         */
        public boolean exists(Notice item) {
            boolean bExists = false;
            for(int i=0; i<items.size(); i++)
            {
                if(((Notice) items.get(i)).iNotice==item.iNotice)
                {
                    bExists = true;
                    break;
                }
            }

            return bExists;
        }

        public void remove(Notice item) {
            // indexOf relies on Notice's equality, not on matching iNotice as the other methods
            // do.
            int position = items.indexOf(item);
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Removes by id, and does nothing when no row has that id.
         */
        public void removeNotice(int iNotice) {
            // REMOVE FIRST ITEM WITH THIS ID
            int iDel = -1;
            for(int i=0; i<items.size(); i++)
            {
                if(((Notice) items.get(i)).iNotice==iNotice)
                {
                    iDel = i;
                    break;
                }
            }

            if(iDel>=0)
            {
                items.remove(iDel);
                notifyItemRemoved(iDel);
            }
        }

        public void removeAll()
        {
            // Removing from the end keeps every lower index valid, and each removal is notified on
            // its own.
            for(int i= items.size(); i>0; i--)
            {
                remove(i-1);
            }
        }

        /**
         * Opens PictureViewer with the URL stored in the tapped image's content description.
         */
        public View.OnClickListener pictureClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent vIntent = new Intent(getActivity(), PictureViewer.class);
                vIntent.putExtra("Picture", v.getContentDescription().toString());

                startActivity(vIntent);
            }
        };

        /**
         * The tapped view's tag holds the attachment JSON. Type "V" opens VideoPlayer, "L" opens
         * the URL in another app, and any other type is opened from downloads or queued for
         * download.
         */
        public View.OnClickListener attachmentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    JSONObject objAttachment = (JSONObject) v.getTag();

                    String sURL = objAttachment.getString("URL");
                    String sType = objAttachment.getString("Type");
                    if(sType.equalsIgnoreCase("V"))
                    {
                        Intent vIntent = new Intent(context, VideoPlayer.class);
                        vIntent.putExtra("Video", sURL);

                        startActivity(vIntent);
                    }
                    else if(sType.equalsIgnoreCase("L"))
                    {
                        try
                        {
                            Intent vIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
                            startActivity(vIntent);
                        }
                        catch(Exception ex)
                        {
                            // The toast appears when no activity can handle the link or the URL
                            // cannot be parsed into an intent.
                            Toast.makeText(cActivity, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // The local name comes from the URL. An existing file in the downloads
                        // folder is opened; otherwise the URL is passed to Common.addToDownloads.
                        File file = new File(Common.getDownloadsDir(), Common.getUrlFileName(sURL));
                        if(file.exists()) {
                            Common.openApp(cActivity, file.getAbsolutePath());
                        } else {
                            Common.addToDownloads(context, sURL);
                        }
                    }
                }
                catch(Exception ex) {
                    // Errors reading the tag or the JSON are ignored, so the tap does nothing.
                    ;
                }
            }
        };

        /**
         * Used on tvNotice, tvAdditional and the "more Attachment" title. Each is a TextView whose
         * tag holds the row's Notice.
         */
        public View.OnClickListener noticeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Notice notice = (Notice) ((TextView) v).getTag();

                Intent vIntent = new Intent(getActivity(), HomeNoticesDetail.class);
                // The Notice is passed whole as an extra, so HomeNoticesDetail receives every
                // field, including the attachments JSON.
                vIntent.putExtra("Notice", notice);

                startActivity(vIntent);
            }
        };
    }
}
