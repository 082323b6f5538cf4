/*
 * Plain stand-in for the Google Maps Android API (play-services-maps), not the real library.
 * The real map lives in the Google Play services app, which no machine here has: its fragment
 * only shows "requires Google Play services" and never calls onMapReady. This stand-in keeps
 * only the members the app calls (HomeContact).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
    {
        return new CameraUpdate(latLng, zoom);
    }
}
