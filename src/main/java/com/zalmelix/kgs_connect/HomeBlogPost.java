/*
 * Shows one blog post. It takes a BlogPost from saved state or from the launching intent, fills
 * the text views, and adds a tappable image row for each picture URL. When the post's video URL
 * names YouTube, it also sets up an embedded player. The player, the full-screen flag and the
 * video position are shared by the player callbacks, Back handling and the save/restore handlers,
 * so after a rotation the video is cued at the saved millisecond and full-screen state. Users with
 * no account id or username are sent to App.
 */
package com.zalmelix.kgs_connect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalmelix.kgs_connect.classes.BlogPost;

public class HomeBlogPost extends AppCompatActivity {


    // Global Variables
    protected BlogPost objBlogPost;
    /**
     * Set only when YouTube initialization succeeds, so it stays null for posts without a YouTube
     * video; the save and restore handlers check this before touching video state.
     */
    protected YouTubePlayer objYtPlayer = null;
    /**
     * Kept in step with the player by its full-screen listener, and read by onBackPressed to
     * decide whether Back leaves full screen or closes the activity.
     */
    protected boolean bFullScreen = false;
    /**
     * Start position in milliseconds for cueVideo; it is zero on a fresh start and comes from
     * getCurrentTimeMillis after a restore.
     */
    protected int iVideoPosition = 0;


