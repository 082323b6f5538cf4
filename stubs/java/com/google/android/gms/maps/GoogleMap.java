/*
 * Plain stand-in for the Google Maps Android API (play-services-maps), not the real library.
 * The real map lives in the Google Play services app, which no machine here has: its fragment
 * only shows "requires Google Play services" and never calls onMapReady. This stand-in keeps
 * only the members the app calls (HomeContact).
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map SupportMapFragment hands to onMapReady. It keeps the markers and the camera it is
 * given, and writes each marker's title and snippet under "Map" in the fragment's plain view.
 */
public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;

    private final TextView oView;
    private final UiSettings oUiSettings = new UiSettings();
    private CameraPosition oCameraPosition = new CameraPosition(null, 0f, 0f, 0f);
    private int iMapType = MAP_TYPE_NORMAL;

    GoogleMap(TextView view)
    {
        this.oView = view;
    }

    public Marker addMarker(MarkerOptions options)
    {
        String sText = "\n" + options.getTitle();
        if(options.getSnippet() != null)
        {
            sText += "\n" + options.getSnippet();
        }
        this.oView.append(sText);
        return new Marker(options);
    }

    /**
     * Moves the camera at once; there is nothing to animate.
     */
    public void animateCamera(CameraUpdate update)
    {
        this.oCameraPosition = new CameraPosition(update.oTarget, update.fZoom, 0f, 0f);
    }

    public CameraPosition getCameraPosition()
    {
        return this.oCameraPosition;
    }

    public UiSettings getUiSettings()
    {
        return this.oUiSettings;
    }

    public void setMapType(int type)
    {
        this.iMapType = type;
    }
}
