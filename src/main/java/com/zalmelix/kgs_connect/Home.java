/*
 * Hosts the screens in flScreen with the dashboard at the bottom. Each drawer choice first pops
 * the current back-stack entry and then replaces the view with a new screen that is put on the
 * back stack, so there is at most one screen above the dashboard and Back always returns to it.
 * The download receiver is registered on the application context in onResume and removed in
 * onPause, and it opens each finished download.
 */
package com.zalmelix.kgs_connect;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

/**
 * The main screen after login. It shows the dashboard's tabs, opened on the "Tab" it is given, and
 * its drawer reaches the leaves, meetings, contact and settings screens.
 */
public class Home extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    protected NavigationView navigationView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.dlDrawer);
        // The toggle shows the menu icon in the toolbar, and syncState matches the icon to the
        // drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nvDrawer);
        navigationView.setNavigationItemSelectedListener(this);
        // The first menu item stands for the dashboard and is checked at start.
        navigationView.getMenu().getItem(0).setChecked(true);

        // The dashboard is the base screen and is not put on the back stack.
        if (savedInstanceState == null)
        {
            // Skipped on recreation, when the fragment manager restores the dashboard itself;
            // adding it again would put a second one in flScreen.
            Fragment fragment = new HomeDashboard();
            Bundle data = new Bundle();
            // A missing "Tab" extra opens the first tab.
            data.putInt("Tab", getIntent().getIntExtra("Tab", 0));
            fragment.setArguments(data);
            getSupportFragmentManager().beginTransaction().add(R.id.flScreen, fragment, "Dashboard").commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        item.setChecked(true);

        // Popping first makes the new screen replace any earlier drawer screen instead of stacking
        // on it; any item not matched below only pops, which brings the dashboard back.
        getSupportFragmentManager().popBackStack();
        if (id == R.id.iLeaves)
        {
            showScreen(new HomeLeaves(), "Leaves");
        } else if (id == R.id.iPtm)
        {
            showScreen(new HomePtm(), "Ptm");
        } else if (id == R.id.iContact)
        {
            showScreen(new HomeContact(), "Contact");
        } else if (id == R.id.iSettings)
        {
            showScreen(new HomeSettings(), "Settings");
        }

        DrawerLayout drawer = findViewById(R.id.dlDrawer);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void showScreen(Fragment fragment, String sTag)
    {
        // Going back undoes the replace and brings back whatever screen it replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.flScreen, fragment, sTag).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawerLayout = findViewById(R.id.dlDrawer);
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else
        {
            // Back will pop a screen and show the dashboard again, so the dashboard's item is
            // checked; with an empty stack Back leaves the activity.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0)
            {
                navigationView.getMenu().getItem(0).setChecked(true);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering a receiver that isn't registered throws IllegalArgumentException, which is
        // swallowed here.
        try
        {
            // Must use the same application context the receiver was registered with.
            getApplicationContext().unregisterReceiver(brFileDownloaded);
        } catch (Exception e)
        {
        }
    }

    /** Opens a file that a tab or the leave list queued with Common.addToDownloads once it has downloaded. */
    public BroadcastReceiver brFileDownloaded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // With no id the value is -1, which matches no download, so nothing is shown.
            long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Common.downloadCompleted(Home.this, getApplicationContext(), reference, true);
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        // EXPORTED lets the download-complete broadcast, which the download manager sends rather
        // than this app, get through.
        try
        {
            // Registered only between onResume and onPause, as Student does.
            ContextCompat.registerReceiver(getApplicationContext(), brFileDownloaded,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    ContextCompat.RECEIVER_EXPORTED);
        } catch (Exception e)
        {
        }
    }
}
