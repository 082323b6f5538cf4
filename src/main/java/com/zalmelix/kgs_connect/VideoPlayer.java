/*
 * Plays the URL passed as the "Video" extra full-screen with ExoPlayer, or hands YouTube links to
 * an app that handles ACTION_VIEW and closes. setupPlayer builds or reuses the player, and
 * releasePlayer tears it down after storing playWhenReady, window index and position in fields, so
 * the next setup resumes at the same point. On API 24 and up the player lives from onStart to
 * onStop; below that, from onResume to onPause. Reaching the end of playback, or confirming the
 * error dialog, closes the activity.
 */
package com.zalmelix.kgs_connect;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class VideoPlayer extends AppCompatActivity implements Player.Listener
{
	/**
	 * Null whenever released; setupPlayer and onResume check for null to decide whether to build a
	 * new one.
	 */
	public ExoPlayer player;
	public PlayerView playerView;
	public boolean playWhenReady = true;
	public String videoUrl;
	/**
	 * Restored by seekTo in setupPlayer; the defaults start at the beginning of the first item.
	 */
	public int windowIndex = 0;
	public long position = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before the content view is set, so both calls come
		// ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);

		if (App.sAccountId.equalsIgnoreCase("") == true || App.sUsername.equalsIgnoreCase("") == true)
		{
			Intent nLogin = new Intent(getApplicationContext(), App.class);
			startActivity(nLogin);
			
			finish();
			return;
		}

		FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.setCrashlyticsCollectionEnabled(true);
		crashlytics.setUserId(App.sAccountId);
		crashlytics.setCustomKey("Username", App.sUsername);
		crashlytics.setCustomKey("Type", App.sType);

		videoUrl = getIntent().getStringExtra("Video");
		if (videoUrl == null || videoUrl.equalsIgnoreCase(""))
		{
			Toast.makeText(VideoPlayer.this, "No Video Found, please re-try." , Toast.LENGTH_LONG).show();

			finish();
			return;
		}
		
		// Any of these substrings routes the URL to an external viewer instead of ExoPlayer, and
		// the activity finishes once that viewer is started.
		if (videoUrl.contains("youtube.com") || videoUrl.contains("youtu.be") || videoUrl.contains(".youtube."))
		{
			try
			{
				Intent nIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
				nIntent.putExtra("force_fullscreen", true);
				startActivity(nIntent);

				finish();
			}
			catch (Exception ex) {}
		}
	}
		
	@Override
	public void onPause()
	{
		super.onPause();
		
		// Before API 24 there is no multi-window mode, so the player is released as soon as the
		// activity is paused.
		if (Util.SDK_INT < 24)
			releasePlayer();
	}
	
	/**
	 * Only STATE_ENDED is handled; other states are ignored.
	 */
	@Override
	public void onPlaybackStateChanged(int state)
	{
		switch (state)
		{
			case Player.STATE_ENDED:
			{
				finish();
				break;
			}
		}
	}
	
	/**
	 * Shows a dialog instead of closing at once; the activity closes only when OK is tapped.
	 */
	@Override
	public void onPlayerError(PlaybackException error)
	{
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Video Play Error");
			builder.setMessage("System is unable to find the requested video.\n\nPlease check if you have the active internet connection, and try again.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					finish();
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		catch (Exception ex) {}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		hideSystemUi();
		// On API 24+ onStart has normally built the player already, so this sets up only when the
		// player is still null.
		if (Util.SDK_INT < 24 || player == null)
			setupPlayer();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (Util.SDK_INT >= 24)
			setupPlayer();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (Util.SDK_INT >= 24)
			releasePlayer();
	}

	public final void hideSystemUi()
	{
		// playerView is assigned only in setupPlayer; while it is still null the call throws and
		// the catch ignores it.
		try
		{
			// Immersive sticky mode with hidden navigation lets a swipe show the bars briefly
			// before they hide again.
			playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		catch (Exception ex) {}
	}
	
	public void setupPlayer()
	{
		if (player == null)
		{
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
			// Caps track selection at standard-definition video size.
			trackSelector.setParameters(trackSelector.buildUponParameters().setMaxVideoSizeSd());

			player = new ExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
		}
		
		// The view is looked up on every setup and bound to the current player instance.
		playerView = findViewById(R.id.exoPlayer);
		playerView.setPlayer(player);
		playerView.setKeepScreenOn(true);
		playerView.requestFocus();
		
		// The MIME type is fixed to MP4, so the URL is treated as an MP4 file whatever its
		// extension.
		MediaItem mediaItem = new MediaItem.Builder()
			.setUri(Uri.parse(videoUrl))
			.setMimeType("application/mp4")
			.build();
		player.setMediaItem(mediaItem);
		player.setPlayWhenReady(playWhenReady);
		// Applies the saved window and position, e.g. 42000 ms after being stopped at 42 seconds.
		player.seekTo(windowIndex, position);
		player.prepare();

		// Added after prepare; releasePlayer removes it again before releasing the player.
		player.addListener(this);
	}
	
	public final void releasePlayer()
	{
		if (player != null)
		{
			// Captured before release so the next setupPlayer can restore them.
			playWhenReady = player.getPlayWhenReady();
			position = player.getCurrentPosition();
			windowIndex = player.getCurrentWindowIndex();
			
			player.removeListener(this);
			player.release();
			player = null;
		}
	}
}
