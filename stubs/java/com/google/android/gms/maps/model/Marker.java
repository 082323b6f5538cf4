/*
 * Plain stand-in for the Google Maps Android API (play-services-maps), not the real library.
 * The real map lives in the Google Play services app, which no machine here has: its fragment
 * only shows "requires Google Play services" and never calls onMapReady. This stand-in keeps
 * only the members the app calls (HomeContact).
 */
package com.google.android.gms.maps.model;

/**
 * A marker on the map, made from the options it was added with.
 */
public final class Marker
{
    private final MarkerOptions oOptions;

    public Marker(MarkerOptions options)
    {
        this.oOptions = options;
    }
}
