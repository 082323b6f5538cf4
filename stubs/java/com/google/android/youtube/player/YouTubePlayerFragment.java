/*
 * Plain stand-in for the YouTube Android Player API, not the real library. The real jar was
 * never published to a package registry, and its player runs inside the YouTube app, which no
 * machine here has. This stand-in keeps only the members HomeBlog and HomeBlogPost use.
 */
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A framework fragment (as the real one) whose view is a plain text: "YouTube", then
 * "YouTube video <id>" once a video is cued. Tapping it stands for the player's full-screen
 * button. initialize hands a player to the listener later on the main looper, once the view
 * exists. Nothing plays, so the current time stays where the video was cued, and the player
 * state is not carried across recreation (wasRestored is always false).
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider
{
    private final Handler oHandler = new Handler(Looper.getMainLooper());
    private YouTubePlayer.OnInitializedListener oListener;
    private Player oPlayer;

    public YouTubePlayerFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        TextView tvPlayer = new TextView(inflater.getContext());
        tvPlayer.setText("YouTube");
        tvPlayer.setGravity(Gravity.CENTER);
        this.oPlayer = new Player(tvPlayer);
        tvPlayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                oPlayer.setFullscreen(!oPlayer.bFullscreen);
            }
        });
        return tvPlayer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if(this.oListener != null)
        {
            post();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        this.oPlayer = null;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
    {
        this.oListener = listener;
        if(getView() != null)
        {
            post();
        }
    }

    private void post()
    {
        final Player objPlayer = this.oPlayer;
        final YouTubePlayer.OnInitializedListener objListener = this.oListener;
        this.oListener = null;
        this.oHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A view destroyed in the meantime gets no player.
                if(objPlayer == YouTubePlayerFragment.this.oPlayer)
                {
                    objListener.onInitializationSuccess(YouTubePlayerFragment.this, objPlayer, false);
                }
            }
        });
    }


    private static class Player implements YouTubePlayer
    {
        private final TextView oView;
        private OnFullscreenListener oFullscreenListener;
        private boolean bFullscreen = false;
        private int iTimeMillis = 0;

        Player(TextView view)
        {
            this.oView = view;
        }

        @Override
        public void cueVideo(String videoId, int timeMillis)
        {
            this.iTimeMillis = timeMillis;
            this.oView.setText("YouTube video " + videoId);
        }

        @Override
        public void setFullscreen(boolean fullscreen)
        {
            if(this.bFullscreen != fullscreen)
            {
                this.bFullscreen = fullscreen;
                if(this.oFullscreenListener != null)
                {
                    this.oFullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener)
        {
            this.oFullscreenListener = listener;
        }

        @Override
        public int getCurrentTimeMillis()
        {
            return this.iTimeMillis;
        }
    }
}
