/*
 * Shows a scrolling list of posts that are cached in the file "facebook.json" and refreshed from
 * the server through API.POST. When the view is created (if App.sFacebook is "Y") or the page
 * first becomes visible, the cache's age is checked. A cached file is read by ReadCacheTask, which
 * merges its posts into the adapter and, if the file is older than App.CACHE_TIME, chains a
 * FetchPostsTask. With no cache, FetchPostsTask writes the server's Posts array to the file and
 * then runs ReadCacheTask(false) to show it. Both tasks share the snackbar, the bSwipeRefresh flag
 * and the post list that the adapter renders.
 */
package com.zalmelix.kgs_connect;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.signature.ObjectKey;
import com.google.android.material.snackbar.Snackbar;
import com.zalmelix.kgs_connect.classes.FacebookPost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFacebook extends Fragment
{
	protected View objView;
	protected Snackbar objSnackbar;
	protected Context cActivity;
	protected RecyclerView rv;
	protected SwipeRefreshLayout srLayout;
	protected FacebookAdapter objAdapter;
	protected ArrayList<FacebookPost> alFacebookPosts;
	protected LinearLayoutManager llLayoutManager;
	/**
	 * Tells setUserVisibleHint whether posts were already loaded for this showing; onPause clears
	 * it so the next time the page becomes visible it loads again.
	 */
	public boolean bLoaded = false;
	/**
	 * True only while a pull-to-refresh runs; the tasks then skip the snackbar and progress box,
	 * and whichever task finishes the chain stops the spinner and clears this flag.
	 */
	protected boolean bSwipeRefresh = false;

	public HomeFacebook()
	{
		// When App.sFacebook is "Y", onCreateView loads the posts itself, so marking them loaded
		// here keeps setUserVisibleHint from starting a second load.
		if (App.sFacebook.equalsIgnoreCase("Y"))
		{
			this.bLoaded = true;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);

		// Loads only on the first visible hint after creation or after onPause, not on every one.
		if (isVisibleToUser && this.bLoaded == false)
		{
			this.bLoaded = true;

			long iModTime = Common.getModifiedTime(this.cActivity, "facebook.json");

			if (iModTime > 0)
			{
				// iModTime is compared with currentTimeMillis, so both are milliseconds: with
				// iModTime 1,000,000 and a CACHE_TIME of 60,000, any time after 1,060,000 reads
				// the cache and then refreshes it from the server.
				boolean bRefresh = (System.currentTimeMillis() > (iModTime + App.CACHE_TIME));
				new ReadCacheTask(bRefresh).execute();
			}
			else
			{
				// A modified time of zero or less is treated as no cache, so posts are fetched at
				// once with the progress box instead of the snackbar.
				new FetchPostsTask(false).execute();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater objInflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		this.objView = objInflater.inflate(R.layout.home_facebook, viewGroup, false);

		// One indefinite snackbar is built per view, and every task resets and reuses it.
		this.objSnackbar = Snackbar.make(viewGroup, "Refreshing ...", Snackbar.LENGTH_INDEFINITE);
		this.cActivity  = getContext();

		// With no account id or username, the App activity is started and this activity finished;
		// the rest of the method still runs and returns the view.
		if (App.sAccountId.equalsIgnoreCase("") || App.sUsername.equalsIgnoreCase(""))
		{
			Intent intent = new Intent(getActivity().getApplicationContext(), App.class);
			startActivity(intent);
			getActivity().finish();
		}

		// initialize the SwipeRefreshLayout
		this.srLayout = (SwipeRefreshLayout) this.objView.findViewById(R.id.srlFacebook);
		this.srLayout.setColorSchemeColors(Color.parseColor("#bb0000"), Color.parseColor("#ff9900"), Color.parseColor("#00bb00"), Color.parseColor("#0000bb"));
		this.srLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The flag is set before the task is built so its onPreExecute does not show the
				// snackbar over the swipe spinner.
				bSwipeRefresh = true;
				new FetchPostsTask(true).execute();
			}
		});

		this.rv = (RecyclerView) this.objView.findViewById(R.id.rvFacebook);

		// This same list instance is handed to the adapter, so Collections.sort in processPosts
		// reorders the rows the adapter shows.
		this.alFacebookPosts = new ArrayList<FacebookPost>();

		this.objAdapter  = new FacebookAdapter(this.cActivity, this.alFacebookPosts);

		this.rv.setHasFixedSize(false);
		this.rv.setAdapter(this.objAdapter);

		this.llLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
		this.llLayoutManager.scrollToPosition(0);
		this.rv.setLayoutManager(this.llLayoutManager);

		// populate cache
		if (App.sFacebook.equalsIgnoreCase("Y"))
		{
			long iModTime = Common.getModifiedTime(this.cActivity, "facebook.json");

			if (iModTime > 0)
			{
				boolean bRefresh = (System.currentTimeMillis() > (iModTime + App.CACHE_TIME));
				new ReadCacheTask(bRefresh).execute();
			}
			else
			{
				new FetchPostsTask(false).execute();
			}
		}

		return this.objView;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (this.objSnackbar != null)
		{
			this.objSnackbar.dismiss();
		}

		// Clearing the flag makes the next visible hint reload and merge the posts.
		this.bLoaded = false;
	}

	/**
	 * Reads the cache file on a background thread, then on the main thread parses it and merges
	 * each post into the adapter; it can optionally start a server refresh once done.
	 */
	private class ReadCacheTask extends AsyncTask<Void, Void, String>
	{
		/**
		 * When true, the snackbar is left showing and a FetchPostsTask(true) is started after the
		 * cache is shown.
		 */
		boolean bRefreshAfter = false;

		public ReadCacheTask(boolean bRefresh)
		{
			this.bRefreshAfter = bRefresh;

			// An earlier error may have turned the shared snackbar red, with its own text and a short
			// duration, so each new task resets it to the normal text, duration and colours.
			objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			TextView objText = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
			objText.setTextColor(Color.parseColor("#ffffff"));
		}

		protected String readFile(Void... params)
		{
			return Common.readFile(cActivity, "facebook.json");
		}

		/**
		 * Runs on the main thread from onPostExecute, so it may touch the adapter and views
		 * directly.
		 */
		protected void processPosts(String sJson)
		{
			try
			{
				// A null or empty cache skips parsing but still dismisses the snackbar (unless a
				// refresh follows) and adds the placeholder row.
				if (sJson != null && !sJson.equalsIgnoreCase(""))
				{
					JSONArray jaPosts = new JSONArray(sJson);

					for (int i = 0; i < jaPosts.length(); i++)
					{
						// Each entry must have Index, Title, DateTime, Details, Picture and an
						// Attachments array; a missing key throws, shows the error snackbar and
						// keeps the posts merged before it.
						int iIndex = jaPosts.getJSONObject(i).getInt("Index");
						String sTitle = jaPosts.getJSONObject(i).getString("Title");
						String sDateTime = jaPosts.getJSONObject(i).getString("DateTime");
						String sDetails = jaPosts.getJSONObject(i).getString("Details");
						String sPicture = jaPosts.getJSONObject(i).getString("Picture");
						String sAttachments = jaPosts.getJSONObject(i).getJSONArray("Attachments").toString();

						FacebookPost objPost = new FacebookPost(iIndex, sTitle, sDetails, sDateTime, sPicture, sAttachments);

						// Posts are matched by iIndex: an unknown one is inserted at the top and a
						// known one has its fields overwritten in place.
						if (objAdapter.exists(objPost) == false)
						{
							// need to remove empty item
							if (objAdapter.getItemCount() == 1 && alFacebookPosts.get(0).iIndex == 0)
							{
								objAdapter.remove(0);
							}

							objAdapter.add(objPost);
						}
						else
						{
							objAdapter.update(objPost);
						}
					}

					// Sorts by FacebookPost's own ordering and then reverses it, so the last in
					// that ordering comes first, where scrollToPosition(0) lands.
					Collections.sort(alFacebookPosts);
					Collections.reverse(alFacebookPosts);

					// Only ever sets reverse layout off, for lists shorter than five posts.
					if (alFacebookPosts.size() < 5)
					{
						llLayoutManager.setReverseLayout(false);
					}

					rv.scrollToPosition(0); // scroll to most recent item
				}

				// When a refresh follows, the snackbar stays up because FetchPostsTask goes on
				// using it.
				if (!this.bRefreshAfter) objSnackbar.dismiss();
			}
			catch (Exception e)
			{
				// The duration is not changed here, so it stays as the constructor set it.
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
			}

			// add at least one blank row so that the view is always shown
			if (objAdapter.getItemCount() == 0)
			{
				objAdapter.add(new FacebookPost());
			}

			// stop the swipe refresh indicator
			if (bSwipeRefresh == true)
			{
				srLayout.setRefreshing(false);
				bSwipeRefresh = false;
			}

			// refresh from the server after reading the cache
			if (this.bRefreshAfter)
			{
				new FetchPostsTask(true).execute();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// During a swipe the spinner is the only progress shown.
			if (bSwipeRefresh == false)
			{
				objSnackbar.show();
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return readFile(params);
		}

		@Override
		protected void onPostExecute(String sResult)
		{
			processPosts(sResult);
		}
	}

	/**
	 * Posts the account id to "facebook.php" on a background thread and handles the reply on the
	 * main thread; bUseSnackbar chooses between the snackbar and a blocking progress box.
	 */
	private class FetchPostsTask extends AsyncTask<Void, Void, String>
	{
		private boolean bUseSnackbar;
		/**
		 * The progress box is created when the task is built, so cActivity must already be set.
		 */
		private ProgressBox objProgressBox = ProgressBox.setup(cActivity);

		public FetchPostsTask(boolean bUseSnackbar)
		{
			this.bUseSnackbar = bUseSnackbar;

			objSnackbar.setText("Refreshing ...").setDuration(Snackbar.LENGTH_INDEFINITE);
			objSnackbar.getView().setBackgroundColor(Color.parseColor("#092942"));
			TextView objText = (TextView) objSnackbar.getView().findViewById(R.id.snackbar_text);
			objText.setTextColor(Color.parseColor("#ffffff"));
		}

		protected String fetchPosts(Void... params)
		{
			ContentValues objPost = new ContentValues();
			objPost.put("AccountId", App.sAccountId);

			return API.POST("facebook.php", objPost);
		}

		protected void handleResponse(String sResponse)
		{
			try
			{
				// The reply must be a JSON object with Status and Posts; a null or non-JSON reply
				// throws and goes to the catch below.
				JSONObject objResponse = new JSONObject(sResponse);
				String sStatus = objResponse.getString("Status");

				// The cache is re-read only if the write succeeded; a failed write is shown as an
				// error. It is read with no refresh after, so fetch and read do not trigger each
				// other without end.
				if (sStatus.equalsIgnoreCase("OK") && Common.writeFile(cActivity, "facebook.json", objResponse.getJSONArray("Posts").toString()))
				{
					// read cache
					new ReadCacheTask(false).execute();
				}
				else
				{
					objSnackbar.setText("An ERROR occurred, please re-try");
					objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
					objSnackbar.setDuration(Snackbar.LENGTH_LONG);
					objSnackbar.show();
					srLayout.setRefreshing(false);
					bSwipeRefresh = false;
				}
			}
			catch (Exception e)
			{
				objSnackbar.setText("An ERROR occurred, please re-try");
				objSnackbar.getView().setBackgroundColor(Color.parseColor("#cc0000"));
				objSnackbar.show();
				srLayout.setRefreshing(false);
				bSwipeRefresh = false;
			}

			// The progress box is dismissed after success and both kinds of failure; in snackbar
			// mode the snackbar is left for ReadCacheTask(false), which dismisses it after
			// reading.
			if (bUseSnackbar == false)
			{
				if (this.objProgressBox != null && this.objProgressBox.isShowing())
				{
					this.objProgressBox.dismiss();
				}
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// During a swipe neither indicator is shown because the swipe spinner already is.
			if (bSwipeRefresh == false)
			{
				if (bUseSnackbar)
				{
					objSnackbar.show();
				}
				else
				{
					this.objProgressBox.show();
				}
			}
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return fetchPosts(params);
		}

		@Override
		protected void onPostExecute(String sResult)
		{
			handleResponse(sResult);
		}
	}

	/**
	 * Builds each row from a post: title, HTML details, an optional main picture, up to three
	 * picture attachments and up to three download rows, each wired to open a fuller view.
	 */
	public class FacebookAdapter extends RecyclerView.Adapter<FacebookAdapter.ViewHolder>
	{
		/**
		 * Holds the fragment's alFacebookPosts, so changes here and in the fragment act on one
		 * list.
		 */
		private List item;
		private Context context;

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public TextView tvTitle;
			public TextView tvDateTime;
			public TextView tvDetails;
			public LinearLayout llAttachments;

			public ViewHolder(View itemView)
			{
				super(itemView);

				this.tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
				this.tvDateTime = (TextView) itemView.findViewById(R.id.tvDateTime);
				this.tvDetails = (TextView) itemView.findViewById(R.id.tvDetails);
				this.llAttachments = (LinearLayout) itemView.findViewById(R.id.llAttachments);
			}
		}

		public FacebookAdapter(Context context, List<FacebookPost> item)
		{
			this.item = item;
			this.context = context;
		}

		@Override
		public FacebookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater objInflater = LayoutInflater.from(parent.getContext());
			View objView = objInflater.inflate(R.layout.home_facebook_item, parent, false);

			// Only the placeholder row gets the empty layout, under its own view type.
			if (viewType == -1)
			{
				objView = objInflater.inflate(R.layout.home_facebook_empty, parent, false);
			}

			return new ViewHolder(objView);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			FacebookPost tmpItem = (FacebookPost) this.item.get(position);

			// Placeholder rows (iIndex 0) and holders from the empty layout, which have no
			// tvTitle, are left unbound.
			if (tmpItem == null || tmpItem.iIndex == 0 || holder == null || holder.tvTitle == null)
				return;

			holder.tvTitle.setText(tmpItem.sTitle);
			holder.tvDetails.setText(Html.fromHtml(tmpItem.sDetails));
			holder.tvDateTime.setText(tmpItem.sDateTime);

			// maximise part of post
			holder.tvDetails.setTag(tmpItem);
			holder.tvDetails.setOnClickListener(this.onPostClick);

			try
			{
				LinearLayout llContainer = null;
				LinearLayout llInflate = null;

				LayoutInflater objInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				llContainer = holder.llAttachments;
				// Attachment views are rebuilt on every bind, so old ones are removed first to
				// avoid piling up.
				llContainer.removeAllViews();

				ImageView ivPicture = null;
				TextView tvAdditional = null;

				// default picture
				if (tmpItem.sPicture.equalsIgnoreCase("") == false)
				{
					llInflate = (LinearLayout) objInflater.inflate(R.layout.global_picture_single, null);
					llContainer.addView(llInflate);

					ivPicture = (ImageView) llInflate.findViewById(R.id.ivPicture);

					// The URL is also the cache signature, so a changed picture URL loads fresh;
					// thumbnail(0.2f) shows a fifth-size image first.
					GlideApp.with(HomeFacebook.this.cActivity).load(tmpItem.sPicture).signature(new ObjectKey(tmpItem.sPicture)).thumbnail(0.2f).placeholder(R.mipmap.placeholder).into(ivPicture);

					// The content description carries the URL that onPictureClick sends to
					// PictureViewer.
					ivPicture.setContentDescription(tmpItem.sPicture);
					ivPicture.setOnClickListener(this.onPictureClick);
				}

				// ======================================
				// start - attachments

				JSONArray jaAttachments = new JSONArray(tmpItem.sAttachments);
				JSONArray jaDownloads = new JSONArray();
				ArrayList<String> alPictures = new ArrayList<String>(); // get a list of pictures from the attachments

				// store all download attachments
				for (int i = 0; i < jaAttachments.length(); i++)
				{
					if (jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Photo") || jaAttachments.getJSONObject(i).getString("Type").equalsIgnoreCase("Album"))
					{
						if (tmpItem.sPicture.equalsIgnoreCase(jaAttachments.getJSONObject(i).getString("Image")) == false) // don't have duplicates
						{
							alPictures.add(jaAttachments.getJSONObject(i).getString("Image"));
						}
					}
					else
					{
						jaDownloads.put(jaAttachments.getJSONObject(i));
					}
				}

				// pictures in the detail
				if (alPictures.size() > 0) // 1 picture or more
				{
					int iCount = alPictures.size();
					llInflate = (LinearLayout) objInflater.inflate(R.layout.global_picture_single, null); // 1 picture by default

					if (iCount == 2) // 2 pictures
					{
						llInflate = (LinearLayout) objInflater.inflate(R.layout.global_picture_double, null);
					}

					if (iCount >= 3) // 3 pictures or more
					{
						llInflate = (LinearLayout) objInflater.inflate(R.layout.global_picture_triple, null);
					}

					llContainer.addView(llInflate);

					ImageView ivPicture1 = null, ivPicture2 = null, ivPicture3 = null;

					if (iCount == 2) // 2 pictures
					{
						ivPicture1 = (ImageView) llInflate.findViewById(R.id.ivPicture1);
						ivPicture2 = (ImageView) llInflate.findViewById(R.id.ivPicture2);
						tvAdditional = null;
					}

					if (iCount >= 3) // 3 pictures or more
					{
						ivPicture1 = (ImageView) llInflate.findViewById(R.id.ivPicture1);
						ivPicture2 = (ImageView) llInflate.findViewById(R.id.ivPicture2);
						ivPicture3 = (ImageView) llInflate.findViewById(R.id.ivPicture3);
					}

					if (iCount == 1) // only 1
					{
						ivPicture1 = (ImageView) llInflate.findViewById(R.id.ivPicture);
					}

					GlideApp.with(HomeFacebook.this.cActivity).load(alPictures.get(0)).signature(new ObjectKey(alPictures.get(0))).thumbnail(0.2f).placeholder(R.mipmap.placeholder).into(ivPicture1);
					ivPicture1.setContentDescription(alPictures.get(0));
					ivPicture1.setOnClickListener(this.onPictureClick);

					if (iCount >= 2)
					{
						GlideApp.with(HomeFacebook.this.cActivity).load(alPictures.get(1)).signature(new ObjectKey(alPictures.get(1))).thumbnail(0.2f).placeholder(R.mipmap.placeholder).into(ivPicture2);
						ivPicture2.setContentDescription(alPictures.get(1));
						ivPicture2.setOnClickListener(this.onPictureClick);
					}

					if (iCount >= 3)
					{
						GlideApp.with(HomeFacebook.this.cActivity).load(alPictures.get(2)).signature(new ObjectKey(alPictures.get(2))).thumbnail(0.2f).placeholder(R.mipmap.placeholder).into(ivPicture3);
						ivPicture3.setContentDescription(alPictures.get(2));
						ivPicture3.setOnClickListener(this.onPictureClick);

						if (iCount > 3) // show how many more pictures are there
						{
							tvAdditional = (TextView) llInflate.findViewById(R.id.tvAdditional);
							tvAdditional.setVisibility(View.VISIBLE);
							// With five pictures, three are shown and the label reads "+2",
							// opening the full post.
							tvAdditional.setText("+" + (iCount - 3));

							tvAdditional.setTag(tmpItem);
							tvAdditional.setOnClickListener(this.onPostClick);
						}
					}
				}

				// ~~~~~~~~~~~~~~~~~~~~~
				// downloads and links in the detail
				for (int i = 0; i < jaDownloads.length(); i++)
				{
					String sFilename = jaDownloads.getJSONObject(i).getString("URL").toLowerCase();
					llInflate = (LinearLayout) objInflater.inflate(R.layout.global_file_attachment, null);

					llContainer.addView(llInflate);

					if (jaDownloads.getJSONObject(i).getString("Type").equalsIgnoreCase("Video"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);

						// Video URLs on these host names get the site's own icon instead of the
						// plain video icon.
						if (sFilename.contains("youtube.com") || sFilename.contains("youtu.be") || sFilename.contains(".youtube."))
						{
							((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.youtube);
						}
					}
					else if (sFilename.endsWith(".pdf"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.pdf);
					}
					else if (sFilename.endsWith(".zip") || sFilename.endsWith(".rar"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.zip);
					}
					else if (sFilename.endsWith(".doc") || sFilename.endsWith(".docx"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.doc);
					}
					else if (sFilename.endsWith(".xls") || sFilename.endsWith(".xlsx"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.xls);
					}
					else if (sFilename.endsWith(".ppt") || sFilename.endsWith(".pptx"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.ppt);
					}
					else if (sFilename.endsWith(".flv") || sFilename.endsWith(".swf") || sFilename.endsWith(".mpg") || sFilename.endsWith(".mp4") || sFilename.endsWith(".wmv") || sFilename.endsWith(".3gp"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.video);
					}
					else if (sFilename.endsWith(".wav") || sFilename.endsWith(".mp3"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.audio);
					}
					else if (jaDownloads.getJSONObject(i).getString("Type").equalsIgnoreCase("Link"))
					{
						((ImageView) llInflate.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
					}

					((ImageView) llInflate.findViewById(R.id.ivIcon)).setTag(jaDownloads.getJSONObject(i));
					((ImageView) llInflate.findViewById(R.id.ivIcon)).setOnClickListener(this.onAttachmentClick);

					((TextView) llInflate.findViewById(R.id.tvTitle)).setText(jaDownloads.getJSONObject(i).getString("Title"));
					((TextView) llInflate.findViewById(R.id.tvTitle)).setTag(jaDownloads.getJSONObject(i));
					((TextView) llInflate.findViewById(R.id.tvTitle)).setOnClickListener(this.onAttachmentClick);

					// Breaking after index 2 caps the download rows at three.
					if (i == 2)
					{
						break; // show only 3
					}
				}

				// last row shows how many MORE attachments
				if (jaDownloads.length() > 3)
				{
					View vMore = (LinearLayout) objInflater.inflate(R.layout.global_file_attachment, null);
					llContainer.addView(vMore);

					((ImageView) vMore.findViewById(R.id.ivIcon)).setImageResource(R.mipmap.link);
					((TextView) vMore.findViewById(R.id.tvTitle)).setText("+ " + (jaDownloads.length() - 3) + " more Attachment");

					((TextView) vMore.findViewById(R.id.tvTitle)).setTag(tmpItem);
					((TextView) vMore.findViewById(R.id.tvTitle)).setOnClickListener(this.onPostClick);
				}

				// end - attachments
				// ====================================
			}
			catch (Exception e)
			{
				// Any failure while building attachments leaves whatever views were already added
				// and skips the rest.
				;
			}
		}

		@Override
		public int getItemCount()
		{
			return this.item.size();
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Returning the position as the view type gives every row its own type, so rows are
			// never recycled into another position. The placeholder row (iIndex 0) gets -1, so
			// its empty layout is never reused for a post.
			return ((FacebookPost) this.item.get(position)).iIndex == 0 ? -1 : position;
		}

		public void add(int position, FacebookPost objPost)
		{
			this.item.add(position, objPost);
			this.notifyItemInserted(position);
		}

		public void add(FacebookPost objPost)
		{
			this.item.add(0, objPost); // new items are added on the top
			this.notifyItemInserted(0);
		}

		/**
		 * Linear scan by iIndex, so two posts with the same index count as the same post.
		 */
		public boolean exists(FacebookPost objPost)
		{
			for (int x = 0; x < this.item.size(); x++)
			{
				if (((FacebookPost) this.item.get(x)).iIndex == objPost.iIndex)
				{
					return true;
				}
			}

			return false;
		}

		public void remove(int position)
		{
			this.item.remove(position);
			this.notifyItemRemoved(position);
		}

		public void remove(FacebookPost objPost)
		{
			// A post not in the list gives index -1, and List.remove then throws.
			int iPosition = this.item.indexOf(objPost);

			this.item.remove(iPosition);
			this.notifyItemRemoved(iPosition);
		}

		public void update(FacebookPost objPost)
		{
			// If no post has the same iIndex, iPosition stays 0 and row 0 is refreshed instead.
			int iPosition = 0;

			for (int i = 0; i < this.item.size(); i++)
			{
				if (((FacebookPost) this.item.get(i)).iIndex == objPost.iIndex)
				{
					((FacebookPost) this.item.get(i)).sTitle = objPost.sTitle;
					((FacebookPost) this.item.get(i)).sDateTime = objPost.sDateTime;
					((FacebookPost) this.item.get(i)).sDetails = objPost.sDetails;
					((FacebookPost) this.item.get(i)).sPicture = objPost.sPicture;
					((FacebookPost) this.item.get(i)).sAttachments = objPost.sAttachments;

					iPosition = i;
					break;
				}
			}

			this.notifyItemChanged(iPosition);
		}

		// maximise Facebook post details
		View.OnClickListener onPostClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tag must be a FacebookPost; onBindViewHolder sets it on the details text and
				// on the "+N" and "more" rows.
				FacebookPost objPost = (FacebookPost) ((TextView) v).getTag();

				Intent intent = new Intent(HomeFacebook.this.getActivity(), HomeFacebookPost.class);
				intent.putExtra("FacebookPost", objPost);
				startActivity(intent);
			}
		};

		// maximise picture
		View.OnClickListener onPictureClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(HomeFacebook.this.getActivity(), PictureViewer.class);
				intent.putExtra("Picture", v.getContentDescription().toString());
				startActivity(intent);
			}
		};

		// maximise attachment
		View.OnClickListener onAttachmentClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					// The tag is the attachment's JSONObject, set on both the icon and the title
					// in onBindViewHolder.
					JSONObject objAttachment = (JSONObject) v.getTag();

					String sURL = objAttachment.getString("URL");
					String sType = objAttachment.getString("Type");

					// Video opens VideoPlayer, Link opens any app that handles the URL, and every
					// other type is treated as a file to open or download.
					if (sType.equalsIgnoreCase("Video"))
					{
						Intent intent = new Intent(FacebookAdapter.this.context, VideoPlayer.class);
						intent.putExtra("Video", sURL);

						startActivity(intent);
					}
					else if (sType.equalsIgnoreCase("Link"))
					{
						try
						{
							Intent objIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
							startActivity(objIntent);
						}
						catch (Exception e)
						{
							// Shown when no app can open the link or the URL cannot be parsed.
							Toast.makeText(cActivity, "An ERROR occurred while opening the link, please try again", Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// The file name is the text after the last slash, so "a/b/report.pdf"
						// gives "report.pdf", which is looked up in the downloads folder.
						String sFilename = sURL.substring(sURL.lastIndexOf("/") + 1);

						File objFile = new File(Common.getDownloadsDir(), sFilename);

						if (objFile.exists())
						{
							Common.openApp(cActivity, objFile.getAbsolutePath());
						}
						else
						{
							// A file not yet on the device is queued for download; a later tap,
							// once it exists, opens it.
							Common.addToDownloads(FacebookAdapter.this.context, sURL);
						}
					}
				}
				catch (Exception e1)
				{
					// Any JSON or cast error on tap is ignored, so the tap does nothing.
					;
				}
			}
		};
	}
}
