/*
 * Shows a list of events that is split into upcoming and past, using a JSON reply that is cached
 * in "events.json" and refreshed from the events API. A load starts either in onCreateView or in
 * setUserVisibleHint. It shows the cache through LoadCachedEventsTask when the file exists, and
 * fetches through FetchEventsTask when it does not. A fetch writes its reply to the cache and then
 * runs a cache load, so the screen is always filled from the file. A cache load fills
 * alUpcomingEvents and alPastEvents, then rebuilds the adapter for the tab in sType. A stale cache
 * also triggers a background fetch afterwards. Both tasks share one snackbar for progress and
 * error text.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two task classes are inner classes, so their UI-thread callbacks read and write this
 * fragment's lists, adapter, snackbar and sType directly.
 */
public class HomeEvents extends Fragment {

    /**
     * True once a load has started since creation or the last pause. onPause clears it, so the
     * next time the page becomes visible it loads again.
     */
    public boolean loaded = false;

    protected View vRoot;
    protected RecyclerView rvEvents;
    protected Snackbar objSnackbar;
    protected Context cActivity;
    /**
     * Backing list of the adapter. The set methods change it only through the adapter so that each
     * change is notified, while alUpcomingEvents and alPastEvents keep the parsed data across tab
     * switches.
     */
    protected ArrayList<Event> alEvents;
    protected ArrayList<Event> alUpcomingEvents;
    protected ArrayList<Event> alPastEvents;
    protected EventsAdapter objAdapter;
    /**
     * The selected tab, "Upcoming" or "Past". Each cache load reads it to pick which list to show,
     * and row binding and the detail popup read it to pick colours and date backgrounds.
     */
    protected String sType = "Upcoming";

    // Constructor
    public HomeEvents() {
        // Same three-flag test as in onCreateView, where only this combination makes that method
        // start the load itself. Marking it loaded here keeps setUserVisibleHint from starting a
        // second load.
        if ( App.sFacebook.equalsIgnoreCase("Y") == false && App.sBlog.equalsIgnoreCase("Y") == false &&
                App.sEvents.equalsIgnoreCase("Y") == true ) {
            loaded = true;
        }
    }

    // Called to do initial creation of fragment
    @Override
    public void onCreate( Bundle savedInstanceState ) {

        // Super
        super.onCreate( savedInstanceState );

    }

