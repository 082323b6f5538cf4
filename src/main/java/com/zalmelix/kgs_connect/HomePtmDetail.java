/*
 * Shows one PTM request passed from the list, together with its comment thread, and lets the user
 * post a new comment. onCreate fills the header from the PtmRequest extra and starts LoadComments,
 * which posts the account and request ids to ptm-comments.php and rebuilds the comment views from
 * the reply. saveComments starts SaveComment with the typed text. On an OK status that task clears
 * the box and runs LoadComments again, so the new comment appears. Both tasks read objRequest,
 * which onCreate sets before starting either, and a failed comment load closes the screen.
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.kgs_connect.classes.PtmRequest;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePtmDetail extends AppCompatActivity
{
    /**
     * Set from the intent in onCreate. Both tasks send its iRequest as the Request parameter.
     */
    protected PtmRequest objRequest;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_ptm_detail);

        // finish() does not end onCreate, hence the return.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            Intent intent = new Intent(getApplicationContext(), App.class);
            startActivity(intent);
            finish();
            return;
        }

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports from this screen carry the account id as the user id, and the username and
        // type as custom keys.
        crashlytics.setCrashlyticsCollectionEnabled(true);
        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        // Read as a Serializable, matching the extra that HomePtm's click listener puts in.
        objRequest = (PtmRequest) getIntent().getSerializableExtra("PtmRequest");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("PTM Request Detail");

        ((TextView) findViewById(R.id.tvStudent)).setText(objRequest.sStudent);
        ((TextView) findViewById(R.id.tvClass)).setText(objRequest.sClass);
        ((TextView) findViewById(R.id.tvStatus)).setText(Html.fromHtml("<b>Status: </b>" + objRequest.sStatus));
        ((TextView) findViewById(R.id.tvDateTime)).setText(objRequest.sDateTime);
        ((TextView) findViewById(R.id.tvDetails)).setText(Html.fromHtml(objRequest.sDetails));

        // The activity is passed so the task's progress box and toasts are tied to this screen.
        new LoadComments(this).execute(new Void[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The toolbar's up arrow behaves the same as the back button.
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void saveComments(View view)
    {
        EditText etComments = findViewById(R.id.etComments);

        // Whitespace-only input counts as empty and is not sent. Any other input is sent
        // untrimmed.
        if (etComments.getText().toString().trim().equalsIgnoreCase(""))
        {
            Toast.makeText(getApplicationContext(), "Please enter your Comments", Toast.LENGTH_LONG).show();
            etComments.requestFocus();
            return;
        }

        new SaveComment(this).execute(new String[]{etComments.getText().toString()});

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Uses the clicked view's window token to close the soft keyboard after the save starts.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Fetches the request's comments in doInBackground and redraws the list views in
     * onPostExecute, with a progress box shown in between.
     */
    public class LoadComments extends AsyncTask
    {
        public Context context;
        public ProgressBox progressBox;

        public LoadComments(Context context)
        {
            this.context = context;
            progressBox = ProgressBox.setup(context);
        }

        public void onPreExecute()
        {
            super.onPreExecute();

            progressBox.show();
        }

        public String fetchComments(Void... voids)
        {
            ContentValues param = new ContentValues();
            param.put("AccountId", App.sAccountId);
            // The server returns comments only for this request id.
            param.put("Request", objRequest.iRequest);

            return API.POST("ptm-comments.php", param);
        }

        public void showComments(String result)
        {
            JSONObject jResult;

            try
            {
                jResult = new JSONObject(result);
                ArrayList<Comment> alComments = new ArrayList<Comment>();
                LinearLayout llComments = findViewById(R.id.llComments);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Cleared first, so a reload after saving replaces the old views instead of adding
                // to them.
                llComments.removeAllViews();

                if (jResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    JSONArray aComments = jResult.getJSONArray("Comments");

                    for (int ii = 0; ii < aComments.length(); ii++)
                    {
                        int iId = aComments.getJSONObject(ii).getInt("Id");
                        String sType = aComments.getJSONObject(ii).getString("Type");
                        String sUser = aComments.getJSONObject(ii).getString("User");
                        String sDateTime = aComments.getJSONObject(ii).getString("DateTime");
                        String sComments = aComments.getJSONObject(ii).getString("Comments");

                        Comment objComment = new Comment(iId, sType, sUser, sDateTime, sComments);
                        alComments.add(objComment);
                    }

                    // With no comments, the heading reads "0 Comments" and the empty layout takes
                    // the place of the rows.
                    if (alComments.size() == 0)
                    {
                        ((TextView) findViewById(R.id.tvHeading)).setText(alComments.size() + " Comments");

                        LinearLayout llEmpty = (LinearLayout) inflater.inflate(R.layout.home_ptm_comments_empty, null);
                        llComments.addView(llEmpty);
                    }
                    else
                    {
                        // Comment.compareTo sorts by descending id, so the highest id is shown at
                        // the top.
                        Collections.sort(alComments);

                        ((TextView) findViewById(R.id.tvHeading)).setText(alComments.size() + " Comment" + (alComments.size() == 1 ? "" : "s"));

                        for (int ii = 0; ii < alComments.size(); ii++)
                        {
                            LinearLayout llCommentItem = (LinearLayout) inflater.inflate(R.layout.home_ptm_comments_item, null);
                            llComments.addView(llCommentItem);

                            // Rows of type A get a fixed tint. Other rows alternate by position,
                            // for example index 0 white and index 1 #fafafa.
                            if (alComments.get(ii).sType.equalsIgnoreCase("A"))
                            {
                                llCommentItem.setBackgroundColor(Color.parseColor("#ffffe6"));
                            }
                            else
                            {
                                String sBGColor = ii % 2 == 0 ? "#ffffff" : "#fafafa";
                                llCommentItem.setBackgroundColor(Color.parseColor(sBGColor));
                            }

                            ((TextView) llCommentItem.findViewById(R.id.tvUser)).setText(String.valueOf(alComments.get(ii).sUser));
                            ((TextView) llCommentItem.findViewById(R.id.tvComments)).setText(String.valueOf(alComments.get(ii).sComments));
                            ((TextView) llCommentItem.findViewById(R.id.tvDateTime)).setText(String.valueOf(alComments.get(ii).sDateTime));
                        }
                    }
                }
                else
                {
                    // A non-OK status shows the server's Message and closes the screen.
                    Toast.makeText(context, jResult.getString("Message"), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
            catch (JSONException e)
            {
                // An unparsable reply also closes the screen.
                Toast.makeText(context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
                finish();
            }

            // This runs on every path, including after finish(), so the box is not left open.
            if (progressBox != null && progressBox.isShowing())
            {
                progressBox.dismiss();
            }
        }

        @Override
        public void onPostExecute(Object result)
        {
            showComments((String) result);
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            return fetchComments((Void[]) objects);
        }
    }

    /**
     * Posts the typed comment to save-ptm-comments.php in doInBackground and handles the reply in
     * onPostExecute, starting a fresh LoadComments on success.
     */
    public class SaveComment extends AsyncTask
    {
        public Context context;
        public ProgressBox progressBox;

        public SaveComment(Context context)
        {
            this.context = context;
            progressBox = ProgressBox.setup(context);
        }

        public void onPreExecute()
        {
            super.onPreExecute();

            progressBox.show();
        }

        public String postComment(String... comments)
        {
            ContentValues param = new ContentValues();
            param.put("AccountId", App.sAccountId);
            param.put("Request", objRequest.iRequest);
            // comments[0] is the raw text passed from saveComments.
            param.put("Comments", comments[0]);

            return API.POST("save-ptm-comments.php", param);
        }

        public void handleSaveResult(String result)
        {
            // Set to 1 only on an OK status. The reload starts after this task's progress box has
            // been dismissed.
            int iFetchComments = 0;
            JSONObject jResult;

            try
            {
                jResult = new JSONObject(result);

                if (jResult.getString("Status").equalsIgnoreCase("OK"))
                {
                    iFetchComments = 1;

                    Toast.makeText(context, "Your Comments have been submitted successfully", Toast.LENGTH_LONG).show();
                    ((EditText) findViewById(R.id.etComments)).setText("");
                }
                else
                {
                    ((EditText) findViewById(R.id.etComments)).requestFocus();
                    // On failure the typed text is kept and focus returns to the box, so the user
                    // can try again.
                    Toast.makeText(context, jResult.getString("Message"), Toast.LENGTH_LONG).show();
                }
            }
            catch (JSONException e)
            {
                Toast.makeText(context, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
            }

            if (progressBox != null && progressBox.isShowing())
            {
                progressBox.dismiss();
            }

            if (iFetchComments == 1)
            {
                new LoadComments(HomePtmDetail.this).execute(new Void[0]);
            }
        }

        @Override
        public void onPostExecute(Object result)
        {
            handleSaveResult((String) result);
        }

        @Override
        public Object doInBackground(Object[] objects)
        {
            return postComment((String[]) objects);
        }
    }

    /**
     * Holds one parsed comment. Ordering depends on iComment alone.
     */
    public class Comment implements Comparable<Comment>
    {
        protected int iComment;
        protected String sType;
        protected String sUser;
        protected String sDateTime;
        protected String sComments;

        public Comment()
        {
            iComment = 0;
            sType = "";
            sUser = "";
            sDateTime = "";
            sComments = "";
        }

        public Comment(int _iComment, String _sType, String _sUser, String _sDateTime, String _sComments)
        {
            this.iComment = _iComment;
            this.sType = _sType;
            this.sUser = _sUser;
            this.sDateTime = _sDateTime;
            this.sComments = _sComments;
        }

        public String getComments()
        {
            return sComments;
        }

        @Override
        public int compareTo(Comment comment)
        {
            // Descending by id: comparing 5 with 3 gives -1, so 5 sorts first. Equal ids give 0.
            return this.iComment > comment.iComment ? -1 : (this.iComment == comment.iComment ? 0 : 1);
        }
    }
}
