/*
 * Shows a remote picture, given in the "Picture" Intent extra, in a zoomable image view, and
 * offers a menu action that queues it for download. As in the PDF screen, a user with no stored
 * account id or username is sent to the App activity first. A download-complete receiver is
 * registered on the application context in onResume and removed in onPause, and each broadcast's
 * download id is passed to Common.downloadCompleted.
 */
package com.zalmelix.kgs_connect;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

public class PictureViewer extends AppCompatActivity {
	protected String sPicture;
	
    @Override
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.picture_viewer);
		
		// Both checks must pass before crash reporting is tagged and the image is requested.
		if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
            Intent i = new Intent(getApplicationContext( ), App.class);

            startActivity(i); 
            
            finish( );
            
            return;
        }

        FirebaseCrashlytics cFirebaseCrashlytics = FirebaseCrashlytics.getInstance( );

        cFirebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
        cFirebaseCrashlytics.setUserId(App.sAccountId);

        cFirebaseCrashlytics.setCustomKey("Username", App.sUsername);
        cFirebaseCrashlytics.setCustomKey("Type", App.sType);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar( ).setDisplayHomeAsUpEnabled(true);
        
		sPicture = getIntent().getStringExtra("Picture");
		
		// Glide loads the URL asynchronously into the TouchImageView and shows the placeholder
		// until the image arrives.
		GlideApp.with(this).load(sPicture).placeholder(R.mipmap.placeholder).into((TouchImageView) findViewById(R.id.ivPicture));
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
		
		if (nId == R.id.iDownload) {
			// The file name is always derived from the picture URL, because this screen takes no
			// FileName extra.
			File fDownloadImage = new File(Common.getDownloadsDir(), Common.getUrlFileName(sPicture));
			
			if (fDownloadImage.exists()) {
				Toast.makeText(this, "This Picture is already Downloaded on Phone", Toast.LENGTH_LONG).show();
			} else {
				// Only the URL is passed here, unlike the PDF screen, which also passes the file
				// name.
				Common.addToDownloads(getApplicationContext(), sPicture);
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
			long nReference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			
			Common.downloadCompleted(PictureViewer.this, getApplicationContext( ), nReference);
		}
	};
	
	@Override
	public void onPause( ) {
		super.onPause( );
		
		try {
			// The receiver lives on the application context, so it is removed here to stop
			// broadcasts reaching a paused screen.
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
}
