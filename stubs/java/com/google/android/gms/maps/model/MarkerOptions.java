/*
 * Plain stand-in for the Google Maps Android API (play-services-maps), not the real library.
 * The real map lives in the Google Play services app, which no machine here has: its fragment
 * only shows "requires Google Play services" and never calls onMapReady. This stand-in keeps
 * only the members the app calls (HomeContact).
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    private LatLng oPosition;
    private String sTitle;
    private String sSnippet;
    private BitmapDescriptor oIcon;

    public MarkerOptions()
    {
    }

    public MarkerOptions position(LatLng latLng)
    {
        this.oPosition = latLng;
        return this;
    }

    public MarkerOptions title(String title)
    {
        this.sTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet)
    {
        this.sSnippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this.oIcon = icon;
        return this;
    }

    public String getTitle()
    {
        return this.sTitle;
    }

    public String getSnippet()
    {
        return this.sSnippet;
    }
}
