/*
 * Plain stand-in for the Google Maps Android API (play-services-maps), not the real library.
 * The real map lives in the Google Play services app, which no machine here has: its fragment
 * only shows "requires Google Play services" and never calls onMapReady. This stand-in keeps
 * only the members the app calls (HomeContact).
 */
package com.google.android.gms.maps;

/**
 * Keeps the settings it is given; the plain map has no gestures or buttons to change.
 */
public final class UiSettings
{
    private boolean bZoomGestures = true;
    private boolean bRotateGestures = true;
    private boolean bAllGestures = true;
    private boolean bMyLocationButton = false;
    private boolean bCompass = true;

    UiSettings()
    {
    }

    public void setZoomGesturesEnabled(boolean enabled)
    {
        this.bZoomGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled)
    {
        this.bRotateGestures = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled)
    {
        this.bAllGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled)
    {
        this.bMyLocationButton = enabled;
    }

    public void setCompassEnabled(boolean enabled)
    {
        this.bCompass = enabled;
    }
}
