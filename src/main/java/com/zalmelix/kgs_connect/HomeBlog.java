/*
 * Shows blog posts read from a local posts.json cache, refreshes that cache from the server, and
 * opens pictures, full posts, share sheets, videos and a comment popup from each row. Post loading
 * runs in two chained stages: LoadPostsTask reads the file into BlogAdapter and may start a
 * FetchPostsTask, and FetchPostsTask posts to the server, writes the resulting array back to
 * posts.json and then starts LoadPostsTask to redraw. Both stages share one snackbar, the swipe
 * flag bSwipeRefresh and the list alBlogPosts that the adapter holds. The comment popup stores its
 * post in objSelectedPost, which the comment tasks read to list, page and send comments; paging
 * and sending also write the new comments into posts.json and into the matching BlogPost. A post
 * whose iPost is 0 and a Comment whose sName is empty serve as placeholder rows for the empty
 * state or the "load previous" loader.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.zalmelix.kgs_connect.classes.BlogPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views, the snackbar and the lists exist only after onCreateView has run, and every post task
 * constructor touches objSnackbar, so no task may be created before then.
 */
public class HomeBlog extends Fragment {
	
	protected Context 				cActivity;
	protected BlogAdapter 			objBlogAdapter;
	protected CommentsAdapter 		objCommentsAdapter;
	protected ArrayList<BlogPost> 	alBlogPosts;
	protected ArrayList<Comment>	alComments;
	protected Snackbar 				objSnackbar;
	protected SwipeRefreshLayout 	srLayout;
	protected RecyclerView 			rvBlog, rvComments;
	protected View 					vRoot;
	
	/**
	 * Set by the swipe listener and cleared when LoadPostsTask finishes or FetchPostsTask reports
	 * an error; it decides which progress indicator the tasks show.
	 */
	protected boolean 		bSwipeRefresh = false;
	/**
	 * True once a first load has been started; setUserVisibleHint starts a load only while this is
	 * false, and onPause clears it so the next visible moment loads again.
	 */
	public boolean			bAutoLoad = false;
	/**
	 * True while LoadMoreCommentsTask runs; CommentsAdapter reads it to draw the loader row as
	 * busy and unclickable.
	 */
	protected boolean 		bLoadingComments = false;
	/**
	 * Set by commentClickListener each time a popup opens; LoadCommentsTask, LoadMoreCommentsTask
	 * and PostCommentTask read it to know which post they act on.
	 */
	protected BlogPost 		objSelectedPost = null;
	
	public HomeBlog() {
		// Same test that makes onCreateView start the load itself, so marking it here keeps
		// setUserVisibleHint from starting a second load for the same view.
		if(!App.sFacebook.equalsIgnoreCase("Y") && App.sBlog.equalsIgnoreCase("Y")) {
			bAutoLoad = true;
		}
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
	}
	
