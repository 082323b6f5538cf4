/*
 * Shows one student's header and a list of comments, read from a per-student JSON cache file and
 * refreshed from the server. onCreateView fills the collapsing header from the Child passed in the
 * arguments, then picks a path by the cache file's age: a fresh file is only loaded, a stale one
 * is loaded and then refetched, and with no file the server is asked first. ServerFetchTask never
 * fills the list itself; it writes the reply's Comments array to the cache file and starts
 * CacheLoadTask to read it back, so both paths build the list the same way. All tasks share one
 * snackbar, which each task resets before use.
 */
package com.zalmelix.kgs_connect;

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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentComments extends Fragment
{
    protected View               vRoot;

    protected RecyclerView       rvComments;
    protected CommentsAdapter    objAdapter;
    /**
     * Same list object the adapter holds, so sorting it here reorders the adapter's rows.
     */
    protected ArrayList <Comment> alComments;
    /**
     * Taken once in onCreateView and used by the tasks for file access and the progress box.
     */
    protected Context            cActivity;
    /**
     * One snackbar for the whole fragment; both task types change its text, colour and duration in
     * turn.
     */
    protected Snackbar           objSnackbar;
    protected Child              objChild;

    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
    }

    /**
     * Needs a "Child" Serializable in the arguments; getArguments() returns null when none were
     * set, and the cast line then throws.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

// Setting layout

        vRoot = inflater.inflate (R.layout.student_comments, container, false);

// Setting information

        objChild     = (Child) getArguments ().getSerializable ("Child");
        // Anchored to the container and shown only when a task starts.
        objSnackbar  = Snackbar.make (container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity    = getContext ();

        // A blank account id or username means no session: the App activity starts, this host
        // finishes, and the bare layout returns before any view is filled or task started.
        if (App.sAccountId.equalsIgnoreCase ("") || App.sUsername.equalsIgnoreCase ("")) {

// Re-login

            startActivity (new Intent (getActivity ().getApplicationContext (), App.class));
            getActivity ().finish ();
            return vRoot;
        }

// Setting collapsible toolbar

        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) vRoot.findViewById (R.id.ctLayout);
        collapsingToolbar.setTitle (" ");

        AppBarLayout abLayout = (AppBarLayout) vRoot.findViewById (R.id.abLayout);

        // The name shows once the bar has moved at least 5 pixels up; the blank title comes back
        // only on the first call above that point.
        abLayout.addOnOffsetChangedListener (new AppBarLayout.OnOffsetChangedListener () {

            public boolean collapsed  = false;
            public int     totalScrollRange = -1;

            @Override
            public void onOffsetChanged (AppBarLayout appBarLayout, int verticalOffset)
            {
                if (totalScrollRange == -1) {
                    totalScrollRange = appBarLayout.getTotalScrollRange ();
                }

                // Example: offset -12 shows the name and sets collapsed; a later -3 restores the
                // blank title once, and further offsets above -5 do nothing because collapsed is
                // then false.
                if (verticalOffset <= -5) {
                    collapsingToolbar.setTitle (objChild.sName);
                    collapsed = true;
                } else if (collapsed) {
                    collapsingToolbar.setTitle (" ");
                    collapsed = false;
                }
            }
        });

// Setting student information

        ((TextView) collapsingToolbar.findViewById (R.id.tvStudentName)).setText (objChild.sName);
        ((TextView) collapsingToolbar.findViewById (R.id.tvStudentRegNo)).setText ("# " + objChild.sRegistrationNo);
        ((TextView) collapsingToolbar.findViewById (R.id.tvClassSection)).setText (objChild.sClass + " (" + objChild.sSection + ")");

        // The picture URL is the cache signature, so a changed URL loads afresh; a half-size
        // thumbnail shows first, and any gender other than "Male", compared ignoring case, gets
        // the female placeholder.
        GlideApp.with (getActivity ())
            .load (objChild.sPicture)
            .signature (new ObjectKey (objChild.sPicture))
            .thumbnail (0.5f)
            .placeholder (objChild.sGender.equalsIgnoreCase ("Male") ? R.mipmap.male_student : R.mipmap.female_student)
            .into ((CircularImageView) collapsingToolbar.findViewById (R.id.civPicture));

        // Status picks one colour for the separator, picture border and collapsed scrim; any
        // status not matched falls to the last branch.
        if (objChild.sStatus.equalsIgnoreCase ("Withdrawn")) {

            ((LinearLayout) collapsingToolbar.findViewById (R.id.llSeparator)).setBackgroundColor (Color.parseColor ("#1e2830"));
            ((CircularImageView) collapsingToolbar.findViewById (R.id.civPicture)).setBorderColor (Color.parseColor ("#1e2830"));
            collapsingToolbar.setContentScrimColor (Color.parseColor ("#1e2830"));
        } else if (objChild.sStatus.equalsIgnoreCase ("Graduated")) {

            ((LinearLayout) collapsingToolbar.findViewById (R.id.llSeparator)).setBackgroundColor (Color.parseColor ("#00bb00"));
            ((CircularImageView) collapsingToolbar.findViewById (R.id.civPicture)).setBorderColor (Color.parseColor ("#00bb00"));
            collapsingToolbar.setContentScrimColor (Color.parseColor ("#00bb00"));
        } else if (objChild.sStatus.equalsIgnoreCase ("Active (Defaulter)")) {

            ((LinearLayout) collapsingToolbar.findViewById (R.id.llSeparator)).setBackgroundColor (Color.parseColor ("#bb0000"));
            ((CircularImageView) collapsingToolbar.findViewById (R.id.civPicture)).setBorderColor (Color.parseColor ("#bb0000"));
            collapsingToolbar.setContentScrimColor (Color.parseColor ("#bb0000"));
        } else {

            ((LinearLayout) collapsingToolbar.findViewById (R.id.llSeparator)).setBackgroundColor (Color.parseColor ("#e96800"));
            ((CircularImageView) collapsingToolbar.findViewById (R.id.civPicture)).setBorderColor (Color.parseColor ("#e96800"));
            collapsingToolbar.setContentScrimColor (Color.parseColor ("#e96800"));
        }

// Setting comments listview

        rvComments = (RecyclerView) vRoot.findViewById (R.id.rvComments);

        // Starts empty; the tasks fill it through the adapter so each insert is announced.
        alComments = new ArrayList <Comment> ();

        objAdapter = new CommentsAdapter (alComments);
        rvComments.setHasFixedSize (false);
        rvComments.setAdapter (objAdapter);

        LinearLayoutManager objLayout = new LinearLayoutManager (cActivity, LinearLayoutManager.VERTICAL, false);

        objLayout.setStackFromEnd (true);
        // Reverse layout draws index 0, where the adapter inserts new rows, at the bottom.
        objLayout.setReverseLayout (true);
        objLayout.scrollToPosition (0);

        rvComments.setLayoutManager (objLayout);

// Checking cache

        long lModified = Common.getModifiedTime (cActivity, "comments-" + objChild.iStudent + ".json");

        // A time above zero counts as a cache hit.
        if (lModified > 0) {

            // Example: a file written at time T is loaded alone until T plus App.CACHE_TIME; after
            // that it is still loaded at once, and the true flag makes the load start a server
            // fetch.
            if (System.currentTimeMillis () > lModified + App.CACHE_TIME) {

                new CacheLoadTask (true).execute ();
            } else {

                new CacheLoadTask (false).execute ();
            }
        } else {

            // No cache: the server is asked first, with the blocking progress box instead of the
            // snackbar.
            new ServerFetchTask (false).execute ();
        }

        return vRoot;
    }

    @Override
    public void onPause ()
    {
        super.onPause ();

        // The loading snackbar is indefinite, so it is dismissed here rather than outliving the
        // visible fragment; it is null only if onCreateView has not run.
        if (objSnackbar != null) objSnackbar.dismiss ();
    }

    /**
     * One comment row; an instance from the no-argument constructor has Id 0 and serves as the
     * empty-list placeholder.
     */
    public class Comment implements Comparable <Comment>
    {
        protected int    iComment;
        protected String sTitle;
        protected String sDate;
        protected String sComment;
        /**
         * Nature -2, -1, 1 or 2 picks the row colours in onBindViewHolder; other values keep the
         * layout's own colours.
         */
        protected int    iNature;

        public Comment ()
        {
            this.iComment = 0;
            this.sTitle   = "";
            this.sDate    = "";
            this.sComment = "";
            this.iNature  = 0;
        }

        public Comment (int iComment, String sTitle, String sDate, String sComment, int iNature)
        {
            this.iComment = iComment;
            this.sTitle   = sTitle;
            this.sDate    = sDate;
            this.sComment = sComment;
            this.iNature  = iNature;
        }

        public String getTitle () { return this.sTitle; }

        /**
         * Orders by descending Id: with Ids 3 and 7, 7 comes first, so after a sort the highest Id
         * sits at index 0, the bottom of the reversed list.
         */
        public int compareTo (Comment comment) { return this.iComment > comment.iComment ? -1 : (this.iComment == comment.iComment ? 0 : 1); }
    }

    /**
     * Its items list is the fragment's alComments; the add and remove methods pair each change
     * with the matching notify call.
     */
    public class CommentsAdapter extends RecyclerView.Adapter <CommentsAdapter.ViewHolder>
    {
        public List items;

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView     tvTitle, tvDate, tvComments;
            public LinearLayout llBorder, llBackground, llSeparator;

            public ViewHolder (View view)
            {
                super (view);

                this.tvTitle      = (TextView) view.findViewById (R.id.tvTitle);
                this.tvDate       = (TextView) view.findViewById (R.id.tvDate);
                this.tvComments   = (TextView) view.findViewById (R.id.tvComments);
                this.llBorder     = (LinearLayout) view.findViewById (R.id.llBorder);
                this.llBackground = (LinearLayout) view.findViewById (R.id.llBackground);
                this.llSeparator  = (LinearLayout) view.findViewById (R.id.llSeparator);
            }
        }

        public CommentsAdapter (List data)
        {
            this.items = data;
        }

        @Override
        public CommentsAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            LayoutInflater objInflater = LayoutInflater.from (parent.getContext ());

            View view = objInflater.inflate (R.layout.student_comments_item, parent, false);
            // The placeholder (Id 0) has its own type and gets the empty-state layout instead of a
            // comment row.
            if (viewType == -1) view = objInflater.inflate (R.layout.student_comments_empty, parent, false);

            return new ViewHolder (view);
        }

        @Override
        public void onBindViewHolder (ViewHolder holder, int position)
        {
            Comment comment = (Comment) items.get (position);

            // Id 0 is the placeholder, bound to the empty-state layout, so no comment fields are
            // set.
            if (comment.iComment == 0) return;

            holder.tvTitle.setText (comment.sTitle);
            holder.tvComments.setText (Html.fromHtml (comment.sComment));
            holder.tvDate.setText (comment.sDate);

            // Negative and positive natures get separate sets of border, background and separator
            // colours, with each magnitude its own tone.
            if (comment.iNature == -1) {

                holder.llBorder.setBackgroundColor (Color.parseColor ("#ffdada"));
                holder.llBackground.setBackgroundColor (Color.parseColor ("#fff2f2"));
                holder.llSeparator.setBackgroundColor (Color.parseColor ("#ffdada"));
            } else if (comment.iNature == -2) {

                holder.llBorder.setBackgroundColor (Color.parseColor ("#f1c1c1"));
                holder.llBackground.setBackgroundColor (Color.parseColor ("#f5dede"));
                holder.llSeparator.setBackgroundColor (Color.parseColor ("#f1c1c1"));
            } else if (comment.iNature == 1) {

                holder.llBorder.setBackgroundColor (Color.parseColor ("#d5eed5"));
                holder.llBackground.setBackgroundColor (Color.parseColor ("#f1fcf1"));
                holder.llSeparator.setBackgroundColor (Color.parseColor ("#d5eed5"));
            } else if (comment.iNature == 2) {

                holder.llBorder.setBackgroundColor (Color.parseColor ("#abd7ab"));
                holder.llBackground.setBackgroundColor (Color.parseColor ("#d9efd9"));
                holder.llSeparator.setBackgroundColor (Color.parseColor ("#abd7ab"));
            }
        }

        @Override
        public long getItemId (int position)
        {
            // Ids equal positions, so a row's id shifts when rows are inserted before it.
            return position;
        }

        @Override
        public int getItemViewType (int position)
        {
            // Each position gets its own view type, so a holder is never reused at another
            // position. The placeholder (Id 0) gets -1, so its empty layout is never reused for a
            // comment.
            return ((Comment) items.get (position)).iComment == 0 ? -1 : position;
        }

        @Override
        public int getItemCount ()
        {
            return items.size ();
        }

        public void add (int position, Comment item)
        {
            items.add (position, item);

            notifyItemInserted (position);
        }

        public void add (Comment item)
        {
            // New rows go to index 0, the bottom of the reversed list.
            items.add (0, item);

            notifyItemInserted (0);
        }

        public boolean exists (Comment comment)
        {
            // Compares by Id only and scans the whole list, so loading n comments costs about n
            // squared comparisons.
            boolean exists = false;

            for (int i = 0; i < items.size (); i++) {
                if (((Comment) items.get (i)).iComment == comment.iComment) {

                    exists = true;
                    break;
                }
            }

            return exists;
        }

        public void remove (int position)
        {
            items.remove (position);

            notifyItemRemoved (position);
        }

        public void remove (Comment item)
        {
            // indexOf relies on the inherited identity equals, so only the same instance matches;
            // a Comment not in the list gives -1 and the ArrayList remove throws.
            int position = items.indexOf (item);

            items.remove (position);

            notifyItemRemoved (position);
        }
    }

