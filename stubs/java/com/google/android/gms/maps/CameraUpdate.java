/*
 * Plain stand-in for the Google Maps Android API (play-services-maps), not the real library.
 * The real map lives in the Google Play services app, which no machine here has: its fragment
 * only shows "requires Google Play services" and never calls onMapReady. This stand-in keeps
 * only the members the app calls (HomeContact).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move made by CameraUpdateFactory: where the camera looks and how far it zooms.
 */
public final class CameraUpdate
{
    final LatLng oTarget;
    final float fZoom;

    CameraUpdate(LatLng target, float zoom)
    {
        this.oTarget = target;
        this.fZoom = zoom;
    }
}
