/*
 * Shows one student's documents in a fragment: a collapsing header with the student's name,
 * registration number, class, picture and a status colour, above a reversed list of documents.
 * Documents are cached per student in a JSON file named after the student id. A fresh cache is
 * shown as is, a stale one is shown and then refreshed, and with no cache the server is queried
 * behind a progress box. DocumentsFetcher posts to the server, writes the returned array to the
 * cache and then starts a DocumentsLoader, which reads that file and rebuilds the shared list that
 * DocumentsAdapter displays. Both tasks share one snackbar for progress and errors.
 */
package com.zalmelix.kgs_connect;

import android.app.DownloadManager;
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

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentDocuments extends Fragment
{
    protected View vRoot;
    protected Context cActivity;
    protected RecyclerView rvDocuments;
    protected Child objChild;
    /**
     * The adapter holds this same list instance, so clearing or sorting it here changes what the
     * adapter shows.
     */
    protected ArrayList<Document> alDocuments;
    protected DocumentsAdapter objAdapter;
    protected DownloadManager dManager;
    /**
     * One snackbar per created view, shared by every loader and fetcher. Each task resets its look
     * before use, and onPause dismisses it.
     */
    protected Snackbar objSnackbar;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        vRoot = inflater.inflate(R.layout.student_documents, container, false);
        // The fragment must be created with a serializable Child under the "Child" argument, and
        // every later step reads objChild.
        objChild = (Child)getArguments().getSerializable("Child");
        // Anchored to the container the view is inflated into, and built as indefinite so it stays
        // up until a task dismisses it.
        objSnackbar = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
        cActivity = getContext();
        
        // With no stored account id or username, the fragment starts App, closes its activity and
        // returns the bare root, skipping all setup below.
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(getActivity().getApplicationContext(), App.class));
            getActivity().finish();
            return vRoot;
        }
        
        final CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout)vRoot.findViewById(R.id.ctLayout);
        toolbarLayout.setTitle(" ");
        
        AppBarLayout appBarLayout = (AppBarLayout)vRoot.findViewById(R.id.abLayout);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
        {
            public boolean wasCollapsed = false;
            public int scrollRange = -1;
            
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
            {
                if(scrollRange == -1) scrollRange = appBarLayout.getTotalScrollRange();
                
                // verticalOffset is 0 when the bar is fully expanded and grows more negative as it
                // collapses. From -5 down the student's name is the title. On the way back the
                // title is blanked only once, tracked by wasCollapsed.
                if(verticalOffset <= -5)
                {
                    toolbarLayout.setTitle(objChild.sName);
                    wasCollapsed = true;
                }
                
                else if(wasCollapsed)
                {
                    toolbarLayout.setTitle(" ");
                    wasCollapsed = false;
                }
            }
        });
        
        TextView tvStudentName = (TextView)toolbarLayout.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);
        
        TextView tvStudentRegNo = (TextView)toolbarLayout.findViewById(R.id.tvStudentRegNo);
        tvStudentRegNo.setText("# " + objChild.sRegistrationNo);
        
        TextView tvClassSection = (TextView)toolbarLayout.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");
        
        // The picture URL also serves as Glide's cache signature, so a different URL is fetched
        // anew. Any gender other than Male, compared ignoring case, gets the female placeholder.
        GlideApp
            .with(getActivity())
            .load(objChild.sPicture)
            .signature(new ObjectKey(objChild.sPicture))
            .thumbnail(0.5f)
            .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
            .into((CircularImageView)toolbarLayout.findViewById(R.id.civPicture));
        
        // The separator, picture border and collapsed scrim share one colour chosen by status,
        // compared ignoring case. Any status other than the three named gets the last colour.
        if(objChild.sStatus.equalsIgnoreCase("Withdrawn"))
        {
            ((LinearLayout)toolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#1e2830"));
        }
        
        else if(objChild.sStatus.equalsIgnoreCase("Graduated"))
        {
            ((LinearLayout)toolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#00bb00"));
        }
        
        else if(objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
        {
            ((LinearLayout)toolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#bb0000"));
        }
        
        else
        {
            ((LinearLayout)toolbarLayout.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
            ((CircularImageView)toolbarLayout.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
            toolbarLayout.setContentScrimColor(Color.parseColor("#e96800"));
        }
        
        rvDocuments = (RecyclerView)vRoot.findViewById(R.id.rvDocuments);
        alDocuments = new ArrayList<>();
        objAdapter = new DocumentsAdapter(alDocuments);
        rvDocuments.setHasFixedSize(false);
        rvDocuments.setAdapter(objAdapter);
        
        // A reverse layout puts position 0 at the bottom. Together with the descending sort in
        // Document, this places the highest id at the bottom and the lowest at the top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(cActivity, LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.scrollToPosition(0);
        rvDocuments.setLayoutManager(linearLayoutManager);
        
        // The code treats a result of 0 or less as no cache file.
        long iLastModified = Common.getModifiedTime(cActivity, "documents-" + objChild.iStudent + ".json");
        
        if(iLastModified > 0)
        {
            // Cached file younger than a minute: show it without refreshing from the server
            boolean isImmediate = System.currentTimeMillis() <= iLastModified + App.CACHE_TIME;
            // Worked: for a file written at time T, a load at or before T + CACHE_TIME only reads
            // the file. Any later load reads it and then starts a fetch shown with the snackbar.
            new DocumentsLoader(!isImmediate).execute();
        }
        
        else
        {
            // With no cache, the fetch runs behind the blocking progress box, and the loader it
            // starts afterwards fills the list.
            new DocumentsFetcher(false).execute();
        }
        
        dManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        return vRoot;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Closes the indefinite snackbar when the fragment leaves the foreground.
        if(objSnackbar != null) objSnackbar.dismiss();
    }
    
    public class DocumentsLoader extends AsyncTask<Void, Void, String>
    {
        /**
         * True when a server fetch should follow the file read. It also keeps the snackbar up
         * through that hand-over instead of dismissing it.
         */
        public boolean refreshAfterLoad = false;
        
        public DocumentsLoader(boolean refresh)
        {
            this.refreshAfterLoad = refresh;
            // Error paths turn the shared snackbar red. Each new task resets it to the normal
            // colours, text and duration before showing it.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            objSnackbar.show();
        }
        
        @Override
        protected String doInBackground(Void... args)
        {
            // Reads the same per-student file the fetcher writes.
            return (Common.readFile(cActivity, "documents-" + objChild.iStudent + ".json"));
        }
        
        @Override
        protected void onPostExecute(String response)
        {
            parseDocuments(response);
        }
        
        protected void parseDocuments(String response)
        {
            try
            {
                // A null or empty read leaves the current list as it is, but the placeholder check
                // below still runs.
                if(response != null && !response.equalsIgnoreCase(""))
                {
                    JSONArray jaDocuments = new JSONArray(response);
                    // The list is rebuilt from the file, so a document removed on the server since
                    // the last load goes too.
                    alDocuments.clear();
                    objAdapter.notifyDataSetChanged();
                    
                    // add() inserts at position 0, so the list is built in reverse file order
                    // until the sort below.
                    for(int i = 0; i < jaDocuments.length(); i++)
                    {
                        int iDocument = jaDocuments.getJSONObject(i).getInt("Id");
                        String sTitle = jaDocuments.getJSONObject(i).getString("Title");
                        String sDetails = jaDocuments.getJSONObject(i).getString("Details");
                        String sFile = jaDocuments.getJSONObject(i).getString("File");
                        Document objDocument = new Document(iDocument, sTitle, sDetails, sFile);
                        
                        // Documents are de-duplicated by id, so an id listed twice in the file is
                        // added once.
                        if(!objAdapter.exists(objDocument))
                        {
                            // The id-0 placeholder added when nothing loaded must go before the
                            // first real document is inserted; the clear above has removed it
                            // already.
                            if(objAdapter.getItemCount() == 1 && alDocuments.get(0).iDocument == 0)
                                objAdapter.remove(0);
                            
                            objAdapter.add(objDocument);
                        }
                    }
                    
                    // Sorts by descending id. For example, ids 3, 7, 5 in the file become [7, 5,
                    // 3], and with the reversed layout 7 sits at the bottom and 3 at the top.
                    Collections.sort(alDocuments);
                    // The last position is the top of the reversed list, so this brings the lowest
                    // id into view.
                    rvDocuments.scrollToPosition(objAdapter.getItemCount() - 1);
                }
                
                if(!refreshAfterLoad) objSnackbar.dismiss();
            }
            
            catch(Exception ex)
            {
                // A malformed array or a missing field lands here. The red snackbar replaces the
                // refreshing one, for a long duration.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }
            
            // An empty list gets a default Document with id 0, which the adapter shows with the
            // empty layout.
            if(objAdapter.getItemCount() == 0)
                objAdapter.add(new Document());
            
            // Runs even after a parse error, so a bad cache file can still be replaced from the
            // server.
            if(refreshAfterLoad)
                new DocumentsFetcher(true).execute();
        }
    }
    
    public class DocumentsFetcher extends AsyncTask<Void, Void, String>
    {
        public boolean useSnackbar = false;
        /**
         * Blocking dialog used only for a fetch with no cached data to show.
         */
        public ProgressBox progressBox;
        
        public DocumentsFetcher(boolean useSnackbar)
        {
            this.progressBox = ProgressBox.setup(cActivity);
            this.useSnackbar = useSnackbar;
            // Same reset of colours, text and duration as in DocumentsLoader, since an earlier
            // error may have turned the shared snackbar red.
            objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
            ((TextView)objSnackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            objSnackbar.setText("Refreshing ...");
            objSnackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Exactly one indicator is shown: the snackbar when refreshing visible data, the
            // progress box otherwise.
            if(useSnackbar) objSnackbar.show(); else progressBox.show();
        }
        
        @Override
        protected String doInBackground(Void... Args)
        {
            ContentValues postParameters = new ContentValues();
            postParameters.put("AccountId", App.sAccountId);
            postParameters.put("Student", objChild.iStudent);
            // Sends the account id and the student id. The raw response string goes to
            // onPostExecute.
            return (API.POST("documents.php", postParameters));
        }
        
        @Override
        protected void onPostExecute(String response)
        {
            try
            {
                // Expects an object with a Status and, when the status is OK, a Documents array.
                JSONObject jObject = new JSONObject(response);
                
                // Only a Status of OK, in any case, is cached. Any other status shows the error
                // snackbar and leaves the cached file as it was.
                if(jObject.getString("Status").equalsIgnoreCase("OK"))
                {
                    // If the write fails, nothing is reloaded and no error is shown; the refreshing
                    // snackbar goes.
                    if(Common.writeFile(cActivity, "documents-" + objChild.iStudent + ".json", jObject.getJSONArray("Documents").toString()))
                        new DocumentsLoader(false).execute();
                    
                    else
                        objSnackbar.dismiss();
                }
                
                else
                {
                    // The red error snackbar, long duration.
                    objSnackbar.setText("An ERROR occurred, please re-try");
                    objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                    objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                    objSnackbar.show();
                }
            }
            
            catch(Exception ex)
            {
                // Reached when the response is not parseable as expected or a field is missing.
                objSnackbar.setText("An ERROR occurred, please re-try");
                objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
                objSnackbar.setDuration(Snackbar.LENGTH_LONG);
                objSnackbar.show();
            }
            
            // The progress box is shown only when useSnackbar is false, so only then is it closed.
            if(!useSnackbar && progressBox != null && progressBox.isShowing())
                progressBox.dismiss();
        }
    }
    
    /**
     * Binds Document entries to rows. Each row shows a title, optional HTML details, and either an
     * inline picture or a file link that opens or downloads the file.
     */
    public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.ViewHolder>
    {
        /**
         * Declared as a raw List, so every read casts to Document.
         */
        public List documents;
        
        public DocumentsAdapter(List<Document> documents) {this.documents = documents;}
        
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.student_documents_item, parent, false);
            ViewHolder holder;
            
            // The placeholder entry (id 0) has its own type and gets the empty layout
            if(viewType == -1)
                holder = new ViewHolder(inflater.inflate(R.layout.student_documents_empty, parent, false));
            
            else
                holder = new ViewHolder(view);
            
            return holder;
        }
        
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int i)
        {
            // Positions follow the shared list, which the loader sorts after insertion.
            Document objDocument = (Document)documents.get(i);
            
            // The placeholder's empty layout has nothing to fill, so binding stops here.
            if(objDocument.iDocument == 0) return;
            
            // Every section starts hidden on each bind, and each is shown only when its data is
            // present.
            viewHolder.llDetails.setVisibility(View.GONE);
            viewHolder.llPicture.setVisibility(View.GONE);
            viewHolder.llFile.setVisibility(View.GONE);
            viewHolder.tvTitle.setText(objDocument.sTitle);
            // Details are rendered as HTML markup, not plain text.
            viewHolder.tvDetails.setText(Html.fromHtml(objDocument.sDetails));
            if(!objDocument.sDetails.equalsIgnoreCase("")) viewHolder.llDetails.setVisibility(View.VISIBLE);
            
            // The image check uses a case-sensitive suffix, so a name ending in .JPG falls to the
            // file branch.
            if(objDocument.sFile.endsWith(".jpg") || objDocument.sFile.endsWith(".jpeg") || objDocument.sFile.endsWith(".png") || objDocument.sFile.endsWith(".gif"))
            {
                viewHolder.llPicture.setVisibility(View.VISIBLE);
                // The content description carries the URL to the click listener, which reads it
                // back from the clicked view.
                viewHolder.ivPicture.setContentDescription(objDocument.sFile);
    
                GlideApp
                    .with(getActivity())
                    .load(objDocument.sFile)
                    .thumbnail(0.4f)
                    .placeholder(R.mipmap.placeholder)
                    .into(viewHolder.ivPicture);
    
                viewHolder.ivPicture.setOnClickListener(onPictureClick);
            }
            
            else if(!objDocument.sFile.equalsIgnoreCase(""))
            {
                viewHolder.llFile.setVisibility(View.VISIBLE);
                viewHolder.ivFile.setContentDescription(objDocument.sFile);
                viewHolder.tvFile.setContentDescription(objDocument.sFile);
    
                // Worked: for a URL ending in "/12-Report.pdf" with id 12, sFileName is
                // "12-Report", sFileExt is "pdf", and the label is "Report". The "<id>-" text is
                // removed wherever it occurs in the name.
                String sFileName = objDocument.sFile.substring(objDocument.sFile.lastIndexOf("/") + 1, objDocument.sFile.lastIndexOf("."));
                String sFileExt = objDocument.sFile.substring(objDocument.sFile.lastIndexOf(".") + 1);
                viewHolder.tvFile.setText(sFileName.replace(objDocument.iDocument + "-", ""));
    
                // The icon is chosen by extension, ignoring case. An extension not listed leaves
                // ivFile's image unchanged.
                if(sFileExt.equalsIgnoreCase("pdf"))
                    viewHolder.ivFile.setImageResource(R.mipmap.pdf);
                
                else if(sFileExt.equalsIgnoreCase("doc") || sFileExt.equalsIgnoreCase("docx"))
                    viewHolder.ivFile.setImageResource(R.mipmap.doc);
                
                else if(sFileExt.equalsIgnoreCase("xls") || sFileExt.equalsIgnoreCase("xlsx"))
                    viewHolder.ivFile.setImageResource(R.mipmap.xls);
                
                else if(sFileExt.equalsIgnoreCase("zip") || sFileExt.equalsIgnoreCase("rar"))
                    viewHolder.ivFile.setImageResource(R.mipmap.zip);
                
                else if(sFileExt.equalsIgnoreCase("ppt") || sFileExt.equalsIgnoreCase("pptx"))
                    viewHolder.ivFile.setImageResource(R.mipmap.ppt);
                
                else if
                (
                    sFileExt.equalsIgnoreCase("flv")        || sFileExt.equalsIgnoreCase("swf") ||
                    sFileExt.equalsIgnoreCase("mpg")        || sFileExt.equalsIgnoreCase("mp4") ||
                    sFileExt.equalsIgnoreCase("wmv")        || sFileExt.equalsIgnoreCase("3gp")
                )
                    viewHolder.ivFile.setImageResource(R.mipmap.video);
                
                else if(sFileExt.equalsIgnoreCase("wav") || sFileExt.equalsIgnoreCase("mp3"))
                    viewHolder.ivFile.setImageResource(R.mipmap.audio);
                    
                // The icon and the label both open or download the same file.
                viewHolder.ivFile.setOnClickListener(onFileClick);
                viewHolder.tvFile.setOnClickListener(onFileClick);
            }
        }
        
        @Override
        public long getItemId(int position)
        {
            // Item ids are plain positions, so they change whenever the list order changes.
            return position;
        }
        
        @Override
        public int getItemViewType(int position)
        {
            // Each position is its own view type, so a holder is only reused at the same position.
            // The placeholder (id 0) has type -1, so its empty layout is never reused for a
            // document.
            return ((Document)documents.get(position)).iDocument == 0 ? -1 : position;
        }
        
        @Override
        public int getItemCount()
        {
            return documents.size();
        }
        
        /**
         * Inserts at the given index and notifies only that insertion.
         */
        public void add(int position, Document item)
        {
            documents.add(position, item);
            notifyItemInserted(position);
        }
        
        /**
         * Always inserts at the front, which the reversed layout shows at the bottom.
         */
        public void add(Document item)
        {
            documents.add(0, item);
            notifyItemInserted(0);
        }
        
        /**
         * The position must be inside the list.
         */
        public void remove(int position)
        {
            documents.remove(position);
            notifyItemRemoved(position);
        }
        
        /**
         * indexOf matches by reference, since Document does not override equals, so the item must
         * be the exact instance held in the list.
         */
        public void remove(Document item)
        {
            int position = documents.indexOf(item);
            documents.remove(position);
            notifyItemRemoved(position);
        }
        
        /**
         * Linear scan comparing ids only, so two documents with the same id count as one whatever
         * their other fields.
         */
        public boolean exists(Document document)
        {
            boolean exists = false;
            
            for(int i = 0; i < documents.size(); i++)
            {
                if(((Document)documents.get(i)).iDocument == document.iDocument)
                {
                    exists = true;
                    break;
                }
            }
            
            return exists;
        }
        
        /**
         * Finds the item layout's views once per holder. For the placeholder, onBindViewHolder
         * returns before using them.
         */
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public TextView tvTitle;
            public LinearLayout llDetails;
            public TextView tvDetails;
            public LinearLayout llPicture;
            public ImageView ivPicture;
            public LinearLayout llFile;
            public ImageView ivFile;
            public TextView tvFile;
            
            public ViewHolder(View view)
            {
                super(view);
        
                tvTitle = (TextView)view.findViewById(R.id.tvTitle);
                llDetails = (LinearLayout)view.findViewById(R.id.llDetails);
                tvDetails = (TextView)view.findViewById(R.id.tvDetails);
                llPicture = (LinearLayout)view.findViewById(R.id.llPicture);
                ivPicture = (ImageView)view.findViewById(R.id.ivPicture);
                llFile = (LinearLayout)view.findViewById(R.id.llFile);
                ivFile = (ImageView)view.findViewById(R.id.ivFile);
                tvFile = (TextView)view.findViewById(R.id.tvFile);
            }
        }
    
        /**
         * Opens PictureViewer with the picture's URL, taken from the clicked image's content
         * description.
         */
        public View.OnClickListener onPictureClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getActivity(), PictureViewer.class);
                intent.putExtra("Picture", ((ImageView)view).getContentDescription().toString());
                startActivity(intent);
            }
        };
        
        public View.OnClickListener onFileClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // The URL comes from the content description set in onBindViewHolder, and the
                    // local file name is derived from it.
                    String url = view.getContentDescription().toString();
                    File file = new File(Common.getDownloadsDir(), Common.getUrlFileName(url));
                    
                    // A file already in the downloads folder is opened. Otherwise the URL is
                    // handed to the download queue.
                    if(file.exists())
                        Common.openApp(cActivity, file.getAbsolutePath());
                    
                    else
                        Common.addToDownloads(cActivity.getApplicationContext(), url);
                }
                
                catch(Exception ex){}
            }
        };
    }
    
    /**
     * One document row. The default constructor yields the id-0 placeholder with empty strings.
     */
    public class Document implements Comparable<Document>
    {
        protected int iDocument = 0;
        protected String sTitle = "";
        protected String sDetails = "";
        protected String sFile = "";
        
        public Document() {}
        
        public Document(int id, String title, String details, String file)
        {
            this.iDocument = id;
            this.sTitle = title;
            this.sDetails = details;
            this.sFile = file;
        }
        
        public String getTitle()
        {
            return sTitle;
        }
        
        @Override
        public int compareTo(Document objDocument)
        {
            // Orders by descending id: comparing id 7 with id 3 returns -1, so 7 sorts first, and
            // equal ids return 0.
            if(this.iDocument > objDocument.iDocument)
                return -1;
            
            else if(this.iDocument == objDocument.iDocument)
                return 0;
            
            else
                return 1;
        }
    }
}