	@Override
	public View onCreateView(LayoutInflater liLayout, ViewGroup container, Bundle saved) {
		
		vRoot 		 = liLayout.inflate(R.layout.home_blog, container, false);
		// One snackbar for the whole fragment; task constructors reset its text and colours, and
		// error paths turn it red.
		objSnackbar  = Snackbar.make(container, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
		
		cActivity = getContext();
		
		// Without an account id or username the App activity is started and the host finished, but
		// this method still goes on to build and return the view.
		if(App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase("")) {
			startActivity(new Intent(getActivity().getApplicationContext(), App.class));
			getActivity().finish();
		}
		
		srLayout = (SwipeRefreshLayout) vRoot.findViewById(R.id.srlBlog);
		srLayout.setColorSchemeColors(Color.parseColor("#bb0000"),
									  Color.parseColor("#ff9900"),
									  Color.parseColor("#00bb00"),
									  Color.parseColor("#0000bb"));
		srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				bSwipeRefresh = true;
				// Asks the server with the first list item's id and request type "N". Example: if
				// the top post has Id 57, LastPost is 57 and FetchPostsTask merges the reply into
				// the cache; with only the placeholder row, its iPost of 0 is sent and no merge
				// happens.
				new HomeBlog.FetchPostsTask(true, alBlogPosts.size() > 0 ? alBlogPosts.get(0).iPost : 0, "N").execute();
			}
			
		});
		
		rvBlog 		   	= (RecyclerView) vRoot.findViewById(R.id.rvBlog);
		alBlogPosts     = new ArrayList<BlogPost>();
		objBlogAdapter  = new BlogAdapter(alBlogPosts);
		// The adapter holds the same list object as alBlogPosts, so sorting alBlogPosts in
		// LoadPostsTask reorders the adapter's rows directly.
		rvBlog.setHasFixedSize(false);
		rvBlog.setAdapter(objBlogAdapter);
		
		LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		llm.scrollToPosition(0);
		
		rvBlog.setLayoutManager(llm);
		
		if(!App.sFacebook.equalsIgnoreCase("Y") && App.sBlog.equalsIgnoreCase("Y")) {
			// Load Blog Posts
			long milliseconds = Common.getModifiedTime(cActivity, "posts.json");
			if(milliseconds > 0) {
				// Cached posts are shown first. If posts.json was changed more than 20 seconds ago,
				// a fetch follows: modified 25,000 ms ago fetches, 5,000 ms ago does not. A time
				// of 0 or less goes straight to the server.
				new LoadPostsTask(System.currentTimeMillis() > milliseconds + 20000,  "").execute();
			}
			else {
				// With no cache file, a fetch with lastPost 0 writes the server's array as the
				// whole cache and uses the progress box rather than the snackbar.
				new FetchPostsTask(false, 0, "").execute();
			}
		}
		
		return vRoot;
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(this.objSnackbar != null) {
			this.objSnackbar.dismiss();
		}
		// Clearing the flag here lets setUserVisibleHint start a fresh load when this page is
		// shown again.
		this.bAutoLoad = false;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		
		super.setUserVisibleHint(isVisibleToUser);
		
		// Starts a load on the first visible moment if none has begun, using the same 20-second
		// cache rule as onCreateView.
		if(isVisibleToUser && !bAutoLoad) {
			bAutoLoad = true;
			
			// Load Blog Posts
			long milliseconds = Common.getModifiedTime(cActivity, "posts.json");
			if(milliseconds > 0) {
				new LoadPostsTask(System.currentTimeMillis() > milliseconds + 20000,  "").execute();
			}
			else {
				new FetchPostsTask(false, 0, "").execute();
			}
		}
		
	}
	
	/**
	 * Posts AccountId, LastPost and RequestType to posts.php in the background and hands the
	 * response string to onPostExecute.
	 */
	public class FetchPostsTask extends AsyncTask {
		
		public ProgressBox  progressBox;
		public boolean	    useSnackbar;
		public int 		    lastPost;
		public String 	    requestType;
		
		/**
		 * Every task reuses the same snackbar and the error paths turn it red, with their own text
		 * and duration, so each constructor resets its text, duration and colours.
		 */
		public FetchPostsTask(boolean useSnackbar, int lastPost, String requestType) {
			
			progressBox = ProgressBox.setup(cActivity);
			
			this.useSnackbar = useSnackbar;
			this.lastPost 	 = lastPost;
			this.requestType = requestType;
			
			// Resetting Text and Duration of Snackbar
			objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
			
			// Updating Background of Snackbar
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));

			// Updating Text Color of Snackbar
			TextView tvSnackbar = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
			tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
			
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Progress shows only while bSwipeRefresh is set and requestType is not "N"; a swipe
			// refresh itself sends "N", so it relies on the layout's own spinner.
			if(bSwipeRefresh && !requestType.equalsIgnoreCase("N")) {
				if(useSnackbar) {
					objSnackbar.show();
				}
				else {
		  	    	progressBox.show();
				}
			}
		}

		@Override
		public Object doInBackground(Object[] params) {
			ContentValues post = new ContentValues();
			post.put("AccountId", App.sAccountId);
			post.put("LastPost", lastPost);
			post.put("RequestType", requestType);
			String response = API.POST("posts.php", post);
			
			// Merging happens only when requestType is non-empty and lastPost is above 0;
			// otherwise the raw response passes on and its Posts array replaces the cache.
			// Example: 10 cached posts and 2 returned give a Posts array of 12 entries.
			if(!requestType.equalsIgnoreCase("") && lastPost > 0) {
				JSONObject joResponse = null;
				try {
					joResponse = new JSONObject(response);
				}
				catch(Exception ex) {
					// A reply that is not JSON goes on unchanged so onPostExecute fails to parse
					// it and shows the error snackbar.
					return response;
				}
				
				try {
					if(joResponse.getString("Status").equalsIgnoreCase("OK")) {
						JSONArray jaPosts  = joResponse.getJSONArray("Posts");
						
						// Adding latest N posts to Cache
						String sCache = Common.readFile(cActivity, "posts.json");
						if(!(sCache == null || sCache.equalsIgnoreCase(""))) {
							JSONArray jaCache = new JSONArray(sCache);
							// Adding Posts to Cache
							for(int x = 0; x < jaPosts.length(); x++) {
								// Each post is copied field by field; a missing field throws, the
								// catch below swallows it, and the unmerged response is returned
								// instead.
								JSONObject joPost = new JSONObject();
								
								joPost.put("Id", 	  	jaPosts.getJSONObject(x).getInt("Id"));
								joPost.put("Title", 	jaPosts.getJSONObject(x).getString("Title"));
								joPost.put("Category", 	jaPosts.getJSONObject(x).getString("Category"));
								joPost.put("DateTime", 	jaPosts.getJSONObject(x).getString("DateTime"));
								joPost.put("Summary",  	jaPosts.getJSONObject(x).getString("Summary"));
								joPost.put("Details",  	jaPosts.getJSONObject(x).getString("Details"));
								joPost.put("Picture1", 	jaPosts.getJSONObject(x).getString("Picture1"));
								joPost.put("Picture2", 	jaPosts.getJSONObject(x).getString("Picture2"));
								joPost.put("Picture3", 	jaPosts.getJSONObject(x).getString("Picture3"));
								joPost.put("VideoUrl", 	jaPosts.getJSONObject(x).getString("VideoUrl"));
								joPost.put("Count", 	jaPosts.getJSONObject(x).getInt("Count"));
								joPost.put("Comments",	jaPosts.getJSONObject(x).getJSONArray("Comments"));
								joPost.put("Pictures", 	jaPosts.getJSONObject(x).getJSONArray("Pictures"));
								joPost.put("PostUrl", 	jaPosts.getJSONObject(x).getString("PostUrl"));
								
								// New posts are appended with no duplicate check;
								// BlogAdapter.exists filters repeats by Id when the file is shown.
								jaCache.put(joPost);
							}
							
							joResponse.put("Posts", jaCache);
						}
						// With no usable cache, this returns the server reply re-serialised with
						// its own Posts array.
						return joResponse.toString();
					}
				}
				catch(Exception ex) {}
			}
			
			// Also reached for a status other than OK, for every unmerged request and after any
			// exception during merging.
			return response;
		}
		
		@Override
		public void onPostExecute(Object objResponse) {
			
			JSONObject joResponse = null;
			
			try {
				// Anything that is not JSON, including a null reply, lands in the catch block and
				// shows the generic error.
				joResponse = new JSONObject((String) objResponse);
				if(joResponse.getString("Status").equalsIgnoreCase("OK")) {
					// The list is reloaded only if posts.json was written; LoadPostsTask then
					// clears the swipe spinner and flag.
					if(Common.writeFile(cActivity, "posts.json", joResponse.getJSONArray("Posts").toString())) {
				  		new LoadPostsTask(false, requestType).execute();
					}
				}
				else {
					// Shows the server's message in red for a long duration; the next task
					// constructor restores the normal text and colours.
					objSnackbar.setText(joResponse.getString("Message"));
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
					srLayout.setRefreshing(false);
					bSwipeRefresh = false;
				}
			}
			catch(Exception ex) {
				// The duration is left as last set, which after the constructor is indefinite.
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
				srLayout.setRefreshing(false);
				bSwipeRefresh = false;
			}
			
			// The progress box was shown only on the non-snackbar path, so only that path needs to
			// dismiss it.
			if(!useSnackbar && progressBox != null && progressBox.isShowing()) {
				progressBox.dismiss();
			}
			
			// Adds an empty-state row so the list is never blank; BlogAdapter inflates
			// home_blog_empty for an item whose iPost is 0.
			if(objBlogAdapter.getItemCount() == 0) {
				objBlogAdapter.add(new BlogPost());
			}
			
		}
		
	}
	
	/**
	 * Reads posts.json off the main thread, adds posts not yet listed, and optionally chains a
	 * server fetch after the cache has been shown.
	 */
	public class LoadPostsTask extends AsyncTask {
		
		public boolean fetchAfterLoad;
		public String  requestType;
		
		/**
		 * Resets the shared snackbar's text, duration and colours after any earlier red error state.
		 */
		public LoadPostsTask(boolean fetchAfterLoad, String requestType) {
			this.fetchAfterLoad = fetchAfterLoad;
			this.requestType    = requestType;
			
			// Resetting Text and Duration of Snackbar
			objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
			
			// Updating Background of Snackbar
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));

			// Updating Text Color of Snackbar
			TextView tvSnackbar = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
			tvSnackbar.setTextColor(Color.parseColor("#ffffff"));
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// The snackbar shows unless a swipe is running, where the layout's spinner already
			// shows, or the request type is "N".
			if(!bSwipeRefresh && !requestType.equalsIgnoreCase("N")) {
				objSnackbar.show();
			}
		}

		@Override
		public Object doInBackground(Object[] params) {
			
			String sPosts = Common.readFile(cActivity, "posts.json");
			return sPosts;
			
		}
		
		@Override
		public void onPostExecute(Object response) {
			
			JSONArray jaPosts = null;
			
			try {
				// A missing or empty file adds nothing; only the placeholder logic below runs.
				if(response != null && !((String)response).equalsIgnoreCase("")) {
					jaPosts = new JSONArray((String) response);
					
					boolean bAddedNewPosts = false;
			  		
			  		// Adding Posts to UI
			  		for(int x = 0; x < jaPosts.length(); x++) {
			  			// A missing or wrongly typed field throws into the catch, which shows the
			  			// red snackbar; posts added before the failure stay in the list.
			  			int 	 		 iPost 		  = jaPosts.getJSONObject(x).getInt("Id");
			  			String 	 		 sTitle       = jaPosts.getJSONObject(x).getString("Title");
			  			String 	 		 sCategory 	  = jaPosts.getJSONObject(x).getString("Category");
			  			String 	 		 sDateTime 	  = jaPosts.getJSONObject(x).getString("DateTime");
			  			String 	 		 sSummary 	  = jaPosts.getJSONObject(x).getString("Summary");
			  			String 	 		 sDetails 	  = jaPosts.getJSONObject(x).getString("Details");
			  			String 	 		 sPicture1	  = jaPosts.getJSONObject(x).getString("Picture1");
			  			String 	 		 sPicture2	  = jaPosts.getJSONObject(x).getString("Picture2");
			  			String 	 		 sPicture3	  = jaPosts.getJSONObject(x).getString("Picture3");
			  			String 	 		 sVideoUrl	  = jaPosts.getJSONObject(x).getString("VideoUrl");
			  			int 	 	 	 iCount 	  = jaPosts.getJSONObject(x).getInt("Count");
			  			JSONArray 	 	 jaComments   = jaPosts.getJSONObject(x).getJSONArray("Comments");
			  			JSONArray 	 	 jaPictures   = jaPosts.getJSONObject(x).getJSONArray("Pictures");
			  			String 	 		 sPostUrl 	  = jaPosts.getJSONObject(x).getString("PostUrl");
			  			
			  			BlogPost objBlogPost = new BlogPost(iPost, sTitle, sCategory, sDateTime, sSummary, sDetails, sPicture1, sPicture2, sPicture3, sVideoUrl, iCount, jaComments, jaPictures, sPostUrl);
			  			
			  			// Posts are matched by Id, so a post already listed keeps its existing
			  			// object even if the file holds newer values for it.
			  			if(!objBlogAdapter.exists(objBlogPost)) {
			  				// The first real post replaces the placeholder row, which is the
			  				// single item with iPost 0.
			  				if(objBlogAdapter.getItemCount() == 1 && alBlogPosts.get(0).iPost == 0) {
			  					objBlogAdapter.remove(0);
			  				}
			  				
			  				bAddedNewPosts = true;
			  				// add inserts at index 0, so rows arrive in reverse file order until
			  				// the sort below.
			  				objBlogAdapter.add(objBlogPost);
			  			}
			  		}
			  		
			  		if(bAddedNewPosts) {
			  			// Sorting uses BlogPost's own ordering, and the full refresh redraws every
			  			// row after the reorder.
			  			Collections.sort(alBlogPosts);
			  			objBlogAdapter.notifyDataSetChanged();
			  			// For a swipe refresh the list jumps to the top so the newly merged posts
			  			// are in view.
			  			if(requestType.equalsIgnoreCase("N")) {
			  		  		rvBlog.scrollToPosition(0);
			  			}
			  		}

			  	}
				
				// Also hides the snackbar when the file was empty or missing, unless a fetch follows.
				if(!fetchAfterLoad) objSnackbar.dismiss();
			}
			catch(Exception ex) {
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}
			
			// Same empty-state row as FetchPostsTask, added after a failed or empty read.
			if(objBlogAdapter.getItemCount() == 0) {
				objBlogAdapter.add(new BlogPost());
			}
			
			// A successful swipe refresh ends here, after the redraw, by stopping the spinner and
			// clearing the flag.
			if(bSwipeRefresh) {
	  			srLayout.setRefreshing(false);
	  			bSwipeRefresh = false;
	  		}
			
			// Chained fetch with lastPost 0, so no merge happens and the server's array replaces
			// the cache. Example: called from onCreateView with "", it becomes
			// FetchPostsTask(true, 0, "") and reloads the list afterwards.
			if(fetchAfterLoad) {
				new FetchPostsTask(true, 0, requestType).execute();
			}
			
		}
		
	}
	
	/**
	 * The view type of each row is the post's iPost, which decides between the empty layout and
	 * the post layout.
	 */
	public class BlogAdapter extends RecyclerView.Adapter<BlogAdapter.ViewHolder> {
		
		public List 		items;
		
		public BlogAdapter(List<BlogPost> items) {
			this.items = items;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.home_blog_item, parent, false);
			
			// Type 0 is the placeholder and gets the empty layout; every nonzero Id shares the
			// item layout, but RecyclerView recycles holders only within one type, so a holder is
			// reused only for the same post Id.
			if(viewType == 0) {
				v = inflater.inflate(R.layout.home_blog_empty, parent, false);
			}
			
			ViewHolder viewHolder = new ViewHolder(v);
		    return viewHolder;
			
		}
		
		@Override
	    public void onBindViewHolder(ViewHolder holder, final int position) {
			
			BlogPost post = (BlogPost) items.get(position);
			
			// The placeholder row has iPost 0 and binds nothing.
			if(post != null && post.iPost != 0) {
				if(holder != null && post.sTitle != null) {
					
					// bind them.
					
					holder.tvTitle.setText(post.sTitle);
					holder.tvDateTime.setText(post.sDateTime);
					holder.tvCategory.setText(post.sCategory);
					holder.tvSummary.setText(Html.fromHtml(post.sSummary));
					holder.tvSummary.setTag(post);
					holder.tvSummary.setOnClickListener(postClickListener);
					
					// With neither an mp4 nor a YouTube link both video frames are hidden; the
					// YouTube frame's visibility is set again further down.
					if(!post.sVideoUrl.contains(".mp4") && !post.sVideoUrl.contains("youtube")) {
						holder.flMp4Video.setVisibility(View.GONE);
						holder.flYoutubeVideo.setVisibility(View.GONE);
					}
					
					// All picture rows are hidden first so a rebound holder does not keep a layout
					// chosen for earlier data.
					holder.llOnePicture.setVisibility(View.GONE);
					holder.llTwoPicture.setVisibility(View.GONE);
					holder.llThreePicture.setVisibility(View.GONE);
					
					// The layout follows which picture fields are non-empty. Example: Picture1 and
					// Picture3 set with Picture2 empty falls to the one-picture row showing
					// Picture1 only; Picture2 and Picture3 without Picture1 show no picture row.
					if(!post.sPicture1.equalsIgnoreCase("") || !post.sPicture2.equalsIgnoreCase("") || !post.sPicture3.equalsIgnoreCase("")) {
						if(!post.sPicture1.equalsIgnoreCase("") && !post.sPicture2.equalsIgnoreCase("") && !post.sPicture3.equalsIgnoreCase("")) {
							holder.llThreePicture.setVisibility(View.VISIBLE);
							// The picture URL is kept in the content description, where
							// pictureClickListener reads it back for the viewer.
							holder.ivThreePicture1.setContentDescription(post.sPicture1);
							holder.ivThreePicture2.setContentDescription(post.sPicture2);
							holder.ivThreePicture3.setContentDescription(post.sPicture3);
							// The ObjectKey signature ties Glide's cache entry to the URL, and the
							// thumbnail fraction is 0.2 here, 0.3 for two pictures and 0.4 for
							// one.
							GlideApp.with(getActivity())
							.load(post.sPicture1)
							.signature(new ObjectKey(post.sPicture1))
							.thumbnail(0.2f)
							.placeholder(R.mipmap.placeholder)
							.into(holder.ivThreePicture1);
							GlideApp.with(getActivity())
							.load(post.sPicture2)
							.signature(new ObjectKey(post.sPicture2))
							.thumbnail(0.2f)
							.placeholder(R.mipmap.placeholder)
							.into(holder.ivThreePicture2);
							GlideApp.with(getActivity())
							.load(post.sPicture3)
							.signature(new ObjectKey(post.sPicture3))
							.thumbnail(0.2f)
							.placeholder(R.mipmap.placeholder)
							.into(holder.ivThreePicture3);
						}
						else if(!post.sPicture1.equalsIgnoreCase("") && !post.sPicture2.equalsIgnoreCase("")) {
							holder.llTwoPicture.setVisibility(View.VISIBLE);
							holder.ivTwoPicture1.setContentDescription(post.sPicture1);
							holder.ivTwoPicture2.setContentDescription(post.sPicture2);
							GlideApp.with(getActivity())
							.load(post.sPicture1)
							.signature(new ObjectKey(post.sPicture1))
							.thumbnail(0.3f)
							.placeholder(R.mipmap.placeholder)
							.into(holder.ivTwoPicture1);
							GlideApp.with(getActivity())
							.load(post.sPicture2)
							.signature(new ObjectKey(post.sPicture2))
							.thumbnail(0.3f)
							.placeholder(R.mipmap.placeholder)
							.into(holder.ivTwoPicture2);
						}
						else if(!post.sPicture1.equalsIgnoreCase("")) {
							holder.llOnePicture.setVisibility(View.VISIBLE);
							holder.ivOnePicture.setContentDescription(post.sPicture1);
							GlideApp.with(getActivity())
							.load(post.sPicture1)
							.signature(new ObjectKey(post.sPicture1))
							.thumbnail(0.4f)
							.placeholder(R.mipmap.placeholder)
							.into(holder.ivOnePicture);
						}
						
						// Listeners are set on all six image views, including those inside hidden
						// rows.
						holder.ivOnePicture.setOnClickListener(pictureClickListener);
						holder.ivTwoPicture1.setOnClickListener(pictureClickListener);
						holder.ivTwoPicture2.setOnClickListener(pictureClickListener);
						holder.ivThreePicture1.setOnClickListener(pictureClickListener);
						holder.ivThreePicture2.setOnClickListener(pictureClickListener);
						holder.ivThreePicture3.setOnClickListener(pictureClickListener);
					}
					
					// The post rides on the view's tag so one shared listener serves every row.
					holder.ivComment.setTag(post);
					holder.tvComment.setTag(post);
					holder.ivComment.setOnClickListener(commentClickListener);
					holder.tvComment.setOnClickListener(commentClickListener);
					
					holder.ivShare.setTag(post);
					holder.tvShare.setTag(post);
					holder.ivShare.setOnClickListener(shareClickListener);
					holder.tvShare.setOnClickListener(shareClickListener);
					
					// The YouTube frame shows for a YouTube link; its thumbnail and icons open the video.
					holder.flYoutubeVideo.setVisibility(post.sVideoUrl.contains("youtube") ? View.VISIBLE : View.GONE);
					// Tags let both YouTube listeners read the post's video URL when tapped.
					holder.ytThumbnail.setTag(post);
					holder.ivPlayVideo.setTag(post);
					holder.ivFullScreen.setTag(post);
					holder.ytThumbnail.setOnClickListener(youtubeFullScreenListener);
					holder.ivPlayVideo.setOnClickListener(youtubePlayListener);
					holder.ivFullScreen.setOnClickListener(youtubeFullScreenListener);
					
				}
			}
		
		}
		
		@Override
	    public int getItemCount() {
	        return items.size();
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Returning the Id as view type is what makes 0 select the empty layout in
	     * onCreateViewHolder.
	     */
	    @Override
	    public int getItemViewType(int position) {
	    	BlogPost post = (BlogPost) items.get(position);
	        return post.iPost;
	    }
	    
	    public void add(int position, BlogPost item) {
	        items.add(position, item);
	        notifyItemInserted(position);
	    }

	    /**
	     * Inserts at the top; callers sort afterwards when order matters.
	     */
	    public void add(BlogPost item) {
	        items.add(0, item);
	        notifyItemInserted(0);
	    }

	    /**
	     * An item not in the list gives index -1, and the remove call then throws.
	     */
	    public void remove(BlogPost item) {
	        int position = items.indexOf(item);
	        items.remove(position);
	        notifyItemRemoved(position);
	    }

	    public void remove(int position) {
	        items.remove(position);
	        notifyItemRemoved(position);
	    }
	    
	    /**
	     * Compares by iPost with a linear scan, so adding n posts through LoadPostsTask costs on
	     * the order of n squared checks.
	     */
	    public boolean exists(BlogPost item) {
	    	boolean bExists = false;
	    	for(int a = 0; a < items.size(); a++) {
	    		if(((BlogPost) items.get(a)).iPost == item.iPost) {
	    			bExists = true;
	    			break;
	    		}
	    	}

	    	return bExists;
	    }
	
		/**
		 * One holder class serves both layouts; for the empty row onBindViewHolder touches none of
		 * these views.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public TextView  	tvTitle, tvDateTime, tvCategory, tvSummary, 
								tvComment, tvShare;
			public ImageView 	ivPlayVideo, ivFullScreen,
								ivOnePicture, ivTwoPicture1, ivTwoPicture2, 
								ivThreePicture1, ivThreePicture2, ivThreePicture3,
								ivComment, ivShare;
			public ProgressBar 	pbLoading;
			public LinearLayout llOnePicture, llTwoPicture, llThreePicture;
			public FrameLayout  flMp4Video, flYoutubeVideo;
			public VideoView	vvMp4Player;
			public YouTubeThumbnailView ytThumbnail;
			
			public ViewHolder(View itemView) {
				super(itemView);
				
				tvTitle 			= (TextView)  	  itemView.findViewById(R.id.tvTitle);
				tvDateTime 			= (TextView)  	  itemView.findViewById(R.id.tvDateTime);
				tvCategory 			= (TextView)  	  itemView.findViewById(R.id.tvCategory);
				tvSummary 			= (TextView)  	  itemView.findViewById(R.id.tvSummary);
				
				flMp4Video  		= (FrameLayout)   itemView.findViewById(R.id.flMp4Video);
				vvMp4Player 		= (VideoView)     itemView.findViewById(R.id.vvMp4Player);
				pbLoading   		= (ProgressBar)   itemView.findViewById(R.id.pbLoading);
				
				flYoutubeVideo 		= (FrameLayout)   itemView.findViewById(R.id.flYoutubeVideo);
				ytThumbnail  		= (YouTubeThumbnailView) itemView.findViewById(R.id.ytThumbnail);
				ivPlayVideo  		= (ImageView)   itemView.findViewById(R.id.ivPlayVideo);
				ivFullScreen 		= (ImageView)   itemView.findViewById(R.id.ivFullScreen);
				
				llOnePicture 		= (LinearLayout) itemView.findViewById(R.id.llOnePicture);
				llTwoPicture 		= (LinearLayout) itemView.findViewById(R.id.llTwoPicture);
				llThreePicture 		= (LinearLayout) itemView.findViewById(R.id.llThreePicture);
				
				ivOnePicture 		= (ImageView)   itemView.findViewById(R.id.ivOnePicture);
				ivTwoPicture1 		= (ImageView)   itemView.findViewById(R.id.ivTwoPicture1);
				ivTwoPicture2 		= (ImageView)   itemView.findViewById(R.id.ivTwoPicture2);
				ivThreePicture1 	= (ImageView)   itemView.findViewById(R.id.ivThreePicture1);
				ivThreePicture2 	= (ImageView)   itemView.findViewById(R.id.ivThreePicture2);
				ivThreePicture3 	= (ImageView)   itemView.findViewById(R.id.ivThreePicture3);
				
				ivComment 	   		= (ImageView) itemView.findViewById(R.id.ivComment);
				ivShare 	   		= (ImageView) itemView.findViewById(R.id.ivShare);
				tvComment 			= (TextView)  itemView.findViewById(R.id.tvComment);
				tvShare				= (TextView)  itemView.findViewById(R.id.tvShare);
			}
			
		}
		
	}
	
	public View.OnClickListener pictureClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
			// The full picture URL comes from the content description set during binding.
			Intent pictureViewer = new Intent(getActivity(), PictureViewer.class);
			pictureViewer.putExtra("Picture", ((ImageView) v).getContentDescription().toString());
			startActivity(pictureViewer);
        }
        
    };
    
    public View.OnClickListener postClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// The post object set as the summary's tag is passed whole as the "Post" extra to the
        	// detail screen.
        	BlogPost post = (BlogPost) ((TextView) v).getTag();
			Intent blogpost = new Intent(getActivity(), HomeBlogPost.class);
			blogpost.putExtra("Post", post);
			startActivity(blogpost);
        }
        
    };
    
	public View.OnClickListener commentClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tapped view can be the comment icon or the comment label; both carry the post as
			// their tag.
			BlogPost post = null;
			if(v instanceof ImageView) {
				post = (BlogPost) ((ImageView)v).getTag();
			}
			else if(v instanceof TextView) {
				post = (BlogPost) ((TextView)v).getTag();
			}
			
			// Shared with the comment tasks; opening another popup replaces it, so tasks started
			// afterwards act on the new post.
			objSelectedPost = post;
			
			final LayoutInflater 	 layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View 				 vPopup  		= layoutInflater.inflate(R.layout.home_blog_comments, null, false);
			TextView				 tvTitle		= (TextView) vPopup.findViewById(R.id.tvTitle);
			TextView				 tvDateTime		= (TextView) vPopup.findViewById(R.id.tvDateTime);
			final TextView			 tvHeading		= (TextView) vPopup.findViewById(R.id.tvHeading);
			final EditText			 etComments		= (EditText) vPopup.findViewById(R.id.etComments);
			final ImageView			 ivSend			= (ImageView) vPopup.findViewById(R.id.ivSend);
			final ProgressBar		 pbSend			= (ProgressBar) vPopup.findViewById(R.id.pbSend);
			
			tvTitle.setText(post.sTitle);
			tvDateTime.setText(post.sDateTime);
			// Example: iComments 1 gives "1 Comment"; 0 or 2 gives "0 Comments" or "2 Comments".
			tvHeading.setText(post.iComments + " Comment" + (post.iComments == 1 ? "" : "s"));
			
			// A fresh list, adapter and recycler are bound per popup and replace the fragment
			// fields that the comment tasks use.
			alComments 			  = new ArrayList<Comment>();
			objCommentsAdapter  = new CommentsAdapter(alComments);
			rvComments  		  = (RecyclerView) vPopup.findViewById(R.id.rvComments);
			rvComments.setHasFixedSize(false);
			rvComments.setAdapter(objCommentsAdapter);
			
			LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
			llm.scrollToPosition(0);
			
			rvComments.setLayoutManager(llm);
			
			// Must run after objSelectedPost and objCommentsAdapter are set above, since its
			// onPostExecute reads both.
			new LoadCommentsTask().execute();
			
			// The focusable flag lets the popup's EditText receive keyboard input.
			final PopupWindow pwPopup = new PopupWindow(vPopup, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
			pwPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			pwPopup.setFocusable(true);
			pwPopup.setTouchable(true);
			pwPopup.setOutsideTouchable(true);
			pwPopup.setAnimationStyle(R.style.ZoomAnimation);
			pwPopup.showAtLocation(v, Gravity.CENTER, 0, 0);
			// Making the content view focusable lets it receive the back key; the EditText gets
			// the same back handler because it holds focus while typing.
			pwPopup.getContentView().setFocusableInTouchMode(true);
			pwPopup.getContentView().setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						pwPopup.dismiss();
						return true;
					}
					else {
						return false;
					}
				}
			});
			
			etComments.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						pwPopup.dismiss();
						return true;
					}
					else {
						return false;
					}
				}
			});
			
			etComments.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// The send icon switches to its selected image once the trimmed text is
					// non-empty.
					if(s.toString().trim().length() > 0) {
						ivSend.setImageResource(R.mipmap.send_selected);
					}
					else {
						ivSend.setImageResource(R.mipmap.send);
					}
				}
			
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s) {}
				
			});
			
			ivSend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty field only moves focus back to the input instead of sending.
					if(etComments.getText().toString().equalsIgnoreCase("")) {
						etComments.requestFocus();
					}
					else {
						// The text is passed as params[0], which doInBackground sends as the
						// Comments field.
						new PostCommentTask(etComments, ivSend, pbSend, tvHeading).execute(new String[] { etComments.getText().toString() });
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			
			});
			
		}

	};
	
	/**
	 * Lists the selected post's cached comments; doInBackground does no work, so the list is built
	 * in onPostExecute on the main thread.
	 */
	public class LoadCommentsTask extends AsyncTask {
		
		public LoadCommentsTask() {}

		@Override
		public Object doInBackground(Object[] params) {
			
			return "";
			
		}
		
		@Override
		public void onPostExecute(Object response) {
			try {
				for(int a = 0; a < objSelectedPost.jaComments.length(); a++) {
					int iId 	 	  = objSelectedPost.jaComments.getJSONObject(a).getInt("Id");
					String sName 	  = objSelectedPost.jaComments.getJSONObject(a).getString("Name");
					String sDateTime  = objSelectedPost.jaComments.getJSONObject(a).getString("DateTime");
					String sComments  = objSelectedPost.jaComments.getJSONObject(a).getString("Comments");
					String sPicture   = objSelectedPost.jaComments.getJSONObject(a).getString("Picture");
					
					Comment objComment = new Comment(iId, sName, sDateTime, sComments, sPicture);
					// Each comment is inserted at the top, and the sort below fixes the final
					// order.
					objCommentsAdapter.add(objComment);
				}
			}
			catch(Exception ex) {
				Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			
			// Adds a placeholder when nothing was listed or fewer comments are shown than the
			// post's count. Example: iComments 12 with 5 cached adds a loader row; with 0 comments
			// the lone placeholder shows as the empty layout.
			if(objCommentsAdapter.getItemCount() == 0 || objCommentsAdapter.getItemCount() < objSelectedPost.iComments) {
				objCommentsAdapter.add(new Comment());
			}
			
			// Sorting by descending iComment puts the placeholder, whose iComment is 0, after
			// every comment with a positive Id.
			Collections.sort(alComments);
			rvComments.scrollToPosition(0);
		}
		
	}
	
	/**
	 * Fetches older comments for the selected post, adds them to the popup and writes them into
	 * posts.json and the matching BlogPost.
	 */
	public class LoadMoreCommentsTask extends AsyncTask {
		
		public CommentsAdapter.ViewHolder holder;
		
		public LoadMoreCommentsTask(CommentsAdapter.ViewHolder holder) {
			this.holder = holder;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Shows progress on the loader row and removes its listeners so it cannot start a
			// second fetch while this one runs.
			holder.pbLoading.setVisibility(View.VISIBLE);
			holder.ivLoadMore.setVisibility(View.GONE);
			holder.tvLoadMore.setText("Loading more comments");
			holder.tvLoadMore.setOnClickListener(null);
			holder.ivLoadMore.setOnClickListener(null);
			bLoadingComments = true;
		}

		@Override
		public Object doInBackground(Object[] params) {
			ContentValues post = new ContentValues();
			post.put("AccountId", App.sAccountId);
			post.put("Post", objSelectedPost.iPost);
			// After sorting, the last row is the loader, so size minus 2 is the oldest comment
			// shown. Example: rows 40, 31, 25 and the loader give index 2 and LastComment 25.
			post.put("LastComment", alComments.get(alComments.size() - 2).iComment);
			String response = API.POST("post-comments.php", post);
			
			JSONObject joResponse = null;
			
			try {
				joResponse = new JSONObject(response);
				if(joResponse.getString("Status").equalsIgnoreCase("OK")) {
					// The cache update runs in the background: the new comments are appended to
					// the cached post's array and the rewritten file keeps them for later popups.
					String sCache = Common.readFile(cActivity, "posts.json");
					if(!(sCache == null || sCache.equalsIgnoreCase(""))) {
						JSONArray jaCache = new JSONArray(sCache);
						for(int a = 0; a < jaCache.length(); a++) {
							int iId = jaCache.getJSONObject(a).getInt("Id");
							JSONArray jaComments = jaCache.getJSONObject(a).getJSONArray("Comments");
							
							// Only the cached entry with the selected post's Id is changed, and
							// its BlogPost in alBlogPosts gets the same array through setComments.
							if(iId == objSelectedPost.iPost) {
								for(int b = 0; b < alBlogPosts.size(); b++) {
									if(alBlogPosts.get(b).iPost == iId) {
										
										JSONArray jaNewComments = joResponse.getJSONArray("Comments");
										for(int c = 0; c < jaNewComments.length(); c++) {
											JSONObject joComment = new JSONObject();
											
											joComment.put("Id", 	   jaNewComments.getJSONObject(c).getInt("Id"));
											joComment.put("Name", 	   jaNewComments.getJSONObject(c).getString("Name"));
											joComment.put("DateTime",  jaNewComments.getJSONObject(c).getString("DateTime"));
											joComment.put("Comments",  jaNewComments.getJSONObject(c).getString("Comments"));
											joComment.put("Picture",   jaNewComments.getJSONObject(c).getString("Picture"));
											
											jaComments.put(joComment);
										}
										jaCache.getJSONObject(a).put("Comments", jaComments);
										
										alBlogPosts.get(b).setComments(jaComments);
										
										break;
									}
								}
								
								// Stops scanning the cache once the matching post is handled.
								break;
							}
						}
						
						// The file is rewritten whenever the cache was readable, whether or not a
						// matching post was found.
						Common.writeFile(cActivity, "posts.json", jaCache.toString());
					}
				}
			}
			catch(Exception ex) {}
			
			return response;
		}
		
		@Override
		public void onPostExecute(Object response) {
			JSONObject joResponse = null;
			
			try {
				// The loader row is removed before parsing so it does not stay among the new
				// comments; a new one is added below if more remain.
				objCommentsAdapter.removeLoader();
				joResponse = new JSONObject((String) response);
				if(joResponse.getString("Status").equalsIgnoreCase("OK")) {
					JSONArray jaComments  = joResponse.getJSONArray("Comments");
			  		
			  		for(int a = 0; a < jaComments.length(); a++) {
			  			int 	 iComment  = jaComments.getJSONObject(a).getInt("Id");
			  			String 	 sName 	   = jaComments.getJSONObject(a).getString("Name");
			  			String 	 sDateTime = jaComments.getJSONObject(a).getString("DateTime");
			  			String 	 sComment  = jaComments.getJSONObject(a).getString("Comments");
			  			String 	 sPicture  = jaComments.getJSONObject(a).getString("Picture");
			  			
			  			Comment objComment = new Comment(iComment, sName, sDateTime, sComment, sPicture);
			  			objCommentsAdapter.add(objComment);
			  		}
				}
				else {
					// A status other than OK shows the server's message, and the list keeps the
					// comments it had.
					Toast.makeText(cActivity, joResponse.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch(JSONException ex) {
				Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			
			// Example: iComments 12 with 9 rows now listed adds a fresh loader row for the next
			// page.
			if(objCommentsAdapter.getItemCount() < objSelectedPost.iComments) {
				objCommentsAdapter.add(new Comment());
			}
			
			Collections.sort(alComments);
			objCommentsAdapter.notifyDataSetChanged();
			// Older comments sort toward the end, so the list scrolls to the bottom where they
			// appear.
			rvComments.scrollToPosition(alComments.size() - 1);
			
			bLoadingComments = false;
		}
		
	}
	
	/**
	 * Sends a new comment for the selected post, then adds it to the cache, the matching BlogPost
	 * and the open popup.
	 */
	public class PostCommentTask extends AsyncTask {
		
		public EditText    etComment;
		public ImageView   ivSend;
		public ProgressBar pbSend;
		public TextView	   tvHeading;
		
		public PostCommentTask(EditText etComment, ImageView ivSend, ProgressBar pbSend, TextView tvHeading) {
			this.etComment = etComment;
			this.ivSend    = ivSend;
			this.pbSend    = pbSend;
			this.tvHeading = tvHeading;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Input and the send icon are disabled while sending so the same text cannot be
			// submitted twice.
			etComment.setEnabled(false);
			ivSend.setVisibility(View.GONE);
			pbSend.setVisibility(View.VISIBLE);
		}

		@Override
		public Object doInBackground(Object[] params) {
			ContentValues post = new ContentValues();
			post.put("AccountId", App.sAccountId);
			post.put("Post", objSelectedPost.iPost);
			post.put("Comments", (String) params[0]);
			String response = API.POST("save-comments.php", post);
			
			JSONObject joResponse = null;
			
			try {
				joResponse = new JSONObject(response);
				if(joResponse.getString("Status").equalsIgnoreCase("OK")) {
					String sCache = Common.readFile(cActivity, "posts.json");
					if(!(sCache == null || sCache.equalsIgnoreCase(""))) {
						JSONArray jaCache = new JSONArray(sCache);
						for(int a = 0; a < jaCache.length(); a++) {
							int iId = jaCache.getJSONObject(a).getInt("Id");
							JSONArray jaComments = jaCache.getJSONObject(a).getJSONArray("Comments");
							
							if(iId == objSelectedPost.iPost) {
								for(int b = 0; b < alBlogPosts.size(); b++) {
									if(alBlogPosts.get(b).iPost == iId) {
										
										JSONObject joComment = new JSONObject();
										
										// The saved comment's fields come from the top level of
										// the server reply.
										joComment.put("Id", 	   joResponse.getInt("Id"));
										joComment.put("Name", 	   joResponse.getString("Name"));
										joComment.put("DateTime",  joResponse.getString("DateTime"));
										joComment.put("Comments",  joResponse.getString("Comments"));
										joComment.put("Picture",   joResponse.getString("Picture"));
										
										jaComments.put(joComment);
										
										jaCache.getJSONObject(a).put("Comments", jaComments);
										
										// The post's count becomes the locally known count plus
										// one, together with the updated comment array.
										alBlogPosts.get(b).updateComments(objSelectedPost.iComments + 1, jaComments);
										
										break;
									}
								}
								
								break;
							}
						}
						
						Common.writeFile(cActivity, "posts.json", jaCache.toString());
					}
				}
			}
			catch(Exception ex) {}
			
			return response;
		}
		
		@Override
		public void onPostExecute(Object response) {
			JSONObject joResponse = null;
			
			try {
				joResponse = new JSONObject((String) response);
				if(joResponse.getString("Status").equalsIgnoreCase("OK")) {
					// Removes the empty-state row, the single comment with an empty name, before
					// the first real comment is added.
					if(objCommentsAdapter.getItemCount() == 1 && alComments.get(0).sName.equalsIgnoreCase("")) {
						objCommentsAdapter.remove(0);
					}
					Comment objComment = new Comment(joResponse.getInt("Id"), joResponse.getString("Name"), joResponse.getString("DateTime"), joResponse.getString("Comments"), joResponse.getString("Picture"));
					objCommentsAdapter.add(objComment);
					Collections.sort(alComments);
					objCommentsAdapter.notifyDataSetChanged();
					// With descending Id order the newest comment is at index 0, so the list
					// scrolls there.
					rvComments.scrollToPosition(0);
					
					// The heading uses the server's Count rather than a local tally. Example:
					// Count 1 shows "1 Comment".
					tvHeading.setText(joResponse.getInt("Count") + " Comment" + (joResponse.getInt("Count") == 1 ? "" : "s"));
					Toast.makeText(cActivity, "Your Comments have been posted successfully", Toast.LENGTH_LONG).show();
					etComment.setText("");
				}
				else {
					etComment.requestFocus();
					Toast.makeText(cActivity, joResponse.getString("Message"), Toast.LENGTH_LONG).show();
				}
			}
			catch(JSONException ex) {
				Toast.makeText(cActivity, "An ERROR occurred, please re-try", Toast.LENGTH_LONG).show();
			}
			
			// Input and the send icon are restored after success, a server error or a JSON
			// failure.
			etComment.setEnabled(true);
			ivSend.setVisibility(View.VISIBLE);
			pbSend.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Shows comments plus two placeholder forms, an empty-state row and a "load previous" loader,
	 * chosen by getItemViewType.
	 */
	public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
		
		public List 		items;
		
		public CommentsAdapter(List<Comment> items) {
			this.items = items;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View v = inflater.inflate(R.layout.home_blog_comments_item, parent, false);
			
			// Type -1 is the loader, 0 the empty state and 1 a normal comment; the item layout
			// inflated first is replaced for the two placeholder types.
			if(viewType == -1) {
				v = inflater.inflate(R.layout.home_blog_comments_loader, parent, false);
			}
			else if(viewType == 0) {
				v = inflater.inflate(R.layout.home_blog_comments_empty, parent, false);
			}
			ViewHolder viewHolder = new ViewHolder(v);
		    return viewHolder;
			
		}
		
		@Override
	    public void onBindViewHolder(ViewHolder holder, final int position) {
			
			Comment comment = (Comment) items.get(position);
			
			// A list holding only the empty-name placeholder is the empty state, which has nothing
			// to bind.
			if(items.size() != 1 || !comment.sName.equalsIgnoreCase("")) {
				if(comment.sName.equalsIgnoreCase("")) {
					// While a fetch runs, a rebound loader row shows progress and loses its click
					// listeners, so no second fetch can start from it.
					if(bLoadingComments) {
						holder.tvLoadMore.setText("Loading comments");
						holder.ivLoadMore.setVisibility(View.GONE);
						holder.pbLoading.setVisibility(View.VISIBLE);
						holder.tvLoadMore.setOnClickListener(null);
						holder.ivLoadMore.setOnClickListener(null);
					}
					else {
						holder.tvLoadMore.setText("Load previous comments");
						holder.ivLoadMore.setVisibility(View.VISIBLE);
						holder.pbLoading.setVisibility(View.GONE);
						
						// The holder is tagged so loadMoreListener can pass it to
						// LoadMoreCommentsTask, which updates this row while it runs.
						holder.tvLoadMore.setTag(holder);
						holder.ivLoadMore.setTag(holder);
						holder.tvLoadMore.setOnClickListener(loadMoreListener);
						holder.ivLoadMore.setOnClickListener(loadMoreListener);
					}
				}
				else {
					holder.tvName.setText(comment.sName);
					holder.tvDateTime.setText(comment.sDateTime);
					// Comment text is rendered as HTML; the picture view is not bound here.
					holder.tvComments.setText(Html.fromHtml(comment.sComments));
				}
			}
		
		}
		
		@Override
	    public int getItemCount() {
	        return items.size();
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	    	// Example: a single empty-name comment alone gives 0; the same placeholder alongside
	    	// real comments gives -1.
	    	if(items.size() == 1 && ((Comment) items.get(position)).sName.equalsIgnoreCase("")) {
	        	return 0;
	        }
	    	else if(((Comment) items.get(position)).sName.equalsIgnoreCase("")) {
	        	return -1;
	        }
	        return 1;
	    }
	    
	    public void add(int position, Comment item) {
	        items.add(position, item);
	        notifyItemInserted(position);
	    }

	    public void add(Comment item) {
	        items.add(0, item);
	        notifyItemInserted(0);
	    }

	    public void remove(Comment item) {
	        int position = items.indexOf(item);
	        items.remove(position);
	        notifyItemRemoved(position);
	    }

	    public void remove(int position) {
	        items.remove(position);
	        notifyItemRemoved(position);
	    }
	    
	    /**
	     * Removes the first row with iComment 0, which the placeholder constructor sets; if none
	     * exists the list is unchanged.
	     */
	    public void removeLoader() {
	    	for(int a = 0; a < items.size(); a++) {
	    		if(((Comment)items.get(a)).iComment == 0) {
	    			items.remove(a);
	    			notifyItemRemoved(a);
	    			break;
	    		}
	    	}
	    }
	
		public class ViewHolder extends RecyclerView.ViewHolder {
			
			public TextView  	tvName, tvDateTime, tvComments, tvLoadMore;
			public ImageView 	ivPicture, ivLoadMore;
			public ProgressBar  pbLoading;
			
			public ViewHolder(View itemView) {
				super(itemView);
				
				tvName 			= (TextView)  	  itemView.findViewById(R.id.tvName);
				tvDateTime 		= (TextView)  	  itemView.findViewById(R.id.tvDateTime);
				tvComments 		= (TextView)  	  itemView.findViewById(R.id.tvComments);
				ivPicture 		= (ImageView)     itemView.findViewById(R.id.ivPicture);
				pbLoading  		= (ProgressBar)   itemView.findViewById(R.id.pbLoading);
				ivLoadMore 		= (ImageView)     itemView.findViewById(R.id.ivLoadMore);
				tvLoadMore		= (TextView)  	  itemView.findViewById(R.id.tvLoadMore);
			}
			
		}
		
	}
	
    /**
     * A comment row, or a placeholder when built with the no-argument constructor: iComment 0 and
     * empty strings.
     */
    public class Comment implements Comparable<Comment> {
    	
    	protected int	  	  iComment;
		protected String 	  sName;
		protected String 	  sDateTime;
		protected String 	  sComments;
		protected String 	  sPicture;
		
		public Comment() {
			iComment   = 0;
			sName 	   = "";
    		sDateTime  = "";
    		sComments  = "";
    		sPicture   = "";
		}
		
		public Comment(int iComment, String sName, String sDateTime, String sComments, String sPicture) {
			this.iComment  = iComment;
			this.sName 	   = sName;
    		this.sDateTime = sDateTime;
    		this.sComments = sComments;
    		this.sPicture  = sPicture;
		}
    	
		public String getComments() {
			return sComments;
		}
		
		@Override
		public int compareTo(Comment objOther){
			// Orders by descending iComment. Example: 40 compared with 25 gives -1, so 40 is
			// listed first.
			return this.iComment > objOther.iComment ? -1 : (this.iComment == objOther.iComment ? 0 : 1);
		}
		
    }
    
    public View.OnClickListener shareClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	// The share icon and the share label both carry the post as their tag.
        	BlogPost post = null;
        	if(v instanceof ImageView) {
				post = (BlogPost) ((ImageView)v).getTag();
			}
			else if(v instanceof TextView) {
				post = (BlogPost) ((TextView)v).getTag();
			}
        	
        	// Shares the post URL as plain text with the app name as title, through the system
        	// chooser.
        	Intent sharePost = new Intent(android.content.Intent.ACTION_SEND);
        	sharePost.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
        	sharePost.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
        	sharePost.putExtra(Intent.EXTRA_TEXT, post.sPostUrl);
        	sharePost.setType("text/plain");
        	startActivity(Intent.createChooser(sharePost, "Share portal.example Post"));
        }
        
    };
    
    /**
     * Opens the post's YouTube video through the standalone player, starting 1000 ms in, with
     * autoplay and lightbox mode on.
     */
    public View.OnClickListener youtubeFullScreenListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
			BlogPost post = null;
        	if(v instanceof ImageView) {
				post = (BlogPost) ((ImageView)v).getTag();
			}
			else if(v instanceof YouTubeThumbnailView) {
				post = (BlogPost) ((YouTubeThumbnailView)v).getTag();
			}
        	
			String sVideoId = "";
			// The id is the text after "v=" up to the next "&". Example: "watch?v=abc123&t=5"
			// gives "abc123"; a URL without "v=" leaves the id empty.
			if(post.sVideoUrl.indexOf("v=") >= 0) {
				sVideoId = post.sVideoUrl.substring(post.sVideoUrl.indexOf("v=")+2);
			}
			if(sVideoId.indexOf("&") >= 0) {
				sVideoId = sVideoId.substring(0, sVideoId.indexOf("&"));
			}
			
			Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), getString(R.string.google_api_key), sVideoId, 1000, true, true);
            startActivity(intent);
        }
        
    };
	
    /**
     * Same id parsing as the full-screen listener, but with lightbox mode off; it casts to
     * ImageView because it is set only on the play icon.
     */
    public View.OnClickListener youtubePlayListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	BlogPost post = (BlogPost) ((ImageView)v).getTag();
			
			String sVideoId = "";
			if(post.sVideoUrl.indexOf("v=") >= 0) {
				sVideoId = post.sVideoUrl.substring(post.sVideoUrl.indexOf("v=")+2);
			}
			if(sVideoId.indexOf("&") >= 0) {
				sVideoId = sVideoId.substring(0, sVideoId.indexOf("&"));
			}
			
			Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), getString(R.string.google_api_key), sVideoId, 1000, true, false);
            startActivity(intent);
        }
        
    };
    
    public View.OnClickListener loadMoreListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
					// The loader's text and icon both carry the holder as their tag, set during
					// CommentsAdapter binding.
					CommentsAdapter.ViewHolder holder = null;
					if(v instanceof ImageView) {
						holder = (CommentsAdapter.ViewHolder) ((ImageView)v).getTag();
					}
					else if(v instanceof TextView) {
						holder = (CommentsAdapter.ViewHolder) ((TextView)v).getTag();
					}
					new LoadMoreCommentsTask(holder).execute();
        }
        
    };
    
}