    // Called when fragment is created
    @Override
    public View onCreateView( LayoutInflater objInflater, ViewGroup vaContainer, Bundle bundle ) {

        // Set the view
        this.vRoot = objInflater.inflate( R.layout.home_events, vaContainer, false );

        // Initialise the UI
        this.rvEvents = ( RecyclerView ) this.vRoot.findViewById( R.id.rvEvents );

        // One snackbar, anchored to the container, is created here and reused by every task for
        // both progress and error messages.
        this.objSnackbar = Snackbar.make( vaContainer, "Refreshing ...", Snackbar.LENGTH_INDEFINITE );

        this.cActivity = getContext();

        // Check if not logged in
        if ( App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("") ) {

            // Display app again and finish
            Intent objIntent = new Intent( getActivity().getApplicationContext(), App.class );
            // The events request posts the account id, so without an account id and username the
            // user is sent back to App and the host activity is finished.
            startActivity( objIntent );
            getActivity().finish();

        }

        this.alEvents = new ArrayList();
        this.alUpcomingEvents = new ArrayList();
        this.alPastEvents = new ArrayList();
        this.objAdapter = new EventsAdapter( this.alEvents );

        this.rvEvents.setHasFixedSize( false );
        this.rvEvents.setAdapter( this.objAdapter );

        LinearLayoutManager objLayoutManager = new LinearLayoutManager( getContext(), LinearLayoutManager.VERTICAL, false );
        // Reverse layout draws adapter position 0 at the bottom. Because the adapter's add inserts
        // at position 0, events A, B, C are stored as C, B, A and drawn with A on top, which is
        // the JSON order.
        objLayoutManager.setReverseLayout( true );
        objLayoutManager.setStackFromEnd( true );
        this.rvEvents.setLayoutManager( objLayoutManager );

        if ( App.sFacebook.equalsIgnoreCase("Y") == false && App.sBlog.equalsIgnoreCase("Y") == false &&
                App.sEvents.equalsIgnoreCase("Y") == true ) {

            // A modified time above zero counts as an existing cache, which is shown at once. The
            // refetch flag is set only when the file is older than CACHE_TIME: a file written
            // exactly CACHE_TIME ms ago is still fresh, and one ms later it is stale. With no
            // cache, the fetch runs behind the modal progress box.
            long lastModifiedTime = Common.getModifiedTime( this.cActivity, "events.json" );

            if (lastModifiedTime > 0L) {
                new HomeEvents.LoadCachedEventsTask(System.currentTimeMillis() > lastModifiedTime + App.CACHE_TIME).execute(new Void[0]);
            } else {
                new HomeEvents.FetchEventsTask(false).execute(new Void[0]);
            }
        }

        TextView tvUpcoming = ( TextView ) this.vRoot.findViewById( R.id.tvUpcoming );
        TextView tvPast = ( TextView ) this.vRoot.findViewById( R.id.tvPast );

        tvUpcoming.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                TextView tvUpcoming = ( TextView ) vRoot.findViewById( R.id.tvUpcoming );
                TextView tvPast = ( TextView ) vRoot.findViewById( R.id.tvPast );

                // The content description "selected" marks the active tab. Tapping the tab that is
                // already active does nothing, so the list is not rebuilt.
                if ( tvUpcoming.getContentDescription().toString().equalsIgnoreCase("selected") == false ) {

                    sType = "Upcoming";

                    tvPast.setContentDescription( "" );
                    tvPast.setBackgroundColor( Color.parseColor( "#97a0a7" ) );
                    tvUpcoming.setContentDescription( "selected" );
                    tvUpcoming.setBackgroundColor( Color.parseColor( "#18ae84" ) );

                    setUpcomingEvents();

                }

            }
        });

        tvPast.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                TextView tvUpcoming = ( TextView ) vRoot.findViewById( R.id.tvUpcoming );
                TextView tvPast = ( TextView ) vRoot.findViewById( R.id.tvPast );

                // Mirror of the Upcoming handler: it switches sType, swaps the tab highlights and
                // rebuilds from the past list.
                if ( tvPast.getContentDescription().toString().equalsIgnoreCase("selected") == false ) {

                    sType = "Past";

                    tvUpcoming.setContentDescription( "" );
                    tvUpcoming.setBackgroundColor( Color.parseColor( "#97a0a7" ) );
                    tvPast.setContentDescription( "selected" );
                    tvPast.setBackgroundColor( Color.parseColor( "#18ae84" ) );

                    setPastEvents();

                }

            }
        });

        return this.vRoot;

    }

    // Class to fetch events
    public class FetchEventsTask extends AsyncTask {

        /**
         * True means a background refresh over data already on screen, signalled by the snackbar.
         * False means a first load that blocks the screen with the progress box.
         */
        public boolean snackbarMode;
        /**
         * Built from cActivity, which onCreateView assigns, when the task object is constructed.
         */
        public ProgressBox progressBox = ProgressBox.setup( cActivity );

        public FetchEventsTask( boolean snackbarMode ) {

            // Super
            super();

            this.snackbarMode = snackbarMode;

            // The shared snackbar may still hold an earlier error in red, so its normal text,
            // duration and colours are restored before each use.
            objSnackbar.setText( "Refreshing ..." );
            objSnackbar.setDuration( Snackbar.LENGTH_INDEFINITE );
            objSnackbar.getView().setBackgroundColor( Color.parseColor( "#092942" ) );
            TextView tvSnackbarText = ( ( TextView ) objSnackbar.getView().findViewById( R.id.snackbar_text ) );
            tvSnackbarText.setTextColor( Color.parseColor( "#ffffff" ) );

        }

        // Posts the request to the API
        public String fetchEvents( Void... objects ) {

            // The account id is the only request field. The reply carries both event arrays and is
            // handed back as a raw string.
            ContentValues objData = new ContentValues();
            objData.put( "AccountId", App.sAccountId );

            // Runs on the background thread through doInBackground. The reply is parsed only
            // later, on the UI thread.
            return API.POST( "events.php", objData );

        }

        // Handles the API response
        public void handleResponse( String sResponse ) {

            try {

                JSONObject objData = new JSONObject( sResponse );

                // Only a reply with Status OK is written to the cache. Display then goes through
                // LoadCachedEventsTask reading the file, so cached and fresh data share one
                // parsing path. Passing refetch false ends the chain and lets that task dismiss
                // the snackbar.
                if ( objData.getString( "Status" ).equalsIgnoreCase( "OK" ) ) {

                    // Write the JSON response to cache
                    if ( Common.writeFile( cActivity, "events.json", sResponse ) == true ) {

                        new HomeEvents.LoadCachedEventsTask( false ).execute( new Void[0] );

                    }

                } else {

                    // Any other status shows the server's Message text in red for a long snackbar.
                    objSnackbar.setText( objData.getString( "Message" ) );
                    objSnackbar.getView().setBackgroundColor( Color.parseColor( "#cc0000" ) );
                    objSnackbar.setDuration( Snackbar.LENGTH_LONG );
                    objSnackbar.show();

                }

            } catch ( Exception ex ) {

                // Show error message
                objSnackbar.setText( "An ERROR occurred, please re-try" );
                // This path catches a reply that is not JSON or lacks Status. It sets no duration,
                // so the snackbar keeps the indefinite duration from the constructor and stays up
                // until it is dismissed, for example by onPause.
                objSnackbar.getView().setBackgroundColor( Color.parseColor( "#cc0000" ) );
                objSnackbar.show();

            }

            // Check mode
            if ( this.snackbarMode == false ) {

                // Dismiss progress box
                if ( this.progressBox != null && this.progressBox.isShowing() ) this.progressBox.dismiss();

            }

        }

        // Run in background thread
        @Override
        public Object doInBackground( Object[] objects ) {
            // Only the network call runs here. handleResponse touches views, so it waits for
            // onPostExecute on the UI thread.
            return fetchEvents( ( Void[] ) objects );
        }

        // Run in UI thread
        @Override
        public void onPostExecute( Object response ) {
            // The cast holds because doInBackground returns fetchEvents' String.
            handleResponse( ( String ) response );
        }

        // Executes before this thread is run
        @Override
        public void onPreExecute() {

            super.onPreExecute();

            // Check mode
            if ( this.snackbarMode == true ) {

                // onPreExecute runs on the UI thread before the request starts, so the chosen
                // progress indicator is visible for the whole request.
                objSnackbar.show();

            } else {

                this.progressBox.show();

            }

        }

    }

    // Class to display cached events
    public class LoadCachedEventsTask extends AsyncTask {

        /**
         * True when the cache is stale. After the cached data is shown, a snackbar-mode fetch is
         * started.
         */
        public boolean refetch = false;

        public LoadCachedEventsTask( boolean refetch ) {

            this.refetch = refetch;

            // The shared snackbar may still hold an earlier error in red, so its normal text,
            // duration and colours are restored before each use.
            objSnackbar.setText( "Refreshing ..." );
            objSnackbar.setDuration( Snackbar.LENGTH_INDEFINITE );
            objSnackbar.getView().setBackgroundColor( Color.parseColor( "#092942" ) );
            TextView tvSnackbarText = ( ( TextView ) objSnackbar.getView().findViewById( R.id.snackbar_text ) );
            tvSnackbarText.setTextColor( Color.parseColor( "#ffffff" ) );

        }

        // Reads the cached events
        public String readCache( Void... objects ) {
            // The file read runs off the UI thread. A null or empty result is handled in
            // displayEvents.
            return Common.readFile( cActivity, "events.json" );
        }

        // Parses and displays the cached events
        public void displayEvents( String sResponse ) {

            try {

                // With no cached text both lists stay as they were, but the current tab is still
                // rebuilt below.
                if ( sResponse != null && sResponse.equalsIgnoreCase("") == false ) {

                    JSONObject objResponse = new JSONObject( sResponse );

                    // Both arrays are fetched before the lists are cleared, so a reply lacking
                    // either key throws here and leaves the earlier lists intact. A failure inside
                    // a loop, such as a non-numeric Id, leaves the lists partly filled and skips
                    // the redraw.
                    JSONArray arUpcomingEvents = objResponse.getJSONArray( "UpcomingEvents" );
                    JSONArray arPastEvents = objResponse.getJSONArray( "PastEvents" );

                    // Each load replaces what an earlier one parsed
                    alUpcomingEvents.clear();
                    alPastEvents.clear();

                    // Loop through each event
                    for ( int i = 0; i < arUpcomingEvents.length(); i++ ) {

                        // Parse the data
                        int iEvent = Integer.valueOf( arUpcomingEvents.getJSONObject( i ).getString( "Id" ) );
                        // The Id is parsed from text. It is the key for duplicate checks, and 0 is
                        // reserved for the empty placeholder row.
                        String sCategory = arUpcomingEvents.getJSONObject( i ).getString( "Category" );
                        String sTitle = arUpcomingEvents.getJSONObject( i ).getString( "Title" );
                        // The JSON "Venue" field is stored as sLocation.
                        String sLocation = arUpcomingEvents.getJSONObject( i ).getString( "Venue" );
                        String sDetails = arUpcomingEvents.getJSONObject( i ).getString( "Details" );
                        String sStartTime = arUpcomingEvents.getJSONObject( i ).getString( "StartTime" );
                        String sEndTime = arUpcomingEvents.getJSONObject( i ).getString( "EndTime" );
                        String sStartDate = arUpcomingEvents.getJSONObject( i ).getString( "StartDate" );
                        String sEndDate = arUpcomingEvents.getJSONObject( i ).getString( "EndDate" );
                        String sDay = arUpcomingEvents.getJSONObject( i ).getString( "Day" );
                        String sSchool = arUpcomingEvents.getJSONObject( i ).getString( "School" );
                        String sClass = arUpcomingEvents.getJSONObject( i ).getString( "Class" );

                        // The constructor's argument order differs from the read order above.
                        // Title comes before category, and the dates and times precede day,
                        // location and details.
                        Event objEvent = new Event( iEvent, sTitle, sCategory, sSchool, sClass, sStartDate, sEndDate,
                                sStartTime, sEndTime, sDay, sLocation, sDetails );

                        // The set methods keep only the first entry for each id.
                        alUpcomingEvents.add( objEvent );

                    }

                    // Loop through each event
                    for ( int i = 0; i < arPastEvents.length(); i++ ) {

                        // Parse the data
                        int iEvent = Integer.valueOf( arPastEvents.getJSONObject( i ).getString( "Id" ) );
                        String sCategory = arPastEvents.getJSONObject( i ).getString( "Category" );
                        String sTitle = arPastEvents.getJSONObject( i ).getString( "Title" );
                        String sLocation = arPastEvents.getJSONObject( i ).getString( "Venue" );
                        String sDetails = arPastEvents.getJSONObject( i ).getString( "Details" );
                        String sStartTime = arPastEvents.getJSONObject( i ).getString( "StartTime" );
                        String sEndTime = arPastEvents.getJSONObject( i ).getString( "EndTime" );
                        String sStartDate = arPastEvents.getJSONObject( i ).getString( "StartDate" );
                        String sEndDate = arPastEvents.getJSONObject( i ).getString( "EndDate" );
                        String sDay = arPastEvents.getJSONObject( i ).getString( "Day" );
                        String sSchool = arPastEvents.getJSONObject( i ).getString( "School" );
                        String sClass = arPastEvents.getJSONObject( i ).getString( "Class" );

                        Event objEvent = new Event( iEvent, sTitle, sCategory, sSchool, sClass, sStartDate, sEndDate,
                                sStartTime, sEndTime, sDay, sLocation, sDetails );

                        // Past events use the same field mapping as upcoming ones.
                        alPastEvents.add( objEvent );

                    }

                }

                // The tab selected when the load finishes decides which list is shown. An sType
                // other than these two leaves the adapter untouched.
                if ( sType.equalsIgnoreCase("Upcoming") == true ) {

                    setUpcomingEvents();

                } else if ( sType.equalsIgnoreCase("Past") == true ) {

                    setPastEvents();

                }

                // When a refetch follows, the snackbar stays showing, because that fetch reuses it
                // as its progress indicator.
                if ( this.refetch == false ) objSnackbar.dismiss();

            } catch ( Exception ex ) {

                // Show error message
                objSnackbar.setText( "An ERROR occurred, please re-login in the app" );
                objSnackbar.getView().setBackgroundColor( Color.parseColor( "#cc0000" ) );
                objSnackbar.setDuration( Snackbar.LENGTH_LONG );
                objSnackbar.show();

            }

            // This runs even after a parse error, so a broken but stale cache is replaced from the
            // server. A broken fresh cache is not refetched here.
            if ( this.refetch == true ) {

                new HomeEvents.FetchEventsTask( true ).execute( new Void[0] );

            }

        }

        // Run in background thread
        @Override
        public Object doInBackground( Object[] objects ) {
            // Returns readCache's String, which onPostExecute casts back.
            return readCache( ( Void[] ) objects );
        }

        // Run in UI thread
        @Override
        public void onPostExecute( Object response ) {
            displayEvents( ( String ) response );
        }

        // Executes before this thread is run
        @Override
        public void onPreExecute() {

            super.onPreExecute();

            // Every cache load shows "Refreshing ...", even for fresh data. displayEvents
            // dismisses it unless a refetch follows.
            objSnackbar.show();

        }

    }

    /**
     * Rebuilds the adapter from alPastEvents. Both tabs stay disabled for one second so rapid taps
     * cannot start overlapping rebuilds.
     */
    public void setPastEvents() {

        TextView tvUpcoming = ( TextView ) this.vRoot.findViewById( R.id.tvUpcoming );
        TextView tvPast = ( TextView ) this.vRoot.findViewById( R.id.tvPast );

        tvUpcoming.setEnabled( false );
        tvPast.setEnabled( false );

        // Clear the adapter
        for ( int i = 0, iTotal = this.objAdapter.getItemCount(); i < iTotal; i++ ) {

            // iTotal is read once and index 0 is removed on each pass, so exactly the starting
            // count is removed, each with its own notice. For example, 3 items give three
            // remove(0) calls.
            this.objAdapter.remove( 0 );

        }

        for ( int i = 0; i < this.alPastEvents.size(); i++ ) {

            // exists compares only iEvent, so among events sharing an id, the first one in the
            // list is kept and the rest are skipped.
            if ( this.objAdapter.exists( this.alPastEvents.get(i) ) == false ) {

                this.objAdapter.add( this.alPastEvents.get(i) );

            }

        }

        // An empty list gets one default Event with id 0, which the adapter gives view type 0, the
        // empty layout.
        if ( this.objAdapter.getItemCount() == 0 ) {

            this.objAdapter.add( new Event() );

        }

        // The highest position holds the first event, which the reverse layout draws at the top.
        // With A, B, C stored as C, B, A, position 2 is A.
        this.rvEvents.scrollToPosition( this.objAdapter.getItemCount() - 1 );

        // Enable buttons after 1 second
        new Handler().postDelayed( new Runnable() {
            // The Handler was created on the UI thread that called this method, so this runs there
            // after 1000 ms and finds the tabs again through vRoot.
            public void run() {

                ( ( TextView ) vRoot.findViewById( R.id.tvUpcoming ) ).setEnabled( true );
                ( ( TextView ) vRoot.findViewById( R.id.tvPast ) ).setEnabled( true );

            }
        }, 1000 );

    }

    /**
     * Same rebuild as setPastEvents, fed from alUpcomingEvents.
     */
    public void setUpcomingEvents() {

        TextView tvUpcoming = ( TextView ) this.vRoot.findViewById( R.id.tvUpcoming );
        TextView tvPast = ( TextView ) this.vRoot.findViewById( R.id.tvPast );

        tvUpcoming.setEnabled( false );
        tvPast.setEnabled( false );

        // Clear the adapter
        for ( int i = 0, iTotal = this.objAdapter.getItemCount(); i < iTotal; i++ ) {

            this.objAdapter.remove( 0 );

        }

        for ( int i = 0; i < this.alUpcomingEvents.size(); i++ ) {

            if ( this.objAdapter.exists( this.alUpcomingEvents.get(i) ) == false ) {

                this.objAdapter.add( this.alUpcomingEvents.get(i) );

            }

        }

        if ( this.objAdapter.getItemCount() == 0 ) {

            this.objAdapter.add( new Event() );

        }

        this.rvEvents.scrollToPosition( this.objAdapter.getItemCount() - 1 );

        // Enable buttons after 1 second
        new Handler().postDelayed( new Runnable() {
            public void run() {

                ( ( TextView ) vRoot.findViewById( R.id.tvUpcoming ) ).setEnabled( true );
                ( ( TextView ) vRoot.findViewById( R.id.tvPast ) ).setEnabled( true );

            }
        }, 1000 );

    }

    // Called when this screen is visible to user or not
    @Override
    public void setUserVisibleHint( boolean isVisibleToUser ) {

        // Super
        super.setUserVisibleHint( isVisibleToUser );

        // Starts the load the first time the page becomes visible after creation or a pause. It
        // makes the same cache-or-fetch choice as onCreateView.
        if ( isVisibleToUser == true && this.loaded == false ) {

            this.loaded = true;

            long lastModifiedTime = Common.getModifiedTime( this.cActivity, "events.json" );

            if ( lastModifiedTime > 0L ) {

                new LoadCachedEventsTask( System.currentTimeMillis() > lastModifiedTime + App.CACHE_TIME ).execute( new Void[0] );

            } else {

                new FetchEventsTask( false ).execute( new Void[0] );

            }

        }

    }

    // Called when this screen is paused
    @Override
    public void onPause() {

        super.onPause();

        // Check if the objSnackbar is not null
        if ( objSnackbar != null ) {

            // Hides a snackbar a task may have left up with indefinite duration. Clearing loaded
            // below makes the next visibility trigger a reload.
            objSnackbar.dismiss();

        }

        this.loaded = false;

    }

    /**
     * Each element's id and category decide its row kind: empty placeholder, heading or event.
     * Every plain add inserts at the front.
     */
    public class EventsAdapter extends RecyclerView.Adapter< EventsAdapter.ViewHolder > {

        /**
         * Raw list shared with alEvents, so each read casts its element to Event.
         */
        public List items;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public TextView tvTitle;
            public TextView tvCategory;
            public TextView tvDate;
            public TextView tvTime;
            public TextView tvLocation;
            public LinearLayout llTime;
            public LinearLayout llLocation;
            public LinearLayout llBackground;

            // Constructor
            public ViewHolder( View vRoot ) {

                super( vRoot );

                // Initialise the UI
                this.tvTitle = ( TextView ) vRoot.findViewById( R.id.tvTitle );
                this.tvCategory = ( TextView ) vRoot.findViewById( R.id.tvCategory );
                this.tvDate = ( TextView ) vRoot.findViewById( R.id.tvDate );
                this.tvTime = ( TextView ) vRoot.findViewById( R.id.tvTime );
                this.tvLocation = ( TextView ) vRoot.findViewById( R.id.tvLocation );
                this.llTime = ( LinearLayout ) vRoot.findViewById( R.id.llTime );
                this.llLocation = ( LinearLayout ) vRoot.findViewById( R.id.llLocation );
                this.llBackground = ( LinearLayout ) vRoot.findViewById( R.id.llBackground );

                // Set click listener on item
                vRoot.setOnClickListener( this );

            }

            // Called when item is clicked
            @Override
            public void onClick( View vRoot ) {

                // Get the current position
                int iPos = this.getAdapterPosition();

                // Ensure the position is not -1
                if ( iPos != RecyclerView.NO_POSITION ) {

                    // Headings and the placeholder both have an empty category, so only real
                    // events open the detail popup.
                    Event objItem = ( Event ) items.get( iPos );

                    if ( objItem.sCategory.equalsIgnoreCase("") == false ) {

                        // Show details
                        showEventDetails( vRoot, objItem );

                    }

                }

            }

        }

        // Constructor
        public EventsAdapter( List<Event> items ) {

            // Super
            super();

            this.items = items;

        }

        // Returns total number of items exists
        @Override
        public int getItemCount() {

            return this.items.size();

        }

        // Returns the position as the ID of the item
        @Override
        public long getItemId( int iPosition ) {

            // The position is returned as the id, so an id belongs to a row slot rather than to an
            // event.
            return iPosition;

        }

        // Called to get type of view
        @Override
        public int getItemViewType( int iPosition ) {

            // Order matters here: id 0 is tested first, so the placeholder gets 0 even though its
            // category is empty, and a heading needs a non-zero id to get -1. For example, new
            // Event() gives 0, id 5 with an empty category gives -1, and id 5 with category
            // "Sport" gives 1.
            if ( ( ( Event ) this.items.get(iPosition) ).iEvent == 0 ) {

                return 0;

            } else if ( ( ( Event ) this.items.get(iPosition) ).sCategory.equalsIgnoreCase("") == true ) {

                return -1;

            } else {

                return 1;

            }

        }

        // Called to inflate view of item
        @Override
        public HomeEvents.EventsAdapter.ViewHolder onCreateViewHolder( ViewGroup vaParent, int iViewType ) {

            // Define objects for inflating data to views
            Context cContext = vaParent.getContext();
            LayoutInflater objInflater = LayoutInflater.from( cContext );
            // The event layout is inflated first and replaced only for types 0 and -1, so any
            // other type uses the event layout.
            View vRoot = objInflater.inflate( R.layout.home_events_item, vaParent, false );

            // Check Type
            if ( iViewType == 0 ) {

                vRoot = objInflater.inflate( R.layout.home_events_empty, vaParent, false );

            } else if ( iViewType == -1 ) {

                vRoot = objInflater.inflate( R.layout.home_events_heading, vaParent, false );

            }

            // Return the ViewHolder
            return new HomeEvents.EventsAdapter.ViewHolder( vRoot );

        }

        // Called to bind the data to view at specified position
        @Override
        public void onBindViewHolder( HomeEvents.EventsAdapter.ViewHolder objHolder, int iPosition ) {

            // Binding is skipped only when the list's one item has id 0, which is the placeholder.
            // With two or more items, every row is bound.
            Event objItem = ( Event ) this.items.get(iPosition);

            // Check if item exists
            if ( objItem != null && ( this.items.size() > 1 || objItem.iEvent != 0 ) ) {

                // Check if holder exists
                if ( objHolder != null ) {

                    // Any exception while binding is swallowed, leaving the row as far as it was
                    // set.
                    try {

                        objHolder.tvTitle.setText( objItem.sTitle );

                        // Heading rows have an empty category. "This Week" and "Next Week" get
                        // fixed backgrounds with white text, while any other heading takes one of
                        // two colour schemes depending on the tab.
                        if ( objItem.sCategory.equalsIgnoreCase("") == true ) {

                            objHolder.tvTitle.setTextColor( Color.parseColor("#ffffff") );

                            if ( objItem.sTitle.equalsIgnoreCase("This Week") == true ) {

                                objHolder.llBackground.setBackgroundColor( Color.parseColor( "#ad1457" ) );

                            } else if ( objItem.sTitle.equalsIgnoreCase("Next Week") == true ) {

                                objHolder.llBackground.setBackgroundColor( Color.parseColor( "#7cb342" ) );

                            } else if ( sType.equalsIgnoreCase("Upcoming") == true ) {

                                objHolder.tvTitle.setTextColor( Color.parseColor("#444444") );
                                objHolder.llBackground.setBackgroundColor( Color.parseColor( "#cfd8dc" ) );

                            } else {

                                objHolder.tvTitle.setTextColor( Color.parseColor("#ffffff") );
                                objHolder.llBackground.setBackgroundColor( Color.parseColor( "#005f93" ) );

                            }

                        }

                        if ( objItem.sCategory.equalsIgnoreCase("") == true ) {

                            // Headings carry no day, time or location, so binding stops here.
                            return;

                        }

                        objHolder.tvDate.setText( objItem.sDay );
                        objHolder.tvCategory.setText( objItem.sCategory );
                        // Start and end times are joined with " - ", so "10:00" and "11:00" show
                        // as "10:00 - 11:00".
                        objHolder.tvTime.setText( objItem.sStartTime + " - " + objItem.sEndTime );
                        objHolder.tvLocation.setText( objItem.sLocation );

                        if ( sType.equalsIgnoreCase("Upcoming") == true ) {

                            // Rows are recycled, so each bound row sets both its time and location lines.
                            objHolder.llTime.setVisibility( objItem.sStartTime.equalsIgnoreCase("") == false ? View.VISIBLE : View.GONE );
                            objHolder.llLocation.setVisibility( objItem.sLocation.equalsIgnoreCase("") == false ? View.VISIBLE : View.GONE );

                            objHolder.tvDate.setBackground( getResources().getDrawable(R.drawable.events_item_date) );

                        } else {

                            // Past rows hide time and location whatever they hold, and use the
                            // past date background.
                            objHolder.llTime.setVisibility( View.GONE );
                            objHolder.llLocation.setVisibility( View.GONE );
                            objHolder.tvDate.setBackground( getResources().getDrawable(R.drawable.events_past_date) );

                        }

                    } catch ( Exception ex ) {

                    }

                }

            }

        }

        // Method to add a new item at specified place
        public void add( int iPosition, Event objItem ) {

            // Add the item
            items.add( iPosition, objItem );
            // Inserts at the given position and notifies only that slot.
            notifyItemInserted( iPosition );

        }

        public void add( Event objItem ) {

            // Add the item
            items.add( 0, objItem );
            // Inserting at the front places the item at the bottom of the screen under the reverse
            // layout.
            notifyItemInserted( 0 );

        }

        // Method to check if specified object exists
        public boolean exists( Event objItem ) {

            boolean bExists = false;

            // Loop through all items
            for ( int i = 0; i < this.items.size(); i++ ) {

                // A linear scan by id only, so adding n events with a check each costs on the
                // order of n² comparisons.
                if ( ( ( Event ) this.items.get(i) ).iEvent == objItem.iEvent ) {

                    bExists = true;

                    break;

                }

            }

            return bExists;

        }

        // Method to remove item at specific position
        public void remove( int iPosition ) {

            // Remove the item
            items.remove( iPosition );
            // Notifies only the removed slot, so rows below shift without a full rebind.
            notifyItemRemoved( iPosition );

        }

        // Method to remove specified item
        public void remove( Event objItem ) {

            // indexOf uses equals, which Event does not override, so only the same object is
            // found. An object not in the list gives -1, which List.remove rejects with an
            // exception.
            int iPosition = items.indexOf( objItem );
            items.remove( iPosition );
            notifyItemRemoved( iPosition );

        }

    }

    /**
     * Row data for the list. An empty sCategory marks a heading, and the no-argument form is the
     * empty placeholder with id 0.
     */
    public class Event implements Serializable {

        protected int iEvent;
        protected String sTitle;
        protected String sCategory;
        protected String sSchool;
        protected String sClass;
        protected String sStartDate;
        protected String sEndDate;
        protected String sStartTime;
        protected String sEndTime;
        protected String sDay;
        protected String sLocation;
        protected String sDetails;

        // Constructor
        public Event() {

            // The placeholder uses empty strings instead of null, so the adapter and the popup can
            // call equalsIgnoreCase on any of its fields.
            this.iEvent = 0;
            this.sTitle = "";
            this.sCategory = "";
            this.sSchool = "";
            this.sClass = "";
            this.sStartDate = "";
            this.sEndDate = "";
            this.sStartTime = "";
            this.sEndTime = "";
            this.sDay = "";
            this.sLocation = "";
            this.sDetails = "";

        }

        // Constructor
        public Event( int iEvent, String sTitle, String sCategory, String sSchool, String sClass,
                      String sStartDate, String sEndDate, String sStartTime, String sEndTime, String sDay,
                      String sLocation, String sDetails ) {

            this.iEvent = iEvent;
            this.sTitle = sTitle;
            this.sCategory = sCategory;
            this.sSchool = sSchool;
            this.sClass = sClass;
            this.sStartDate = sStartDate;
            this.sEndDate = sEndDate;
            this.sStartTime = sStartTime;
            this.sEndTime = sEndTime;
            this.sDay = sDay;
            this.sLocation = sLocation;
            this.sDetails = sDetails;

        }

        // Getter for title
        public String getTitle() {

            return this.sTitle;

        }

    }

    /**
     * Inflates the detail layout anew on each call and shows it in a full-screen popup, so no
     * state carries over from an earlier popup.
     */
    public void showEventDetails( View vAnchor, Event objItem ) {

        // Inflate the layout
        LayoutInflater objInflater = ( LayoutInflater ) getActivity().getSystemService( getActivity().LAYOUT_INFLATER_SERVICE );
        View vPopupView = objInflater.inflate( R.layout.home_events_detail, null, false );

        // Initialize the elements of our view
        TextView tvTitle = ( TextView ) vPopupView.findViewById( R.id.tvTitle );
        TextView tvCategory = ( TextView ) vPopupView.findViewById( R.id.tvCategory );
        TextView tvDate = ( TextView ) vPopupView.findViewById( R.id.tvDate );
        TextView tvTime = ( TextView ) vPopupView.findViewById( R.id.tvTime );
        TextView tvLocation = ( TextView ) vPopupView.findViewById( R.id.tvLocation );
        TextView tvSchool = ( TextView ) vPopupView.findViewById( R.id.tvSchool );
        TextView tvClass = ( TextView ) vPopupView.findViewById( R.id.tvClass );
        TextView tvDates = ( TextView ) vPopupView.findViewById( R.id.tvDates );
        TextView tvDetails = ( TextView ) vPopupView.findViewById( R.id.tvDetails );

        LinearLayout llTime = ( LinearLayout ) vPopupView.findViewById( R.id.llTime );
        LinearLayout llLocation = ( LinearLayout ) vPopupView.findViewById( R.id.llLocation );
        LinearLayout llDates = ( LinearLayout ) vPopupView.findViewById( R.id.llDates );

        tvTitle.setText( objItem.sTitle );
        tvCategory.setText( objItem.sCategory );
        tvDate.setText( objItem.sDay );
        tvTime.setText( objItem.sStartTime + " - " + objItem.sEndTime );
        tvLocation.setText( objItem.sLocation );
        tvSchool.setText( objItem.sSchool );
        tvClass.setText( objItem.sClass );
        // The date range joins start and end with a slash padded by two spaces on each side.
        tvDates.setText( objItem.sStartDate + "  /  " + objItem.sEndDate );
        tvDetails.setText( objItem.sDetails );

        // Rows are only switched on here, so their hidden state comes from the layout. The dates
        // row appears only when the start and end dates differ, ignoring case.
        if ( objItem.sStartTime.equalsIgnoreCase("") == false ) {

            llTime.setVisibility( View.VISIBLE );

        }

        if ( objItem.sLocation.equalsIgnoreCase("") == false ) {

            llLocation.setVisibility( View.VISIBLE );

        }

        if ( objItem.sStartDate.equalsIgnoreCase( objItem.sEndDate ) == false ) {

            llDates.setVisibility( View.VISIBLE );

        }

        if ( sType.equalsIgnoreCase("Upcoming") == true ) {

            tvDate.setBackground( getResources().getDrawable(R.drawable.events_item_date) );

        } else {

            tvDate.setBackground( getResources().getDrawable(R.drawable.events_past_date) );

        }

        // Create the popup and make touchable/focusable
        final PopupWindow objPopupWindow = new PopupWindow( vPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true );
        // The popup takes focus for key events but needs no soft keyboard.
        objPopupWindow.setInputMethodMode( PopupWindow.INPUT_METHOD_NOT_NEEDED );
        objPopupWindow.setFocusable( true );
        objPopupWindow.setTouchable( true );
        objPopupWindow.setOutsideTouchable( true );
        objPopupWindow.setAnimationStyle( R.style.SlideAnimation );

        // Display at the anchored view
        objPopupWindow.showAtLocation( vAnchor, Gravity.BOTTOM, 0, 0 );

        // Close popup on back press
        objPopupWindow.getContentView().setFocusableInTouchMode( true );
        // The content view was made focusable in touch mode so this listener receives the back
        // key. Returning true consumes the key, so it does not also reach the activity.
        objPopupWindow.getContentView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View vRoot, int iKeyCode, KeyEvent objEvent) {

                if ( iKeyCode == KeyEvent.KEYCODE_BACK ) {

                    objPopupWindow.dismiss();

                    return true;

                }

                return false;

            }
        });

    }

}
