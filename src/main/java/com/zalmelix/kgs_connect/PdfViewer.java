/*
 * Downloads a remote PDF into the shared downloads folder and shows it in an embedded PDF view,
 * falling back to an external viewer app and then to a web-based viewer. onCreate reads the URL
 * and file name from the launching Intent and rejects names that resolve outside that folder. It
 * deletes any old copy, then starts DownloadTask, which writes the file off the main thread and
 * hands it to openPdfViewer. Render errors route to loadPhoneApp, and if no app can open the URL,
 * that calls loadWebView. A download-complete receiver is registered only while the screen is
 * resumed.
 */
package com.zalmelix.kgs_connect;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PdfViewer extends AppCompatActivity {
    protected ProgressBox pbWorking;
    protected String sPdf, sFileName, sSection;
	
	/**
	 * The views are switched before trying the external app, so that if no app handles the URL,
	 * the web view is already visible when loadWebView fills it. The activity only finishes once
	 * another app has taken the URL.
	 */
	public void loadPhoneApp() {
		findViewById(R.id.pdfViewer).setVisibility(View.GONE);
		findViewById(R.id.wvPdfViewer).setVisibility(View.VISIBLE);
		
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sPdf)));
			
			finish( );
		} catch (Exception e) {
			loadWebView( );
		}
	}
	
	/**
	 * Renders the PDF through the Google Drive embedded viewer by appending the remote URL to its
	 * address, so nothing is read from the local file here. The progress box is closed when the
	 * page finishes or fails.
	 */
	public void loadWebView( ) {
		WebView wvPdfViewer = (WebView) findViewById(R.id.wvPdfViewer);
		WebSettings wsViewSettings = wvPdfViewer.getSettings( );
		
		wsViewSettings.setAllowContentAccess(true);
		wsViewSettings.setAllowFileAccess(true);
		wsViewSettings.setAllowFileAccessFromFileURLs(true);
		wsViewSettings.setAllowUniversalAccessFromFileURLs(true);
		wsViewSettings.setJavaScriptEnabled(true);
		wsViewSettings.setUseWideViewPort(true);	
		wsViewSettings.setLoadWithOverviewMode(true);	
		wsViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		wsViewSettings.setBuiltInZoomControls(true);
		wsViewSettings.setDisplayZoomControls(false);
		wsViewSettings.setLoadsImagesAutomatically(true);
		wsViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		wsViewSettings.setDomStorageEnabled(true);
		wvPdfViewer.clearCache(true);
		wvPdfViewer.clearHistory();
		wvPdfViewer.setVerticalScrollBarEnabled(true);
		wvPdfViewer.setHorizontalScrollBarEnabled(false);
		wvPdfViewer.setInitialScale(100);
		// The client is attached after loadUrl is called, but onPageFinished still fires for this
		// load because callbacks arrive later on the main thread.
		wvPdfViewer.loadUrl("https://drive.google.com/viewer?embedded=true&url=" + this.sPdf);
		wvPdfViewer.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				if (pbWorking != null) if (pbWorking.isShowing()) pbWorking.dismiss();
				
				// Hide the embedded viewer's toolbar
				view.loadUrl("javascript:(function() { document.querySelector('[role=\"toolbar\"]').remove(); })()");
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				if (pbWorking != null) if (pbWorking.isShowing()) pbWorking.dismiss();
				
				// A load error ends the activity rather than falling back further, since this is
				// the last viewer tried.
				Toast.makeText(getBaseContext(), "Failed to load the File, please re-try.", Toast.LENGTH_LONG).show();
				
				finish();
			}
		});
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pdf_viewer);
		
		// Without a stored account id or username, the user is sent to the App activity and this
		// screen closes before any download starts.
		if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            Intent i = new Intent(getApplicationContext(), App.class);

            startActivity(i); 
            
            finish( );
            
            return;
        }

        FirebaseCrashlytics cFirebaseCrashlytics = FirebaseCrashlytics.getInstance( );

        cFirebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        cFirebaseCrashlytics.setUserId(App.sAccountId);

        cFirebaseCrashlytics.setCustomKey("AccountId", App.sAccountId);
        cFirebaseCrashlytics.setCustomKey("Username", App.sUsername);
        cFirebaseCrashlytics.setCustomKey("Type", App.sType);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar( ).setDisplayHomeAsUpEnabled(true);
		getSupportActionBar( ).setDisplayShowHomeEnabled(true);		
        
		// The offline check runs before the Intent is read, so no file is touched or deleted when
		// there is no connection.
		if (Common.isOffline(this)) {
			Toast.makeText(this, "Internet is required to perform this action", Toast.LENGTH_LONG).show();
			
			finish( );
			
			return;
		}
		   
		sPdf = getIntent().getStringExtra("URL");
		
		if (getIntent().hasExtra("Title")) getSupportActionBar( ).setTitle(getIntent().getStringExtra("Title"));
		
		// When the caller gives no FileName, the name is taken from the URL, and the same name is
		// later used by both the download task and the download menu item.
		if (getIntent().hasExtra("FileName")) {
			sFileName = getIntent().getStringExtra("FileName");
		} else {
			sFileName = Common.getUrlFileName(sPdf);
		}
		
		File fPdf = new File(Common.getDownloadsDir(), sFileName);
		
		// Canonical paths resolve parts such as "..", so a name like "../a.pdf" that escapes the
		// downloads folder is refused here.
		if (!isInsideDownloadsDir(fPdf)) {
			Toast.makeText(this, "Failed to load the File, please re-try.", Toast.LENGTH_LONG).show();
			
			finish( );
			
			return;
		}
		
		// Deleting the old copy makes onPostExecute's existence check reflect this download only,
		// not a file left by an earlier run.
		if (fPdf.exists()) fPdf.delete();	
		
		new DownloadTask( ).execute( );
    }
	
	private static boolean isInsideDownloadsDir(File fFile) {
		try {
			// The base is made canonical and given a trailing separator, so a sibling folder whose
			// name starts with the same text, or the folder itself, does not count as inside.
			String sBase = new File(Common.getDownloadsDir(), ".").getCanonicalPath();
			
			return fFile.getCanonicalPath().startsWith(sBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mMenuInflater = getMenuInflater( );
		
		mMenuInflater.inflate(R.menu.download, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int nId= item.getItemId( );
		
		// DownloadTask writes to this same path, so after a completed view the file usually exists
		// and the message is shown instead of queuing a second download. This branch then falls
		// through to the superclass result.
		if (nId == R.id.iDownload) {
			File fDownloadPdf = new File(Common.getDownloadsDir(), sFileName);
			
			if (fDownloadPdf.exists()) {
				Toast.makeText(this, "This File is already Downloaded on the Phone", Toast.LENGTH_LONG).show();
			} else {
				Common.addToDownloads(getApplicationContext(), sPdf, sFileName);
			}
		} else if (nId == android.R.id.home) {
			super.onBackPressed( );
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public BroadcastReceiver brFileDownloaded = new BroadcastReceiver() {
	
		@Override
		public void onReceive(Context context, Intent intent) {
			// The download id defaults to -1 when the broadcast carries none, and is passed on
			// unchanged.
			long nReference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			
			Common.downloadCompleted(PdfViewer.this, getApplicationContext(), nReference);
		}
	};
	
	@Override
	public void onPause( ) {
		super.onPause( );
		
		try {
			// Unregistering a receiver that was never registered throws, which is why the call is
			// wrapped and the error ignored.
			getApplicationContext( ).unregisterReceiver(brFileDownloaded);
		} catch (Exception e) {
			// Nothing needs to be done here
		}
	}
	
	@Override    
	public void onResume( ) {    
		super.onResume( );
		
		try {
			ContextCompat.registerReceiver(getApplicationContext( ), brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED); 
		} catch (Exception e) {
			// Nothing needs to be done here
		}
	}	
	
	/**
	 * Loads the local copy into the embedded PDF view, and any load or render error hands control
	 * to loadPhoneApp.
	 */
	public void openPdfViewer(File fPdf) {
		PDFView pdfViewer = (PDFView) findViewById(R.id.pdfViewer);
		
		pdfViewer.fromUri(Uri.fromFile(fPdf)).enableAnnotationRendering(true).enableAntialiasing(true).onError(new OnErrorListener() { 
		
			@Override
			public void onError(Throwable error) {
				loadPhoneApp( );
			}
		}).load( );
	}
	
	/**
	 * Fetches sPdf with OkHttp in the background into outputFile, showing the progress box from
	 * start to finish.
	 */
	public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

		public File outputFile;
		
		public final ProgressBox progressBox;

		public DownloadTask( ) {
			// The box is built in the constructor so it is bound to the activity window, and it is
			// only shown in onPreExecute.
			progressBox = ProgressBox.setup(PdfViewer.this);
		}

		@Override
		protected void onPreExecute( ) {
			super.onPreExecute( );

			progressBox.show( );

			// The target file is fixed on the main thread before the background step, which reads
			// it when opening the output stream.
			outputFile = new File(Common.getDownloadsDir(), sFileName);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				OkHttpClient ohcClient = new OkHttpClient( );

				Request rRequest = new Request.Builder().url(sPdf).get().build();
				
				Call call = ohcClient.newCall(rRequest);

				Response response = call.execute();

				// Only status 200 or 201 writes a file, and any other status skips to the final
				// return false.
				if (response.code() == 200 || response.code() == 201) {

					InputStream inputStream = null;
					OutputStream outputStream = null;

					try {
						byte[] buffer = new byte[4096];

						long fileSize = response.body().contentLength();
						long fileSizeDownloaded = 0;

						inputStream = response.body().byteStream();
						outputStream = new FileOutputStream(outputFile);

						while (true) {
							int read = inputStream.read(buffer);

							if (read == -1) {
								break;
							}

							fileSizeDownloaded += read;

							outputStream.write(buffer, 0, read);

							// Cancellation is checked after each 4096-byte chunk is written, so a
							// cancelled task may leave a partial file behind.
							if (isCancelled( )) return false;
						}
						outputStream.flush( );
						outputStream.close( );

						// Succeeds only when the whole body was received
						return (fileSizeDownloaded == fileSize);

					} catch (IOException e) {
						return false;
					} finally {
						if (inputStream != null) {
							inputStream.close( );
						}
						if (outputStream != null) {
							outputStream.close( );
						}
					}
				}
			} catch (IOException e) {
				return false;
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			if (progressBox != null) if (progressBox.isShowing()) progressBox.dismiss();

			// The Boolean result is not consulted: a file that exists, even a partial one, is
			// opened, and otherwise the external-app path is taken.
			if (outputFile != null) {
				if (outputFile.exists()) {
					openPdfViewer(outputFile);
				} else {
					loadPhoneApp( );
				}
			} else {
				loadPhoneApp( );
			}
		}
	}
}
