/*
 * Plain stand-in for the YouTube Android Player API, not the real library. The real jar was
 * never published to a package registry, and its player runs inside the YouTube app, which no
 * machine here has. This stand-in keeps only the members HomeBlog and HomeBlogPost use.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer
{
    void cueVideo(String videoId, int timeMillis);

    void setFullscreen(boolean fullscreen);

    void setOnFullscreenListener(OnFullscreenListener listener);

    int getCurrentTimeMillis();


    interface Provider
    {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener
    {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener
    {
        void onFullscreen(boolean fullscreen);
    }
}