    // Listeners
    public View.OnClickListener pictureClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each picture's URL is stored in its ImageView's content description, so one shared
            // listener can open any picture without per-view state.
            Intent iPictureViewer = new Intent(getBaseContext(), PictureViewer.class);
            iPictureViewer.putExtra("Picture", ((ImageView) v ).getContentDescription().toString());
            startActivity(iPictureViewer);
        }
    };


    @Override
    public void onBackPressed()
    {
        // While the video fills the screen, Back only leaves full screen; a second Back closes the
        // activity.
        if(this.bFullScreen)
        {
            this.bFullScreen = false;
            this.objYtPlayer.setFullscreen(false);
        }
        else
        {
            super.onBackPressed();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_blog_detail);


        // check if User is not signed in yet
        if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
        {
            // Opens App for sign-in and finishes this activity.
            startActivity(new Intent(getApplicationContext(), App.class));
            finish();
        }

        // Analytics
        FirebaseCrashlytics objCrashlytics = FirebaseCrashlytics.getInstance();
        // Crash reports from here carry the account id, username and account type.
        objCrashlytics.setCrashlyticsCollectionEnabled(true);
        objCrashlytics.setUserId(App.sAccountId);
        objCrashlytics.setCustomKey("Username", App.sUsername);
        objCrashlytics.setCustomKey("Type", App.sType);


        // Action Bar
        Toolbar objToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(objToolbar);
        // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Read from Saved Instance if values are available
        if(savedInstanceState != null)
        {
            // Restored state is used instead of the intent extra, so after a rotation the post,
            // position and full-screen flag come from onSaveInstanceState.
            this.iVideoPosition = savedInstanceState.getInt("VideoPosition", 0);

            this.bFullScreen = savedInstanceState.getBoolean("FullScreen", false);

            objBlogPost = (BlogPost) savedInstanceState.getSerializable("Post");
        }
        else
        {
            // Get Post object from previous activity
            objBlogPost = (BlogPost) getIntent().getSerializableExtra("Post");
        }


        // Check if Post is not valid, some fields are missing
        if(objBlogPost == null || objBlogPost.sTitle == null)
        {
            // The return stops the code below from reading fields of a missing post.
            finish();
            return;
        }


        // Assign components to objects
        final TextView tvTitle = findViewById(R.id.tvTitle);
        final TextView tvDateTime = findViewById(R.id.tvDateTime);
        final TextView tvCategory = findViewById(R.id.tvCategory);
        final TextView tvDetails = findViewById(R.id.tvDetails);
        final LinearLayout llPictures = findViewById(R.id.llPictures);

        final LayoutInflater objLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Display Post details in components
        tvTitle.setText(objBlogPost.sTitle);
        tvDateTime.setText(objBlogPost.sDateTime);
        tvCategory.setText(objBlogPost.sCategory);
        // The details are HTML and are rendered as styled text rather than shown as raw tags.
        tvDetails.setText(Html.fromHtml(objBlogPost.sDetails));


        // Add Pictures to Post
        // Picture 1
        if(!objBlogPost.sPicture1.equalsIgnoreCase(""))
        {
            // The three fixed picture slots each add a row only when their URL is not an empty
            // string; the row is inflated without a parent and then appended to llPictures.
            final LinearLayout objLayout = (LinearLayout) objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
            llPictures.addView(objLayout);

            final ImageView objImageView = objLayout.findViewById(R.id.ivPicture);
            objImageView.setContentDescription(objBlogPost.sPicture1);

            // Using the URL as the Glide signature ties cache entries to the URL. A thumbnail at
            // 0.4 of full size shows first, and the placeholder is shown until loading ends.
            GlideApp.with(this).load(objBlogPost.sPicture1).signature(new ObjectKey(objBlogPost.sPicture1)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).into(objImageView);

            objImageView.setOnClickListener(this.pictureClickListener);
        }

        // Picture 2
        if(!objBlogPost.sPicture2.equalsIgnoreCase(""))
        {
            final LinearLayout objLayout = (LinearLayout) objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
            llPictures.addView(objLayout);

            final ImageView objImageView = objLayout.findViewById(R.id.ivPicture);
            objImageView.setContentDescription(objBlogPost.sPicture2);

            GlideApp.with(this).load(objBlogPost.sPicture2).signature(new ObjectKey(objBlogPost.sPicture2)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).into(objImageView);

            objImageView.setOnClickListener(this.pictureClickListener);
        }

        // Picture 3
        if(!objBlogPost.sPicture3.equalsIgnoreCase(""))
        {
            final LinearLayout objLayout = (LinearLayout) objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
            llPictures.addView(objLayout);

            final ImageView objImageView = objLayout.findViewById(R.id.ivPicture);
            objImageView.setContentDescription(objBlogPost.sPicture3);

            GlideApp.with(this).load(objBlogPost.sPicture3).signature(new ObjectKey(objBlogPost.sPicture3)).thumbnail(0.4f).placeholder(R.mipmap.placeholder).into(objImageView);

            objImageView.setOnClickListener(this.pictureClickListener);
        }


        // Pictures (from list)
        try
        {
            // Pictures from the JSON array are appended after the fixed slots; any exception, such
            // as a null array or a non-string entry, ends the loop and keeps the rows already
            // added.
            for (int index = 0; index < objBlogPost.jaPictures.length(); index++)
            {
                final LinearLayout objLayout = (LinearLayout) objLayoutInflater.inflate(R.layout.home_blog_details_picture, null);
                llPictures.addView(objLayout);

                final ImageView objImageView = objLayout.findViewById(R.id.ivPicture);

                objImageView.setContentDescription(objBlogPost.jaPictures.getString(index));

                GlideApp.with(this).load(objBlogPost.jaPictures.getString(index)).signature(new ObjectKey(objBlogPost.jaPictures.getString(index))).thumbnail(0.4f).placeholder(R.mipmap.placeholder).into(objImageView);

                objImageView.setOnClickListener(this.pictureClickListener);
            }
        }
        catch (Exception ex) { }


        // Add Video to Post
        if(!objBlogPost.sVideoUrl.contains(".mp4"))
        {
            if(objBlogPost.sVideoUrl.contains("youtube"))
            {
                final YouTubePlayerFragment objYouTubePlayerFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.ytVideo);
                // Initialization runs asynchronously, so objYtPlayer is set only later, in the
                // success callback.
                objYouTubePlayerFragment.initialize(getString(R.string.google_api_key), new YouTubePlayer.OnInitializedListener()
                {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
                    {
                        // Keeping the player lets Back, full-screen handling and
                        // onSaveInstanceState reach it after this callback returns.
                        objYtPlayer = player;
                        objYtPlayer.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener()
                        {
                            @Override
                            public void onFullscreen(boolean fullscreen)
                            {
                                bFullScreen = fullscreen;
                            }
                        });
                        // The video id is the text after "v=" up to the next "&", as HomeBlog takes it.
                        objYtPlayer.cueVideo(objBlogPost.sVideoUrl.replaceAll("^.*?v=|&.*$", ""), iVideoPosition);
                        // Full screen is applied after cueing, so a post that was full screen
                        // before a rotation reopens that way.
                        objYtPlayer.setFullscreen(bFullScreen);
                    }

                    // On failure objYtPlayer stays null, so no video position or full-screen state
                    // is saved.
                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) { }
                });
            }
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle Action Bar Back Navigation
        if(item.getItemId() == android.R.id.home)
        {
            // The up arrow calls the superclass Back directly, so it closes the activity even when
            // the video is full screen.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Video position and full-screen state are read back only when a player exists; the post
        // is always restored.
        if(objYtPlayer != null)
        {
            this.iVideoPosition = savedInstanceState.getInt("VideoPosition", 0);

            this.bFullScreen = savedInstanceState.getBoolean("FullScreen", false);
        }

        objBlogPost = (BlogPost) savedInstanceState.getSerializable("Post");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(objYtPlayer != null)
        {
            // Saved only when a player exists, so posts without a YouTube video store just the
            // post.
            outState.putInt("VideoPosition", objYtPlayer.getCurrentTimeMillis());
            outState.putBoolean("FullScreen", this.bFullScreen);
        }

        outState.putSerializable("Post", objBlogPost);
    }


}
