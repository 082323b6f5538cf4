/*
 * Displays one post handed over through the starting Intent: the title and time go in text views,
 * the HTML body goes in a WebView inside a small wrapper page, and picture and file rows are built
 * from the post's JSON attachment list. A progress box is shown before the page loads, and the
 * WebView client closes it when loading finishes or fails. Tapping a picture opens a picture
 * viewer. Tapping an attachment row opens a video player or an outside viewer, opens a file
 * already downloaded, or queues a download through Common. The download-complete receiver is
 * registered in onResume and removed in onPause, and it passes each finished download id back to
 * Common.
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
import com.zalmelix.kgs_connect.classes.FacebookPost;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFacebookPost extends AppCompatActivity {

    /**
     * Renders the post body; onCreate configures it, and the client callbacks set below receive
     * its page events.
     */
    protected WebView wvDetails;
    /**
     * Loading indicator created just before the client is attached. Both the finish and error
     * callbacks close it, and their null and isShowing checks make a second dismissal do nothing.
     */
    public  ProgressBox progressBox;
    /**
     * Read from the "FacebookPost" extra of the launching Intent. onCreate uses its fields without
     * a null check, so the extra must be present.
     */
    protected FacebookPost objFacebookPost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_facebook_detail);

        // An empty account id or username means there is no signed-in session, so the App screen
        // is started and this one is finished.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {

            Intent i = new Intent(getApplicationContext(), App.class);
            startActivity(i);
            finish();

        }

        // Enable
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports are tagged with the account id, username and type from App, so a report
        // can be matched to the session that produced it.
        crashlytics.setCrashlyticsCollectionEnabled(true);

        // User
        crashlytics.setUserId(App.sAccountId);

        // Set App properties
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        // Post from previous Activity
        objFacebookPost = (FacebookPost) getIntent().getSerializableExtra("FacebookPost");

        // Add Toolbar
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar, and its up arrow sends android.R.id.home to
        // onOptionsItemSelected.
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Override Title
        getSupportActionBar().setTitle("Facebook");

        // Title
        TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText(objFacebookPost.sTitle);

        // DateTime
        TextView tvDateTime = (TextView) this.findViewById(R.id.tvDateTime);
        tvDateTime.setText(objFacebookPost.sDateTime);

        // Webview
        wvDetails = (WebView) findViewById(R.id.wvDetails);
        // Clearing the cache and history, together with LOAD_NO_CACHE below, means every opening
        // renders the post from the freshly built page instead of an older copy.
        wvDetails.clearCache(true);
        wvDetails.clearHistory();
        wvDetails.setVerticalScrollBarEnabled(false);
        wvDetails.setHorizontalScrollBarEnabled(false);
        wvDetails.setInitialScale(100);

        // Webview
        WebSettings webSettings = wvDetails.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Initial scale 100 with a wide viewport and overview mode makes the page fit the screen
        // width when it first appears.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setDomStorageEnabled(true);

        // Prepare data
        String sURL = "https://portal.example/api/parents/".replace("parents/", "");
        String sData = "<!DOCTYPE html>";
        sData = sData + "<html lang=\"en\">";
        sData = sData + "<head>";
        sData = sData + "  <title>Notice</title>";
        sData = sData + "  <meta charset=\"UTF-8\" />";
        sData = sData + "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />";
        sData = sData + "  <base href=https://www.school.example/ />";
        sData = sData + "  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + sURL + "css/default.css\" />";
        sData = sData + "</head>";
        sData = sData + "<body>";
        sData = sData + "  <div>" + objFacebookPost.sDetails + "</div>";
        sData = sData + "</body>";
        sData = sData + "</html>";

        // Setup
        try {

            // Base64 keeps characters such as # and % in the HTML from being read as URL syntax by
            // loadData. getBytes("UTF-8") declares UnsupportedEncodingException, and the catch
            // covers that case by loading the plain string instead.
            String sEncoded = Base64.encodeToString(sData.getBytes("UTF-8"), Base64.DEFAULT);
            wvDetails.loadData(sEncoded, "text/html; charset=utf-8", "base64");

        }
        catch (Exception ee) {

            wvDetails.loadData(sData, "text/html", "UTF-8");

        }

        // Show Progress Box
        progressBox = ProgressBox.setup(this);
        // loadData is asynchronous and its callbacks arrive on the main thread after onCreate
        // returns, so a client attached after the load call still receives onPageFinished.
        progressBox.show();

        // Webview Client
        wvDetails.setWebViewClient(new WebViewClient() {

            // Resetting the layout params to WRAP_CONTENT makes the WebView measure itself again
            // to the loaded content's height. The LinearLayout params type requires the WebView's
            // parent to be a LinearLayout.
            @Override
            public void onPageFinished(WebView view, String url) {

                // Super
                super.onPageFinished(view, url);

                // Force recalculate height
                view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Dismiss progress
                if (progressBox != null && progressBox.isShowing()) {

                    progressBox.dismiss();

                }

            }

            // Only defers to the default behaviour; nothing extra is needed when a page starts.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);

            }

            // On a load error the screen closes the progress box, shows a toast and finishes, so a
            // failed post does not stay open as a blank page.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Super
                super.onReceivedError(view, errorCode, description, failingUrl);

                // Dismiss progress
                if (progressBox != null && progressBox.isShowing()) {

                    progressBox.dismiss();

                }

                // Show a Toast
                Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Notice.\n\nPlease re-try.", Toast.LENGTH_LONG).show();

                // Dismiss Activity
                finish();

            }

            // Every link tapped inside the post is handed to an outside app through ACTION_VIEW.
            // Returning true stops the WebView from navigating itself. If no app can take the URL,
            // the exception is ignored and the tap does nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                try {

                    // Open a browser window
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);

                } catch (Exception ee) {
                }

                // Return true
                return true;

            }

        });


        // A JSON failure, such as a malformed attachment string or a missing key, stops building
        // the remaining rows. Rows already added stay on screen.
        try {

            // Attachments JSON Array
            JSONArray jaAttachments = new JSONArray(objFacebookPost.sAttachments);
            ViewGroup llAttachments = (LinearLayout) this.findViewById(R.id.llAttachments);

            // Attachments List
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Post Picture?
            if (!objFacebookPost.sPicture.equalsIgnoreCase("")) {

                // Picture
                LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.global_picture_single, null);
                // The post's own picture, when non-empty, is added first so it sits above every
                // attachment row. Glide shows a thumbnail at 20% size and a placeholder while
                // loading, and using the URL as the signature keys the cache by address. The
                // content description stores the URL for pictureClickListener to read.
                llAttachments.addView(llPicture);

                // Load Picture
                GlideApp.with(this).
                        load(objFacebookPost.sPicture).
                        signature(new ObjectKey(objFacebookPost.sPicture)).
                        thumbnail(0.2f).
                        placeholder(R.mipmap.placeholder).
                        into(((ImageView) llPicture.findViewById(R.id.ivPicture)));

                // Content Description
                ((ImageView) llPicture.findViewById(R.id.ivPicture)).setContentDescription(objFacebookPost.sPicture);
                ((ImageView) llPicture.findViewById(R.id.ivPicture)).setOnClickListener(pictureClickListener);

            }

            // Pictures
            for(int i=0; i < jaAttachments.length() ; i++) {

                // The first pass adds only Photo and Album attachments as pictures. It skips any
                // whose Image equals the post picture, ignoring case, so the same image is not
                // shown twice.
                if ((jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Photo")) ||
                        (jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Album"))) {

                    // But don't show Photo item when the same post contains the Photo and Post Photo
                    if (!objFacebookPost.sPicture.equalsIgnoreCase(jaAttachments.getJSONObject(i).getString("Image"))) {

                        // Picture
                        LinearLayout llPicture = (LinearLayout) inflater.inflate(R.layout.global_picture_single, null);
                        llAttachments.addView(llPicture);

                        // Load Picture
                        GlideApp.with(this).
                                load(jaAttachments.getJSONObject(i).getString("Image")).
                                signature(new ObjectKey(jaAttachments.getJSONObject(i).getString("Image"))).
                                thumbnail(0.2f).
                                placeholder(R.mipmap.placeholder).
                                into(((ImageView) llPicture.findViewById(R.id.ivPicture)));

                        // Content Description
                        ((ImageView) llPicture.findViewById(R.id.ivPicture)).setContentDescription(jaAttachments.getJSONObject(i).getString("Image"));
                        ((ImageView) llPicture.findViewById(R.id.ivPicture)).setOnClickListener(pictureClickListener);

                    }

                }

            }

            // Attachments
            for(int i=0; i < jaAttachments.length() ; i++) {

                // The second pass adds every other type as a file row, so all pictures come before
                // all files whatever the JSON order. The URL is lower-cased only to choose the
                // icon; the click listener reads the original URL from the tagged object.
                if (!jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Photo") &&
                        !jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Album")) {

                    // File URL
                    String sFileURL = jaAttachments.getJSONObject(i).getString("URL").toLowerCase();

                    // Inflate
                    LinearLayout llAttachment = (LinearLayout) inflater.inflate(R.layout.global_file_attachment, null);
                    // The icon is chosen in this order: Video type first, where known video-host
                    // domains get their own icon, then the file extension, then Link type. For
                    // example, a Link whose URL ends in .pdf shows the pdf icon. A row matching
                    // none of these keeps the layout's default icon. The icon and the title both
                    // carry the attachment's JSONObject as their tag, so tapping either one
                    // reaches attachmentClickListener with the same data.
                    llAttachments.addView(llAttachment);

                    // Video Icon
                    if (jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Video")) {

                        // Icon
                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);

                        // YouTube?
                        if (sFileURL.contains("youtube.com") ||
                                sFileURL.contains("youtu.be") ||
                                sFileURL.contains(".youtube."))
                        {

                            ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);

                        }

                    }
                    else if (sFileURL.endsWith(".pdf")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);

                    }
                    else if (sFileURL.endsWith(".zip") || sFileURL.endsWith(".rar")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);

                    }
                    else if (sFileURL.endsWith(".doc") || sFileURL.endsWith(".docx")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);

                    }
                    else if (sFileURL.endsWith(".xls") || sFileURL.endsWith(".xlsx")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);

                    }
                    else if (sFileURL.endsWith(".ppt") || sFileURL.endsWith(".pptx")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);

                    }
                    else if (sFileURL.endsWith(".flv") || sFileURL.endsWith(".swf") || sFileURL.endsWith(".mpg") ||
                            sFileURL.endsWith(".mp4") || sFileURL.endsWith(".wmv") || sFileURL.endsWith(".3gp")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);

                    }
                    else if (sFileURL.endsWith(".wav") || sFileURL.endsWith(".mp3")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);

                    }
                    else if (jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Link")) {

                        ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);

                    }

                    // Icon
                    ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setTag(jaAttachments.getJSONObject(i));
                    ((ImageView) llAttachment.findViewById(R.id.ivIcon)).setOnClickListener(attachmentClickListener);

                    // Title
                    ((TextView) llAttachment.findViewById(R.id.tvTitle)).setText(jaAttachments.getJSONObject(i).getString("Title"));
                    ((TextView) llAttachment.findViewById(R.id.tvTitle)).setTag(jaAttachments.getJSONObject(i));
                    ((TextView) llAttachment.findViewById(R.id.tvTitle)).setOnClickListener(attachmentClickListener);

                }

            }

        }
        catch (Exception ee)
        {

        }

    }

    // Handle back press
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow acts like the back button; every other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Reads the image URL from the tapped view's content description, which was set when the
     * picture row was built, and passes it to PictureViewer as "Picture".
     */
    public View.OnClickListener pictureClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Open a Zoomable Picture
            Intent i = new Intent(HomeFacebookPost.this, PictureViewer.class);
            i.putExtra("Picture", v.getContentDescription().toString());
            startActivity(i);

        }

    };

    /**
     * Chooses an action from the Type of the tagged attachment: Video opens VideoPlayer, Link
     * opens an outside viewer with a toast if that fails, and anything else is treated as a file.
     * Any other exception, such as a missing key, is ignored.
     */
    public View.OnClickListener attachmentClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // JSON Object
            try {

                // URL
                JSONObject jo = (JSONObject) v.getTag();
                String sURL = jo.getString("URL");
                String sType = jo.getString("Type");

                // Open a Fullscreen Video?
                if (sType.equalsIgnoreCase("Video")) {

                    // Open Video Player
                    Intent i = new Intent(HomeFacebookPost.this, VideoPlayer.class);
                    i.putExtra("Video", sURL);
                    startActivity(i);

                }
                else if (sType.equalsIgnoreCase("Link")) {

                    try {

                        // Create an intent
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
                        startActivity(intent);

                    } catch (Exception ee) {

                        // Sorry
                        Toast.makeText(HomeFacebookPost.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();

                    }

                }
                else {

                    // Local file
                    String sFile = sURL.substring(sURL.lastIndexOf("/") + 1);
                    // The local name is the text after the last slash, so .../files/report.pdf
                    // becomes report.pdf in the downloads folder. If that file exists it is
                    // opened; otherwise Common queues a download, and brFileDownloaded handles its
                    // completion.
                    File fDownload = new File(Common.getDownloadsDir(), sFile);

                    // Does the file exist?
                    if (fDownload.exists()) {

                        // Open the file
                        Common.openApp(HomeFacebookPost.this, fDownload.getAbsolutePath());

                    } else {

                        // Need to download first
                        Common.addToDownloads(getApplicationContext(), sURL);

                    }

                }

            } catch (Exception ee) {
            }

        }

    };

    @Override
    public void onPause() {

        super.onPause();

        // Need to un-regsiter?
        try {

            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if registration failed in onResume; the empty catch absorbs
            // it.
            getApplicationContext().unregisterReceiver(brFileDownloaded);

        }
        catch (Exception ee) {

        }

    }

    @Override
    public void onResume() {

        super.onResume();

        // Register receiver
        try {

            // Registered on the application context for download-complete broadcasts, matching the
            // unregister on the same context in onPause, so downloads are handled only while this
            // screen is resumed.
            ContextCompat.registerReceiver(getApplicationContext(), brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);

        }
        catch (Exception ee) {

        }

    }

    /**
     * Hands the finished download id to Common together with this activity and the application
     * context. The id is -1 when the broadcast carries no EXTRA_DOWNLOAD_ID.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Handle Download
            Common.downloadCompleted(HomeFacebookPost.this, getApplicationContext(), intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1), true);

        }

    };

}
