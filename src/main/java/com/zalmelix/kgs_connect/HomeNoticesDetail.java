/*
 * Displays one school notice: its title and date, its HTML body in a WebView, and a list of
 * attachments. onCreate reads the Notice passed in the intent, wraps its HTML in a small page,
 * loads it and shows progressBox until the WebViewClient reports the page finished or failed. It
 * then parses the notice's attachment JSON into picture rows and file, video or link rows, tagging
 * each row with its data so the two click listeners know what to open. Files not yet on the device
 * are queued for download, and brFileDownloaded, registered only between onResume and onPause,
 * handles the completion broadcast.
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
import com.zalmelix.kgs_connect.classes.Notice;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeNoticesDetail extends AppCompatActivity {
    /**
     * Holds the notice body; it is reconfigured and loaded once in onCreate.
     */
    protected WebView wvNotice;
    /**
     * Filled from the "Notice" intent extra; its title, date, HTML body and attachment JSON feed
     * the whole screen.
     */
    protected Notice objNotice;
    /**
     * Shared between onCreate, which shows it, and the WebViewClient callbacks, which dismiss it.
     */
    public ProgressBox progressBox;

    @Override

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_notices_detail);

        // finish() does not return from onCreate, so the setup below still runs after the redirect
        // to App is started.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            startActivity(new Intent(this.getApplicationContext(), App.class));
            finish();
        }

        //Set App Crash Error Tracking Information
        FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();
        // Tags crash reports with the signed-in account id, username and type held in App's static
        // fields.
        objCrashlytics.setCrashlyticsCollectionEnabled(true);
        objCrashlytics.setUserId(App.sAccountId);
        objCrashlytics.setCustomKey("Username", App.sUsername);
        objCrashlytics.setCustomKey("Type", App.sType);

        //Get passed Extras
        objNotice = (Notice) getIntent().getSerializableExtra("Notice");

        //Set Actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Notice Detail");

        //Initialize Global Layout Objects
        ((TextView) findViewById(R.id.tvTitle)).setText(objNotice.sTitle);
        ((TextView) findViewById(R.id.tvDate)).setText(objNotice.sDate);
        wvNotice = (WebView) findViewById(R.id.wvNotice);
        // Cache and history are cleared so each opening starts from an empty WebView.
        wvNotice.clearCache(true);
        wvNotice.clearHistory();
        wvNotice.setVerticalScrollBarEnabled(false);
        wvNotice.setHorizontalScrollBarEnabled(false);
        // An initial scale of 100 means the page starts at 100 percent zoom.
        wvNotice.setInitialScale(100);

        //Set WebView Settings
        WebSettings settings = wvNotice.getSettings();
        // JavaScript and DOM storage are on, so scripts embedded in the notice HTML can run.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // With LOAD_NO_CACHE and the cleared cache, the linked stylesheet is fetched again on
        // every load.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setDomStorageEnabled(true);

        //Load WebView Content
        String sHTML = "<!DOCTYPE html><html lang=\"en\"><head>" +
                "  <title>Notice</title>" +
                "  <meta charset=\"UTF-8\" />" +
                "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=3, user-scalable=yes\" />" +
                "  <base href=https://www.school.example/ />" +
                "  <link type=\"text/css\" rel=\"stylesheet\" href=\"" + "https://api.school.example/api/parents/".replace("parents/", "") + "css/default.css\" />" +
                "</head><body>" +
                "  <div>" + objNotice.sNotice + "</div>" +
                "</body></html>";
        // The page above links its stylesheet under the API root, because replace drops the
        // "parents/" segment before "css/default.css" is appended. Base64 encoding the UTF-8 bytes
        // keeps characters such as '#' or '%' in the notice from being read as URL syntax, and it
        // keeps non-ASCII text intact. If encoding throws, the raw string is loaded instead.
        try {
            String base64 = Base64.encodeToString(sHTML.getBytes("UTF-8"), Base64.DEFAULT);
            wvNotice.loadData(base64, "text/html; charset=utf-8", "base64");
        } catch (Exception e) {
            wvNotice.loadData(sHTML, "text/html", "UTF-8");
        }

        //Load WebView Progress Box
        progressBox = ProgressBox.setup(this);
        // Shown before any callback exists; only onPageFinished or onReceivedError below will hide
        // it.
        progressBox.show();

        // The client is set on the same UI pass as loadData, before the page has a chance to
        // report progress.
        wvNotice.setWebViewClient(new WebViewClient() {
                                      @Override
                                      public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                          super.onPageStarted(view, url, favicon);
                                      }
                                      @Override
                                      public void onPageFinished(WebView view, String url) {
                                          super.onPageFinished(view, url);
                                          //Let the webview size itself to its content
                                          view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                                          // The null and isShowing checks keep a second callback
                                          // from dismissing a box that is already gone.
                                          if (progressBox!=null && progressBox.isShowing()){
                                              progressBox.dismiss();
                                          }
                                      }
                                      @Override
                                      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                          super.onReceivedError(view, errorCode, description, failingUrl);

                                          if (progressBox!=null && progressBox.isShowing()){
                                              progressBox.dismiss();
                                          }

                                          Toast.makeText(getBaseContext(), "An ERROR occurred while loading the Notice.\n\nPlease re-try.", Toast.LENGTH_LONG).show();
                                          // A load error closes the screen after the toast, so a
                                          // failed notice is never left half shown.
                                          HomeNoticesDetail.this.finish();
                                      }
                                      @Override
                                      public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                          // Every link tapped inside the notice is handed to an
                                          // outside app. If no app can open it, the exception is
                                          // ignored and nothing happens.
                                          try {
                                              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                              startActivity(intent);
                                          }
                                          catch (Exception e) {

                                          }
                                          // Returning true means the WebView itself never
                                          // navigates away from the notice.
                                          return true;
                                      }
                                  }
        );

        //Load Attachments
        try {
            // Each element is expected to have "Type", "URL" and "Title". Any parse error, such as
            // a null or malformed string or a missing key, jumps to the empty catch, so rows
            // already added stay and the rest are skipped.
            JSONArray jsonAttachments = new JSONArray(objNotice.sAttachments);
            LinearLayout llAttachments = (LinearLayout) findViewById(R.id.llAttachments);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            //Load Pictures
            for( int i=0; i < jsonAttachments.length(); i++) {
                if (jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("P")) {
                    LinearLayout objLayout = (LinearLayout) inflater.inflate(R.layout.global_picture_single, null);
                    llAttachments.addView(objLayout);
                    // The URL is used as the Glide cache signature, and thumbnail(0.2f) shows a 20
                    // percent size preview while the full image loads.
                    GlideApp.with(HomeNoticesDetail.this)
                            .load(jsonAttachments.getJSONObject(i).getString("URL"))
                            .signature(new ObjectKey(jsonAttachments.getJSONObject(i).getString("URL")))
                            .thumbnail(0.2f)
                            .placeholder(R.mipmap.placeholder)
                            .into(((ImageView) objLayout.findViewById(R.id.ivPicture)));
                    ((ImageView) objLayout.findViewById(R.id.ivPicture)).setContentDescription(jsonAttachments.getJSONObject(i).getString("URL"));
                    ((ImageView) objLayout.findViewById(R.id.ivPicture)).setOnClickListener(pictureClickListener);
                }
            }

            //Load Files, Audios and Videos
            for( int i=0; i < jsonAttachments.length(); i++) {
                // Every type other than "P" gets a file row.
                if (!jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("P")) {
                    // This holds the whole URL in lower case, not just the extension. So
                    // ".../Report.PDF" matches ".pdf", but a URL that ends in a query string
                    // matches none of the endsWith checks.
                    String sExtension = jsonAttachments.getJSONObject(i).getString("URL").toLowerCase();
                    LinearLayout objLayout = (LinearLayout) inflater.inflate(R.layout.global_file_attachment, null);
                    llAttachments.addView(objLayout);

                    // Type "V" is checked first, so videos get the video or YouTube icon whatever
                    // the URL ends with. Type "L" gets the link icon only if no extension matched,
                    // and a row matching nothing keeps the layout's default icon.
                    if (jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("V")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                        if (sExtension.contains("youtube.com") || sExtension.contains("youtu.be") || sExtension.contains(".youtube.")) {
                            ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);
                        }
                    }
                    else if (sExtension.endsWith(".pdf")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
                    }
                    else if (sExtension.endsWith(".zip") || sExtension.endsWith(".rar")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);
                    }
                    else if (sExtension.endsWith(".doc") || sExtension.endsWith(".docx")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
                    }
                    else if (sExtension.endsWith(".xls") || sExtension.endsWith(".xlsx")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);
                    }
                    else if (sExtension.endsWith(".ppt") || sExtension.endsWith(".pptx")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);
                    }
                    else if (sExtension.endsWith(".flv") || sExtension.endsWith(".swf") || sExtension.endsWith(".mpg") || sExtension.endsWith(".mp4") || sExtension.endsWith(".wmv") || sExtension.endsWith(".3gp")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
                    }
                    else if (sExtension.endsWith(".wav") || sExtension.endsWith(".mp3")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);
                    }
                    else if (jsonAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("L")) {
                        ((ImageView) objLayout.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
                    }
                    ((ImageView) objLayout.findViewById(R.id.ivIcon)).setTag(jsonAttachments.getJSONObject(i));
                    ((ImageView) objLayout.findViewById(R.id.ivIcon)).setOnClickListener(attachmentClickListener);

                    ((TextView) objLayout.findViewById(R.id.tvTitle)).setText(jsonAttachments.getJSONObject(i).getString("Title"));
                    ((TextView) objLayout.findViewById(R.id.tvTitle)).setTag(jsonAttachments.getJSONObject(i));
                    ((TextView) objLayout.findViewById(R.id.tvTitle)).setOnClickListener(attachmentClickListener);
                }
            }
        }
        catch (Exception e) {

        }
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Listener - Open Picture
    public View.OnClickListener pictureClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent i = new Intent(HomeNoticesDetail.this, PictureViewer.class);
            // Opens the viewer with the URL stored in the tapped image's content description.
            i.putExtra("Picture", v.getContentDescription().toString());
            startActivity(i);
        }
    };

    //Listener - Open Attachment
    public View.OnClickListener attachmentClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            try {
                // The tag is the JSONObject set while building the rows; a view without one
                // throws, and the empty catch below ignores the tap.
                JSONObject jsonObject = (JSONObject) v.getTag();

                String sURL = jsonObject.getString("URL");
                String sType = jsonObject.getString("Type");

                // "V" opens the in-app player and "L" opens an outside app. Any other type is
                // treated as a downloadable file.
                if (sType.equalsIgnoreCase("V")) {
                    Intent i = new Intent(HomeNoticesDetail.this, VideoPlayer.class);
                    i.putExtra("Video", sURL);
                    startActivity(i);
                }
                else if (sType.equalsIgnoreCase("L")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
                        startActivity(intent);
                    }
                    catch (Exception e) {
                        Toast.makeText(HomeNoticesDetail.this, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // The local file name comes from the URL, so the same URL always maps to the
                    // same file in the downloads folder.
                    File file = new File(Common.getDownloadsDir(), Common.getUrlFileName(sURL));
                    if (file.exists()) {
                        Common.openApp(HomeNoticesDetail.this, file.getAbsolutePath());
                    }
                    else {
                        // The download is queued, and when it finishes, brFileDownloaded receives
                        // the completion broadcast.
                        Common.addToDownloads(HomeNoticesDetail.this.getApplicationContext(), sURL);
                    }
                }
            }
            catch (Exception e) {

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The receiver is unregistered on the application context, the same one it was
            // registered with in onResume. If it was never registered, the exception is ignored.
            getApplicationContext().unregisterReceiver(brFileDownloaded);
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // RECEIVER_EXPORTED lets the system DownloadManager's broadcast reach this receiver.
            // Registering in onResume means completions are only handled while this screen is in
            // front.
            ContextCompat.registerReceiver(getApplicationContext(),
                    brFileDownloaded,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED);
        }
        catch (Exception e) {

        }
    }

    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // The id defaults to -1 when the broadcast has none, and it is passed on to
            // Common.downloadCompleted together with this activity and the application context.
            long nID = intent.getLongExtra( DownloadManager.EXTRA_DOWNLOAD_ID, -1 );
            Common.downloadCompleted(HomeNoticesDetail.this, getApplicationContext(), nID, true);
        }
    };

}
