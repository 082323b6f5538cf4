/*
 * Plain stand-in for the Google Maps Android API (play-services-maps), not the real library.
 * The real map lives in the Google Play services app, which no machine here has: its fragment
 * only shows "requires Google Play services" and never calls onMapReady. This stand-in keeps
 * only the members the app calls (HomeContact).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a plain view saying "Map" (and the markers added to it). getMapAsync hands the map to
 * the callback later on the main looper, once the view exists, as the real fragment does.
 */
public class SupportMapFragment extends Fragment
{
    private final Handler oHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> oPending = new ArrayList<>();
    private GoogleMap oMap;

    public SupportMapFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TextView tvMap = new TextView(inflater.getContext());
        tvMap.setText("Map");
        tvMap.setGravity(Gravity.CENTER);
        this.oMap = new GoogleMap(tvMap);
        return tvMap;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        for(OnMapReadyCallback callback : this.oPending)
        {
            post(callback);
        }
        this.oPending.clear();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        this.oMap = null;
    }

    public void getMapAsync(OnMapReadyCallback callback)
    {
        if(getView() == null)
        {
            this.oPending.add(callback);
        }
        else
        {
            post(callback);
        }
    }

    private void post(final OnMapReadyCallback callback)
    {
        final GoogleMap objMap = this.oMap;
        this.oHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A view destroyed in the meantime (the fragment was removed) gets no callback.
                if(objMap == SupportMapFragment.this.oMap)
                {
                    callback.onMapReady(objMap);
                }
            }
        });
    }
}
