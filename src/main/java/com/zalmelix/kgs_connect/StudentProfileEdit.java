/*
 * Lets the user edit a child's contact, personal and emergency-contact details and send them to a
 * web service, optionally with a photo. onCreateView fills the header from the Child passed in the
 * arguments, wires every listener, then starts LoadProfileTask, which posts to
 * get-student-profile.php and fills the fields and spinners from the reply, or from saved instance
 * state after recreation. Both city spinners share the locations list, which maps each city id to
 * its towns as JSON text; picking a city rebuilds the matching town spinner. The photo path lives
 * in pictureName, which is set by the camera or gallery flow, uploaded by SaveProfileTask and
 * deleted from the app's picture folder after a save or on destroy. After a successful save, the
 * target fragment receives RevisionRequest "Y" and the back stack is popped.
 */
package com.zalmelix.kgs_connect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;
import com.zalmelix.kgs_connect.classes.KeyValue;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	/**
	 * Fragment screen that expects a serializable "Child" in its arguments and a target fragment
	 * to notify after a successful save.
	 */
	public class StudentProfileEdit extends Fragment {

		/**
		 * Root of the inflated layout; every listener and both tasks look up their widgets through
		 * it, so it must be set before any of them runs.
		 */
		protected View vRoot;
		/**
		 * Parent container passed to Snackbar.make for every validation and error message.
		 */
		protected ViewGroup vgContainer;
		/**
		 * Context used for adapters, dialogs, toasts, content queries and the progress boxes.
		 */
		protected Context cActivity;

		/**
		 * Child read from the arguments; its iStudent is sent to both web calls and names camera
		 * photos, and its name, number, class, picture and status fill the header.
		 */
		protected Child objChild;
		/**
		 * Single snackbar reference, replaced by each new message rather than reused.
		 */
		protected Snackbar objSnackbar;
		/**
		 * Raw list of KeyValue where the key is a city id and the value is that city's towns as
		 * JSON array text. applyProfile appends to it, and both city listeners search it, taking
		 * the first entry whose key matches.
		 */
		public ArrayList locations = new ArrayList();
		/**
		 * Empty means no picture. Otherwise it is a bare file name from takePicture, resolved
		 * inside the app's picture folder, or an absolute path from the gallery.
		 */
		public String pictureName = "";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// Inflate View & set Properties
			vRoot = inflater.inflate(R.layout.student_profile_edit, container, false);
			// getArguments() must be non-null and hold a "Child" entry, or the cast and every
			// later use of objChild fail.
			objChild = (Child)getArguments().getSerializable("Child");
			cActivity = getContext();
			vgContainer = container;

			//Check whether Credentials exist
			if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
			{
				// Restart App
				startActivity (new Intent(getActivity().getApplicationContext(), App.class));
				// Without an account id or username the app is restarted through App and this
				// activity is closed.
				getActivity().finish();
				// Returns before any listener is wired or the profile load starts, so the view is
				// never filled.
				return vRoot;
			}


			// Define Expandable Toolbar
			final CollapsingToolbarLayout toolbar = (CollapsingToolbarLayout) vRoot.findViewById(R.id.ctLayout);
			// A single space keeps the title visually blank while the header is expanded; the
			// offset listener swaps in the child's name once the bar scrolls up.
			toolbar.setTitle(" ");



			// Define Toolbar Collapse/Expand Event
			AppBarLayout appBarLayout = (AppBarLayout) vRoot.findViewById(R.id.abLayout);
			// Switches the collapsing toolbar title between the child's name and a blank as the
			// app bar scrolls.
			appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

				// True while the name is shown, so the blank title is only set again on the
				// transition back, not on every offset callback.
				boolean expanded = false;
				// Holds the total scroll range, read once on the first callback while it is still
				// -1.
				int scrollRange = -1;

				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
					if (scrollRange == -1) {
						scrollRange = appBarLayout.getTotalScrollRange();
					}
					// Offsets become negative as the bar collapses. At -5 px or below the name
					// shows; at -3 px the else branch runs and blanks the title only if the name
					// was showing.
					if (verticalOffset <= -5) {
						toolbar.setTitle(objChild.sName);
						expanded = true;
					}
					else if (expanded) {
						toolbar.setTitle(" ");
						expanded = false;
					}
				}
			});


		    // Populate Toolbar with Child Information
			((TextView)toolbar.findViewById(R.id.tvStudentName)).setText(objChild.sName);
			((TextView)toolbar.findViewById(R.id.tvStudentRegNo)).setText("# " + objChild.sRegistrationNo);
			((TextView)toolbar.findViewById(R.id.tvClassSection)).setText(objChild.sClass + " (" + objChild.sSection + ")");
			// Loads the child's picture into the header circle, keyed by the picture string itself
			// so a changed URL gets a fresh cache entry. Any gender other than "Male"
			// (case-insensitive) gets the female placeholder.
			GlideApp
				.with(getActivity())
				.load(objChild.sPicture)
				.signature(new ObjectKey(objChild.sPicture))
				.thumbnail(0.5f)
				.placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
				.into((CircularImageView)toolbar.findViewById(R.id.civPicture));

			// Customize background based on Student Status
			try {
				// Picks one of four colour schemes for the separator, picture border and collapsed
				// scrim from the status text, with the last branch covering every other status.
				// Any exception, such as a null status, is swallowed, leaving the layout's own
				// colours.
				if (objChild.sStatus.equalsIgnoreCase("Withdrawn"))
				{
					((LinearLayout) toolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#1e2830"));
					((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#1e2830"));
					toolbar.setContentScrimColor(Color.parseColor("#1e2830"));
				}
				else if (objChild.sStatus.equalsIgnoreCase("Graduated"))
				{
					((LinearLayout) toolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#00bb00"));
					((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#00bb00"));
					toolbar.setContentScrimColor(Color.parseColor("#00bb00"));
				}
				else if (objChild.sStatus.equalsIgnoreCase("Active (Defaulter)"))
				{
					((LinearLayout) toolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#bb0000"));
					((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#bb0000"));
					toolbar.setContentScrimColor(Color.parseColor("#bb0000"));
				}
				else
				{
					((LinearLayout) toolbar.findViewById(R.id.llSeparator)).setBackgroundColor(Color.parseColor("#e96800"));
					((CircularImageView) toolbar.findViewById(R.id.civPicture)).setBorderColor(Color.parseColor("#e96800"));
					toolbar.setContentScrimColor(Color.parseColor("#e96800"));
				}
			} catch (Exception e) { }


			// Parse Saved InstanceState Information
			if (savedInstanceState != null)
			{
				// Restores the picture path written under "Picture" in onSaveInstanceState, so a
				// photo picked before rotation is shown again.
				pictureName = savedInstanceState.getString("Picture");

				if (pictureName != null && !pictureName.equalsIgnoreCase(""))
				{
					// Public Pictures folder plus the app's sub-folder, the same location
					// takePicture writes camera photos into.
					String sTempStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + App.APP_DIR + File.separator;
					File fPicture = new File(sTempStorageLocation,pictureName);
					// More than one slash marks an absolute gallery path such as "/storage/x.jpg",
					// which is used as-is. A camera name like "12-50730.jpg" has no slash and
					// stays resolved inside the app folder.
					if (this.pictureName.contains("/") &&
							(this.pictureName.indexOf("/") != this.pictureName.lastIndexOf("/")))
					{
						fPicture = new File(pictureName);
					}
					// The preview mode is only entered if the file is still on disk. It hides the
					// placeholder frame and the camera icon and shows the delete icon.
					if (fPicture.exists()) {
						GlideApp
								.with(this)
								.load(Uri.fromFile(fPicture).toString())
								.signature(new ObjectKey(Uri.fromFile(fPicture).toString()))
								.thumbnail(0.2f)
								.placeholder(R.mipmap.placeholder)
								.into(((ImageView) vRoot.findViewById(R.id.ivPicture)));

						((FrameLayout)vRoot.findViewById(R.id.flPicture)).setVisibility(View.GONE);

						((ImageView)vRoot.findViewById(R.id.ivTakePic)).setVisibility(View.GONE);

						((ImageView)vRoot.findViewById(R.id.ivDelete)).setVisibility(View.VISIBLE);
					}
				}
			}


			// Configure Picture Widgets (ImageView, Image Button, etc) Events
			((ImageView)vRoot.findViewById(R.id.ivPicture)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the preview opens the same take-or-choose dialog as the camera icon.
					showPicOptions();
				}
			});

			((ImageView)vRoot.findViewById(R.id.ivTakePic)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same dialog as tapping the picture itself.
					showPicOptions();
				}
			});

			((ImageView)vRoot.findViewById(R.id.ivDelete)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Remove Picture from disk and reset Views
					String sTempStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + App.APP_DIR + File.separator;
					// Only a path without the app-folder segment is resolved against the app
					// folder and deleted there. A bare camera name never contains that segment, so
					// camera photos are removed from disk.
					if (!pictureName.contains(File.separator + App.APP_DIR + File.separator))
					{
						File fPicture = new File(sTempStorageLocation, pictureName);
						if (fPicture.exists())
						{
							fPicture.delete();
						}
					}

					// Clearing the name means the next save sends no picture and onDestroy deletes
					// nothing.
					pictureName = "";
					((ImageView)vRoot.findViewById(R.id.ivPicture)).setImageResource(R.mipmap.placeholder);

					((ImageView)vRoot.findViewById(R.id.ivTakePic)).setVisibility(View.VISIBLE);

					((ImageView)vRoot.findViewById(R.id.ivDelete)).setVisibility(View.GONE);

					((FrameLayout)vRoot.findViewById(R.id.flPicture)).setVisibility(View.VISIBLE);
				}
			});


			// Configure City Spinner
			((Spinner)vRoot.findViewById(R.id.spnrCity)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Rebuilds the town spinner for the chosen city. Any failure, including a
					// missing content description or malformed town JSON, is swallowed and leaves
					// the town spinner as it was.
					try {
						// Get selected City
						KeyValue kv = (KeyValue)parent.getItemAtPosition(position);

						// The content description carries the town key to reselect. applyProfile
						// sets it next to the first city selection, so the town survives this
						// listener rebuilding the list.
						String sTownToSelect = ((Spinner)vRoot.findViewById(R.id.spnrCity)).getContentDescription().toString();

						// Get citie's JSON array
						String sJSON = "";
						// Looks up the chosen city id in locations. The "-" entry with key "0", or
						// any unknown id, leaves sJSON empty, so only the placeholder town is
						// offered.
						for (int i=0; i < locations.size(); i++)
						{
							if (((KeyValue)locations.get(i)).getKey().equalsIgnoreCase(kv.getKey()))
							{
								sJSON = ((KeyValue)locations.get(i)).getValue();
								break;
							}
						}

						// Populate Towns Spinner
						ArrayAdapter<KeyValue> adapter = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
						adapter.setDropDownViewResource(R.layout.spinner_item);

						// Add empty Town option
						KeyValue nObj = null;
						// The placeholder town uses key "0", which is what gets submitted when no
						// town is picked.
						nObj = new KeyValue("0", "-");
						adapter.add(nObj);

						if (!sJSON.equalsIgnoreCase(""))
						{
							// Each town object must have "id" and "name". A missing key throws
							// before setAdapter runs, so the old list remains.
							JSONArray itemsArray = new JSONArray(sJSON);
							for (int i = 0; i < itemsArray.length(); i++)
							{
								String sId = itemsArray.getJSONObject(i).getString("id");
								String sName = itemsArray.getJSONObject(i).getString("name");

								nObj = new KeyValue(sId, sName);
								adapter.add(nObj);
							}
						}
						((Spinner)vRoot.findViewById(R.id.spnrTown)).setAdapter(adapter);
						// Reselects the remembered town when the new list has it, else the spinner
						// stays on the placeholder at index 0. The description is not cleared, so
						// a later city change tries the same key again.
						if (sTownToSelect != null && !sTownToSelect.equalsIgnoreCase(""))
						{
							for (int i=0; i < adapter.getCount(); i++)
							{
								if (adapter.getItem(i).getKey().equalsIgnoreCase(sTownToSelect))
								{
									((Spinner)vRoot.findViewById(R.id.spnrTown)).setSelection(i);
									break;
								}
							}
						}

					} catch (Exception e) { }
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});

			// Configure Emergency City Spinner
			((Spinner)vRoot.findViewById(R.id.spnrEmergencyCity)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

					// Mirrors the home city listener for the emergency city and town spinners,
					// with the same swallowed failures.
					try {
						// Get selected City
						KeyValue kv = (KeyValue)parent.getItemAtPosition(position);

						// Emergency town key to reselect, set by applyProfile when it selects the
						// saved emergency city.
						String sTownToSelect = ((Spinner)vRoot.findViewById(R.id.spnrEmergencyCity)).getContentDescription().toString();

						// Get citie's JSON array
						String sJSON = "";
						// First locations entry whose id equals the chosen emergency city supplies
						// the town JSON.
						for (int i=0; i < locations.size(); i++)
						{
							if (((KeyValue)locations.get(i)).getKey().equalsIgnoreCase(kv.getKey()))
							{
								sJSON = ((KeyValue)locations.get(i)).getValue();
								break;
							}
						}

						// Populate Towns Spinner
						ArrayAdapter<KeyValue> adapter = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
						adapter.setDropDownViewResource(R.layout.spinner_item);

						// Add empty Town option
						KeyValue nObj = null;
						// This placeholder's key is "" rather than "0", so choosing "-" here
						// submits an empty emergency town.
						nObj = new KeyValue("", "-");
						adapter.add(nObj);

						if (!sJSON.equalsIgnoreCase(""))
						{
							// Town objects need "id" and "name". Any parse failure aborts before
							// the adapter is swapped in.
							JSONArray itemsArray = new JSONArray(sJSON);
							for (int i = 0; i < itemsArray.length(); i++)
							{
								String sId = itemsArray.getJSONObject(i).getString("id");
								String sName = itemsArray.getJSONObject(i).getString("name");

								nObj = new KeyValue(sId, sName);
								adapter.add(nObj);
							}
						}
						((Spinner)vRoot.findViewById(R.id.spnrEmergencyTown)).setAdapter(adapter);
						// Selects the remembered emergency town if present, otherwise index 0
						// remains.
						if (sTownToSelect != null && !sTownToSelect.equalsIgnoreCase(""))
						{
							for (int i=0; i < adapter.getCount(); i++)
							{
								if (adapter.getItem(i).getKey().equalsIgnoreCase(sTownToSelect))
								{
									((Spinner)vRoot.findViewById(R.id.spnrEmergencyTown)).setSelection(i);
									break;
								}
							}
						}

					} catch (Exception e) { }
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});


			// Configure Date Picker Widget
			((EditText)vRoot.findViewById(R.id.etDateOfBirth)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Opens a date dialog pre-set from the field. The field's own text is passed
					// through, so it must be in year-month-day form with dashes.
					DatePickerFragment datePickerFragment = new DatePickerFragment();

					String sDate = ((EditText)vRoot.findViewById(R.id.etDateOfBirth)).getText().toString();
					// An empty field falls back to today as year-month-day with two-digit month
					// and day; Calendar.MONTH is zero-based, so month index 2 becomes "03".
					if (sDate.equalsIgnoreCase(""))
					{
						Calendar calendar = Calendar.getInstance();
						sDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d",(calendar.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d",calendar.get(Calendar.DATE));
					}

					Bundle args = new Bundle();
					args.putString("Date", sDate);
					datePickerFragment.setArguments(args);
					// The "Dob" tag is what onDateSet checks before writing into the date-of-birth
					// field.
					datePickerFragment.show(getFragmentManager(), "Dob");
				}
			});


			// Configure Submit Button Event
			((Button)vRoot.findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Grab Values from Edit Controls
				 	String sPhone = ((EditText)vRoot.findViewById(R.id.etPhone)).getText().toString();
					String sMobile = ((EditText)vRoot.findViewById(R.id.etMobile)).getText().toString();
					String sEmail = ((EditText)vRoot.findViewById(R.id.etEmail)).getText().toString();
					// Town, religion, nationality and emergency town submit the KeyValue key (an
					// id), not the visible name.
					String sTown = ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrTown)).getSelectedItem()).getKey();
					String sAddress = ((EditText)vRoot.findViewById(R.id.etAddress)).getText().toString();
					String sPostalCode = ((EditText)vRoot.findViewById(R.id.etPostalCode)).getText().toString();
					String sDateOfBirth = ((EditText)vRoot.findViewById(R.id.etDateOfBirth)).getText().toString();
					String sDisability = ((EditText)vRoot.findViewById(R.id.etDisability)).getText().toString();
					// Blood group, hand and relation submit their visible text; blood group can be
					// the empty first entry.
					String sBloodGroup = ((Spinner)vRoot.findViewById(R.id.spnrBloodGroup)).getSelectedItem().toString();
					String sHand = ((Spinner)vRoot.findViewById(R.id.spnrHand)).getSelectedItem().toString();
					String sReligion = ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrReligion)).getSelectedItem()).getKey();
					String sNationality = ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrNationality)).getSelectedItem()).getKey();
					String sEmergencyName = ((EditText)vRoot.findViewById(R.id.etEmergencyName)).getText().toString();
					String sEmergencyRelation = ((Spinner)vRoot.findViewById(R.id.spnrEmergencyRelation)).getSelectedItem().toString();
					String sEmergencyPhone = ((EditText)vRoot.findViewById(R.id.etEmergencyPhone)).getText().toString();
					String sEmergencyMobile = ((EditText)vRoot.findViewById(R.id.etEmergencyMobile)).getText().toString();
					String sEmergencyTown = ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrEmergencyTown)).getSelectedItem()).getKey();
					String sEmergencyAddress = ((EditText)vRoot.findViewById(R.id.etEmergencyAddress)).getText().toString();

					// Validate Controls
					if (!sPhone.equalsIgnoreCase("") && sPhone.length() < 11)
					{
						// The snackbar starts indefinite with filler text, then gets its real
						// message, colours and a long duration before showing.
						objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
						objSnackbar.setText("Please enter a valid Phone Number");
						objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
						TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.parseColor("#000000"));
						objSnackbar.setDuration(Snackbar.LENGTH_LONG);
						objSnackbar.show();
						((EditText)vRoot.findViewById(R.id.etPhone)).requestFocus();
						return;
					}
					// A non-empty mobile needs at least 11 characters and must start with "03".
					// The length test runs first and || short-circuits, so substring(0,2) only
					// runs on strings long enough for it.
					if (!sMobile.equalsIgnoreCase("") && (sMobile.length() < 11 || !sMobile.substring(0,2).equalsIgnoreCase("03")))
					{
						objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
						objSnackbar.setText("Please enter a valid Mobile Number");
						objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
						TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.parseColor("#000000"));
						objSnackbar.setDuration(Snackbar.LENGTH_LONG);
						objSnackbar.show();
						((EditText)vRoot.findViewById(R.id.etMobile)).requestFocus();
						return;
					}

					// Uses the platform's email pattern only when something was typed.
					if (!sEmail.equalsIgnoreCase("") && !Patterns.EMAIL_ADDRESS.matcher(sEmail).matches())
					{
						objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
						objSnackbar.setText("Please enter a valid Email Address");
						objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
						TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.parseColor("#000000"));
						objSnackbar.setDuration(Snackbar.LENGTH_LONG);
						objSnackbar.show();
						((EditText)vRoot.findViewById(R.id.etEmail)).requestFocus();
						return;
					}

					// Address is the only required field; an empty one blocks submission.
					if (sAddress.equalsIgnoreCase(""))
					{
						objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
						objSnackbar.setText("Please enter the Address");
						objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
						TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.parseColor("#000000"));
						objSnackbar.setDuration(Snackbar.LENGTH_LONG);
						objSnackbar.show();
						((EditText)vRoot.findViewById(R.id.etAddress)).requestFocus();
						return;
					}

					// Same length rule as the home phone, applied to the emergency phone.
					if (!sEmergencyPhone.equalsIgnoreCase("") && sEmergencyPhone.length() < 11)
					{
						objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
						objSnackbar.setText("Please enter a valid Emergency Phone Number");
						objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
						TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.parseColor("#000000"));
						objSnackbar.setDuration(Snackbar.LENGTH_LONG);
						objSnackbar.show();
						((EditText)vRoot.findViewById(R.id.etEmergencyPhone)).requestFocus();
						return;
					}
					// Same 11-character and "03" rule as the home mobile, applied to the emergency
					// mobile.
					if (!sEmergencyMobile.equalsIgnoreCase("") && (sEmergencyMobile.length() < 11 || !sEmergencyMobile.substring(0,2).equalsIgnoreCase("03")))
					{
						objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
						objSnackbar.setText("Please enter a valid Emergency Mobile Number");
						objSnackbar.getView().setBackgroundColor(Color.parseColor("#da9f00"));
						TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.parseColor("#000000"));
						objSnackbar.setDuration(Snackbar.LENGTH_LONG);
						objSnackbar.show();
						((EditText)vRoot.findViewById(R.id.etEmergencyMobile)).requestFocus();
						return;
					}

					// Save Profile
					new SaveProfileTask(cActivity).execute(new String[]{sPhone, sMobile, sEmail, sTown, sAddress, sPostalCode, sDateOfBirth, sDisability, sBloodGroup, sHand, sReligion, sNationality, sEmergencyName, sEmergencyRelation, sEmergencyPhone, sEmergencyMobile, sEmergencyTown, sEmergencyAddress});
				}
			});


			// Load Profile Task
			new LoadProfileTask(getContext(), savedInstanceState).execute(new String[0]);


			// Return Root View
			return vRoot;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		/**
		 * Removes a picture still named in pictureName so taken photos do not pile up in the app
		 * folder when the screen closes.
		 */
		@Override
		public void onDestroy() {
			super.onDestroy();

			// Check if a picture is still set
			if (!pictureName.equalsIgnoreCase(""))
			{
				// Remove Picture from disk
				String sTempStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + App.APP_DIR + File.separator;
				// Ensures the folder exists before resolving the file in it.
				new File(sTempStorageLocation).mkdirs();
				// The name is resolved inside the app folder, which locates camera photos stored
				// by bare name.
				File fPicture = new File(sTempStorageLocation, pictureName);

				if (fPicture.exists())
				{
					fPicture.delete();
				}
			}
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			// Only the app's own permission request is handled here; any other code goes to the
			// base class.
			switch (requestCode)
			{
				case App.PERMISSIONS_DIALOG_BOX:

					// Granted starts the camera. A denial, or an empty result array from an
					// interrupted request, shows a toast and closes the activity.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						takePicture();
					}
					else
					{
						Toast.makeText(cActivity, "Requested Permissions are required for this App to Operate.", Toast.LENGTH_LONG).show();
						getActivity().finish();
					}
					break;
				default:
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		/**
		 * Handles the camera and gallery results; non-OK results such as a cancel are ignored.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {

			// Parse Arguments by Requested Action
			super.onActivityResult(requestCode, resultCode, data);



			if (resultCode == Activity.RESULT_OK)
			{
				// For camera results pictureName was already chosen in takePicture, and the camera
				// wrote into that file via EXTRA_OUTPUT.
				if (requestCode == App.CAMERA_PHOTO) { // Take Picture
					// Check if User has succesfully captured image
					if (pictureName != null && !pictureName.equalsIgnoreCase("")) {
						// Get Temporary Storage Location
						String sTempStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + App.APP_DIR + File.separator;
						File dir = new File(sTempStorageLocation);
						dir.mkdirs();

						// Display Picture
						File fPicture = new File(dir, pictureName);
						// The camera may not have written the file, so the preview is only
						// switched on when the file exists.
						if (pictureName != null && !pictureName.equalsIgnoreCase("") && fPicture.exists()) {
							// The file is passed to Common.resetPictureAngle before it is loaded
							// for display.
							Common.resetPictureAngle(fPicture);
							GlideApp
									.with(cActivity)
									.load(Uri.fromFile(fPicture).toString())
									.signature(new ObjectKey(Uri.fromFile(fPicture).toString()))
									.thumbnail(0.2f)
									.placeholder(R.mipmap.placeholder)
									.into(((ImageView) vRoot.findViewById(R.id.ivPicture)));

							((FrameLayout)vRoot.findViewById(R.id.flPicture)).setVisibility(View.GONE);

							((ImageView)vRoot.findViewById(R.id.ivTakePic)).setVisibility(View.GONE);

							((ImageView)vRoot.findViewById(R.id.ivDelete)).setVisibility(View.VISIBLE);
						}
					}
				}

				else if (requestCode == App.GALLERY_PHOTO) { // Choose Picture
					// Get Selected Picture
					if (data != null && data.getClipData() != null) // if multiple pictures were selected (Unlikely)
					{
						// Each clip item overwrites pictureName and the preview, so when several
						// come back the last readable one is kept.
						ClipData clipData = data.getClipData();

						for (int i = 0 ; i < clipData.getItemCount() ; i++)
						{
							ClipData.Item item = clipData.getItemAt(i);

							Cursor cursor = null;
							try {
								// Queries the media DATA column to turn the content URI into a
								// file path.
								String[] filePathColumn = { MediaStore.Images.Media.DATA };
								cursor = cActivity.getContentResolver().query(item.getUri(), filePathColumn, null, null, null);
								int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
								cursor.moveToFirst();

								File fPicture = new File(cursor.getString(columnIndex));

								// An absolute path is stored; its several slashes let later code
								// treat it as a full path instead of a name inside the app folder.
								pictureName = fPicture.getAbsolutePath();
								GlideApp
										.with(cActivity)
										.load(Uri.fromFile(fPicture).toString())
										.signature(new ObjectKey(Uri.fromFile(fPicture).toString()))
										.thumbnail(0.2f)
										.placeholder(R.mipmap.placeholder)
										.into(((ImageView) vRoot.findViewById(R.id.ivPicture)));

								((FrameLayout)vRoot.findViewById(R.id.flPicture)).setVisibility(View.GONE);

								((ImageView)vRoot.findViewById(R.id.ivTakePic)).setVisibility(View.GONE);

								((ImageView)vRoot.findViewById(R.id.ivDelete)).setVisibility(View.VISIBLE);
							} catch (Exception e) {
								// A failed item only closes its cursor; the loop moves on and
								// earlier selections stay.
								if (cursor != null) {
									cursor.close();
								}
							}
						}
					}
					else 	// if a single picture was selected
					{
						// Single selection comes back in data.getData(). A null data intent throws
						// inside the try and lands in the reset branch.
						Cursor cursor = null;
						try {
							String[] filePathColumn = { MediaStore.Images.Media.DATA };
							cursor = cActivity.getContentResolver().query(data.getData(), filePathColumn, null, null, null);
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();

							File fPicture = new File(cursor.getString(columnIndex));
							// Stores the absolute path so the save step reads the picked file
							// directly.
							pictureName = fPicture.getAbsolutePath();

							GlideApp
									.with(cActivity)
									.load(Uri.fromFile(fPicture).toString())
									.signature(new ObjectKey(Uri.fromFile(fPicture).toString()))
									.thumbnail(0.2f)
									.placeholder(R.mipmap.placeholder)
									.into(((ImageView) vRoot.findViewById(R.id.ivPicture)));

							((FrameLayout)vRoot.findViewById(R.id.flPicture)).setVisibility(View.GONE);

							((ImageView)vRoot.findViewById(R.id.ivTakePic)).setVisibility(View.GONE);

							((ImageView)vRoot.findViewById(R.id.ivDelete)).setVisibility(View.VISIBLE);

						} catch (Exception e) {
							// On any failure the view returns to the no-picture state and the user
							// is told to retry.
							pictureName = "";

							((FrameLayout)vRoot.findViewById(R.id.flPicture)).setVisibility(View.VISIBLE);

							((ImageView)vRoot.findViewById(R.id.ivTakePic)).setVisibility(View.VISIBLE);

							((ImageView)vRoot.findViewById(R.id.ivDelete)).setVisibility(View.GONE);

							// Notify User
							objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
							objSnackbar.setText("An ERROR occurred, please re-try");
							objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
							TextView textView = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
							textView.setTextColor(Color.parseColor("#ffffff"));
							objSnackbar.show();
						} finally {
							// The cursor is closed whether the lookup worked or not.
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}
			}
		}

		/**
		 * Saves every field under keys that applyProfile reads back when savedState is non-null,
		 * plus the picture path that onCreateView restores.
		 */
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			// Save Values for Edit Controls
			outState.putString("Phone", ((EditText)vRoot.findViewById(R.id.etPhone)).getText().toString());
			// Text fields are saved as typed, including empty strings.
			outState.putString("Mobile", ((EditText)vRoot.findViewById(R.id.etMobile)).getText().toString());
			outState.putString("Email", ((EditText)vRoot.findViewById(R.id.etEmail)).getText().toString());
			// Spinners are null-checked because they have no adapter, and so no selection, until
			// the load task finishes; "" is saved in that case.
			outState.putString("City", (((Spinner)vRoot.findViewById(R.id.spnrCity)).getSelectedItem() != null ? ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrCity)).getSelectedItem()).getKey() : ""));
			outState.putString("Town", (((Spinner)vRoot.findViewById(R.id.spnrTown)).getSelectedItem() != null ? ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrTown)).getSelectedItem()).getKey() : ""));
			outState.putString("Address", ((EditText)vRoot.findViewById(R.id.etAddress)).getText().toString());
			outState.putString("PostalCode", ((EditText)vRoot.findViewById(R.id.etPostalCode)).getText().toString());
			outState.putString("DateOfBirth", ((EditText)vRoot.findViewById(R.id.etDateOfBirth)).getText().toString());
			outState.putString("Disability", ((EditText)vRoot.findViewById(R.id.etDisability)).getText().toString());
			outState.putString("BloodGroup", (((Spinner)vRoot.findViewById(R.id.spnrBloodGroup)).getSelectedItem() != null ? ((Spinner)vRoot.findViewById(R.id.spnrBloodGroup)).getSelectedItem().toString() : ""));
			outState.putString("Hand", (((Spinner)vRoot.findViewById(R.id.spnrHand)).getSelectedItem() != null ? ((Spinner)vRoot.findViewById(R.id.spnrHand)).getSelectedItem().toString() : ""));
			outState.putString("Religion", (((Spinner)vRoot.findViewById(R.id.spnrReligion)).getSelectedItem() != null ? ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrReligion)).getSelectedItem()).getKey() : ""));
			outState.putString("Nationality", (((Spinner)vRoot.findViewById(R.id.spnrNationality)).getSelectedItem() != null ? ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrNationality)).getSelectedItem()).getKey() : ""));
			outState.putString("EmergencyName", ((EditText)vRoot.findViewById(R.id.etEmergencyName)).getText().toString());
			outState.putString("EmergencyRelation", (((Spinner)vRoot.findViewById(R.id.spnrEmergencyRelation)).getSelectedItem() != null ? ((Spinner)vRoot.findViewById(R.id.spnrEmergencyRelation)).getSelectedItem().toString() : ""));
			outState.putString("EmergencyPhone", ((EditText)vRoot.findViewById(R.id.etEmergencyPhone)).getText().toString());
			outState.putString("EmergencyMobile", ((EditText)vRoot.findViewById(R.id.etEmergencyMobile)).getText().toString());
			outState.putString("EmergencyCity", (((Spinner)vRoot.findViewById(R.id.spnrEmergencyCity)).getSelectedItem() != null ? ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrEmergencyCity)).getSelectedItem()).getKey() : ""));
			outState.putString("EmergencyTown", (((Spinner)vRoot.findViewById(R.id.spnrEmergencyTown)).getSelectedItem() != null ? ((KeyValue)((Spinner)vRoot.findViewById(R.id.spnrEmergencyTown)).getSelectedItem()).getKey() : ""));
			outState.putString("EmergencyAddress", ((EditText)vRoot.findViewById(R.id.etEmergencyAddress)).getText().toString());
			// Lets onCreateView show the same picture again after recreation.
			outState.putString("Picture", pictureName);
		}


		// LoadProfileTask Class - Load Student Profile
		public class LoadProfileTask extends AsyncTask
		{
			/**
			 * Created in the constructor, on the thread that builds the task, and dismissed at the
			 * end of applyProfile.
			 */
			public final ProgressBox progressBox;
			/**
			 * When non-null, its saved values replace the server's values so edits made before
			 * recreation are kept.
			 */
			public Bundle savedState;

			public LoadProfileTask(Context context, Bundle savedInstanceState)
			{
				progressBox = ProgressBox.setup(context);
				savedState = savedInstanceState;
			}

			@Override
			public void onPreExecute() {
				super.onPreExecute();
				progressBox.show();
				((Button)vRoot.findViewById(R.id.btnSubmit)).setEnabled(false);
			}

			@Override
			public Object doInBackground(Object[] objects) {
				// Raw AsyncTask: the arguments arrive as Object[] and are cast back; the caller
				// passes an empty String[], which fetchProfile does not use.
				return fetchProfile((String[])objects);
			}

			@Override
			public void onPostExecute(Object o) {
				// Runs on the UI thread with the response text from fetchProfile.
				applyProfile((String)o);
			}

			// Fetch Data from Web Service
			public String fetchProfile(String... strings)
			{
				// Check Connection
				if (Common.isOffline(cActivity))
				{
					// When offline, returns a ready-made error reply so applyProfile's error
					// branch shows the message and leaves the screen.
					return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
				}

				// Set Web Service Arguments, and call for data
				ContentValues headers = new ContentValues();
				// The account id and student id are the only request values.
				headers.put("AccountId", App.sAccountId);
				headers.put("Student", objChild.iStudent);
				// Returns the raw response text, which applyProfile parses.
				return API.POST ("get-student-profile.php", headers);
			}

			// Apply Server Results
			public void applyProfile(String s)
			{
				// A JSONException from any missing key or bad array in the reply goes to the
				// catch, which shows a toast and leaves the screen.
				try {
					JSONObject jServerResults = new JSONObject(s);
					// Status is compared case-insensitively; anything other than "OK" shows the
					// server's Message and goes back.
					if (jServerResults.getString("Status").equalsIgnoreCase("OK")) {

						// Each key must be present, since getString throws for an absent key.
						String sPhone = jServerResults.getString("Phone");
						String sMobile = jServerResults.getString("Mobile");
						String sEmail = jServerResults.getString("Email");
						String sCity = jServerResults.getString("City");
						String sTown = jServerResults.getString("Town");
						String sAddress = jServerResults.getString("Address");
						String sPostalCode = jServerResults.getString("PostalCode");
						String sDateOfBirth = jServerResults.getString("DateOfBirth");
						String sDisability = jServerResults.getString("Disability");
						String sBloodGroup = jServerResults.getString("BloodGroup");
						String sHand = jServerResults.getString("Hand");
						String sReligion = jServerResults.getString("Religion");
						String sNationality = jServerResults.getString("Nationality");
						String sEmergencyName = jServerResults.getString("EmergencyName");
						String sEmergencyRelation = jServerResults.getString("EmergencyRelation");
						String sEmergencyPhone = jServerResults.getString("EmergencyPhone");
						String sEmergencyMobile = jServerResults.getString("EmergencyMobile");
						String sEmergencyCity = jServerResults.getString("EmergencyCity");
						String sEmergencyTown = jServerResults.getString("EmergencyTown");
						String sEmergencyAddress = jServerResults.getString("EmergencyAddress");

						// Apply Previously Saved Instance Values
						if (savedState != null)
						{
							// Every value is replaced, including cities and towns, so spinners
							// reselect what was chosen before recreation.
							sPhone = savedState.getString("Phone");
							sMobile = savedState.getString("Mobile");
							sEmail = savedState.getString("Email");
							sCity = savedState.getString("City");
							sTown = savedState.getString("Town");
							sAddress = savedState.getString("Address");
							sPostalCode = savedState.getString("PostalCode");
							sDateOfBirth = savedState.getString("DateOfBirth");
							sDisability = savedState.getString("Disability");
							sBloodGroup = savedState.getString("BloodGroup");
							sHand = savedState.getString("Hand");
							sReligion = savedState.getString("Religion");
							sNationality = savedState.getString("Nationality");
							sEmergencyName = savedState.getString("EmergencyName");
							sEmergencyRelation = savedState.getString("EmergencyRelation");
							sEmergencyPhone = savedState.getString("EmergencyPhone");
							sEmergencyMobile = savedState.getString("EmergencyMobile");
							sEmergencyCity = savedState.getString("EmergencyCity");
							sEmergencyTown = savedState.getString("EmergencyTown");
							sEmergencyAddress = savedState.getString("EmergencyAddress");
						}

						((EditText)vRoot.findViewById(R.id.etPhone)).setText(sPhone);
						((EditText)vRoot.findViewById(R.id.etMobile)).setText(sMobile);
						((EditText)vRoot.findViewById(R.id.etEmail)).setText(sEmail);
						((EditText)vRoot.findViewById(R.id.etAddress)).setText(sAddress);
						((EditText)vRoot.findViewById(R.id.etPostalCode)).setText(sPostalCode);
						((EditText)vRoot.findViewById(R.id.etDateOfBirth)).setText(sDateOfBirth);
						((EditText)vRoot.findViewById(R.id.etDisability)).setText(sDisability);
						((EditText)vRoot.findViewById(R.id.etEmergencyName)).setText(sEmergencyName);
						((EditText)vRoot.findViewById(R.id.etEmergencyPhone)).setText(sEmergencyPhone);
						((EditText)vRoot.findViewById(R.id.etEmergencyMobile)).setText(sEmergencyMobile);
						((EditText)vRoot.findViewById(R.id.etEmergencyAddress)).setText(sEmergencyAddress);

						// Grab Final Locations
						JSONArray itemsLocations = jServerResults.getJSONArray("Locations");

						// One city list, with a "-" entry keyed "0" at index 0, is shared by both
						// the home and emergency city spinners.
						ArrayAdapter<KeyValue> adapterCities = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
						adapterCities.setDropDownViewResource(R.layout.spinner_item);

						KeyValue nObj = null;

						nObj = new KeyValue("0", "-");
						adapterCities.add(nObj);

						for (int i = 0; i < itemsLocations.length(); i++)
						{
							// Each location needs "id", "name" and "towns"; the towns value is
							// kept as text and parsed again with new JSONArray whenever a city is
							// chosen.
							String sId = itemsLocations.getJSONObject(i).getString("id");
							String sName = itemsLocations.getJSONObject(i).getString("name");
							String sTowns = itemsLocations.getJSONObject(i).getString("towns");

							// Appends to the shared list that both city listeners search by id.
							locations.add(new KeyValue(sId, sTowns));

							nObj = new KeyValue(sId, sName);
							adapterCities.add(nObj);
						}

						// Create Towns adapter
						ArrayAdapter<KeyValue> adapter = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
						adapter.setDropDownViewResource(R.layout.spinner_item);

						// Add empty Town option
						nObj = new KeyValue("0", "-");
						// The town spinner starts with only the placeholder; the towns are added
						// below once the saved city is found.
						adapter.add(nObj);

						// Apply Adapters
						((Spinner)vRoot.findViewById(R.id.spnrCity)).setAdapter(adapterCities);
						((Spinner)vRoot.findViewById(R.id.spnrTown)).setAdapter(adapter);


						// Finds the saved city by key, selects it and fills its towns directly.
						// The selection listener fires afterwards and rebuilds the same list,
						// reselecting the town from the content description.
						for (int i=0; i < adapterCities.getCount(); i++)
						{
							KeyValue item = adapterCities.getItem(i);

							if (item.getKey().equalsIgnoreCase(sCity))
							{
								((Spinner)vRoot.findViewById(R.id.spnrCity)).setSelection(i);

								// Populate towns depending on Selected City
								((Spinner)vRoot.findViewById(R.id.spnrCity)).setContentDescription(sTown);

								// Get citie's JSON array
								String sJSON = "";
								// Same first-match lookup of the city's town JSON as in the
								// listener.
								for (int j=0; j < locations.size(); j++)
								{
									if (((KeyValue)locations.get(j)).getKey().equalsIgnoreCase(adapterCities.getItem(i).getKey()))
									{
										sJSON = ((KeyValue)locations.get(j)).getValue();
										break;
									}
								}

								// Populate Towns Spinner
								if (!sJSON.equalsIgnoreCase(""))
								{
									// Adds the towns to the adapter already set on the town
									// spinner, then selects the saved town key.
									JSONArray itemsArray = new JSONArray(sJSON);
									for (int j = 0; j < itemsArray.length(); j++)
									{
										String sId = itemsArray.getJSONObject(j).getString("id");
										String sName = itemsArray.getJSONObject(j).getString("name");

										nObj = new KeyValue(sId, sName);
										adapter.add(nObj);
									}

									// Select the Town
									for (int j=0; j < adapter.getCount(); j++)
									{
										KeyValue itemTown = adapter.getItem(j);

										if (itemTown.getKey().equalsIgnoreCase(sTown))
										{
											((Spinner)vRoot.findViewById(R.id.spnrTown)).setSelection(j);
											break;
										}
									}
								}
								// Stops at the first matching city. With no match the city stays
								// on "-" and the town spinner only has its placeholder.
								break;
							}
						}



						// Populate Blood Groups Spinner
						String[] aBloodGroups = {"", "A+", "A-", "B+", "B-", "O+", "O-", "AB+", "AB-"};
						// The first entry is empty, so a blank or unknown saved blood group leaves
						// index 0 selected.
						ArrayAdapter<String> adapterBloodGroups = new ArrayAdapter<String>(cActivity, R.layout.spinner, aBloodGroups);
						adapterBloodGroups.setDropDownViewResource(R.layout.spinner_item);

						((Spinner)vRoot.findViewById(R.id.spnrBloodGroup)).setAdapter(adapterBloodGroups);

						for (int i=0; i < adapterBloodGroups.getCount(); i++)
						{
							String item = adapterBloodGroups.getItem(i);

							if (item.equalsIgnoreCase(sBloodGroup))
							{
								((Spinner) vRoot.findViewById(R.id.spnrBloodGroup)).setSelection(i);
								break;
							}
						}



						// Populate Hand Spinner
						String[] aHands = {"Left", "Right"};
						// Only two choices; a saved hand matching neither, compared
						// case-insensitively, leaves "Left" at index 0 selected.
						ArrayAdapter<String> adapterHands = new ArrayAdapter<String>(cActivity, R.layout.spinner, aHands);
						adapterHands.setDropDownViewResource(R.layout.spinner_item);

						((Spinner)vRoot.findViewById(R.id.spnrHand)).setAdapter(adapterHands);

						for (int i=0; i < adapterHands.getCount(); i++)
						{
							String item = adapterHands.getItem(i);

							if (item.equalsIgnoreCase(sHand))
							{
								((Spinner) vRoot.findViewById(R.id.spnrHand)).setSelection(i);
								break;
							}
						}



						// Grab Religions
						JSONArray itemsReligions = jServerResults.getJSONArray("Religions");

						// Populate Religions Spinner
						ArrayAdapter<KeyValue> adapterReligions = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
						// The placeholder keyed "0" comes first; a saved religion id not in the
						// list leaves it selected.
						adapterReligions.setDropDownViewResource(R.layout.spinner_item);

						nObj = new KeyValue("0", "-");
						adapterReligions.add(nObj);

						for (int i=0; i < itemsReligions.length(); i++)
						{
							// Each religion needs "id" and "name".
							String sId = itemsReligions.getJSONObject(i).getString("id");
							String sName = itemsReligions.getJSONObject(i).getString("name");

							nObj = new KeyValue(sId, sName);
							adapterReligions.add(nObj);
						}

						((Spinner)vRoot.findViewById(R.id.spnrReligion)).setAdapter(adapterReligions);

						for (int i=0; i < adapterReligions.getCount(); i++)
						{
							KeyValue item = adapterReligions.getItem(i);

							if (item.getKey().equalsIgnoreCase(sReligion))
							{
								((Spinner) vRoot.findViewById(R.id.spnrReligion)).setSelection(i);
								break;
							}
						}



						// Grab Nationalities
						JSONArray itemsNationalities = jServerResults.getJSONArray("Nationalities");

						// Populate Nationalities Spinner
						ArrayAdapter<KeyValue> adapterNationalities = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
						// Same placeholder-then-list pattern for nationalities, matched by id.
						adapterNationalities.setDropDownViewResource(R.layout.spinner_item);

						nObj = new KeyValue("0", "-");
						adapterNationalities.add(nObj);

						for (int i=0; i < itemsNationalities.length(); i++)
						{
							String sId = itemsNationalities.getJSONObject(i).getString("id");
							String sName = itemsNationalities.getJSONObject(i).getString("name");

							nObj = new KeyValue(sId, sName);
							adapterNationalities.add(nObj);
						}

						((Spinner)vRoot.findViewById(R.id.spnrNationality)).setAdapter(adapterNationalities);

						for (int i=0; i < adapterNationalities.getCount(); i++)
						{
							KeyValue item = adapterNationalities.getItem(i);

							if (item.getKey().equalsIgnoreCase(sNationality))
							{
								((Spinner) vRoot.findViewById(R.id.spnrNationality)).setSelection(i);
								break;
							}
						}


						// Populate Relations Spinner
						String[] aRelations = {"Father", "Mother", "Grand Father", "Grand Mother", "Brother", "Sister", "Uncle", "Aunt", "Cousin", "Friend", "Other"};
						// The relation list is fixed; index 10 is "Other", which the next step
						// selects as the default before looking for the saved relation.
						ArrayAdapter<String> adapterRelations = new ArrayAdapter<String>(cActivity, R.layout.spinner, aRelations);
						adapterRelations.setDropDownViewResource(R.layout.spinner_item);

						((Spinner)vRoot.findViewById(R.id.spnrEmergencyRelation)).setAdapter(adapterRelations);

						// Define Default selection to "Other"
						((Spinner)vRoot.findViewById(R.id.spnrEmergencyRelation)).setSelection(10);

						// A case-insensitive text match overrides the "Other" default; no match
						// keeps it.
						for (int i=0; i < adapterRelations.getCount(); i++)
						{
							String item = adapterRelations.getItem(i);

							if (item.equalsIgnoreCase(sEmergencyRelation))
							{
								((Spinner) vRoot.findViewById(R.id.spnrEmergencyRelation)).setSelection(i);
								break;
							}
						}


						// Populate town Spinner
						ArrayAdapter<KeyValue> adapterEmergencyTown = new ArrayAdapter<KeyValue>(cActivity, R.layout.spinner);
						// The emergency town spinner starts with a "0"-keyed placeholder; its
						// listener uses "" for the same entry after a rebuild.
						adapterEmergencyTown.setDropDownViewResource(R.layout.spinner_item);

						nObj = new KeyValue("0", "-");
						adapterEmergencyTown.add(nObj);

						// Apply Adapters
						((Spinner)vRoot.findViewById(R.id.spnrEmergencyCity)).setAdapter(adapterCities);
						((Spinner)vRoot.findViewById(R.id.spnrEmergencyTown)).setAdapter(adapterEmergencyTown);

						// Mirrors the home city selection for the emergency pair, also recording
						// the emergency town key in the city spinner's content description.
						for (int i=0; i < adapterCities.getCount(); i++)
						{
							KeyValue item = adapterCities.getItem(i);

							if (item.getKey().equalsIgnoreCase(sEmergencyCity))
							{
								((Spinner)vRoot.findViewById(R.id.spnrEmergencyCity)).setSelection(i);

								// Populate towns depending on Selected City
								((Spinner)vRoot.findViewById(R.id.spnrEmergencyCity)).setContentDescription(sEmergencyTown);

								// Get city's towns JSON array
								String sJSON = "";
								// First locations entry with the emergency city's id supplies its
								// towns.
								for (int j=0; j < locations.size(); j++)
								{
									if (((KeyValue)locations.get(j)).getKey().equalsIgnoreCase(adapterCities.getItem(i).getKey()))
									{
										sJSON = ((KeyValue)locations.get(j)).getValue();
										break;
									}
								}

								// Populate Towns Spinner
								if (!sJSON.equalsIgnoreCase(""))
								{
									// Fills the emergency town adapter and selects the saved
									// emergency town if listed.
									JSONArray itemsArray = new JSONArray(sJSON);
									for (int j = 0; j < itemsArray.length(); j++)
									{
										String sId = itemsArray.getJSONObject(j).getString("id");
										String sName = itemsArray.getJSONObject(j).getString("name");

										nObj = new KeyValue(sId, sName);
										adapterEmergencyTown.add(nObj);
									}

									// Select the Town
									for (int j=0; j < adapterEmergencyTown.getCount(); j++)
									{
										KeyValue itemTown = adapterEmergencyTown.getItem(j);

										if (itemTown.getKey().equalsIgnoreCase(sEmergencyTown))
										{
											((Spinner)vRoot.findViewById(R.id.spnrEmergencyTown)).setSelection(j);
											break;
										}
									}
								}
								// Stops after the first city match; no match leaves "-" selected.
								break;
							}
						}


						// Enable Submit Button
						((Button)vRoot.findViewById(R.id.btnSubmit)).setEnabled(true);
					}
					else
					{
						// Notify User
						Toast.makeText(cActivity, jServerResults.getString("Message"), Toast.LENGTH_LONG).show();

						// Move Back
						getActivity().onBackPressed();
					}
				}
				catch (JSONException e)
				{
					// Logs the parse failure before telling the user and leaving the screen.
					Log.e("eSchool", e.toString());

					// Notify User
					Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();

					// Move Back
					getActivity().onBackPressed();
				}

				// Dismiss Loading Box
				progressBox.dismiss();
			}
		}

		// SaveProfileTask Class - Call Web Service to update Profile
		public class SaveProfileTask extends AsyncTask
		{
			/**
			 * Shown in onPreExecute and dismissed at the end of handleSaveResult in every branch.
			 */
			public final ProgressBox progressBox;

			public SaveProfileTask(Context context)
			{
				progressBox = ProgressBox.setup(context);
			}

			@Override
			public void onPreExecute() {
				// Submit is disabled while saving; it is only re-enabled on failure, because
				// success leaves the screen.
				super.onPreExecute();
				progressBox.show();
				((Button)vRoot.findViewById(R.id.btnSubmit)).setEnabled(false);
			}

			@Override
			public Object doInBackground(Object[] objects) {
				// The submit click passes 18 strings in a fixed order that submitProfile reads by
				// index.
				return submitProfile((String[])objects);
			}

			@Override
			public void onPostExecute(Object o) {
				handleSaveResult((String)o);
			}

			// Send Data to Web Service
			public String submitProfile(String... strings)
			{
				// Check Connection
				if (Common.isOffline(cActivity))
				{
					// When offline, returns the same kind of error reply, so handleSaveResult
					// shows its Message in a red snackbar.
					return "{'Status':'ERROR','Message':'Please check your Internet Connection and try again.'}";
				}

				// Set Web Service Arguments, and call for data
				ContentValues headers = new ContentValues();
				headers.put("AccountId", App.sAccountId);
				headers.put("Student", objChild.iStudent);
				// Indices 0 to 17 must stay in the same order as the array built in the submit
				// click, for example index 3 is the town key and index 16 the emergency town key.
				headers.put("Phone", strings[0]);
				headers.put("Mobile", strings[1]);
				headers.put("Email", strings[2]);
				headers.put("Town", strings[3]);
				headers.put("Address", strings[4]);
				headers.put("PostalCode", strings[5]);
				headers.put("DateOfBirth", strings[6]);
				headers.put("Disability", strings[7]);
				headers.put("BloodGroup", strings[8]);
				headers.put("Hand", strings[9]);
				headers.put("Religion", strings[10]);
				headers.put("Nationality", strings[11]);
				headers.put("EmergencyName", strings[12]);
				headers.put("EmergencyRelation", strings[13]);
				headers.put("EmergencyPhone", strings[14]);
				headers.put("EmergencyMobile", strings[15]);
				headers.put("EmergencyTown", strings[16]);
				headers.put("EmergencyAddress", strings[17]);

				// A picture is only attached when pictureName is set and the file exists;
				// otherwise only the text fields are sent.
				if (!pictureName.equalsIgnoreCase(""))
				{
					// Temporary Storage Location
					String sTempStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + App.APP_DIR + File.separator;
					new File(sTempStorageLocation).mkdirs();
					File fPicture = new File(sTempStorageLocation, pictureName);
					// More than one slash marks a full gallery path; a camera name is resolved
					// inside the app folder.
					if (pictureName.contains("/") &&
							(pictureName.indexOf("/") != pictureName.lastIndexOf("/")))
					{
						fPicture = new File(pictureName);
					}

					if (fPicture.exists())
					{
						// Resize Image before upload
						File fThumbnail = new File(sTempStorageLocation, "TMP-" + fPicture.getName());
						// Common.resizeImage is asked to write a "TMP-" copy with the value 1200.
						// When it reports false the original file's data is sent, otherwise the
						// copy's.
						String sImageData = (!Common.resizeImage(fPicture, fThumbnail, 1200) ? Common.getFileData(fPicture.getAbsolutePath()) : Common.getFileData(fThumbnail.getAbsolutePath()));

						// Delete Thumbnails
						if (fThumbnail.exists()) {
							// The temporary copy is removed once its data has been read.
							fThumbnail.delete();
						}

						// Add Data
						headers.put("PictureName", fPicture.getName());
						// The name sent is the file name only, without any folder.
						headers.put("PictureData", sImageData);
					}
				}

				// Runs on the background thread; the response text goes to handleSaveResult.
				return API.POST("save-student-profile.php", headers);
			}

			// Handle Server Results
			public void handleSaveResult(String s)
			{
				try {
					JSONObject jServerResults = new JSONObject(s);
					// On success the local photo is removed, the cached student record is flagged,
					// the caller is notified and the screen closes.
					if (jServerResults.getString("Status").equalsIgnoreCase("OK")) {

						// Delete Picture
						String sTempStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + App.APP_DIR + File.separator;
						new File(sTempStorageLocation).mkdirs();
						// Resolves pictureName inside the app folder, where camera photos are
						// stored by bare name.
						File fPicture = new File(sTempStorageLocation, pictureName);
						if (fPicture.exists())
						{
							fPicture.delete();
						}

						// Set Pending Revision indicator
						try
						{
							// Marks the matching student in the cached students.json with
							// PersonalInfo.RevisionRequest "Y". Any failure in this block is
							// swallowed so it cannot stop the rest of the success path.
							String sFileData = Common.readFile(cActivity, "students.json");
							JSONArray jStudents = new JSONArray(sFileData);
							for (int i = 0; i < jStudents.length(); i++)
							{
								// Each cached entry's "Id" text is parsed as a number and compared
								// with the child's id; the loop stops at the first match.
								if (objChild.iStudent == Integer.valueOf(jStudents.getJSONObject(i).getString("Id")))
								{
									jStudents.getJSONObject(i).getJSONObject("PersonalInfo").put("RevisionRequest", "Y");
									break;
								}
							}

							// The whole array is written back, including the one changed flag.
							Common.writeFile(cActivity, "students.json", jStudents.toString());
						}
						catch (Exception e) { }

						// Notify User
						Toast.makeText(getContext(), "Your Request has been Submitted successfully", Toast.LENGTH_LONG).show();

						// Set Revision Requested result
						Fragment fSource = getTargetFragment();
						// The caller must have set a target fragment, since its onActivityResult
						// receives the request code and RevisionRequest "Y".
						int iRequestCode = getTargetRequestCode();
						fSource.onActivityResult(iRequestCode, Activity.RESULT_OK, new Intent().putExtra("RevisionRequest", "Y"));

						// Move Back
						try
						{
							// Leaves the screen through this fragment's manager; if that throws,
							// the activity's support manager is used, and without one the activity
							// is closed.
							getFragmentManager().popBackStack();
						}
						catch (Exception e)
						{
							if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
							{
								getActivity().getSupportFragmentManager().popBackStack();
							}
							else
							{
								if (getActivity() != null)
								{
									getActivity().finish();
								}
							}
						}
					}
					else
					{
						// Enable Submit Button
						((Button)vRoot.findViewById(R.id.btnSubmit)).setEnabled(true);

						// Notify User
						objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
						// Shows the server's own Message; submit is already re-enabled so the user
						// can retry.
						objSnackbar.setText(jServerResults.getString("Message"));
						objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
						TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.parseColor("#ffffff"));
						objSnackbar.show();
					}
				}
				catch (JSONException e)
				{
					// Enable Submit Button
					((Button)vRoot.findViewById(R.id.btnSubmit)).setEnabled(true);

					// Notify User
					objSnackbar = Snackbar.make(vgContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
					// A reply that is not valid JSON, or lacks Status or Message, ends here with a
					// generic error and re-enabled submit.
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					TextView textView = (TextView)objSnackbar.getView().findViewById(R.id.snackbar_text);
					textView.setTextColor(Color.parseColor("#ffffff"));
					objSnackbar.show();
				}

				// Dismiss Loading Box
				progressBox.dismiss();
			}
		}


		// Show Pictures Option Dialog (Take or Choose)
		public void showPicOptions()
		{
			// Define Selectable Options
			CharSequence[] menuOptions = new CharSequence[]{"Take Photo", "Choose Photo"};

			// Create Builder for Dialog
			AlertDialog.Builder menuDialog =  new AlertDialog.Builder(cActivity);
			// Option 0 starts the camera and option 1 the gallery; their results come back to
			// onActivityResult by request code.
			menuDialog.setTitle("Child Picture");
			menuDialog.setItems(menuOptions, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) // Take Photo
					{
						// Starts the camera directly; the permission callback also calls
						// takePicture once access is granted.
						takePicture();
					}
					else if (which == 1) // Choose Photo
					{
						// Picks from external images with multiple selection turned off, wrapped
						// in a chooser; the result is handled under App.GALLERY_PHOTO.
						Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						photoPickerIntent.setType("image/*");
						photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
						startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), App.GALLERY_PHOTO);
					}
				}
			});
			menuDialog.show();
		}

		// Take Picture using Camera
		public void takePicture()
		{
			// Creates the app's picture folder, since the camera writes into it.
			String sTempStorageLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + File.separator + App.APP_DIR + File.separator;
			File dir = new File(sTempStorageLocation);
			dir.mkdirs();

			Date dNow = new Date();
			// Seconds since midnight from the current time, so 14:05:30 gives 14*3600 + 5*60 + 30
			// = 50730 and the name "<student>-50730.jpg". The same second on another day gives the
			// same name.
			long lUID = dNow.getHours() * 3600 + dNow.getMinutes() * 60 + dNow.getSeconds();
			// The name is set before the camera starts, so onActivityResult and
			// onSaveInstanceState already know which file to expect.
			pictureName = objChild.iStudent + "-" + lUID + ".jpg";

			File fPicture = new File(dir,pictureName);
			// FileProvider turns the file into a content URI; the authority string must match a
			// provider the app declares, or getUriForFile throws.
			Uri uriImage = FileProvider.getUriForFile(
					cActivity,
					"com.zalmelix.kgs_connect.provider",
					fPicture);

			Intent intentTakePic = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// EXTRA_OUTPUT makes the camera save the full image into that file, and the grant
			// flags let the camera app write and read through the URI.
			intentTakePic.putExtra(MediaStore.EXTRA_OUTPUT, uriImage);
			intentTakePic.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			intentTakePic.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(intentTakePic, App.CAMERA_PHOTO);
		}


		// Date Picker Fragment Class
		public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {

				// Expects year-month-day with dashes. A null, empty or all-zero date falls back to
				// today in the same format.
				String sDate = getArguments().getString("Date");
				if (sDate == null || sDate.equalsIgnoreCase("") || sDate.equalsIgnoreCase("0000-00-00"))
				{
					Calendar calendar = Calendar.getInstance();
					sDate = calendar.get(Calendar.YEAR) + "-" + String.format("%02d",(calendar.get(Calendar.MONTH) + 1)) + "-" + String.format("%02d",calendar.get(Calendar.DATE));
				}
				// Splits into three parts; text in any other shape makes the parse or the index
				// below throw.
				String[] sDateParts = sDate.split("-");

				// Create Date Picker Dialog
				DatePickerDialog objDatePickerDialog = new DatePickerDialog(
						getActivity(),
						R.style.DatePickerDialog,
						this,
						Integer.valueOf(sDateParts[0]),
						Integer.valueOf(sDateParts[1]) - 1,
						Integer.valueOf(sDateParts[2]));

				// Return Date Picker Dialog
				return objDatePickerDialog;
			}

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {

				// Only the "Dob" tag writes back. The result is found through the activity, so the
				// edit fragment's view must still be attached there; the month is turned back to
				// one-based, two-digit form.
				if (getTag().toString().equalsIgnoreCase("Dob")) {

					// Format date to YYYY-MM-DD
					String sDate = year + "-" + String.format("%02d", (month + 1)) + "-" + String.format("%02d", dayOfMonth);

					// Apply
					((EditText) getActivity().findViewById(R.id.etDateOfBirth)).setText(sDate);
				}
			}
		}
	}
