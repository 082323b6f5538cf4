/*
 * Builds a contact screen with a collapsing app bar whose title appears only near full collapse,
 * an email button that opens a chooser for a prefilled feedback message, a map with one marker,
 * and a share item carrying App.PLAYSTORE. onCreateView wires all of this and asks the child map
 * fragment for its map, which later arrives in onMapReady. onDestroyView removes that map fragment
 * so the next view gets a fresh one.
 */
package com.zalmelix.kgs_connect;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class HomeContact extends Fragment
				implements OnMapReadyCallback {

	protected View vRoot;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

    }
    
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		// Clearing first drops any items already in the menu, so only the items from home_about
		// are shown while this screen is up.
		menu.clear();
		menuInflater.inflate(R.menu.home_about, menu);

		try
		{
			// Any exception in this block, such as a missing or different provider on iShare, is
			// dropped and the menu still shows, just without a share intent.
			ShareActionProvider shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.iShare));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, App.PLAYSTORE);
			shareIntent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
			shareActionProvider.setShareIntent(shareIntent);
		} catch (Exception e){}

		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState)
	{
		vRoot = inflater.inflate(R.layout.home_contact, container, false);		
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);

		// With no account id or username, the App activity is started and the host activity
		// finished; the view below is still built and returned.
		if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
		{
			startActivity(new Intent(getActivity().getApplicationContext(), App.class));
			getActivity().finish();
		}

		//expand the toolbar - but hide title
		final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) vRoot.findViewById(R.id.ctLayout);
		collapsingToolbar.setTitle(" ");
		AppBarLayout abLayout = (AppBarLayout) vRoot.findViewById(R.id.abLayout);
		abLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			// The scroll range is read once, on the first offset callback, and kept; -1 marks that
			// it has not been read yet.
			public int scrollRange = -1;
			public boolean titleShown = false;
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
				if (scrollRange == -1) 
				{
					scrollRange = appBarLayout.getTotalScrollRange();
		        }
				// The offset i runs from 0 when expanded down to minus the scroll range; with a
				// range of 400 the title shows once i reaches -250, and titleShown makes the blank
				// title be set only once when scrolling back out.
				if (scrollRange + i <= 150)
				{
					collapsingToolbar.setTitle("Contact Us");
					titleShown = true;
				} else if (titleShown)
				{
					collapsingToolbar.setTitle(" ");
					titleShown = false;
				}
			}
		});
		//disable drag in collapsing toolbarlayout
		CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) abLayout.getLayoutParams();
		// A new behavior replaces whatever the layout gave the app bar; its drag callback refuses
		// every drag, so touches on the app bar itself do not move it.
		AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
		behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback()
		{
		    @Override
		    public boolean canDrag(AppBarLayout appBarLayout) {
		        return false;
		    }
		});
		layoutParams.setBehavior(behavior);

		//Email
		FloatingActionButton fabEmail = (FloatingActionButton) vRoot.findViewById(R.id.fabEmail);
		fabEmail.setOnClickListener(new View.OnClickListener()
		{
	    	@Override
	        public void onClick(View view)
	    	{
	    		try
	    		{  
	    			Intent sendIntent = new Intent(Intent.ACTION_SEND); 
	    			sendIntent.setType("plain/text");
	    			sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@school.example" }); 
	    			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Campus Portal App - Feedback"); 
	    			sendIntent.putExtra(Intent.EXTRA_TEXT, ""); 
	    			// The chooser lets the user pick the app; an exception from starting it shows
	    			// the toast below instead.
	    			HomeContact.this.startActivity(Intent.createChooser(sendIntent, "Send Feedback Email"));
	            }  
	            catch (Exception e) 
	            {  
	            	Toast.makeText(getActivity(), "Unable to find an Email Client on the Device", Toast.LENGTH_LONG).show();
	            }  
	    	}
	    });

		//Map
		SupportMapFragment fMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fMap);	
		// The layout must hold a SupportMapFragment with id fMap in this child manager, or fMap is
		// null here.
		fMap.getMapAsync(this);	
		
		return vRoot;
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		// Fixed point used both for the marker and for the camera, which moves there at zoom 14.
		LatLng latlng = new LatLng(31.413562, 73.121563);
		
		MarkerOptions marker = new MarkerOptions();
		marker.position(latlng);
		marker.title("Kohinoor City");
		marker.snippet("Faisalabad, Pakistan");
		marker.icon(BitmapDescriptorFactory.fromResource(R.mipmap.marker));
		map.addMarker(marker);
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
		
		map.getUiSettings().setZoomGesturesEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);		
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		map.getUiSettings().setMyLocationButtonEnabled(true);	
		map.getUiSettings().setCompassEnabled(true);
	}

	@Override
	public void onDestroyView() 
	{
		// The map child fragment is removed with the view, so a pause keeps it. The layout adds a
		// new one when the view is made again. The child fragments are stopped by now, hence
		// allowing state loss.
		super.onDestroyView();
		// Remove the map fragment when the screen's view is destroyed.
		SupportMapFragment fm = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.fMap);
		if (fm != null)
		{
			getChildFragmentManager().beginTransaction().remove(fm).commitAllowingStateLoss();
		}
	}

}
