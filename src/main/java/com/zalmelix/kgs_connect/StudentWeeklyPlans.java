/*
 * Shows one student's weekly plans as a paged list under a collapsing header that carries the
 * student's name, number, class, photo and status colours. onCreateView checks the age of the
 * per-student cache file. With a cache, CachedPlansLoader renders it and, if it is stale, starts a
 * WeeklyPlansFetcher. With no cache, a WeeklyPlansFetcher posts to the server first; page 1 is
 * written to the cache and rendered through CachedPlansLoader, and later pages go through
 * NextPageLoader. The three tasks share iPageNo, bSwipeRefresh, bLoading, one snackbar and the
 * alWeeklyPlans list that the adapter also holds.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;
import com.zalmelix.kgs_connect.classes.WeeklyPlan;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentWeeklyPlans extends Fragment {
    protected Context cActivity;
    protected View vRoot;
    protected Snackbar objSnackbar;

    /**
     * Read from the "Child" argument in onCreateView; its iStudent names the cache file and is
     * sent to the server, and its other fields fill the header.
     */
    protected Child objChild;
    /**
     * A value of 1 means the next fetch asks for the first page, whose result is cached. After
     * each load it goes up by one when a full page arrived, or drops to 0 when the batch was short
     * or empty. If App.PAGE_SIZE were 10, a 10-row page would move it from 1 to 2, and a 7-row
     * page would set it to 0.
     */
    protected int iPageNo = 1;
    /**
     * True while the swipe spinner is showing, so the tasks skip their own snackbar and progress
     * box.
     */
    protected boolean bSwipeRefresh = false;
    /**
     * Guards the scroll listener against starting a second next-page fetch while one is in flight.
     */
    protected boolean bLoading = false;
    protected SwipeRefreshLayout srLayout;

    protected RecyclerView rvWeeklyPlans;
    /**
     * The adapter holds this same list instance, so the loaders can append the load-more marker
     * and sort it directly before calling notifyDataSetChanged.
     */
    protected ArrayList<WeeklyPlan> alWeeklyPlans;
    protected WeeklyPlanAdapter objAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vRoot = inflater.inflate(R.layout.student_weekly_plans, container, false);

        // getArguments() returns null when no arguments were set, so the fragment must be created
        // with a Serializable Child under the "Child" key.
        objChild = (Child) getArguments().getSerializable("Child");

        // One snackbar is built here and reused by every task, so each task's constructor restyles
        // it before use.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();

        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            // Note: no account details, so restart at App
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
        }

        srLayout = vRoot.findViewById(R.id.srlWeeklyPlans);
        // The swipe spinner cycles through these four colours.
        srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
        srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Note: reset page number, when refreshing data
                iPageNo = 1;

                // Suppresses the snackbar and progress box while the swipe spinner is already
                // visible. CachedPlansLoader, or a failed fetch, clears it after stopping the
                // spinner.
                bSwipeRefresh = true;

                // Snackbar mode is chosen, but onPreExecute shows nothing because bSwipeRefresh is
                // already true.
                new WeeklyPlansFetcher(true).execute();
            }
        });

        // == == == == == == == == == == == == == == == == == == == == == == == == ==
        // Start: set-up header
        CollapsingToolbarLayout ctLayout = vRoot.findViewById(R.id.ctLayout);
        // A single space is used instead of a title so that nothing shows while the bar is
        // expanded; the offset listener swaps in the student's name once the bar collapses.
        ctLayout.setTitle(" ");

        AppBarLayout abLayout = vRoot.findViewById(R.id.abLayout);

        abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            public boolean titleShown = false;
            public int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }

                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. At 5 pixels up or more the name appears. Back within 4 pixels, the
                // blank title returns, and titleShown makes that reset happen once per transition.
                if (verticalOffset <= -5) {
                    ctLayout.setTitle(objChild.sName);
                    titleShown = true;
                } else if (titleShown) {
                    ctLayout.setTitle(" ");
                    titleShown = false;
                }
            }
        });

        TextView tvStudentName = ctLayout.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);
        TextView tvStudentRegNo = ctLayout.findViewById(R.id.tvStudentRegNo);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        TextView tvClassSection = ctLayout.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        // The picture URL doubles as the Glide cache signature. Any gender value other than "Male"
        // gets the female placeholder while loading.
        GlideApp.with(getActivity())
                .load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture))
                .thumbnail(0.5f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .into(((CircularImageView) ctLayout.findViewById(R.id.civPicture)));

        // Note: set border colors
        if (objChild.sStatus.equalsIgnoreCase("Withdrawn")) {
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));

            // The content scrim is the toolbar fill once collapsed, so each status keeps the same
            // colour on the separator, the photo border and the collapsed bar.
            ctLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase("Graduated")) {
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));

            ctLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)")) {
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));

            ctLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        } else {
            ((LinearLayout) ctLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView) ctLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));

            // Any other status, including a plain active one, uses orange.
            ctLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }
        // Stop: set-up header
        // == == == == == == == == == == == == == == == == == == == == == == == == ==

        rvWeeklyPlans = vRoot.findViewById(R.id.rvWeeklyPlans);
        // The list starts empty; CachedPlansLoader adds the empty placeholder row if nothing is
        // loaded.
        alWeeklyPlans = new ArrayList<>();

        objAdapter = new WeeklyPlanAdapter(cActivity, alWeeklyPlans);

        rvWeeklyPlans.setHasFixedSize(false);
        rvWeeklyPlans.setAdapter(objAdapter);

        LinearLayoutManager llManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        // With reverse layout, position 0 is drawn at the bottom and the last position at the top.
        llManager.setStackFromEnd(true);
        llManager.setReverseLayout(true);
        llManager.scrollToPosition(0);

        rvWeeklyPlans.setLayoutManager(llManager);
        rvWeeklyPlans.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // canScrollVertically(1) is false once the list cannot move further down. iPageNo
                // above 1 means the last load was a full page, so values 0 and 1 both block paging
                // here.
                if (!recyclerView.canScrollVertically(1) && !bLoading && iPageNo > 1) {
                    new WeeklyPlansFetcher(true).execute();
                    // bLoading is cleared one second after CachedPlansLoader or NextPageLoader
                    // finish, so repeated scroll-state events cannot start a second fetch for the
                    // same page, or at once when the fetch fails.
                    bLoading = true;
                }
            }
        });

        // == == == == == == == == == == == == == == == == == == == == == == == == ==
        // Start: get list of weekly plans
        long lModifiedTime = Common.getModifiedTime(cActivity, "weekly-plans-" + objChild.iStudent + ".json");

        // A fresh cache is shown without any network call; only a stale one triggers a refetch.
        boolean bRefresh = false;

        if (lModifiedTime > 0) {
            // Note: has value, so read file
            if (System.currentTimeMillis() > (lModifiedTime + App.CACHE_TIME)) {
                // Note: more than a minute ago
                bRefresh = true;
            }

            // A stale cache is still shown at once, and refreshAfterLoad makes the loader fetch
            // page 1 afterwards.
            new CachedPlansLoader(bRefresh).execute();
        } else {
            // Note: show progressbox
            new WeeklyPlansFetcher(false).execute();
        }
        // Stop: get list of weekly plans
        // == == == == == == == == == == == == == == == == == == == == == == == == ==

        return vRoot;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The snackbar is often shown with an indefinite duration, so it is dismissed here to keep
        // it from staying up after the fragment leaves the screen.
        if (objSnackbar != null) {
            objSnackbar.dismiss();
        }
    }

    // == == == == == == == == == == == == == == == == == == == == == == == == == ==
    // Start: Adapter class
    // == == == == == == == == == == == == == == == == == == == == == == == == == ==
    public class WeeklyPlanAdapter extends RecyclerView.Adapter<WeeklyPlanAdapter.ViewHolder> {
        public Context context;
        /**
         * A raw List, so every read casts to WeeklyPlan.
         */
        public List items;

        public WeeklyPlanAdapter(Context context, List<WeeklyPlan> items) {
            this.items = items;
            this.context = context;
        }

        @NonNull
        @Override
        public WeeklyPlanAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // View type 1 gets the load-more layout and type 0 the plan-item layout. Type 2 first
            // gets the item layout, which the check below then replaces.
            View v = inflater.inflate((viewType == 1 ? R.layout.global_load_more : R.layout.student_weekly_plans_item), parent, false);

            // Note: view type 2 is the place-holder, when there are no weekly plans (empty)
            if (viewType == 2) {
                // Note: use different layout
                v = inflater.inflate(R.layout.student_weekly_plans_empty, parent, false);
            }

            return new WeeklyPlanAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull WeeklyPlanAdapter.ViewHolder holder, int position) {
            WeeklyPlan objWeeklyPlan = (WeeklyPlan) items.get(position);

            // Only real plans are bound; the placeholder (id 0) and the load-more marker keep
            // their static layouts.
            if (objWeeklyPlan.iWeeklyPlan != 0 && objWeeklyPlan.iWeeklyPlan != App.LOAD_MORE_INDEX) {
                holder.tvWeekNo.setText(objWeeklyPlan.sWeekNo);
                holder.tvDate.setText(objWeeklyPlan.sDate);
                holder.tvComments.setText(objWeeklyPlan.sComments);

                // sComments must be non-null here; an empty value hides the whole comments block.
                if (objWeeklyPlan.sComments.equalsIgnoreCase("")) {
                    holder.llComments.setVisibility(View.GONE);
                } else {
                    holder.llComments.setVisibility(View.VISIBLE);
                }

                // Both listeners are single fields shared by all rows, so the plan is attached as
                // the view's tag and read back on click.
                holder.ivDownload.setOnClickListener(downloadListener);
                holder.ivDownload.setTag(objWeeklyPlan);
                holder.ivArrow.setOnClickListener(detailsListener);
                holder.ivArrow.setTag(objWeeklyPlan);
            }
        }

        @Override
        public int getItemViewType(int position) {
            WeeklyPlan objWeeklyPlan = (WeeklyPlan) items.get(position);

            // View type 1 selects the load-more layout, 2 the empty place-holder (id 0), and every
            // other id uses the plan-item layout.
            return (objWeeklyPlan.iWeeklyPlan == App.LOAD_MORE_INDEX ? 1 : (objWeeklyPlan.iWeeklyPlan == 0 ? 2 : 0));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public void add(WeeklyPlan objWeeklyPlan) {
            // Inserting at index 0 places the row at the bottom under the reverse layout; the
            // loaders sort the list afterwards anyway.
            items.add(0, objWeeklyPlan);
            notifyItemInserted(0);
        }

        public void add(int position, WeeklyPlan objWeeklyPlan) {
            items.add(position, objWeeklyPlan);
            notifyItemInserted(position);
        }

        public void remove(WeeklyPlan objWeeklyPlan) {
            int iPosition = items.indexOf(objWeeklyPlan);

            items.remove(iPosition);
            notifyItemRemoved(iPosition);
        }

        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        public void removeAll() {
            // Removes from the last index down to 0 so every index stays valid, sending one
            // removal notice per row.
            for (int position = getItemCount(); position > 0; position--) {
                remove(position - 1);
            }
        }

        /**
         * Matches by id and copies the new fields onto the object already in the list, so its
         * identity and position are kept. The loaders call this only after exists() returned true,
         * so a match is present.
         */
        public void update(WeeklyPlan objWeeklyPlan) {
            int iPosition = 0;

            for (int i = 0; i < items.size(); i++) {
                if (((WeeklyPlan) items.get(i)).iWeeklyPlan == objWeeklyPlan.iWeeklyPlan) {
                    // Note: object already in List, so update values
                    ((WeeklyPlan) items.get(i)).sWeekNo = objWeeklyPlan.sWeekNo;
                    ((WeeklyPlan) items.get(i)).sDate = objWeeklyPlan.sDate;
                    ((WeeklyPlan) items.get(i)).sComments = objWeeklyPlan.sComments;
                    ((WeeklyPlan) items.get(i)).sDetails = objWeeklyPlan.sDetails;
                    ((WeeklyPlan) items.get(i)).sDownloadUrl = objWeeklyPlan.sDownloadUrl;

                    iPosition = i;

                    break;
                }
            }

            notifyItemChanged(iPosition);
        }

        /**
         * Compares only iWeeklyPlan ids, not whole objects, so an edited plan with the same id
         * counts as present.
         */
        public boolean exists(WeeklyPlan objWeeklyPlan) {
            boolean bExists = false;

            for (int i = 0; i < items.size(); i++) {
                if (((WeeklyPlan) items.get(i)).iWeeklyPlan == objWeeklyPlan.iWeeklyPlan) {
                    // Note: weekly plan already in list
                    bExists = true;

                    break;
                }
            }

            return bExists;
        }

        /**
         * Removes the first row with this id and does nothing when there is none; NextPageLoader
         * uses it to drop the load-more marker.
         */
        public void removeWeeklyPlan(int iWeeklyPlan) {
            int iPosition = -1;

            for (int i = 0; i < items.size(); i++) {
                if (((WeeklyPlan) items.get(i)).iWeeklyPlan == iWeeklyPlan) {
                    iPosition = i;

                    break;
                }
            }

            if (iPosition >= 0) {
                items.remove(iPosition);
                notifyItemRemoved(iPosition);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView tvWeekNo, tvDate, tvComments;
            public LinearLayout llComments;
            public ImageView ivDownload, ivArrow;

            public ViewHolder(View view) {
                super(view);

                tvWeekNo = view.findViewById(R.id.tvWeekNo);
                tvDate = view.findViewById(R.id.tvDate);
                tvComments = view.findViewById(R.id.tvComments);
                llComments = view.findViewById(R.id.llComments);

                ivDownload = view.findViewById(R.id.ivDownload);
                ivArrow = view.findViewById(R.id.ivArrow);
            }
        }

        // == == == == == == == == == == == == == == == == == == == == == == == == ==
        // Start: listeners
        // == == == == == == == == == == == == == == == == == == == == == == == == ==
        public View.OnClickListener downloadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeeklyPlan objWeeklyPlan = (WeeklyPlan) v.getTag();

                try {
                    // The local file name comes from the week number; for example, "Week 5"
                    // becomes "Week 5.pdf" in the downloads folder. sDownloadUrl is a path
                    // appended to App.sServer.
                    String sFilename = objWeeklyPlan.sWeekNo + ".pdf";
                    String sUrl = App.sServer + objWeeklyPlan.sDownloadUrl;

                    // Note: check if file already exists
                    File objFile = new File(Common.getDownloadsDir(), sFilename);
                    // A file already downloaded under that name is opened instead of being fetched
                    // again.
                    if (objFile.exists()) {
                        // Note: open file
                        Common.openApp(cActivity, objFile.getAbsolutePath());
                    } else {
                        // Note: file does not exist, so save/download
                        Common.addToDownloads(cActivity.getApplicationContext(), sUrl, sFilename);
                    }
                } catch (Exception e) {
                }
            }
        };

        public View.OnClickListener detailsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WeeklyPlan objWeeklyPlan = (WeeklyPlan) v.getTag();

                // The whole tapped plan, including its Details JSON text, travels to the detail
                // screen as the "WeeklyPlan" extra.
                Intent intent = new Intent(getActivity(), StudentWeeklyPlansDetail.class);
                intent.putExtra("WeeklyPlan", objWeeklyPlan);

                startActivity(intent);
            }
        };
        // == == == == == == == == == == == == == == == == == == == == == == == == ==
        // Stop: listeners
        // == == == == == == == == == == == == == == == == == == == == == == == == ==
    }
    // == == == == == == == == == == == == == == == == == == == == == == == == == ==
    // Stop: Adapter class
    // == == == == == == == == == == == == == == == == == == == == == == == == == ==

    // == == == == == == == == == == == == == == == == == == == == == == == == == ==
    // Start: Asynctask Classes
    // == == == == == == == == == == == == == == == == == == == == == == == == == ==
    public class CachedPlansLoader extends AsyncTask {
        /**
         * When true, the loader keeps the snackbar up after rendering the cache and then fetches
         * page 1 from the server.
         */
        public boolean refreshAfterLoad = false;

        public CachedPlansLoader(boolean refreshAfterLoad) {
            this.refreshAfterLoad = refreshAfterLoad;

            // Error paths turn the shared snackbar red and change its text and duration, so every
            // task constructor resets them before it can be shown again.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            // Resets the colours to the normal dark background and white text, undoing a red error
            // style.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // During a swipe refresh the spinner already shows progress, so the snackbar is
            // skipped.
            if (!bSwipeRefresh) {
                objSnackbar.show();
            }
        }

        //request data
        @Override
        public String doInBackground(Object[] params) {
            // Note: if we get here, then it means there is saved data, so read and use it
            return Common.readFile(cActivity, "weekly-plans-" + objChild.iStudent + ".json");
        }

        //update ui
        @Override
        public void onPostExecute(Object result) {
            // This is the cached JSON array text, or null or empty when the file could not be
            // read.
            String sCachedPlans = (String) result;

            try {
                // Null or empty content skips parsing and leaves the list as it was.
                if (sCachedPlans != null && !sCachedPlans.equalsIgnoreCase("")) {
                    // Clearing first, which also removes the placeholder and the load-more marker,
                    // makes the cached page replace whatever was shown; exists() then only catches
                    // ids repeated within the file.
                    objAdapter.removeAll();

                    JSONArray jaWeeklyPlans = new JSONArray(sCachedPlans);

                    for (int i = 0; i < jaWeeklyPlans.length(); i++) {
                        int iId = jaWeeklyPlans.getJSONObject(i).getInt("Id");
                        String sWeekNo = jaWeeklyPlans.getJSONObject(i).getString("WeekNo");
                        String sDate = jaWeeklyPlans.getJSONObject(i).getString("Date");
                        String sComments = jaWeeklyPlans.getJSONObject(i).getString("Comments");
                        String sDetails = jaWeeklyPlans.getJSONObject(i).getJSONArray("Details").toString();
                        String sDownloadUrl = jaWeeklyPlans.getJSONObject(i).getString("DownloadUrl");

                        final WeeklyPlan objWeeklyPlan = new WeeklyPlan(iId, sWeekNo, sDate, sComments, sDetails, sDownloadUrl);

                        if (!objAdapter.exists(objWeeklyPlan)) {
                            // A single row with id 0 is the empty placeholder, so it is dropped
                            // before the first real plan goes in.
                            if (objAdapter.getItemCount() == 1 && alWeeklyPlans.get(0).iWeeklyPlan == 0) {
                                objAdapter.remove(0);   // Note: remove place-holder
                            }

                            objAdapter.add(objWeeklyPlan);
                        } else {
                            objAdapter.update(objWeeklyPlan);
                        }
                    }

                    // A full page, or any exact multiple of App.PAGE_SIZE, suggests more may
                    // follow, so a load-more marker is added and the page number advances. A short
                    // or empty array ends paging.
                    if (jaWeeklyPlans.length() > 0 && jaWeeklyPlans.length() % App.PAGE_SIZE == 0) {
                        alWeeklyPlans.add(new WeeklyPlan(App.LOAD_MORE_INDEX));
                        iPageNo++;
                    } else {
                        iPageNo = 0;
                    }

                    // Note: sort arraylist
                    Collections.sort(alWeeklyPlans);
                    objAdapter.notifyDataSetChanged();

                    // The last position sits at the top under the reverse layout, so the view
                    // opens there.
                    rvWeeklyPlans.scrollToPosition(objAdapter.getItemCount() - 1);
                }

                // When a refresh follows, the snackbar stays up so the fetch can reuse it without
                // a flicker.
                if (!refreshAfterLoad) objSnackbar.dismiss();
            } catch (Exception e) {
                // The error keeps the indefinite duration set in the constructor, so it stays up
                // until dismissed or onPause runs.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Note: if list is still empty, then show some message
            if (objAdapter.getItemCount() == 0) {
                // An empty list gets the no-argument WeeklyPlan as its place-holder row, so the
                // screen shows the empty layout instead of nothing.
                objAdapter.add(new WeeklyPlan());
            }

            if (bSwipeRefresh) {
                // The spinner is stopped here, at the end of a swipe refresh, so that it covers
                // both the fetch and the redraw.
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
            }

            if (refreshAfterLoad) {
                // Note: the paging above moved the page number, so ask for page 1 again
                iPageNo = 1;
                // Because iPageNo is 1, this fetch writes the cache again and comes back through
                // CachedPlansLoader(false), which ends the cycle.
                new WeeklyPlansFetcher(true).execute();
            }

            // The one-second delay lets the scroll events caused by the redraw pass before the
            // scroll listener may fetch again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bLoading = false;
                }
            }, 1000);
        }
    }


    public class WeeklyPlansFetcher extends AsyncTask {
        /**
         * The progress box is built for every fetcher but shown only when useSnackbar is false.
         */
        public ProgressBox progressBox = ProgressBox.setup(cActivity);
        public boolean useSnackbar = false;

        public WeeklyPlansFetcher(boolean useSnackbar) {
            this.useSnackbar = useSnackbar;

            // Same reset as in CachedPlansLoader, since the snackbar is shared by all three task
            // types.
            objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Note: if it's not a swipe refresh, then show progress icon
            // ... if it's a "load more", then show progress footer (show, only, if page number is 1)
            if (!bSwipeRefresh && iPageNo == 1) {
                if (useSnackbar) {
                    objSnackbar.show();
                } else {
                    progressBox.show();
                }
            }
        }

        //request data
        @Override
        public String doInBackground(Object[] params) {
            ContentValues values = new ContentValues();

            values.put("AccountId", App.sAccountId);
            values.put("Student", objChild.iStudent);
            // The server pages by this number; it is read on the background thread, so it must not
            // change while the request runs.
            values.put("PageNo", iPageNo);

            // Returns the raw response text, which onPostExecute parses as a JSON object with
            // "Status" and "WeeklyPlans".
            return API.POST("weekly-plans.php", values);
        }

        //update ui
        @Override
        public void onPostExecute(Object result) {
            String sResponse = (String) result;

            try {
                // A null or non-JSON response throws here and is handled by the catch block below.
                JSONObject joResult = new JSONObject(sResponse);

                String sStatus = joResult.getString("Status");

                if (sStatus.equalsIgnoreCase("OK")) {
                    // Page 1 is always rendered from the cache file it has just written, so the
                    // list and the cache stay the same. Later pages are applied directly and never
                    // cached.
                    if (iPageNo == 1) {
                        // Note: save result for caching
                        Common.writeFile(cActivity, "weekly-plans-" + objChild.iStudent + ".json", joResult.getJSONArray("WeeklyPlans").toString());

                        new CachedPlansLoader(false).execute();
                    } else {
                        // Note: load "next page" or "updates"
                        new NextPageLoader(joResult.getJSONArray("WeeklyPlans")).execute();
                    }
                } else {
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    // A server-reported error shows for a long but limited time, while a parse
                    // failure below keeps the indefinite duration.
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                    srLayout.setRefreshing(false);
                    bSwipeRefresh = false;
                    // All three flags are cleared at once so the user can swipe or scroll again to
                    // retry.
                    bLoading = false;
                }
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
                srLayout.setRefreshing(false);
                bSwipeRefresh = false;
                bLoading = false;
            }

            // In snackbar mode the follow-up loader dismisses the snackbar, so only the progress
            // box is closed here.
            if (!useSnackbar && progressBox != null && progressBox.isShowing()) {
                progressBox.dismiss();
            }
        }
    }

    public class NextPageLoader extends AsyncTask {
        public JSONArray jaWeeklyPlans;

        public NextPageLoader(JSONArray jaWeeklyPlans) {
            this.jaWeeklyPlans = jaWeeklyPlans;

            // Only the colours are reset here; the text and duration stay as they were last set.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView) objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        //request data
        @Override
        public String doInBackground(Object[] params) {
            // No background work is needed because the JSON has already been parsed. The task only
            // moves the list update into onPostExecute.
            return "";
        }

        //update ui
        @Override
        public void onPostExecute(Object result) {
            try {
                // Note: remove "load-more" object from list, if exists
                objAdapter.removeWeeklyPlan(App.LOAD_MORE_INDEX);

                for (int i = 0; i < jaWeeklyPlans.length(); i++) {
                    int iId = jaWeeklyPlans.getJSONObject(i).getInt("Id");
                    String sWeekNo = jaWeeklyPlans.getJSONObject(i).getString("WeekNo");
                    String sDate = jaWeeklyPlans.getJSONObject(i).getString("Date");
                    String sComments = jaWeeklyPlans.getJSONObject(i).getString("Comments");
                    String sDetails = jaWeeklyPlans.getJSONObject(i).getJSONArray("Details").toString();
                    String sDownloadUrl = jaWeeklyPlans.getJSONObject(i).getString("DownloadUrl");

                    final WeeklyPlan objWeeklyPlan = new WeeklyPlan(iId, sWeekNo, sDate, sComments, sDetails, sDownloadUrl);

                    if (!objAdapter.exists(objWeeklyPlan)) {
                        // New plans are added and known ids updated in place, without clearing, so
                        // earlier pages stay in the list.
                        objAdapter.add(objWeeklyPlan);
                    } else {
                        objAdapter.update(objWeeklyPlan);
                    }
                }

                // Same paging rule as in CachedPlansLoader: a batch that is a multiple of
                // App.PAGE_SIZE adds a marker and advances the page, and anything else sets it to
                // 0.
                if (jaWeeklyPlans.length() > 0 && jaWeeklyPlans.length() % App.PAGE_SIZE == 0) {
                    alWeeklyPlans.add(new WeeklyPlan(App.LOAD_MORE_INDEX));
                    iPageNo++;
                } else {
                    iPageNo = 0;
                }

                // Note: sort arraylist
                Collections.sort(alWeeklyPlans);
                objAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.show();
            }

            // Cleared after a short delay for the same reason as in CachedPlansLoader, so
            // layout-driven scroll events cannot refetch at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    bLoading = false;
                }
            }, 1000);
        }
    }
    // == == == == == == == == == == == == == == == == == == == == == == == == == ==
    // Stop: Asynctask Classes
    // == == == == == == == == == == == == == == == == == == == == == == == == == ==
}
