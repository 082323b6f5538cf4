/*
 * Plain stand-in for the YouTube Android Player API, not the real library. The real jar was
 * never published to a package registry, and its player runs inside the YouTube app, which no
 * machine here has. This stand-in keeps only the members HomeBlog and HomeBlogPost use.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A plain ImageView that a layout can name, as the real thumbnail view extends ImageView.
 */
public class YouTubeThumbnailView extends ImageView
{
    public YouTubeThumbnailView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
