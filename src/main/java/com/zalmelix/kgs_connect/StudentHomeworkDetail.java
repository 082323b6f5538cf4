/*
 * Shows one homework item passed in the launching intent: its subject, date, an optional topic,
 * HTML details rendered in a WebView, and an attachment list built from a JSON array. The details
 * are wrapped in a full HTML page that carries a base URL and a stylesheet, Base64-encoded and
 * loaded while a progress box is shown. The WebViewClient dismisses the progress box when loading
 * finishes or fails, and hands every clicked link to an external viewer. Attachment taps go to a
 * picture viewer, a video player, an external app, or the downloads folder. A download-complete
 * receiver is registered on the application context in onResume and removed in onPause.
 */
package com.zalmelix.kgs_connect;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.kgs_connect.classes.Homework;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentHomeworkDetail extends AppCompatActivity
{
    /**
     * Set once in onCreate from the "Homework" intent extra, then read to fill every view on the
     * screen.
     */
    protected Homework objHomework;
    protected WebView wvHomework;
    /**
     * Shared with the WebViewClient callbacks, which close it once the page either finishes or
     * fails to load.
     */
    public ProgressBox progressBox;

    //Picture Clicked
    public View.OnClickListener pictureClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Intent objIntent = null;
            objIntent = new Intent(StudentHomeworkDetail.this, PictureViewer.class);

            // The content description holds the picture URL, set when each picture attachment is
            // inflated, so one listener serves every picture without keeping any per-view state.
            objIntent.putExtra("Picture", view.getContentDescription().toString());

            startActivity(objIntent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.student_homework_detail);

        // An empty account id or username sends the user back to the App entry activity and closes
        // this screen.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(getApplicationContext(), App.class));
            finish();
        }

        FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();

        // Crash reports are tagged with the account id, username and account type of the signed-in
        // user.
        objCrashlytics.setCrashlyticsCollectionEnabled(true);
        objCrashlytics.setUserId(App.sAccountId);
        objCrashlytics.setCustomKey("Username", App.sUsername);
        objCrashlytics.setCustomKey("Type", App.sType);

        //Set support toolbar as action bar
        Toolbar objToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(objToolbar);

        // The up arrow shown here is handled in onOptionsItemSelected, which treats it as a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Get data
        objHomework = (Homework)this.getIntent().getSerializableExtra("Homework");

        //Show details
        ((TextView)this.findViewById(R.id.tvSubject)).setText(objHomework.sSubject);
        ((TextView)this.findViewById(R.id.tvDate)).setText(objHomework.sDate);

        //Topic, hide if empty
        ((TextView)findViewById(R.id.tvTopic)).setText(objHomework.sTopic);

        // Only an exactly empty topic hides the whole topic row. A topic made only of spaces still
        // shows as a blank value.
        if (objHomework.sTopic.equalsIgnoreCase(""))
        {
            ((LinearLayout)findViewById(R.id.llTopic)).setVisibility(View.GONE);
        }

        //Details (HTML)
        wvHomework = (WebView)this.findViewById(R.id.wvHomework);

        // Clearing the cache and history, together with LOAD_NO_CACHE below, makes each opening
        // fetch the page resources again instead of reusing stored copies.
        wvHomework.clearCache(true);
        wvHomework.clearHistory();

        wvHomework.setVerticalScrollBarEnabled(false);
        wvHomework.setHorizontalScrollBarEnabled(false);
        // An initial scale of 100 shows the page at 100 percent. The wide viewport and
        // overview-mode settings below then fit it to the screen width using the page's viewport
        // meta tag.
        wvHomework.setInitialScale(100);


        //Settings for HTML
        WebSettings objSettings = wvHomework.getSettings();

        objSettings.setJavaScriptEnabled(true);
        objSettings.setUseWideViewPort(true);
        objSettings.setLoadWithOverviewMode(true);
        objSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        objSettings.setBuiltInZoomControls(false);
        objSettings.setLoadsImagesAutomatically(true);
        objSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        objSettings.setDomStorageEnabled(true);

        //Build the HTML.
        String sEncodedHtml = "";
        // The details string goes into the body as raw HTML. The base href makes relative image
        // and link paths in the details resolve against the school site. The stylesheet address is
        // built by removing "parents/" from the API path, so css/default.css is taken from the API
        // root.
        String sHTML = "<!DOCTYPE html><html lang=\"en\"><head>" +
                "  <title>Homework</title>" +
                "  <meta charset=\"UTF-8\" />" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />" +
                "  <base href=https://www.school.example/ />" +
                "  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + "https://portal.example/api/parents/".replace("parents/", "") + "css/default.css\" />" +
                "</head><body>" +
                "  <div>" + objHomework.sDetails + "</div>" +
                "</body></html>";

        try
        {
            // getBytes("UTF-8") declares a checked exception, hence the try block. Base64 keeps
            // loadData from treating '#', '%' or '?' in the markup as URL syntax. If encoding
            // throws, the catch loads the plain HTML instead.
            sEncodedHtml = Base64.encodeToString(sHTML.getBytes("UTF-8"), Base64.DEFAULT);

            wvHomework.loadData(sEncodedHtml, "text/html; charset=utf-8", "base64");
        }
        catch (Exception ex)
        {
            //Fallback
            wvHomework.loadData(sHTML, "text/html", "UTF-8");
        }

        //Show Progress Bar
        progressBox = ProgressBox.setup(this);

        // Stays visible until onPageFinished or onReceivedError dismisses it.
        progressBox.show();

        //Add Web View Client for different callbacks
        wvHomework.setWebViewClient(new WebViewClient()
        {
            //Page Loaded
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Once loaded, the WebView is set to wrap its content, so its height follows the
                // rendered details.
                view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                //Dismiss Progress Bar
                if (progressBox != null)
                {
                    // The isShowing check lets both callbacks call dismiss without touching a box
                    // that has already been closed.
                    if (progressBox.isShowing())
                    {
                        progressBox.dismiss();
                    }
                }
            }

            //Page load started
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
            }

            //Error while loading URL
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                // Any reported load failure ends the screen: the progress box is dismissed, a
                // message is shown, and the activity finishes.
                super.onReceivedError(view, errorCode, description, failingUrl);


                //Dismiss Progress Bar
                if (progressBox != null)
                {
                    if (progressBox.isShowing())
                    {
                        progressBox.dismiss();
                    }
                }

                //Show Message
                Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Homework.\n\nPlease re-try.", Toast.LENGTH_LONG).show();

                //Finish
                StudentHomeworkDetail.this.finish();
            }

            //Link or Button clicked.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                try
                {
                    // Every navigation the page attempts is sent to whatever app handles
                    // ACTION_VIEW. Returning true keeps the WebView on the homework page. If no
                    // app can take the URL, the exception is caught and a toast is shown.
                    Intent objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    startActivity(objIntent);
                }
                catch (Exception ex)
                {
                    Toast.makeText(StudentHomeworkDetail.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        //Attachments
        try
        {
            LayoutInflater objInflater = null;
            LinearLayout objContainer = null;

            //Pictures
            JSONArray jsonAttachments = new JSONArray(objHomework.sAttachments);

            objContainer = (LinearLayout)findViewById(R.id.llAttachments);

            objInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Two passes over the same array place all pictures (type "P") first and every other
            // type after them, whatever their order in the JSON.
            for (int i = 0; i < jsonAttachments.length(); i++)
            {
                if (jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("P"))
                {
                    LinearLayout llAttachment = (LinearLayout)objInflater.inflate(R.layout.global_picture_single, null);

                    // The URL is both the image source and Glide's cache signature, so the same
                    // URL reuses the cached image and a changed URL loads a new one. A 20 percent
                    // thumbnail shows while the full image loads.
                    objContainer.addView(llAttachment);

                    //Picture
                    GlideApp.with(this)
                            .load(jsonAttachments.getJSONObject(i).getString("URL"))
                            .signature(new ObjectKey(jsonAttachments.getJSONObject(i).getString("URL")))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .into(((ImageView)llAttachment.findViewById(R.id.ivPicture)));

                    //Picture Attributes
                    ((ImageView)llAttachment.findViewById(R.id.ivPicture)).setContentDescription(jsonAttachments.getJSONObject(i).getString("URL"));
                    ((ImageView)llAttachment.findViewById(R.id.ivPicture)).setOnClickListener(pictureClickListener);
                }
            }

            //Files
            for (int i = 0; i < jsonAttachments.length(); i++)
            {
                // The icon depends on type, then on the URL. Type "V" gets the video icon, or the
                // YouTube icon when the URL contains a YouTube host. Other types are tested in
                // order against pdf, zip/rar, doc, xls, ppt, video and audio endings. The link
                // icon is used only when nothing matched and the type is "L"; otherwise the
                // layout's own icon stays.
                if (!jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("P"))
                {
                    String sExtension = "";

                    // Despite its name, this holds the whole lower-cased URL. That makes the host
                    // checks and endsWith tests case-insensitive, so ".../Notes.PDF" gets the pdf
                    // icon.
                    sExtension = jsonAttachments.getJSONObject(i).getString("URL").toLowerCase();

                    // The icon and the title both carry this attachment's JSON object as their tag
                    // and share attachmentClickListener, so tapping either one opens the same
                    // attachment.
                    LinearLayout llAttachment = (LinearLayout)objInflater.inflate(R.layout.global_file_attachment, null);

                    objContainer.addView(llAttachment);

                    //Icon

                    //Video
                    if (jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("V"))
                    {
                        ((ImageView)llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);

                        //If YouTube, change icon
                        if (sExtension.contains("youtube.com") || sExtension.contains("youtu.be") || sExtension.contains(".youtube."))
                        {
                            ((ImageView)llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);
                        }
                    }
                    else
                    {
                        //PDF
                        if (sExtension.endsWith(".pdf"))
                        {
                            ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
                        }
                        else
                        {
                            //ZIP
                            if (sExtension.endsWith(".zip") || sExtension.endsWith(".rar"))
                            {
                                ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);
                            }
                            else
                            {
                                //Document
                                if (sExtension.endsWith(".doc") || sExtension.endsWith(".docx"))
                                {
                                    ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
                                }
                                else
                                {
                                    //Spreadsheet
                                    if (sExtension.endsWith(".xls") || sExtension.endsWith(".xlsx"))
                                    {
                                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);
                                    }
                                    else
                                    {
                                        //Presentation
                                        if (sExtension.endsWith(".ppt") || sExtension.endsWith(".pptx"))
                                        {
                                            ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);
                                        }
                                        else
                                        {
                                            //Video
                                            if (sExtension.endsWith(".flv") || sExtension.endsWith(".swf")
                                                    || sExtension.endsWith(".mpg") || sExtension.endsWith(".mp4")
                                                    || sExtension.endsWith(".wmv") || sExtension.endsWith(".3gp"))
                                            {
                                                ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                                            }
                                            else
                                            {
                                                //Audio
                                                if (sExtension.endsWith(".wav") || sExtension.endsWith(".mp3"))
                                                {
                                                    ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);
                                                }
                                                else
                                                {
                                                    //Link
                                                    if (jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("L"))
                                                    {
                                                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    ((ImageView)llAttachment.findViewById(R.id.ivIcon)).setTag(jsonAttachments.getJSONObject(i));
                    ((ImageView)llAttachment.findViewById(R.id.ivIcon)).setOnClickListener(attachmentClickListener);

                    //Title
                    ((TextView)llAttachment.findViewById(R.id.tvTitle)).setText(jsonAttachments.getJSONObject(i).getString("Title"));
                    ((TextView)llAttachment.findViewById(R.id.tvTitle)).setTag(jsonAttachments.getJSONObject(i));
                    ((TextView)llAttachment.findViewById(R.id.tvTitle)).setOnClickListener(attachmentClickListener);
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without inflating any items, so the toolbar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // android.R.id.home is the up arrow enabled in onCreate. It acts as back, returning to
        // whichever screen opened this one.
        if (id == android.R.id.home)
        {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //Attachment clicked
    public View.OnClickListener attachmentClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            try
            {
                // The tag is the JSONObject attached in onCreate. Type "V" opens VideoPlayer with
                // the URL, "L" opens an external viewer, and any other type is handled as a
                // downloadable file. Any exception, such as a missing key, ends the tap silently.
                JSONObject jsonAttachment = (JSONObject)view.getTag();
                String sURL = "";
                String sType = "";

                //Get URL and Type
                sURL = jsonAttachment.getString("URL");
                sType = jsonAttachment.getString("Type");

                //Video
                if (sType.equalsIgnoreCase("V"))
                {
                    Intent objIntent = new Intent(StudentHomeworkDetail.this, VideoPlayer.class);

                    //Put data
                    objIntent.putExtra("Video", sURL);

                    //Show Activity
                    startActivity(objIntent);
                }
                else
                {
                    //Link
                    if (sType.equalsIgnoreCase("L"))
                    {
                        try
                        {
                            //Open URL
                            Intent objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));

                            startActivity(objIntent);
                        }
                        catch (Exception ex)
                        {
                            Toast.makeText(StudentHomeworkDetail.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        //Other Files
                        File objFile = new File(Common.getDownloadsDir(), Common.getUrlFileName(sURL));

                        //Check if exists in downloads dir.
                        if (objFile.exists())
                        {
                            // The local name comes from Common.getUrlFileName, so a file already
                            // present in the downloads folder under that name opens directly.
                            // Otherwise the URL is queued for download, and a later tap opens it
                            // once it exists.
                            Common.openApp(StudentHomeworkDetail.this, objFile.getAbsolutePath());
                        }
                        else
                        {
                            //Add file to downloads
                            Common.addToDownloads(getApplicationContext(), sURL);
                        }
                    }
                }

            }
            catch (Exception ex)
            {

            }
        }
    };

    //Downloading Event Receiver
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // ACTION_DOWNLOAD_COMPLETE is broadcast for each finished download, so this id is what
            // identifies the download. It is -1 when the extra is absent.
            long lFileId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            //Download Completed Receiver
            Common.downloadCompleted(StudentHomeworkDetail.this, getApplicationContext(), lFileId, true);
        }
    };

    @Override
    public void onPause()
    {
        super.onPause();

        //Unregister Global Receiver for File Download (registered on the application context)
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here, for example when registration in onResume failed.
            getApplicationContext().unregisterReceiver(brFileDownloaded);
        }
        catch (Exception ex)
        {

        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //Register Global Receiver for File Download
        try
        {
            // Registered on the application context, the same context onPause unregisters from.
            // The exported flag allows the download-complete broadcast, which is sent from outside
            // the app's process, to reach the receiver.
            ContextCompat.registerReceiver(getApplicationContext(), brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        }
        catch (Exception ex)
        {

        }
    }
}
