/*
 * Plain stand-in for the YouTube Android Player API, not the real library. The real jar was
 * never published to a package registry, and its player runs inside the YouTube app, which no
 * machine here has. This stand-in keeps only the members HomeBlog and HomeBlogPost use.
 */
package com.google.android.youtube.player;

/**
 * Why a player could not be made. The stand-in always makes one, so only SUCCESS is here.
 */
public enum YouTubeInitializationResult
{
    SUCCESS
}
