/*
 * Shows one weekly plan passed in through the launching Intent: its week number, date, optional
 * comments and one inflated row per subject parsed from the plan's JSON details. The toolbar menu
 * starts a PDF download through Common unless a file with the same name is already in the
 * downloads folder. A download-complete receiver is registered on the application context while
 * the screen is resumed and removed on pause, so completions are handed to
 * Common.downloadCompleted only while this activity is in front.
 */
package com.zalmelix.kgs_connect;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.kgs_connect.classes.WeeklyPlan;

import java.io.File;

import org.json.JSONArray;

public class StudentWeeklyPlansDetail extends AppCompatActivity
{
	protected WeeklyPlan objWeeklyPlan;
	public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// -1 is the fallback when the broadcast carries no download id; the value is passed on
			// unchanged.
			long nDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Common.downloadCompleted(StudentWeeklyPlansDetail.this, getApplicationContext(), nDownloadId, true);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_weekly_plans_detail);

		if (App.sAccountId.equalsIgnoreCase("") == true || App.sUsername.equalsIgnoreCase("") == true)
		{
			Intent nLogin = new Intent(getApplicationContext(), App.class);
			startActivity(nLogin);
			
			finish();
		}

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCrashlyticsCollectionEnabled(true);
		crashlytics.setUserId(App.sAccountId);
		crashlytics.setCustomKey("Username", App.sUsername);
		crashlytics.setCustomKey("Type", App.sType);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);	
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Read from the "WeeklyPlan" Serializable extra; the menu handler later uses its week
		// number and download path to build the file name and URL.
		objWeeklyPlan = (WeeklyPlan) getIntent().getSerializableExtra("WeeklyPlan");

		TextView tvWeekNo = findViewById(R.id.tvWeekNo);
		tvWeekNo.setText(objWeeklyPlan.sWeekNo);

		TextView tvDate = findViewById(R.id.tvDate);
		tvDate.setText(objWeeklyPlan.sDate);
		
		TextView tvComments = findViewById(R.id.tvComments);
		tvComments.setText(objWeeklyPlan.sComments);
		
		// An empty comment hides the whole comments block rather than showing a blank label.
		if (objWeeklyPlan.sComments.equalsIgnoreCase("") == true)
		{
			LinearLayout llComments = findViewById(R.id.llComments);
			llComments.setVisibility(View.GONE);
		}
		
		// A parse error or a missing key ends the loop early, and rows already added stay on
		// screen.
		try
		{
			// sDetails holds a JSON array of objects with "Subject" and "Details" strings, e.g.
			// [{"Subject":"Math","Details":"Ch. 3"}] produces one row.
			JSONArray jaDetails = new JSONArray(objWeeklyPlan.sDetails);
			
			LinearLayout llDetails = findViewById(R.id.llDetails);
			LayoutInflater vInflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			
			for (int n = 0; n < jaDetails.length(); n++)
			{
				// Each row is inflated with no parent and then appended, so rows appear in array
				// order.
				LinearLayout llSubject = (LinearLayout) vInflater.inflate(R.layout.student_weekly_plans_subject, null);
				llDetails.addView(llSubject);
				
				TextView tvSubject = llSubject.findViewById(R.id.tvSubject);
				tvSubject.setText(jaDetails.getJSONObject(n).getString("Subject"));

				TextView tvDetails = llSubject.findViewById(R.id.tvDetails);
				tvDetails.setText(jaDetails.getJSONObject(n).getString("Details"));
			}
		}
		catch (Exception ex) {}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu m)
	{
		getMenuInflater().inflate(R.menu.download, m);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem i)
	{
		int id = i.getItemId();
		
		if (id == R.id.iDownload)
		{
			// For week "12" the file is saved as 12.pdf and fetched from App.sServer followed by
			// the plan's relative download path.
			String sFileName = objWeeklyPlan.sWeekNo + ".pdf";
			String sFileURL = App.sServer + objWeeklyPlan.sDownloadUrl;
			
			// The existence check uses the same name, so a tap after a finished download shows the
			// toast instead of queuing it again.
			File fCheck = new File(Common.getDownloadsDir(), sFileName);
			if (fCheck.exists() == true)
				Toast.makeText(this, "This File is already Downloaded on the Phone" , Toast.LENGTH_LONG).show();
			else
				Common.addToDownloads(getApplicationContext(), sFileURL, sFileName);
		}
		else if (id == android.R.id.home)
		{
			super.onBackPressed();
			return true;
		}
		
		return super.onOptionsItemSelected(i);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		try
		{
			// Unregistering throws if the receiver is not registered; that case is ignored.
			getApplicationContext().unregisterReceiver(brFileDownloaded);
		}
		catch (Exception ex) {}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		try
		{
			// Registered on the application context, the same context onPause unregisters from.
			ContextCompat.registerReceiver(getApplicationContext(), brFileDownloaded, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
		}
		catch (Exception ex) {}
	}
}
