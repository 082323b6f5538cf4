/*
 * Shows one student's homework: a header with the child's details coloured by enrolment status,
 * and a paged list in a RecyclerView. The list is first filled from a per-student JSON cache file,
 * then from the server's homework.php. FetchHomeworkTask posts the request. A page-1 reply
 * overwrites the cache and is drawn by CachedHomeworkTask, and later pages go to
 * AppendHomeworkTask. The tasks share the page counter, the swipe and loading flags, one Snackbar,
 * and the list that HomeworkAdapter reads.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.Child;
import com.zalmelix.kgs_connect.classes.Homework;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentHomework extends Fragment
{
	protected Context cActivity;
	protected View vRoot;

	/**
	 * Student whose homework is shown. It comes from the "Child" fragment argument, and its
	 * iStudent also names the cache file "homework-<iStudent>.json".
	 */
	protected Child objChild;
	/**
	 * One Snackbar shared by every task. Each task constructor resets its look because error paths
	 * repaint it red.
	 */
	protected Snackbar objSnackbar;
	protected SwipeRefreshLayout srLayout;

	protected boolean bSwipeRefresh = false;
	/**
	 * True from the moment a scroll starts a next-page fetch until one second after that page is
	 * drawn, or until the fetch fails. It stops repeated scroll events from starting duplicate
	 * fetches.
	 */
	protected boolean bLoading = false;

	/**
	 * The same list object is handed to HomeworkAdapter as its items. Adding to it or sorting it
	 * directly changes what the adapter shows, but the adapter then needs notifyDataSetChanged.
	 */
	protected ArrayList<Homework> alHomework;
	protected HomeworkAdapter objAdapter;
	protected RecyclerView rvHomework;
	/**
	 * Page the next fetch will ask for. 1 means the first page (and a cache rewrite); above 1
	 * means a next page exists and scrolling may load it; 0 means the last page was short, so no
	 * more pages are requested.
	 */
	protected int iPageNo = 1;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		vRoot = inflater.inflate( R.layout.student_homework, container, false );

		objChild = ( Child ) getArguments().getSerializable( "Child" );
		// Created once against the container and reused. Text, colour and duration are reset
		// before each use.
		objSnackbar = Snackbar.make( container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE );
		cActivity = getContext();

		// If the saved account id or username is empty, the user is sent to the App activity and
		// this activity is finished.
		if ( App.sAccountId.equalsIgnoreCase( "" ) || App.sUsername.equalsIgnoreCase( "" ) )
		{
			startActivity( new Intent( getActivity().getApplicationContext(), App.class ) );
			getActivity().finish();
		}

		srLayout = ( SwipeRefreshLayout ) vRoot.findViewById( R.id.srlHomework );
		srLayout.setColorSchemeColors( Color.parseColor( "#bb0000" ), Color.parseColor( "#ff9900" ), Color.parseColor( "#00bb00" ), Color.parseColor( "#0000bb" ) );
		srLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A swipe always reloads from the first page, which rewrites the cache and
				// rebuilds the whole list.
				iPageNo = 1;
				// While this flag is set the tasks show no Snackbar or progress box, because the
				// swipe spinner is already visible. CachedHomeworkTask, or a failed fetch, clears it
				// and stops the spinner.
				bSwipeRefresh = true;

				new FetchHomeworkTask( true ).execute();
			}
		} );

		final CollapsingToolbarLayout collapsingToolbarLayout = ( CollapsingToolbarLayout ) vRoot.findViewById( R.id.ctLayout );
		// The collapsed title starts as a single space, and the listener below swaps in the name
		// only while the bar is collapsed.
		collapsingToolbarLayout.setTitle( " " );

		AppBarLayout appBarLayout = ( AppBarLayout ) vRoot.findViewById( R.id.abLayout );
		appBarLayout.addOnOffsetChangedListener( new AppBarLayout.OnOffsetChangedListener()
		{
			public boolean titleShown = false;
			public int totalScrollRange = -1;

			@Override
			public void onOffsetChanged( AppBarLayout appBarLayout, int verticalOffset )
			{
				if ( totalScrollRange == -1 )
				{
					totalScrollRange = appBarLayout.getTotalScrollRange();
				}

				// Show the student's name once the toolbar starts collapsing
				if ( verticalOffset <= -5 )
				{
					collapsingToolbarLayout.setTitle( objChild.sName );
					// The flag means the space title is restored only once after expanding, not on
					// every offset callback.
					titleShown = true;
				}
				else if ( titleShown )
				{
					collapsingToolbarLayout.setTitle( " " );
					titleShown = false;
				}
			}
		} );

		( ( TextView ) collapsingToolbarLayout.findViewById( R.id.tvStudentName ) ).setText( objChild.sName );
		( ( TextView ) collapsingToolbarLayout.findViewById( R.id.tvStudentRegNo ) ).setText( "# " + objChild.sRegistrationNo );
		( ( TextView ) collapsingToolbarLayout.findViewById( R.id.tvClassSection ) ).setText( objChild.sClass + " (" + objChild.sSection + ")" );

		// Keying the Glide signature on the picture URL ties the cached image to that URL. The
		// half-size thumbnail loads first, and the placeholder depends on the child's gender.
		GlideApp.with( getActivity() ).load( objChild.sPicture ).signature( new ObjectKey( objChild.sPicture ) ).thumbnail( 0.5f ).
				placeholder( objChild.sGender.equalsIgnoreCase( "Male" ) ? R.mipmap.male_student : R.mipmap.female_student ).
				into( ( ( CircularImageView ) collapsingToolbarLayout.findViewById( R.id.civPicture ) ) );

		// Withdrawn, Graduated, Active (Defaulter) and any other status each get one colour,
		// applied alike to the separator, the picture border and the collapsed toolbar scrim.
		if ( objChild.sStatus.equalsIgnoreCase( "Withdrawn" ) )
		{
			( ( LinearLayout ) collapsingToolbarLayout.findViewById( R.id.llSeparator ) ).setBackgroundColor( Color.parseColor( "#1e2830" ) );
			( ( CircularImageView ) collapsingToolbarLayout.findViewById( R.id.civPicture ) ).setBorderColor( Color.parseColor( "#1e2830" ) );
			collapsingToolbarLayout.setContentScrimColor( Color.parseColor( "#1e2830" ) );
		}
		else if ( objChild.sStatus.equalsIgnoreCase( "Graduated" ) )
		{
			( ( LinearLayout ) collapsingToolbarLayout.findViewById( R.id.llSeparator ) ).setBackgroundColor( Color.parseColor( "#00bb00" ) );
			( ( CircularImageView ) collapsingToolbarLayout.findViewById( R.id.civPicture ) ).setBorderColor( Color.parseColor( "#00bb00" ) );
			collapsingToolbarLayout.setContentScrimColor( Color.parseColor( "#00bb00" ) );
		}
		else if ( objChild.sStatus.equalsIgnoreCase( "Active (Defaulter)" ) )
		{
			( ( LinearLayout ) collapsingToolbarLayout.findViewById( R.id.llSeparator ) ).setBackgroundColor( Color.parseColor( "#bb0000" ) );
			( ( CircularImageView ) collapsingToolbarLayout.findViewById( R.id.civPicture ) ).setBorderColor( Color.parseColor( "#bb0000" ) );
			collapsingToolbarLayout.setContentScrimColor( Color.parseColor( "#bb0000" ) );
		}
		else
		{
			( ( LinearLayout ) collapsingToolbarLayout.findViewById( R.id.llSeparator ) ).setBackgroundColor( Color.parseColor( "#e96800" ) );
			( ( CircularImageView ) collapsingToolbarLayout.findViewById( R.id.civPicture ) ).setBorderColor( Color.parseColor( "#e96800" ) );
			collapsingToolbarLayout.setContentScrimColor( Color.parseColor( "#e96800" ) );
		}

		rvHomework = ( RecyclerView ) vRoot.findViewById( R.id.rvHomework );

		alHomework = new ArrayList<>();
		// The adapter is created empty. The first rows arrive from whichever task runs below.
		objAdapter = new HomeworkAdapter( cActivity, alHomework );

		rvHomework.setHasFixedSize( false );
		rvHomework.setAdapter( objAdapter );

		LinearLayoutManager llmLayout = new LinearLayoutManager( cActivity, LinearLayoutManager.VERTICAL, false );
		llmLayout.setStackFromEnd( true );
		// With reverse layout, adapter position 0 is laid out at the bottom end. So add(), which
		// inserts at index 0, places new rows there.
		llmLayout.setReverseLayout( true );
		llmLayout.scrollToPosition( 0 );

		rvHomework.setLayoutManager( llmLayout );

		// Show the cached list first; refresh from the server if the cache is older than a minute
		long lModifiedTime = Common.getModifiedTime( cActivity, "homework-" + objChild.iStudent + ".json" );
		// A modified time of zero or less is treated as no cache, and the first fetch then shows
		// the full progress box instead of a Snackbar.
		if ( lModifiedTime > 0 )
		{
			// Example: a cache written at time t is drawn, then refreshed only if now is past t
			// plus App.CACHE_TIME. Otherwise the cached rows are all that is shown.
			boolean refreshAfter = ( System.currentTimeMillis() > ( lModifiedTime + App.CACHE_TIME ) ) ? true : false;
			new CachedHomeworkTask( refreshAfter ).execute();
		}
		else
		{
			new FetchHomeworkTask( false ).execute();
		}

		rvHomework.addOnScrollListener( new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged( RecyclerView recyclerView, int newState )
			{
				super.onScrollStateChanged( recyclerView, newState );

				// Fires when the list can no longer scroll down, no page is loading, and a further
				// page is known to exist (iPageNo above 1). A counter of 0 or 1 never triggers a
				// fetch here.
				if ( !recyclerView.canScrollVertically( 1 ) && !bLoading && iPageNo > 1 )
				{
					new FetchHomeworkTask( true ).execute();
					// Set right after execute(); the task runs its onPreExecute synchronously and
					// its network work off the main thread, so the flag is up before the next
					// scroll event.
					bLoading = true;
				}
			}
		} );

		return vRoot;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The Snackbar is usually indefinite, so it would otherwise outlive the visible fragment.
		if ( objSnackbar != null )
		{
			objSnackbar.dismiss();
		}
	}

	public class FetchHomeworkTask extends AsyncTask
	{
		/**
		 * Built whenever a task is created but only shown for a first-page fetch that is not in
		 * Snackbar mode, which is the uncached first load.
		 */
		public ProgressBox progressBox = ProgressBox.setup( cActivity );
		public boolean snackbarMode = false;

		public FetchHomeworkTask( boolean snackbarMode )
		{
			this.snackbarMode = snackbarMode;

			// Error paths paint the shared Snackbar red and change its text and duration, so each
			// task restores the normal ones before it is shown.
			objSnackbar.setText( "Refreshing ..." ).setDuration( Snackbar.LENGTH_INDEFINITE );
			objSnackbar.getView().setBackgroundColor( Color.parseColor( "#092942" ) );
			( ( TextView ) objSnackbar.getView().findViewById( R.id.snackbar_text ) ).setTextColor( Color.parseColor( "#ffffff" ) );
		}

		@Override public void onPreExecute()
		{
			super.onPreExecute();

			// Only a first-page fetch outside a swipe shows an indicator. Next-page fetches rely
			// on the load-more row already in the list.
			if ( !bSwipeRefresh && iPageNo == 1 )
			{
				if ( snackbarMode ) objSnackbar.show();
				else progressBox.show();
			}
		}

		@Override public Object doInBackground( Object[] params )
		{
			ContentValues cvHomework = new ContentValues();
			cvHomework.put( "AccountId", App.sAccountId );
			cvHomework.put( "Student", objChild.iStudent );
			cvHomework.put( "PageNo", iPageNo );

			// Sends the account, the student and the current page number. The reply is expected as
			// a JSON string.
			return API.POST( "homework.php", cvHomework );
		}

		@Override
		public void onPostExecute( Object oResponse )
		{
			try
			{
				// A null or non-string reply, malformed JSON or a missing "Status" throws, and the
				// catch shows the same error Snackbar.
				JSONObject joResponse = new JSONObject( ( String ) oResponse );
				if ( joResponse.getString( "Status" ).equalsIgnoreCase( "OK" ) )
				{
					if ( iPageNo == 1 )
					{
						// Only the first page is cached; later pages are kept in memory only.
						Common.writeFile( cActivity, "homework-" + objChild.iStudent + ".json", joResponse.getJSONArray( "Homework" ).toString() );
						// Drawing goes through the cache reader, so a fresh reply and a cached one
						// build the list the same way. That task also dismisses the Snackbar left
						// up by this fetch.
						new CachedHomeworkTask( false ).execute();
					}
					else
					{
						// Pages after the first are merged into the existing rows instead of
						// replacing them.
						new AppendHomeworkTask( joResponse.getJSONArray( "Homework" ) ).execute();
					}
				}
				else
				{
					// A reply whose Status is not "OK" shows a long red error, stops the swipe
					// spinner and clears both flags, so the user can swipe or scroll again.
					objSnackbar.setText( "An ERROR occurred, please re-try" );
					objSnackbar.getView().setBackgroundColor( Color.parseColor( "#cc0000" ) );
					objSnackbar.setDuration( Snackbar.LENGTH_LONG );
					objSnackbar.show();
					srLayout.setRefreshing( false );
					bSwipeRefresh = false;
					bLoading = false;
				}
			}
			catch ( Exception e )
			{
				objSnackbar.setText( "An ERROR occurred, please re-try" );
				objSnackbar.getView().setBackgroundColor( Color.parseColor( "#cc0000" ) );
				objSnackbar.show();
				srLayout.setRefreshing( false );
				bSwipeRefresh = false;
				bLoading = false;
			}

			// The progress box is only ever shown in non-Snackbar mode, so only that mode
			// dismisses it.
			if ( !snackbarMode && ( progressBox != null ) && progressBox.isShowing() )
			{
				progressBox.dismiss();
			}
		}
	}

	public class CachedHomeworkTask extends AsyncTask
	{
		public boolean refreshAfter = false;

		public CachedHomeworkTask( boolean refreshAfter )
		{
			this.refreshAfter = refreshAfter;

			objSnackbar.setText( "Refreshing ..." ).setDuration( Snackbar.LENGTH_INDEFINITE );
			objSnackbar.getView().setBackgroundColor( Color.parseColor( "#092942" ) );
			( ( TextView ) objSnackbar.getView().findViewById( R.id.snackbar_text ) ).setTextColor( Color.parseColor( "#ffffff" ) );
		}

		@Override public void onPreExecute()
		{
			super.onPreExecute();

			if ( !bSwipeRefresh )
			{
				objSnackbar.show();
			}
		}

		@Override
		public Object doInBackground( Object[] params )
		{
			// Reads the cache file off the main thread. Parsing happens in onPostExecute because
			// it touches the adapter.
			return Common.readFile( cActivity, "homework-" + objChild.iStudent + ".json" );
		}

		@Override
		public void onPostExecute( Object oResponse )
		{
			try
			{
				String sContent = ( String ) oResponse;
				// An empty or missing file leaves the current rows untouched and falls through to
				// the placeholder check.
				if ( sContent != null && !sContent.equalsIgnoreCase( "" ) )
				{
					// Clears the old rows because the cache holds the whole first page and
					// replaces everything, including rows appended from later pages.
					objAdapter.removeAll();

					JSONArray jaHomework = new JSONArray( sContent );
					for ( int i = 0; i < jaHomework.length(); i++ )
					{
						int iHomework = jaHomework.getJSONObject( i ).getInt( "Id" );
						String sSubject = jaHomework.getJSONObject( i ).getString( "Subject" );
						String sDate = jaHomework.getJSONObject( i ).getString( "Date" );
						String sDetails = jaHomework.getJSONObject( i ).getString( "Details" );
						// "Attachments" and "Topic" are optional keys that default to an empty
						// JSON array and an empty string. "Id", "Subject", "Date" and "Details"
						// are required, and a missing one jumps to the catch.
						String sAttachments = "[]";
						if ( jaHomework.getJSONObject( i ).has( "Attachments" ) )
						{
							sAttachments = jaHomework.getJSONObject( i ).getJSONArray( "Attachments" ).toString();
						}

						String sTopic = "";
						if ( jaHomework.getJSONObject( i ).has( "Topic" ) )
						{
							sTopic = jaHomework.getJSONObject( i ).getString( "Topic" );
						}

						Homework objHomework = new Homework( iHomework, sSubject, sDate, sTopic, sDetails, sAttachments );
						// Rows are matched by id. A repeated id updates the earlier row in place
						// instead of adding a second one.
						if ( !objAdapter.exists( objHomework ) )
						{
							// Removes a lone placeholder row (id 0) before a real row goes in.
							if ( ( objAdapter.getItemCount() == 1 ) && ( alHomework.get( 0 ).iHomework == 0 ) )
							{
								objAdapter.remove( 0 );
							}
							objAdapter.add( objHomework );
						}
						else
						{
							objAdapter.update( objHomework );
						}
					}

					// A full page means more may follow, so append a "load more" row (id 9999999)
					if ( ( jaHomework.length() > 0 ) && ( ( jaHomework.length() % App.PAGE_SIZE ) == 0 ) )
					{
						// The row is added straight to the shared list, so the
						// notifyDataSetChanged below covers it. Example: if App.PAGE_SIZE were 10,
						// 10 or 20 rows add the row and move the counter from 1 to 2, while 7 rows
						// set it to 0.
						alHomework.add( new Homework( App.LOAD_MORE_INDEX ) );
						iPageNo++;
					}
					else iPageNo = 0;

					// Order comes from Homework's own comparison. Sorting moves rows without item
					// notifications, so a full data-set change is signalled next.
					Collections.sort( alHomework );
					objAdapter.notifyDataSetChanged();
					// Under reverse layout the last position is at the top end, so the list opens
					// on the row sorted last.
					rvHomework.scrollToPosition( objAdapter.getItemCount() - 1 );
				}

				// When a refresh follows, the Snackbar stays up and the fetch takes it over.
				if ( !refreshAfter ) objSnackbar.dismiss();
			}
			catch ( Exception e )
			{
				objSnackbar.setText( "An ERROR occurred, please re-try" );
				objSnackbar.getView().setBackgroundColor( Color.parseColor( "#cc0000" ) );
				objSnackbar.show();
			}

			// An empty list, from an empty cache or a parse failure before any row was added, gets
			// the no-argument Homework as its "no homework" row.
			if ( objAdapter.getItemCount() == 0 )
			{
				objAdapter.add( new Homework() );
			}

			if ( bSwipeRefresh )
			{
				srLayout.setRefreshing( false );
				bSwipeRefresh = false;
			}

			// The fetch starts only after the cached rows are on screen, and asks for page 1 again,
			// so the server reply rewrites the cache.
			if ( refreshAfter )
			{
				iPageNo = 1;
				new FetchHomeworkTask( true ).execute();
			}

			// The Handler is created on the main thread, so the reset runs there one second later.
			// Scroll events in that second cannot start another fetch.
			final Handler hHandler = new Handler();
			hHandler.postDelayed( new Runnable()
			{
				@Override public void run()
				{
					bLoading = false;
				}
			}, 1000 );
		}
	}

	public class AppendHomeworkTask extends AsyncTask
	{
		public JSONArray jaHomework;

		public AppendHomeworkTask( JSONArray oHomework )
		{
			// Only colours are reset here. This task never shows the Snackbar itself, and only
			// shows it on a parse error.
			jaHomework = oHomework;

			objSnackbar.getView().setBackgroundColor( Color.parseColor( "#092942" ) );
			( ( TextView ) objSnackbar.getView().findViewById( R.id.snackbar_text ) ).setTextColor( Color.parseColor( "#ffffff" ) );
		}

		@Override public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override public Object doInBackground( Object[] params )
		{
			// Does no background work. The rows were already fetched, and all the merging happens
			// in onPostExecute on the main thread.
			return "";
		}

		@Override
		public void onPostExecute( Object oResponse )
		{
			try
			{
				// The old load-more row is dropped first, so it is not left among the new rows. A
				// new one is added below only if this page is full too.
				objAdapter.removeHomework( App.LOAD_MORE_INDEX );

				for ( int i = 0; i < jaHomework.length(); i++ )
				{
					int iHomework = jaHomework.getJSONObject( i ).getInt( "Id" );
					String sSubject = jaHomework.getJSONObject( i ).getString( "Subject" );
					String sDate = jaHomework.getJSONObject( i ).getString( "Date" );
					String sDetails = jaHomework.getJSONObject( i ).getString( "Details" );
					String sAttachments = "[]";
					if ( jaHomework.getJSONObject( i ).has( "Attachments" ) )
					{
						sAttachments = jaHomework.getJSONObject( i ).getJSONArray( "Attachments" ).toString();
					}

					String sTopic = "";
					if ( jaHomework.getJSONObject( i ).has( "Topic" ) )
					{
						sTopic = jaHomework.getJSONObject( i ).getString( "Topic" );
					 }

					Homework objHomework = new Homework( iHomework, sSubject, sDate, sTopic, sDetails, sAttachments );
					// Unlike the cache reader, nothing is cleared, so earlier pages stay and ids
					// seen before are updated in place.
					if ( !objAdapter.exists( objHomework ) )
					{
						objAdapter.add( objHomework );
					}
					else
					{
						objAdapter.update( objHomework );
					}
				}

				// Same full-page rule as for the first page. Example: if App.PAGE_SIZE were 10, a
				// full page 2 moves the counter to 3, and a short page sets it to 0, which ends
				// scroll loading.
				if ( ( jaHomework.length() > 0 ) && ( ( jaHomework.length() % App.PAGE_SIZE ) == 0 ) )
				{
					alHomework.add( new Homework( App.LOAD_MORE_INDEX ) );
					iPageNo++;
				}
				else iPageNo = 0;

				// No scroll follows the sort, so the view stays where the user scrolled.
				Collections.sort( alHomework );
				objAdapter.notifyDataSetChanged();
			}
			catch ( Exception e )
			{
				objSnackbar.setText( "An ERROR occurred, please re-try" );
				objSnackbar.getView().setBackgroundColor( Color.parseColor( "#cc0000" ) );
				objSnackbar.show();
			}

			final Handler hHandler = new Handler();
			hHandler.postDelayed( new Runnable()
			{
				@Override public void run()
				{
					bLoading = false;
				}
			}, 1000 );
		}
	}

	public class HomeworkAdapter extends RecyclerView.Adapter<HomeworkAdapter.ViewHolder>
	{
		public Context context;
		/**
		 * A raw List holding the fragment's list object, so the tasks' direct edits and sorts show
		 * up here once notified.
		 */
		public List items;

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView tvSubject, tvDate, tvTopic, tvDetails;
			public LinearLayout llTopic, llAttachments;

			/**
			 * For the load-more and placeholder layouts these lookups can find nothing.
			 * onBindViewHolder returns before touching any field for those rows.
			 */
			public ViewHolder( View v )
			{
				super( v );
				tvSubject = ( TextView ) v.findViewById( R.id.tvSubject );
				tvDate = ( TextView ) v.findViewById( R.id.tvDate );
				tvTopic = ( TextView ) v.findViewById( R.id.tvTopic );
				tvDetails = ( TextView ) v.findViewById( R.id.tvDetails );
				llTopic = ( LinearLayout ) v.findViewById( R.id.llTopic );
				llAttachments = ( LinearLayout ) v.findViewById( R.id.llAttachments );
			}
		}

		public HomeworkAdapter( Context context, List<Homework> items )
		{
			this.items = items;
			this.context = context;
		}

		@Override public int getItemViewType( int position )
		{
			// View type 1 is the "load more" row, and 2 the "no homework" placeholder.
			int iHomework = ( ( Homework ) items.get( position ) ).iHomework;
			// Example: an id equal to App.LOAD_MORE_INDEX gives 1, an id of 0 gives 2, and any
			// other id gives 0 (a normal homework row).
			return ( iHomework == App.LOAD_MORE_INDEX ) ? 1 : ( ( iHomework == 0 ) ? 2 : 0 );
		}

		@Override public HomeworkAdapter.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
		{
			LayoutInflater inflater = LayoutInflater.from( parent.getContext() );
			View vView = inflater.inflate( ( viewType == 1 ) ? R.layout.global_load_more : R.layout.student_homework_item, parent, false );

			// View type 2 is the "no homework" placeholder
			if ( viewType == 2 )
			{
				// Type 2 first inflates the item layout above and then replaces it with the
				// empty-state layout. Type 0 keeps the item layout.
				vView = inflater.inflate( R.layout.student_homework_empty, parent, false );
			}

			return new HomeworkAdapter.ViewHolder( vView );
		}

		public View.OnClickListener detailsClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// The tag is the Homework set on the details text in onBindViewHolder, and the
				// whole object is passed on to the detail screen.
				Homework objHomework = ( Homework ) view.getTag();

				Intent intent = new Intent( getActivity(), StudentHomeworkDetail.class );
				intent.putExtra( "Homework", objHomework );
				startActivity( intent );
			}
		};

		public View.OnClickListener pictureClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				Intent intent = new Intent( getActivity(), PictureViewer.class );
				// The picture URL travels in the content description set when the picture was
				// bound.
				intent.putExtra( "Picture", view.getContentDescription().toString() );
				startActivity( intent );
			}
		};

		public View.OnClickListener attachmentClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				try
				{
					// The tag is the attachment's JSON object. A missing "URL" or "Type" throws
					// into the empty catch and the click does nothing.
					JSONObject joAttachment = ( JSONObject ) view.getTag();

					String sURL = joAttachment.getString( "URL" );
					String sType = joAttachment.getString( "Type" );

					// "V" opens the in-app video player, and "L" opens the URL in whatever app
					// handles it. Any other type is treated as a file to download.
					if ( sType.equalsIgnoreCase( "V" ) )
					{
						Intent intent = new Intent( context, VideoPlayer.class );
						intent.putExtra( "Video", sURL );
						startActivity( intent );
					}
					else if ( sType.equalsIgnoreCase( "L" ) )
					{
						try
						{
							// The inner catch turns a failure to start the activity, for example
							// when no app handles the link, into a Toast.
							Intent objIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( sURL ) );
							startActivity( objIntent );
						}
						catch ( Exception e )
						{
							Toast.makeText( cActivity, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG ).show();
						}
					}
					else
					{
						// Open the file if already downloaded, otherwise queue the download
						File objFile = new File( Common.getDownloadsDir(), Common.getUrlFileName( sURL ) );
						// The local name comes from the URL. A file already in the downloads
						// folder is opened; otherwise the URL is queued, and a second tap after
						// the download opens it.
						if ( objFile.exists() )
						{
							Common.openApp( cActivity, objFile.getAbsolutePath() );
						}
						else
						{
							Common.addToDownloads( context, sURL );
						}
					}
				}
				catch ( Exception e )
				{
				}
			}
		};

		@Override
		public void onBindViewHolder( HomeworkAdapter.ViewHolder holder, int position )
		{
			Homework objHomework = ( Homework ) items.get( position );

			// Placeholder and load-more rows have no fields to fill.
			if ( objHomework.iHomework == 0 || objHomework.iHomework == App.LOAD_MORE_INDEX )
			{
				return;
			}

			holder.tvSubject.setText( objHomework.sSubject );
			holder.tvDate.setText( objHomework.sDate );
			holder.tvTopic.setText( objHomework.sTopic );
			// Details are stored as HTML and rendered as styled text.
			holder.tvDetails.setText( Html.fromHtml( objHomework.sDetails ) );
			holder.tvDetails.setTag( objHomework );
			holder.tvDetails.setOnClickListener( detailsClickListener );

			// Holders are recycled, so visibility is set both ways. Otherwise a hidden topic row
			// would stay hidden for a later homework that has one.
			if ( objHomework.sTopic.equalsIgnoreCase( "" ) )
			{
				holder.llTopic.setVisibility( View.GONE );
			}
			else
			{
				holder.llTopic.setVisibility( View.VISIBLE );
			}

			try
			{
				LinearLayout llAttachments = holder.llAttachments;

				LayoutInflater vi = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				// Recycled holders still hold the previous homework's attachment views, so these
				// are cleared before rebuilding.
				llAttachments.removeAllViews();

				// A malformed attachments string throws here, and the catch leaves the row with no
				// attachments. A later failure leaves only the views added so far.
				JSONArray jaAttachments = new JSONArray( objHomework.sAttachments );
				// Pictures ("P") are gathered first so the rows can be planned from their total
				// count. Other types are listed separately below.
				ArrayList<String> alPictures = new ArrayList<String>();
				for ( int i = 0; i < jaAttachments.length(); i++ )
				{
					if ( jaAttachments.getJSONObject( i ).getString( "Type" ).equalsIgnoreCase( "P" ) )
					{
						alPictures.add( jaAttachments.getJSONObject( i ).getString( "URL" ) );
					}
				}

				// Lay out pictures in rows of one, two or three
				for ( int i = 0; i < alPictures.size(); i++ )
				{
					LinearLayout llPicture = ( LinearLayout ) vi.inflate( R.layout.global_picture_single, null );
					int iPerRow = 1;

					// Within each group of six, index 0 is single, 1–2 a double and 3–5 a triple,
					// when enough pictures remain. Example: 6 gives rows of 1, 2, 3; 4 gives 1, 2,
					// 1; 5 gives 1, 2, 1, 1; 7 gives 1, 2, 3, 1. A total of 2 or 3 is one double
					// or triple row.
					if ( ( ( ( i % 6 ) == 1 ) && ( ( i + 1 ) < alPictures.size() ) ) || ( ( i == 0 ) && ( alPictures.size() == 2 ) ) )
					{
						llPicture = ( LinearLayout ) vi.inflate( R.layout.global_picture_double, null );
						iPerRow = 2;
					}
					else if ( ( ( ( i % 6 ) == 3 ) && ( ( i + 2 ) < alPictures.size() ) ) || ( ( i == 0 ) && ( alPictures.size() == 3 ) ) )
					{
						llPicture = ( LinearLayout ) vi.inflate( R.layout.global_picture_triple, null );
						iPerRow = 3;
					}

					llAttachments.addView( llPicture );

					ImageView ivPicture1 = null, ivPicture2 = null, ivPicture3 = null;
					if ( iPerRow == 2 )
					{
						ivPicture1 = ( ImageView ) llPicture.findViewById( R.id.ivPicture1 );
						ivPicture2 = ( ImageView ) llPicture.findViewById( R.id.ivPicture2 );
					}
					else if ( iPerRow == 3 )
					{
						ivPicture1 = ( ImageView ) llPicture.findViewById( R.id.ivPicture1 );
						ivPicture2 = ( ImageView ) llPicture.findViewById( R.id.ivPicture2 );
						ivPicture3 = ( ImageView ) llPicture.findViewById( R.id.ivPicture3 );
					}
					else
					{
						ivPicture1 = ( ImageView ) llPicture.findViewById( R.id.ivPicture );
					}

					GlideApp.with( cActivity ).load( alPictures.get( i ) ).
							signature( new ObjectKey( alPictures.get( i ) ) ).thumbnail( 0.2f ).
							placeholder( R.mipmap.placeholder ).
							into( ivPicture1 );
					ivPicture1.setContentDescription( alPictures.get( i ) );
					ivPicture1.setOnClickListener( pictureClickListener );

					if ( iPerRow >= 2 )
					{
						// Advancing the loop index here consumes the pictures placed in this row,
						// so the next pass starts at the first unplaced one.
						i++;

						GlideApp.with( cActivity ).load( alPictures.get( i ) ).
								signature( new ObjectKey( alPictures.get( i ) ) ).thumbnail( 0.2f ).
								placeholder( R.mipmap.placeholder ).
								into( ivPicture2 );
						ivPicture2.setContentDescription( alPictures.get( i ) );
						ivPicture2.setOnClickListener( pictureClickListener );
					}

					if ( iPerRow == 3 )
					{
						i++;

						GlideApp.with( cActivity ).load( alPictures.get( i ) ).
								signature( new ObjectKey( alPictures.get( i ) ) ).thumbnail( 0.2f ).
								placeholder( R.mipmap.placeholder ).
								into( ivPicture3 );
						ivPicture3.setContentDescription( alPictures.get( i ) );
						ivPicture3.setOnClickListener( pictureClickListener );
					}
				}

				for ( int i = 0; i < jaAttachments.length(); i++ )
				{
					if ( !jaAttachments.getJSONObject( i ).getString( "Type" ).equalsIgnoreCase( "P" ) )
					{
						// Lower-cased only for the host and extension checks below. The click
						// handler reads the original URL from the JSON tag.
						final String sURL = jaAttachments.getJSONObject( i ).getString( "URL" ).toLowerCase();

						LinearLayout llAttachment = ( LinearLayout ) vi.inflate( R.layout.global_file_attachment, null );
						llAttachments.addView( llAttachment );

						// Videos get the video icon, or the YouTube icon when the URL names a
						// YouTube host. Other types are matched by file extension, and "L" gets
						// the link icon only when no extension matched. Anything else keeps the
						// layout's default icon.
						if ( jaAttachments.getJSONObject( i ).getString( "Type" ).equalsIgnoreCase( "V" ) )
						{
							( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.video );

							if ( sURL.contains( "youtube.com" ) || sURL.contains( "youtu.be" ) || sURL.contains( ".youtube." ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.youtube );
							}
						}
						else
						{
							if ( sURL.endsWith( ".pdf" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.pdf );
							}
							else if ( sURL.endsWith( ".zip" ) || sURL.endsWith( ".rar" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.zip );
							}
							else if ( sURL.endsWith( ".doc" ) || sURL.endsWith( ".docx" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.doc );
							}
							else if ( sURL.endsWith( ".xls" ) || sURL.endsWith( ".xlsx" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.xls );
							}
							else if ( sURL.endsWith( ".ppt" ) || sURL.endsWith( ".pptx" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.ppt );
							}
							else if (
									sURL.endsWith( ".flv" ) || sURL.endsWith( ".swf" ) || sURL.endsWith( ".mpg" ) || sURL.endsWith( ".mp4" ) || sURL.endsWith( ".wmv" ) ||
			                        sURL.endsWith( ".3gp" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.video );
							}
							else if ( sURL.endsWith( ".wav" ) || sURL.endsWith( ".mp3" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.audio );
							}
							else if ( jaAttachments.getJSONObject( i ).getString( "Type" ).equalsIgnoreCase( "L" ) )
							{
								( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setImageResource( R.mipmap.link );
							}
						}

						( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setTag( jaAttachments.getJSONObject( i ) );
						( ( ImageView ) llAttachment.findViewById( R.id.ivIcon ) ).setOnClickListener( attachmentClickListener );
						( ( TextView ) llAttachment.findViewById( R.id.tvTitle ) ).setText( jaAttachments.getJSONObject( i ).getString( "Title" ) );
						( ( TextView ) llAttachment.findViewById( R.id.tvTitle ) ).setTag( jaAttachments.getJSONObject( i ) );
						( ( TextView ) llAttachment.findViewById( R.id.tvTitle ) ).setOnClickListener( attachmentClickListener );
					}
				}
			}
			catch ( Exception e )
			{
			}
		}

		@Override public long getItemId( int position )
		{
			return position;
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		public void add( Homework obj )
		{
			// Inserting at index 0 puts the row at the bottom end under the reverse layout. The
			// tasks' later sort decides the final order anyway.
			items.add( 0, obj );
			notifyItemInserted( 0 );
		}

		public void add( int position, Homework obj )
		{
			items.add( position, obj );
			notifyItemInserted( position );
		}

		public void remove( int position )
		{
			items.remove( position );
			notifyItemRemoved( position );
		}

		public void remove( Homework obj )
		{
			// The object must be in the list; the lookup goes through Homework's equals.
			int iPosition = items.indexOf( obj );
			items.remove( iPosition );
			notifyItemRemoved( iPosition );
		}

		public void update( Homework obj )
		{
			// Meant to be called after exists() returned true, as both tasks do. If no id matches,
			// position 0 is notified and nothing is changed.
			int iPosition = 0;
			for ( int i = 0; i < items.size(); i++ )
			{
				if ( ( ( Homework ) items.get( i ) ).iHomework == obj.iHomework )
				{
					iPosition = i;
					( ( Homework ) items.get( i ) ).sSubject = obj.sSubject;
					( ( Homework ) items.get( i ) ).sDate = obj.sDate;
					( ( Homework ) items.get( i ) ).sTopic = obj.sTopic;
					( ( Homework ) items.get( i ) ).sDetails = obj.sDetails;
					( ( Homework ) items.get( i ) ).sAttachments = obj.sAttachments;
					break;
				}
			}

			// Fields are copied into the existing object, so the row keeps its position and only
			// that row is redrawn.
			notifyItemChanged( iPosition );
		}

		public boolean exists( Homework obj )
		{
			boolean bExists = false;
			// Linear scan by id, so each row added costs a pass over the list.
			for ( int i = 0; i < items.size(); i++ )
			{
				if ( ( ( Homework ) items.get( i ) ).iHomework == obj.iHomework )
				{
					bExists = true;
					break;
				}
			}

			return bExists;
		}

		public void removeHomework( int iHomework )
		{
			// Removes the first row with that id, and does nothing when none matches. The append
			// task relies on this when the list has no load-more row.
			int iPosition = -1;
			for ( int i = 0; i < items.size(); i++ )
			{
				if ( ( ( Homework ) items.get( i ) ).iHomework == iHomework )
				{
					iPosition = i;
					break;
				}
			}

			if ( iPosition >= 0 )
			{
				items.remove( iPosition );
				notifyItemRemoved( iPosition );
			}
		}

		public void removeAll()
		{
			// Removing from the end keeps each remaining index valid, and each removal is notified
			// on its own.
			for ( int i = items.size(); i > 0; i-- )
			{
				remove( i - 1 );
			}
		}
	}
}