// Tasks

    public class CacheLoadTask extends AsyncTask <Void, Void, String>
    {
        /**
         * When true, a server fetch using the snackbar follows the cache load.
         */
        protected boolean refresh;

        public CacheLoadTask (boolean refresh)
        {
            // The format is reset on every new task because an earlier failure leaves the shared
            // snackbar red.
            this.refresh = refresh;

// Setting SnackBar format

            View        objView  = objSnackbar.getView ();
            TextView    objText  = (TextView) objView.findViewById (R.id.snackbar_text);

            objView.setBackgroundColor (Color.parseColor ("#092942"));
            objText.setTextColor (Color.parseColor ("#ffffff"));
            objSnackbar.setText ("Refreshing ...");
            objSnackbar.setDuration (Snackbar.LENGTH_INDEFINITE);
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            objSnackbar.show ();
        }

        @Override
        protected String doInBackground (Void... params) {
            // Reads the same file that ServerFetchTask writes.
            return Common.readFile (cActivity, "comments-" + objChild.iStudent + ".json");
        }

        @Override
        protected void onPostExecute (String data)
        {
            try {

                // A null or empty read skips parsing but still dismisses the snackbar and lets the
                // placeholder be added below.
                if (null != data && ! data.equalsIgnoreCase ("")) {

                    JSONArray arrComments = new JSONArray (data);

                    // The list is rebuilt from the file, so a comment removed on the server since
                    // the last load goes too.
                    alComments.clear ();
                    objAdapter.notifyDataSetChanged ();

                    for (int i = 0; i < arrComments.length (); i ++) {

                        // Each entry needs Id, Title, Comment, Date and Nature; one missing key
                        // throws and leaves the comments added so far in the list.
                        int iComment   = arrComments.getJSONObject (i).getInt ("Id");
                        String sTitle  = arrComments.getJSONObject (i).getString ("Title");
                        String sDetail = arrComments.getJSONObject (i).getString ("Comment");
                        String sDate   = arrComments.getJSONObject (i).getString ("Date");
                        int iNature    = arrComments.getJSONObject (i).getInt ("Nature");

                        Comment comment = new Comment (iComment, sTitle, sDate, sDetail, iNature);

                        // Ids already in the list are skipped, so an id listed twice in the file is
                        // added once.
                        if (! objAdapter.exists (comment)) {

                            // The empty-state placeholder must go before the first real comment is
                            // added, or it would stay as a row; the clear above has removed it
                            // already.
                            if (objAdapter.getItemCount () == 1 && alComments.get (0).iComment == 0) objAdapter.remove (0);

                            objAdapter.add (comment);
                        }
                    }

                    // The loop inserted at index 0, reversing file order; example: file Ids 5, 9,
                    // 2 give [2, 9, 5], and the sort gives [9, 5, 2].
                    Collections.sort (alComments);

                    // The last index holds the lowest Id, which the reversed layout draws at the
                    // top.
                    rvComments.scrollToPosition (objAdapter.getItemCount () - 1);
                }

                objSnackbar.dismiss ();
            } catch (Exception e) {

                // Any parse error or missing key lands here. The snackbar shows the error text for
                // the long interval.
                objSnackbar.setText ("An ERROR occurred, please re-try");
                objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#cc0000"));
                objSnackbar.setDuration (Snackbar.LENGTH_LONG);
                objSnackbar.show ();
            }

            // Runs after success and failure alike, so an empty result still shows the empty-state
            // row.
            if (objAdapter.getItemCount () == 0) {

                objAdapter.add (new Comment ());
            }

            // The stale list is on screen before the fetch starts, so it stays visible while the
            // server is asked.
            if (this.refresh) new ServerFetchTask (true).execute ();
        }
    }

    public class ServerFetchTask extends AsyncTask <Void, Void, String>
    {
        private boolean useSnackbar;
        /**
         * Built with cActivity when the task is constructed, after onCreateView has set it.
         */
        private ProgressBox progressBox = ProgressBox.setup (cActivity);

        public ServerFetchTask (boolean useSnackbar)
        {
            this.useSnackbar = useSnackbar;

// Setting SnackBar format

            View        objView  = objSnackbar.getView ();
            TextView    objText  = (TextView) objView.findViewById (R.id.snackbar_text);

            objView.setBackgroundColor (Color.parseColor ("#092942"));
            objText.setTextColor (Color.parseColor ("#ffffff"));
            objSnackbar.setText ("Refreshing ...");
            objSnackbar.setDuration (Snackbar.LENGTH_INDEFINITE);
        }

        @Override
        protected void onPreExecute ()
        {
            super.onPreExecute ();

            // The first fetch, with nothing on screen, blocks with the progress box; refreshes
            // over cached data use the snackbar.
            if (useSnackbar) objSnackbar.show ();
            else             progressBox.show ();
        }

        @Override
        protected String doInBackground (Void... params)
        {
            ContentValues objParams = new ContentValues ();

            objParams.put ("AccountId", App.sAccountId);
            objParams.put ("Student", objChild.iStudent);

            // Sends the account id and student id; the reply string is parsed on the main thread
            // in onPostExecute.
            return API.POST ("comments.php", objParams);
        }

        @Override
        protected void onPostExecute (String sDataReceived)
        {
            try {

                // A malformed reply or a missing Status key throws into the catch below.
                JSONObject objResponse = new JSONObject (sDataReceived);
                String     sStatus     = objResponse.getString ("Status");

                // Status is compared ignoring case.
                if (sStatus.equalsIgnoreCase ("OK")) {

                    // The reply replaces the cache file and a cache load with no refresh reads it
                    // back, which also ends the fetch-load cycle; if writing fails the snackbar is
                    // dismissed and the list stays as it was.
                    if (Common.writeFile (cActivity, "comments-" + objChild.iStudent + ".json", objResponse.getJSONArray ("Comments").toString ())) {

                        new CacheLoadTask (false).execute ();
                    } else objSnackbar.dismiss ();
                } else {

                    objSnackbar.setText ("An ERROR occurred, please re-try");
                    objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#cc0000"));
                    // The duration stays on the shared snackbar until the next task sets it back to
                    // indefinite.
                    objSnackbar.setDuration (Snackbar.LENGTH_LONG);
                    objSnackbar.show ();
                }
            } catch (Exception e) {

                objSnackbar.setText ("An ERROR occurred, please re-try");
                objSnackbar.getView ().setBackgroundColor (Color.parseColor ("#cc0000"));
                objSnackbar.setDuration (Snackbar.LENGTH_LONG);
                objSnackbar.show ();
            }

            // Only the progress box is closed here; the snackbar is left to the cache load or the
            // error path.
            if (! useSnackbar && null != progressBox && progressBox.isShowing ()) progressBox.dismiss ();
        }
    }
}
