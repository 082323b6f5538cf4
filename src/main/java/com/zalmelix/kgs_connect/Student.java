/*
 * Shows one Child record across several screens: a drawer menu swaps tagged fragments into
 * R.id.flScreen, and each screen gets the Child in its arguments. onCreate takes the Child from
 * the saved state or from the launching intent, and onSaveInstanceState writes it back, so it
 * survives recreation. getCurrentFragment finds the visible screen by its tag. Drawer selection
 * uses it to skip reloading the screen already shown, and back presses use it to re-check the
 * matching drawer item after a pop. onCreate also starts the permission requests, and a
 * download-complete receiver is live only between onResume and onPause.
 */
package com.zalmelix.kgs_connect;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.kgs_connect.classes.Child;

public class Student extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * The Child being shown. onCreate sets it and finishes the activity if it or its name is null.
     * It is copied into every screen's arguments, saved in onSaveInstanceState, and passed to the
     * new instance started after a legacy permission grant.
     */
    protected Child objChild;

    /**
     * Counts granted results from permissionLauncher. onCreate launches the media request only
     * while it is 0. The first grant moves it to 1, which triggers the notification request, and a
     * second grant moves it to 2, which stops the chain.
     */
    public int permissionAttempts = 0;
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to run
     * before the activity is started. A field initializer runs during construction, well before
     * onCreate launches the request.
     */
    public ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>()
    {
        @Override
        public void onActivityResult(Boolean result)
        {
            // Any denial reaches this branch, whether of the media permission or of the later
            // notification permission. The dialog cannot be cancelled, so the user must pick a
            // button, and both buttons close this activity.
            if (!result)
            {
                new AlertDialog.Builder(Student.this).setTitle("App Permissions")
                                .setMessage("This App requires following permissions on this device.\n\n- Files Read/Write\n- Camera\n" +
                                        "- Notifications")
                                .setPositiveButton("Allow", new OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        // finish only marks the activity to close, so the settings
                                        // intent below still starts from this context. The user
                                        // lands on this app's system details page, where
                                        // permissions can be granted by hand.
                                        finish();

                                        Intent i = new Intent();
                                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        i.setData(Uri.fromParts("package", getPackageName(), null));
                                        startActivity(i);
                                    }
                                }).setNegativeButton("Don't allow", new OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        dialog.dismiss();
                                        finish();
                                    }
                                }).setCancelable(false).show();
            } else
            {
                // Example: on Android 13 or later, onCreate asks for READ_MEDIA_IMAGES. A grant
                // takes the count from 0 to 1 and asks for POST_NOTIFICATIONS, and granting that
                // takes it to 2 with no further request.
                permissionAttempts++;
                // After the media permission, ask once for notifications
                if (permissionAttempts == 1)
                {
                    permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    });

    /**
     * Set in onCreate. Items are checked by position 0 to 10, so those positions must follow the
     * drawer menu's order. Hidden items still count, because Menu.getItem indexes every item,
     * visible or not.
     */
    public NavigationView navigationView;

    /**
     * Checks each known tag in a fixed order and returns the first one whose fragment exists and
     * is visible, or "" if none is. A fragment replaced but kept on the back stack is still found
     * by its tag, so the isVisible test is what filters it out. Because each later block runs only
     * while the name is still empty, an earlier tag wins if two were ever visible.
     */
    public String getCurrentFragment()
    {
        String fragmentName = "";

        // findFragmentByTag returns null for a tag that was never added or has been removed, so
        // the null test must come before isVisible.
        if (getSupportFragmentManager().findFragmentByTag("Profile") != null)
        {
            if (getSupportFragmentManager().findFragmentByTag("Profile").isVisible())
            {
                fragmentName = "Profile";
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("ProfileEdit") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("ProfileEdit").isVisible())
                {
                    fragmentName = "ProfileEdit";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Parents") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Parents").isVisible())
                {
                    fragmentName = "Parents";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("ParentsEdit") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("ParentsEdit").isVisible())
                {
                    fragmentName = "ParentsEdit";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("WeeklyPlans") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("WeeklyPlans").isVisible())
                {
                    fragmentName = "WeeklyPlans";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("DailyReport") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("DailyReport").isVisible())
                {
                    fragmentName = "DailyReport";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Homework") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Homework").isVisible())
                {
                    fragmentName = "Homework";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Attendance") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Attendance").isVisible())
                {
                    fragmentName = "Attendance";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Timetable") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Timetable").isVisible())
                {
                    fragmentName = "Timetable";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Billing") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Billing").isVisible())
                {
                    fragmentName = "Billing";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Exams") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Exams").isVisible())
                {
                    fragmentName = "Exams";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Documents") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Documents").isVisible())
                {
                    fragmentName = "Documents";
                }
            }
        }

        if (fragmentName.equalsIgnoreCase(""))
        {
            if (getSupportFragmentManager().findFragmentByTag("Comments") != null)
            {
                if (getSupportFragmentManager().findFragmentByTag("Comments").isVisible())
                {
                    fragmentName = "Comments";
                }
            }
        }

        return fragmentName;
    }

    /**
     * An open drawer absorbs the back press and is only closed. Otherwise, with back-stack entries
     * the top screen is popped. With none left, only the Profile screen remains, since it was
     * added without a back-stack entry, and the default handling runs.
     */
    @Override
    public void onBackPressed()
    {
        DrawerLayout drawerLayout = findViewById(R.id.dlDrawer);
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else
        {
            // popBackStack is asynchronous, so reading the visible fragment at once would still
            // find the outgoing screen. The 100 ms post gives the pop time to finish before the
            // drawer item is re-checked.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                // Sync the checked menu item once the back stack has popped
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String fragment = getCurrentFragment();

                        // The edit screens map to their parent items: ProfileEdit checks item 0
                        // and ParentsEdit checks item 1. When getCurrentFragment returns "", no
                        // item is changed.
                        if (fragment.equalsIgnoreCase("Profile") || fragment.equalsIgnoreCase("ProfileEdit"))
                        {
                            navigationView.getMenu().getItem(0).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Parents") || fragment.equalsIgnoreCase("ParentsEdit"))
                        {
                            navigationView.getMenu().getItem(1).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("WeeklyPlans"))
                        {
                            navigationView.getMenu().getItem(2).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("DailyReport"))
                        {
                            navigationView.getMenu().getItem(3).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Homework"))
                        {
                            navigationView.getMenu().getItem(4).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Timetable"))
                        {
                            navigationView.getMenu().getItem(5).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Attendance"))
                        {
                            navigationView.getMenu().getItem(6).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Billing"))
                        {
                            navigationView.getMenu().getItem(7).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Exams"))
                        {
                            navigationView.getMenu().getItem(8).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Documents"))
                        {
                            navigationView.getMenu().getItem(9).setChecked(true);
                        } else if (fragment.equalsIgnoreCase("Comments"))
                        {
                            navigationView.getMenu().getItem(10).setChecked(true);
                        }
                    }
                }, 100);

                // Any exception from the pop is swallowed, so a failed pop leaves the current
                // screen in place; the delayed check still runs.
                try
                {
                    getSupportFragmentManager().popBackStack();
                } catch (Exception e)
                {
                }
            } else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student);

        // If either the account id or the username is empty, the user is sent to the App activity
        // and this one closes. The return skips all the setup below, including reading the Child.
        if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            Intent i = new Intent(getApplicationContext(), App.class);
            startActivity(i);
            finish();
            return;
        }

        // Crash reports are tagged with the account id, username and type as they stand at this
        // point, which is before the reload from SharedPreferences below.
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setCrashlyticsCollectionEnabled(true);

        crashlytics.setUserId(App.sAccountId);
        crashlytics.setCustomKey("Username", App.sUsername);
        crashlytics.setCustomKey("Type", App.sType);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Mode 0 is MODE_PRIVATE. These reads overwrite the shared static fields on App with the
        // stored values, and any missing key becomes "".
        SharedPreferences sp = getSharedPreferences("AppInfo", 0);
        App.sUsername = sp.getString("Username", "");
        App.sAccountId = sp.getString("AccountId", "");
        App.sType = sp.getString("Type", "");
        App.sBlog = sp.getString("Blog", "");
        App.sEvents = sp.getString("Events", "");

        // The saved state is preferred, so a recreated activity keeps the Child written in
        // onSaveInstanceState. A fresh start reads the "Child" extra, which is also how the
        // restarted instance after a permission grant gets it.
        if (savedInstanceState != null)
        {
            objChild = (Child) savedInstanceState.getSerializable("Child");
        } else
        {
            objChild = (Child) getIntent().getSerializableExtra("Child");
        }

        // The name is required here as well as the object, because the drawer header shows it as
        // soon as setup continues.
        if (objChild == null || objChild.sName == null)
        {
            Toast.makeText(Student.this, "An ERROR occurred, please re-try.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        DrawerLayout drawerLayout = findViewById(R.id.dlDrawer);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView = findViewById(R.id.nvDrawer);
        navigationView.setNavigationItemSelectedListener(this);
        // Item 0 is checked at start to match the Profile screen, which is added below on a fresh
        // start.
        navigationView.getMenu().getItem(0).setChecked(true);

        // Weekly plans is visible only when App.sServer contains the first host, and daily report
        // only when it contains the second. Hiding an item does not shift the indices that other
        // methods use.
        if (!App.sServer.contains("campus-a.example"))
        {
            navigationView.getMenu().findItem(R.id.iWeeklyPlans).setVisible(false);
        }
        if (!App.sServer.contains("campus-b.example"))
        {
            navigationView.getMenu().findItem(R.id.iDailyReport).setVisible(false);
        }

        View hView = navigationView.getHeaderView(0);

        TextView tvStudentName = hView.findViewById(R.id.tvStudentName);
        tvStudentName.setText(objChild.sName);

        TextView tvRegistrationNo = hView.findViewById(R.id.tvRegistrationNo);
        tvRegistrationNo.setText("# " + objChild.sRegistrationNo);

        TextView tvClassSection = hView.findViewById(R.id.tvClassSection);
        tvClassSection.setText(objChild.sClass + " (" + objChild.sSection + ")");

        CircularImageView civPicture = hView.findViewById(R.id.civPicture);
        // The cache signature is the picture string itself, so a changed string forces a reload.
        // thumbnail(0.2f) first shows a copy at 20% size. The placeholder is the male image when
        // sGender equals "Male" in any case, and the female image for any other value.
        GlideApp.with(this).load(objChild.sPicture)
                .signature(new ObjectKey(objChild.sPicture)).thumbnail(0.2f)
                .placeholder(objChild.sGender.equalsIgnoreCase("Male") ? R.mipmap.male_student : R.mipmap.female_student)
                .into(civPicture);

        Fragment fragment = new StudentProfile();
        Bundle data = new Bundle();
        data.putSerializable("Child", objChild);
        fragment.setArguments(data);
        // Profile is the base screen and is not put on the back stack. A recreated activity gets
        // its screens back from the fragment manager, so Profile is added on a fresh start only.
        if (savedInstanceState == null)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, fragment, "Profile").commit();
        }

        // Below API 33, the three legacy permissions are asked for in one batch if any is missing,
        // and the answer arrives in onRequestPermissionsResult under App.PERMISSIONS_DIALOG_BOX.
        // From API 33 the chain through permissionLauncher is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, App.PERMISSIONS_DIALOG_BOX);

                return;
            }
        } else
        {
            if (permissionAttempts == 0)
            {
                permissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.student, menu);
        return true;
    }

    /**
     * Each branch checks its drawer item by index and replaces the screen only when its tag is not
     * the visible one. Example: while Homework is shown, tapping Billing replaces the screen with
     * StudentBilling and adds a back-stack entry; tapping Billing again does nothing but close the
     * drawer. Returning true keeps the item shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        Fragment fragment;

        String fragmentName = getCurrentFragment();

        if (id == R.id.iProfile)
        {
            navigationView.getMenu().getItem(0).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Profile"))
            {
                fragment = new StudentProfile();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Profile").addToBackStack(null).commit();
            }
        } else if (id == R.id.iParents)
        {
            navigationView.getMenu().getItem(1).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Parents"))
            {
                fragment = new StudentParents();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Parents").addToBackStack(null).commit();
            }
        } else if (id == R.id.iWeeklyPlans)
        {
            navigationView.getMenu().getItem(2).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("WeeklyPlans"))
            {
                fragment = new StudentWeeklyPlans();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "WeeklyPlans").addToBackStack(null).commit();
            }
        } else if (id == R.id.iDailyReport)
        {
            navigationView.getMenu().getItem(3).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("DailyReport"))
            {
                fragment = new StudentDailyReport();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "DailyReport").addToBackStack(null).commit();
            }
        } else if (id == R.id.iHomework)
        {
            navigationView.getMenu().getItem(4).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Homework"))
            {
                fragment = new StudentHomework();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Homework").addToBackStack(null).commit();
            }
        } else if (id == R.id.iTimetable)
        {
            navigationView.getMenu().getItem(5).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Timetable"))
            {
                fragment = new StudentTimetable();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Timetable").addToBackStack(null).commit();
            }
        } else if (id == R.id.iAttendance)
        {
            navigationView.getMenu().getItem(6).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Attendance"))
            {
                fragment = new StudentAttendance();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Attendance").addToBackStack(null).commit();
            }
        } else if (id == R.id.iBilling)
        {
            navigationView.getMenu().getItem(7).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Billing"))
            {
                fragment = new StudentBilling();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Billing").addToBackStack(null).commit();
            }
        } else if (id == R.id.iExams)
        {
            navigationView.getMenu().getItem(8).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Exams"))
            {
                fragment = new StudentExams();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Exams").addToBackStack(null).commit();
            }
        } else if (id == R.id.iDocuments)
        {
            navigationView.getMenu().getItem(9).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Documents"))
            {
                fragment = new StudentDocuments();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Documents").addToBackStack(null).commit();
            }
        } else if (id == R.id.iComments)
        {
            navigationView.getMenu().getItem(10).setChecked(true);

            if (!fragmentName.equalsIgnoreCase("Comments"))
            {
                fragment = new StudentComments();
                Bundle data = new Bundle();
                data.putSerializable("Child", objChild);
                fragment.setArguments(data);
                getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, "Comments").addToBackStack(null).commit();
            }
        }

        // The drawer closes for every selection, including an id that matches no branch.
        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle back/finish
        if (item.getItemId() == R.id.iBack)
        {
            // After finish, the call still falls through to the superclass, which handles any
            // other item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The receiver is unregistered from the same application context it was registered on in
     * onResume, so download completions are not handled while paused. unregisterReceiver throws if
     * the receiver is not registered, and that exception is swallowed here.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        try
        {
            getApplicationContext().unregisterReceiver(brFileDownloaded);
        } catch (Exception e)
        {
        }
    }

    /**
     * A missing download id arrives as -1. Student.this, the application context and the flag true
     * are passed to Common.downloadCompleted, which handles each completion.
     */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Common.downloadCompleted(Student.this, getApplicationContext(), reference, true);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode)
        {
            case App.PERMISSIONS_DIALOG_BOX:
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE given the
                // order of the request array. On a grant, a new instance is started with the same
                // Child in place of this one.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(Student.this, "Thank you for Granting the required Permissions", Toast.LENGTH_LONG).show();

                    // The new instance has no saved state, so its onCreate reads the Child from
                    // this extra and checks permissions again with them now granted.
                    Intent i = new Intent(getApplicationContext(), Student.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Child", objChild);
                    startActivity(i);
                    finish();
                } else
                {
                    // The denial branch also runs when the results are empty, which happens if the
                    // request was interrupted. The base context is used for the toast because this
                    // activity is finishing, and the system details page is opened so the user can
                    // grant the permissions there.
                    Toast.makeText(getBaseContext(), "Requested Permissions are required for this App to Operate.",
                            Toast.LENGTH_LONG).show();

                    finish();

                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(i);
                }
                break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        try
        {
            // RECEIVER_EXPORTED lets the receiver get ACTION_DOWNLOAD_COMPLETE, which comes from
            // the system's DownloadManager and not from this app. ContextCompat applies the flag
            // in a way that also works on older Android versions. Any registration exception is
            // swallowed.
            ContextCompat.registerReceiver(getApplicationContext(), brFileDownloaded,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e)
        {
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The Child is stored under the same key that onCreate reads back when the activity is
        // recreated.
        outState.putSerializable("Child", objChild);
    }
}
