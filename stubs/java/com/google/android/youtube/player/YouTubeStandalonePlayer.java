/*
 * Plain stand-in for the YouTube Android Player API, not the real library. The real jar was
 * never published to a package registry, and its player runs inside the YouTube app, which no
 * machine here has. This stand-in keeps only the members HomeBlog and HomeBlogPost use.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeStandalonePlayer
{
    private YouTubeStandalonePlayer()
    {
    }

    /**
     * An intent that views the video's address, which a browser or the YouTube app opens. The
     * key, start time, autoplay and lightbox arguments have no meaning there and are not used.
     */
    public static Intent createVideoIntent(Activity activity, String developerKey, String videoId, int timeMillis, boolean autoplay, boolean lightboxMode)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId));
    }
}
