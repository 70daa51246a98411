/*
 * Shows one post, opened either from a link URI or from a post ID. It fetches the post through the
 * RalsaVel singleton's API client, builds a PostDetail from the JSON, and fills the title, the
 * content and video web views, the gallery list, and the share and bookmark controls. Previous and
 * next navigation run through reloadView, which reuses the same parseResponse path with IDs taken
 * from the last response. Facebook share, like and bookmark actions need a SimpleFacebook login;
 * when it is missing, the wanted action is stored in selectedAction and resumed once the login
 * listener has finished the backend login. After each load or Facebook share, a background task
 * fetches the Graph share count and shows it in short form.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.model.GraphObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.adapters.GalleryAdapter;
import com.ralsavel.app.customview.BounceScrollView;
import com.ralsavel.app.customview.CustomListView;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.model.Category;
import com.ralsavel.app.model.Image;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.model.PostDetail;
import com.ralsavel.app.utils.MyWebViewClient;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class LinkPostActivity extends Activity {

	private BounceScrollView bounceScrollView;
	private TextView titleTextView;
	private ImageView titleImageView;
	private Button nextButton;
	private CustomListView galleryListView;
	private Post post;
	/**
	 * Null until the first successful load; set again by each later parseResponse. Handlers that
	 * read it run against whichever post was loaded last.
	 */
	private PostDetail postDetail;
	private Button bookmarkButton;
	private Button shareButton;
	private Button headerShareButton, footerShareButton;
	private ImageButton headerLikeButton;
	private TextView totalSharesHeaderTextView, totalSharesFooterTextView;
	private TextView fbButtonTitleHeaderTextView, fbButtonTitleFooterTextView;
	private ProgressBar progressBar;
	private WebView contentWebView;
	public WebView contentVideoWebView;
	private DatabaseHelper databaseHelper;
    private LinearLayout galleryLinearLayout;
	private SimpleFacebook mSimpleFacebook;
	private boolean stopVideo;
	/**
	 * Set only by the add, remove and check bookmark callbacks, and read by the bookmark button to
	 * choose between removing and adding.
	 */
	private boolean isBookmarked = false;
	/**
	 * Both flags are set in createModelFromJson and read by onCreateOptionsMenu, so they must
	 * change before invalidateOptionsMenu rebuilds the menu.
	 */
	private boolean hasPrevious = false;
	private boolean hasNext = false;
    private RelativeLayout headerShareRelativeLayout, footerShareRelativeLayout;
    /**
     * Holds "share" or "bookmark", set just before a login dialog is shown; after login the login
     * listener reads it to decide which action to resume.
     */
    private String selectedAction;
    /**
     * Forwarded to MainActivity by the logo click and the home item. It is replaced wholesale when
     * getCategories succeeds.
     */
    private ArrayList<Category> categories;

	/**
	 * Suffixes for shortFormat, indexed by how many times the value was divided by a thousand:
	 * iteration 0 gives K, 1 gives M, and so on.
	 */
	private static char[] shortedChars = { 'K', 'M', 'B', 'T' };

	/**
	 * Loaded once in onCreate and swapped onto the bookmark button by the bookmark callbacks;
	 * unbookmark is shown while the post counts as bookmarked.
	 */
	private Drawable unbookmark, bookmark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_post);
		
		// Set up the action bar
		boolean showCustom = true;
		getActionBar().setDisplayHomeAsUpEnabled(showCustom);	// show or hide the default home button
		getActionBar().setHomeButtonEnabled(showCustom);		// enable or disable the default home button
		getActionBar().setDisplayShowCustomEnabled(showCustom);		// show or hide the custom view
		getActionBar().setTitle("RalsaVel");
		
		getActionBar().setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.action_bar));

		// Inflated with no parent, so the layout gives no params; they are set by hand to fill the
		// action bar.
		View cView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
		cView.setLayoutParams(new RelativeLayout.LayoutParams (
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT)
		);
		getActionBar().setCustomView(cView);
        ImageView logoImageView = (ImageView) cView.findViewById(R.id.logoImageView);
        // The listener reads the categories field at click time, so it forwards whatever list
        // getCategories has stored by then.
        logoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("categories", categories);
                Intent mIntent = new Intent(LinkPostActivity.this, MainActivity.class);
                mIntent.putExtras(bundle);
                startActivity(mIntent);
                finish();
            }
        });
		
		// Must run before anything below, because the progress bar, the next button and every
		// later handler use the fields it fills.
		setViews();

		unbookmark = getResources().getDrawable(R.drawable.footer_unbookmark);
		bookmark = getResources().getDrawable(R.drawable.footer_bookmark);
		
		progressBar.setVisibility(View.VISIBLE);

		// Get link
		Uri data = getIntent().getData();
		// The whole link URI is sent as the post name. A missing or empty URI starts no request
		// and leaves the progress bar showing. A "post_id" extra, put by onNewIntent, names the
		// post to show instead.
		Bundle extras = getIntent().getExtras();
		
		// A "post_id" extra wins over the link data. The extra is a string, and a value that is
		// not a whole number makes parseInt throw here.
		if (extras != null && extras.containsKey("post_id")) {
			reloadView(Integer.parseInt(extras.getString("post_id")));
		} else if (data != null) {
			String strData = data.toString();
			
			if( strData.length() > 0) {
				RalsaVel.getInstance().myPetflowApi.getPostByName(RalsaVel.getInstance().mSession.getKeyToken(), strData, new Callback <JsonObject>() {
					@Override
					public void success(JsonObject jsonObject, Response response) {
						// The backend reports success as errors == 0. Otherwise the first entry of
						// "error messages" is shown; "wrong token", in any case, opens the token
						// alert instead of a toast.
						if (jsonObject.get("errors").getAsInt() == 0) {
							parseResponse(jsonObject);
						} else {
							String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                            if(error.equalsIgnoreCase("wrong token")) {
                                RalsaVel.getInstance().showAlertForWrongToken(LinkPostActivity.this);
                            } else {
                                RalsaVel.getInstance().showToast(error);
                            }
						}
					}
					@Override
					public void failure(RetrofitError error) {
						// A network or conversion failure only shows a toast; the progress bar set
						// visible above stays on.
						Toast.makeText(LinkPostActivity.this, "Sorry, an internet connection is required, please try again later",Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// postDetail is set only after the first successful load. Until then the button
				// has no post to move from and does nothing.
				if (postDetail != null) {
					reloadView((int) postDetail.getNextPost());
				}
			}
		});

		// Starts empty, so a logo click before the categories response arrives forwards an empty
		// list.
		categories = new ArrayList<Category>();
		getCategories();
	}

	/**
	 * Besides binding views, this creates the database helper used for bookmark and like state and
	 * takes the SimpleFacebook instance for this activity.
	 */
	private void setViews() {
		bounceScrollView = (BounceScrollView) findViewById(R.id.content);
		titleTextView = (TextView) findViewById(R.id.postTitleTextView);
		titleImageView = (ImageView) findViewById(R.id.postTitleImageView);
		contentWebView = (WebView) findViewById(R.id.postContentWebView);
		contentVideoWebView = (WebView) findViewById(R.id.postVideoWebView);
		nextButton = (Button) findViewById(R.id.button_next);
		bookmarkButton = (Button) findViewById(R.id.button_bookmark);
		shareButton = (Button) findViewById(R.id.button_share);
		headerShareButton = (Button) findViewById(R.id.headerShareImageButton);
		footerShareButton = (Button) findViewById(R.id.footerShareImageButton);
		totalSharesHeaderTextView = (TextView) findViewById(R.id.totalSharesHeaderTextView);
		totalSharesFooterTextView = (TextView) findViewById(R.id.totalSharesFooterTextView);
		fbButtonTitleHeaderTextView = (TextView) findViewById(R.id.fbButtonHeaderTextView);
		fbButtonTitleFooterTextView = (TextView) findViewById(R.id.fbButtonFooterTextView);
		galleryLinearLayout = (LinearLayout) findViewById(R.id.galleryLinearLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		databaseHelper = new DatabaseHelper(this);
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		headerShareRelativeLayout = (RelativeLayout) findViewById(R.id.headerShareRelativeLayout);
		footerShareRelativeLayout = (RelativeLayout) findViewById(R.id.footerShareRelativeLayout);
		galleryListView = (CustomListView) findViewById(R.id.galleryListView);
	}

    /**
     * Callers set selectedAction to "share" before showing this; the Login button hands off to
     * mOnLoginListener, which resumes that action.
     */
    public void showAlertForLogin() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("You are not logged in!");
        alertDialog.setMessage("You must log into RalsaVel via your Facebook account to share a post.");
        alertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mSimpleFacebook.login(mOnLoginListener);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

	@Override
	public void onResume() {
		super.onResume();

		// Fetches the instance again for this activity each time it comes to the foreground.
		mSimpleFacebook = SimpleFacebook.getInstance(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Called again after every invalidateOptionsMenu, so each load redraws the arrows from the
		// current hasPrevious and hasNext flags.
		getMenuInflater().inflate(R.menu.new_post, menu);

		MenuItem previous = menu.findItem(R.id.action_previous);
		MenuItem next = menu.findItem(R.id.action_next);

		// A disabled item also gets a separate disabled icon, because disabling alone does not
		// change how the item looks.
		if(hasPrevious) {
			previous.setEnabled(true);
			previous.setIcon(R.drawable.menu_previous);
		} else {
			previous.setEnabled(false);
			previous.setIcon(R.drawable.menu_previous_disabled);
		}

		if(hasNext) {
			next.setEnabled(true);
			next.setIcon(R.drawable.menu_next);
		} else {
			next.setEnabled(false);
			next.setIcon(R.drawable.menu_next_disabled);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        // Returns to MainActivity with the categories loaded here and finishes this activity, so
        // Back does not come back to it.
        case android.R.id.home:
            Bundle bundle = new Bundle();
            bundle.putSerializable("categories", categories);
            Intent mIntent = new Intent(LinkPostActivity.this, MainActivity.class);
            mIntent.putExtras(bundle);
            startActivity(mIntent);
            finish();
        break;
		case R.id.action_share:
			callShareIntent();
			break;
		case R.id.action_previous:
			// The previous and next items are enabled only when the matching ID is above zero, and
			// reloadView ignores IDs of zero or less.
			reloadView((int) postDetail.getPrevPost());
			break;
		case R.id.action_next:
			reloadView((int) postDetail.getNextPost());
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Reads the "result" object of a post response. Every key used here must be present, because
	 * get returns null for a missing key and the getAs call then throws.
	 */
	private PostDetail createModelFromJson(JsonObject resultObject) {
		PostDetail postDetail = new PostDetail();

		postDetail.setPostTitle(resultObject.get("post_title").getAsString());
		postDetail.setPostContent1(resultObject.get("post_content").getAsString());
		postDetail.setPostYoutubeId(resultObject.get("post_youtube_id").getAsString());
		postDetail.setPostUrl(resultObject.get("post_url").getAsString());
		// An empty prev_post string maps to 0, meaning no neighbour; for example prev_post "" with
		// next_post "42" gives prevPost 0 and nextPost 42.
		if(resultObject.get("prev_post").getAsString().length() > 0) {
			postDetail.setPrevPost(resultObject.get("prev_post").getAsLong());
		} else {
			postDetail.setPrevPost(0);
		}
		if(resultObject.get("next_post").getAsString().length() > 0) {
			postDetail.setNextPost(resultObject.get("next_post").getAsLong());
		} else {
			postDetail.setNextPost(0);
		}
		postDetail.setPostCategory(resultObject.get("category_image").getAsString());
		postDetail.setPostGallery(resultObject.get("gallery").getAsJsonArray());
		postDetail.setVideo(resultObject.get("video").getAsString());
		postDetail.setPostID(resultObject.get("post_id").getAsString());
		postDetail.setPostImage(resultObject.get("post_image").getAsString());
		// Setting these flags and the next button state here keeps navigation in step with each
		// new post; invalidateOptionsMenu below makes the menu pick up the flags.
		hasPrevious = postDetail.getPrevPost() > 0;
		hasNext = postDetail.getNextPost() > 0;
		if(!hasNext) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}

		invalidateOptionsMenu();

		return postDetail;
	}

	/**
	 * Turns each gallery entry into an Image in the same order, so a list position maps straight
	 * back to imagesList in the click handler. An empty array gives an empty list.
	 */
	public ArrayList<Image> parseJsonGalleryToList(JsonArray jsonArray) {
		ArrayList<Image> arrayList = new ArrayList<Image>();

		for(int i = 0; i < jsonArray.size(); i++) {
			Image image = new Image();
			JsonObject obj = jsonArray.get(i).getAsJsonObject();
			image.setTitle(obj.get("title").getAsString());
			image.setUrl(obj.get("image_url").getAsString());
			image.setCaption(obj.get("caption").getAsString());
			image.setSource(obj.get("source_title").getAsString());
			image.setSourceURL(obj.get("source_url").getAsString());
            image.setBlurred(obj.get("blurred").getAsInt());
            image.setMediaType(obj.get("media_type").getAsString());
			arrayList.add(image);
		}

		return arrayList;
	}

	/**
	 * Reads postDetail, so it does nothing until a post has been loaded.
	 */
	private void callShareIntent() {
		if (postDetail == null) {
			return;
		}

		// Asks the package manager for every app that handles plain-text ACTION_SEND, then builds
		// one explicit intent per app so each can get its own text.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");

		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);

		if (!resInfo.isEmpty()) {
			List<Intent> targetedShareIntents = new ArrayList<Intent>();

			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;

				Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");

				// Twitter and the two mail apps are matched by exact package name; later branches
				// match any package name containing the word, checked in order, so the first match
				// wins.
				if ("com.twitter.android".equals(packageName)) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=twitter&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if ("com.google.android.gm".equals(packageName)) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=email&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if ("com.android.email".equals(packageName)) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=email&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("facebook")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("viber")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=viber&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("whatsapp")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=whatsapp&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("linkedin")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=linkedin&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("hangouts")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=hangouts&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("skype")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=skype&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("dropbox")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=dropbox&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("feedly")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=feedly&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else if(packageName.contains("flipboard")) {
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=flipboard&utm_medium=app_android");
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				} else {
					// Apps that match no branch get the title and the bare URL with no tracking
					// suffix.
					targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl());
					targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
				}

				// Pinning the package makes each intent open only that app, so the chooser lists
				// each app once with its own text.
				targetedShareIntent.setPackage(packageName);
				targetedShareIntents.add(targetedShareIntent);
			}

			// The first intent becomes the chooser's main target and the rest go in as initial
			// intents, so all apps appear. The isEmpty check above keeps remove(0) from failing on
			// an empty list.
			Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[] {}));

			startActivityForResult(chooserIntent, 0);
		}
	}

	/**
	 * Only called when the user is logged in, either straight from a share button or from the
	 * login listener once backend login succeeds.
	 */
	private void shareOnFacebook() {

		final OnPublishListener onPublishListener = new OnPublishListener() {
			@Override
			public void onComplete(String postId) {
				Toast.makeText(LinkPostActivity.this, "Posted on facebook", Toast.LENGTH_SHORT).show();
				Log.i("", "Share published successfully. The new post id = " + postId);
				progressBar.setVisibility(View.INVISIBLE);
				// A successful post can change the share count, so the count is fetched again from
				// the Graph endpoint for the post URL.
				grabContent("http://graph.facebook.com/?id="+postDetail.getPostUrl());
			}

			@Override
			public void onFail(String reason) {
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onException(Throwable throwable) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		};

		// Html.fromHtml turns the stored content into plain text for the description; the link
		// carries the same facebook tracking suffix as the share chooser.
		Feed feed = new Feed.Builder()
				.setMessage(postDetail.getPostTitle())
				.setName(postDetail.getPostTitle())
				.setCaption("http://www.news-site.example/")
				.setDescription(Html.fromHtml(postDetail.getPostContent1()).toString())
				.setPicture(postDetail.getPostImage())
				.setLink(postDetail.getPostUrl()+"?utm_source=facebook&utm_medium=app_android")
				.build();

		// The bar is shown before publishing, and every publish outcome hides it again.
		progressBar.setVisibility(View.VISIBLE);
		mSimpleFacebook.publish(feed, onPublishListener);
	}

	/**
	 * Each call starts a new task; a task instance can run only once.
	 */
	public void grabContent(String url){
		new GrabURL().execute(url);
	}

	/**
	 * Fetches a URL off the main thread and, on the main thread, reads a "shares" count from the
	 * JSON reply into both share counters.
	 */
	private class GrabURL extends AsyncTask<String, Void, String> {

		private final HttpClient Client = new DefaultHttpClient();
		private String Content;
		private String Error = null;

		protected void onPreExecute() {
		}

		protected String doInBackground(String... urls) {

			try {

				HttpGet httpget = new HttpGet(urls[0]);
				// Create a response handler
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body for success codes and throws for codes of
				// 300 and above; that exception is a ClientProtocolException, so it lands in the
				// first catch.
				Content = Client.execute(httpget, responseHandler);
				return Content;
			} catch (ClientProtocolException e) {
				Error = e.getMessage();
				// After a failed fetch the task is cancelled, so AsyncTask calls onCancelled
				// instead of onPostExecute and the counters keep their previous state.
				cancel(true);
			}catch (IOException e) {
				Error = e.getMessage();
				cancel(true);
			}
			
			return null;
		}

		protected void onPostExecute(String result) {

			JSONObject jsonObj = null;
			
			// These local lookups hide the activity fields of the same name; both refer to the
			// same views.
			TextView totalSharesHeaderTextView = (TextView) findViewById(R.id.totalSharesHeaderTextView);
			TextView totalSharesFooterTextView = (TextView) findViewById(R.id.totalSharesFooterTextView);

			try {
				jsonObj = new JSONObject(result);
				// For example, a reply of {"shares": 15000} gives 15000, which is above 10000 and
				// so is shortened to "15K"; 9500 would be shown as "9500".
				int totalShares = Integer.parseInt(jsonObj.getString("shares"));
				String totalSharesShorted;
				
				if(totalShares > 10000) {
					totalSharesShorted = String.valueOf(shortFormat(totalShares, 0));
				} else {
					totalSharesShorted = String.valueOf(totalShares);
				}

				totalSharesHeaderTextView.setText(totalSharesShorted);
				totalSharesFooterTextView.setText(totalSharesShorted);
				totalSharesHeaderTextView.setVisibility(View.VISIBLE);
				totalSharesFooterTextView.setVisibility(View.VISIBLE);

			} catch (JSONException e) {
				headerShareButton.setBackgroundResource(R.drawable.facebook_share);
				footerShareButton.setBackgroundResource(R.drawable.facebook_share);

				totalSharesHeaderTextView.setVisibility(View.GONE);
				totalSharesFooterTextView.setVisibility(View.GONE);
			}

			Timber.i("ASYNCTASK RESULT %s", result);
		}
	}

	/**
	 * Cuts n down to one decimal in thousands and recurses while the result is still 1000 or more.
	 * For example 2500000 becomes 2500.0 at iteration 0, then 2.5 at iteration 1, giving "2.5M".
	 */
	private static String shortFormat(double n, int iteration) {
		double d = ((long) n / 100) / 10.0;
		boolean isRound = (d * 10) % 10 == 0;
		// A round value, or one above 9.99, is printed as a whole number: 15000 gives d = 15.0,
		// which is round, so the result is "15K". Only values below 10 keep their decimal.
		return (d < 1000 ? (((d > 99.9 || isRound || (!isRound && d > 9.99) ? (Object) ((int) d * 10 / 10) : (Object) d) + "")
				+ "" + shortedChars[iteration]) : shortFormat(d, iteration + 1));
	}

	/**
	 * Scans the whole granted list and returns true if any entry equals "publish_actions",
	 * ignoring case; an empty list gives false.
	 */
	private boolean checkForPublishPermission() {
		boolean result = false;
		List<String> permissions = mSimpleFacebook.getGrantedPermissions();
		for (int i = 0; i < permissions.size(); i++) {
			Timber.i("Permission - "+permissions.get(i));
			if (permissions.get(i).equalsIgnoreCase("publish_actions")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Asks for the publish permission and goes straight on to likeOnFacebook when it is granted;
	 * every failure path only hides the progress bar.
	 */
	public void askForPermissions(){

		// new permissions you want to request
		Permission[] permissions = new Permission[] {
				Permission.PUBLISH_ACTION
		};

		// Listener for the permission request
		OnNewPermissionsListener onNewPermissionsListener = new OnNewPermissionsListener() {
			@Override
			public void onSuccess(String accessToken) {
				likeOnFacebook();
			}

			@Override
			public void onFail(String reason) {
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onException(Throwable throwable) {
				progressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onThinking() {
			}

			@Override
			public void onNotAcceptingPermissions(Permission.Type type) {
				progressBar.setVisibility(View.INVISIBLE);
			}
		};

		mSimpleFacebook.requestNewPermissions(permissions, true, onNewPermissionsListener);
	}

	/**
	 * Shared by both login dialogs. On login it loads the Facebook profile, signs in to the
	 * backend with the session token, and only then resumes the action in selectedAction.
	 */
	private OnLoginListener mOnLoginListener = new OnLoginListener() {

		@Override
		public void onFail(String reason) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onException(Throwable throwable) {
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onThinking() {
		}

		@Override
		public void onLogin() {
			final OnProfileListener onProfileListener = new OnProfileListener(){

				@Override
				public void onComplete(Profile user) {
					// The name and a 400 by 400 picture URL built from the user ID are saved to
					// preferences before the backend call, so they are stored even if that call
					// fails.
					RalsaVel.getInstance().mp.savePreferences("facebook_user_name", user.getName());
					RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/"+user.getId()+"/picture?width=400&height=400");

					RalsaVel.getInstance().myPetflowApi.fbLogin(
							mSimpleFacebook.getSession().getAccessToken(),
							user.getId(),
							user.getEmail(),
							user.getFirstName(),
							user.getLastName(), new Callback<JsonObject>() {
						@Override
						public void success(JsonObject jsonObject, Response response) {
							if (jsonObject.get("errors").getAsInt() == 0) {
								// The session is created from the "result" object before any
								// action runs, because addBookmark reads the Facebook ID back from
								// that session.
								RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());

                                // "like" needs the publish permission first; "bookmark" adds a
                                // bookmark for the current post; any other value, such as "share",
                                // publishes to Facebook.
                                if(selectedAction.equals("like")) {

                                    if (checkForPublishPermission()) {
                                        likeOnFacebook();
                                    } else {
                                        askForPermissions();
                                    }
                                } else if(selectedAction.equalsIgnoreCase("bookmark")){
                                    addBookmark(postDetail.getPostID());
                                } else {
                                    shareOnFacebook();
                                }
							} else {
								String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                                if(error.equalsIgnoreCase("wrong token")) {
                                    RalsaVel.getInstance().showAlertForWrongToken(LinkPostActivity.this);
                                } else {
                                    RalsaVel.getInstance().showToast(error);
                                }
							}
						}
						@Override
						public void failure(RetrofitError error) {
							Toast.makeText(LinkPostActivity.this, "Sorry, an internet connection is required, please try again later",Toast.LENGTH_SHORT).show();
						}
					});

					Log.d("USER IMAGE ", "https://graph.facebook.com/"+user.getId()+"/picture?width=400&height=400");
				}
			};

			mSimpleFacebook.getProfile(onProfileListener);
		}

		@Override
		public void onNotAcceptingPermissions(Permission.Type type) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * Posts an og.likes action whose object is a small JSON of the post URL, title and image,
	 * using the current SimpleFacebook session.
	 */
	private void likeOnFacebook() {

		// create JSON of the object
		JSONObject jsonObject = new JSONObject();
		// A put failure is ignored, so the request still goes out with whatever keys were added.
		try {
			jsonObject.put("og:url", postDetail.getPostUrl());
			jsonObject.put("og:title", postDetail.getPostTitle());
			jsonObject.put("og:image", postDetail.getPostImage());
		} catch (JSONException e) {
		}

		Bundle params = new Bundle();
		params.putString("object", jsonObject.toString());

		progressBar.setVisibility(View.VISIBLE);

		Request request = new Request(
				mSimpleFacebook.getSession(),
				"/me/og.likes", // notice that "og.likes" is with dot between og and likes --> og.likes
				params,
				HttpMethod.POST,
				new Request.Callback() {

			@Override
			public void onCompleted(com.facebook.Response response) {
				progressBar.setVisibility(View.INVISIBLE);

				Timber.i("TUka sum %s", response.getGraphObject());

				GraphObject graphObject = response.getGraphObject();

				// A null graph object, which is what an error response gives, only hides the
				// progress bar with no message.
				if (graphObject != null) {
					JSONObject responseJsonObject = graphObject.getInnerJSONObject();

					try {
						// A non-empty "id" in the reply counts as success; the like is then saved
						// in the local database with the post ID, title and image.
						if (responseJsonObject.get("id").toString().length() > 0) {
							RalsaVel.getInstance().showToast("Article liked on Facebook");
							Post post = new Post();
							// The string post ID is parsed to an int here, so a non-numeric ID
							// would throw NumberFormatException.
							post.setPostID(Integer.parseInt(postDetail.getPostID()));
							post.setPostTitle(postDetail.getPostTitle());
							post.setPostImage(postDetail.getPostImage());
							databaseHelper.addLike(post);

							// Redraws the menu so menu items that depend on local state are built
							// again.
							invalidateOptionsMenu();
						} else {
							RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again!");
						}
					}
					catch (JSONException e){
						RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again!");
					}
				}
			}

		});
		request.executeAsync();

	}

	/**
	 * A new "post_id" is stored on the current intent and the activity is finished and started
	 * again, so onCreate runs with that extra and loads the post through reloadView.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Extract data included in the Intent
		Bundle extras = intent.getExtras();
		
		if(extras != null) {
			if(extras.containsKey("post_id")) {
				int postID = Integer.parseInt(extras.getString("post_id"));

				// getIntent still returns the intent that first started this activity, so the
				// restart keeps its link data; onCreate checks "post_id" first, so the ID wins.
				Intent newIntent = getIntent();
				newIntent.putExtra("post_id", String.valueOf(postID));
				finish();
				startActivity(newIntent);
			}
		}
	}

	/**
	 * Applies a post response to the screen. It is called from both the link lookup and
	 * reloadView, so every listener and visibility is set again for each post.
	 */
	private void parseResponse(JsonObject jsonObject) {
		// Jumps back to the top so a new post does not open at the old scroll position.
		bounceScrollView.scrollTo(0, 0);
		if (jsonObject.get("errors").getAsInt() == 0) {
			JsonObject resultObject = jsonObject.getAsJsonObject("result");

			postDetail = createModelFromJson(resultObject);
			titleTextView.setText(postDetail.getPostTitle());

			String mimeType = "text/html";
			String encoding = "utf-8";

			// The encoding is set before loading; JavaScript is switched on after the load call
			// and applies from then on.
			contentWebView.getSettings().setDefaultTextEncodingName("utf-8");
			String html = "<html><body>"+postDetail.getPostContent1()+"</body></html>";
			// The content is wrapped in a minimal page and loaded with no base URL;
			// MyWebViewClient, set below, handles link clicks inside it.
			contentWebView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
			contentWebView.getSettings().setJavaScriptEnabled(true);

			// The video field is embedded HTML that goes into its own web view, with plugins on so
			// the embedded player can run.
			String html2 = "<html><body>"+postDetail.getVideo()+"</body></html>";
			contentVideoWebView.loadData(html2, mimeType, encoding);
			contentVideoWebView.getSettings().setJavaScriptEnabled(true);

			// Custom client for links in the content
			contentWebView.setWebViewClient(new MyWebViewClient(LinkPostActivity.this));

			contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

			// A non-empty video field switches both Facebook button labels to the video wording.
			if(postDetail.getVideo().length() > 0) {
				fbButtonTitleHeaderTextView.setText("Share This Video on Facebook");
				fbButtonTitleFooterTextView.setText("Share This Video on Facebook");
			} else {
				fbButtonTitleHeaderTextView.setText("Share This on Facebook");
				fbButtonTitleFooterTextView.setText("Share This on Facebook");
			}

            // Both share rows are shown first; the header row is then hidden again when the post
            // has no video, so only the footer row stays.
            headerShareRelativeLayout.setVisibility(View.VISIBLE);
            footerShareRelativeLayout.setVisibility(View.VISIBLE);

			if(postDetail.getVideo().length() == 0) {
				contentVideoWebView.setVisibility(View.GONE);
                headerShareRelativeLayout.setVisibility(View.GONE);
			} else {
				contentVideoWebView.setVisibility(View.VISIBLE);
                headerShareRelativeLayout.setVisibility(View.VISIBLE);
			}

			// galleryLinearLayout is hidden in both branches. The list view is hidden when the
			// gallery is empty, and shown again otherwise.
			if(postDetail.getPostGallery().size() > 0) {
                galleryLinearLayout.setVisibility(View.GONE);
                galleryListView.setVisibility(View.VISIBLE);
                // Final so the click listener below can read it; positions in the list match
                // indexes in imagesList.
                final ArrayList<Image> imagesList = parseJsonGalleryToList(postDetail.getPostGallery());

                GalleryAdapter adapter = new GalleryAdapter(LinkPostActivity.this, imagesList);
                galleryListView.setAdapter(adapter);
                galleryListView.requestLayout();

                galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Image image = imagesList.get(position);

                        Intent i = new Intent(LinkPostActivity.this, FullscreenImageViewActivity.class);
                        i.putExtra("image", image.getUrl());
                        i.putExtra("text", image.getTitle());
                        i.putExtra("caption", image.getCaption());

                        // Source and source URL are always put, as empty strings when there is no
                        // source title, so the fullscreen screen always gets both keys.
                        if(image.getSource().length() > 0) {
                            i.putExtra("source", image.getSource());
                            i.putExtra("sourceURL", image.getSourceURL());
                        } else {
                            i.putExtra("source", "");
                            i.putExtra("sourceURL", "");
                        }

                        startActivity(i);
                    }
                });

			} else {
				galleryLinearLayout.setVisibility(View.GONE);
				galleryListView.setVisibility(View.GONE);
			}

			// Logged-out users get the bookmark login dialog, which also sets selectedAction to
			// "bookmark".
			bookmarkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(mSimpleFacebook.isLogin()) {
						if(isBookmarked) {
							removeBookmark(postDetail.getPostID());
						} else {
							addBookmark(postDetail.getPostID());
						}
					} else {
                        showAlertForLoginBookmark();
					}
				}
			});

			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callShareIntent();
				}
			});

			// When logged in, the server check runs later and sets both isBookmarked and the icon;
			// the local database check below sets only the icon right away.
			if(mSimpleFacebook.isLogin()) {
				checkBookmark(postDetail.getPostID());
			}

			if(databaseHelper.isBookmarked(Integer.parseInt(postDetail.getPostID()))) {
				bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, unbookmark, null, null);
			} else {
				bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, bookmark, null, null);
			}

			// The header and footer buttons behave the same: share now if logged in, otherwise
			// store "share" and ask for login.
			headerShareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mSimpleFacebook.isLogin()) {
                        shareOnFacebook();
                    } else {
                        selectedAction = "share";
                        showAlertForLogin();
					}
				}
			});

			footerShareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mSimpleFacebook.isLogin()) {
                        shareOnFacebook();
                    } else {
                        selectedAction = "share";
                        showAlertForLogin();
					}
				}
			});

			// Shown only after their listeners are set, so a visible button always acts on the
			// current post.
			headerShareButton.setVisibility(View.VISIBLE);
			footerShareButton.setVisibility(View.VISIBLE);

			progressBar.setVisibility(View.INVISIBLE);

			try {
				invalidateOptionsMenu();
			} catch (NullPointerException exception) {

			}

			// Every load asks the Graph endpoint for the share count of this post's URL.
			grabContent("http://graph.facebook.com/?id="+postDetail.getPostUrl());

		} else {
			Toast.makeText(this, jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Stores "bookmark" before showing the dialog, so a Login tap leads the login listener to add
     * a bookmark for the current post.
     */
    public void showAlertForLoginBookmark() {
        selectedAction = "bookmark";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("You are not logged in!");
        alertDialog.setMessage("You must log into RalsaVel via your Facebook account to add bookmark.");
        alertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mSimpleFacebook.login(mOnLoginListener);
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

	/**
	 * Sends the Facebook ID from the session and the post ID. On success the icon and isBookmarked
	 * change together, so the next bookmark tap removes it.
	 */
	public void addBookmark(String postID) {
		RalsaVel.getInstance().myPetflowApi.addBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
			@Override
			public void success(JsonObject jsonObject, Response response) {

				Log.d("result", jsonObject.toString());
				Log.d("Petflow errors", jsonObject.get("errors").toString());

				if (jsonObject.get("errors").getAsInt() == 0) {
					RalsaVel.getInstance().showToast("Bookmarked");
					bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, unbookmark, null, null);
					isBookmarked = true;
				} else {
					String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(LinkPostActivity.this);
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
				}
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
			}
		});
	}

	/**
	 * Mirrors addBookmark: on success it shows the add icon again and clears isBookmarked.
	 */
	public void removeBookmark(String postID) {
		RalsaVel.getInstance().myPetflowApi.removeBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
			@Override
			public void success(JsonObject jsonObject, Response response) {

				Log.d("result", jsonObject.toString());
				Log.d("Petflow errors", jsonObject.get("errors").toString());

				if (jsonObject.get("errors").getAsInt() == 0) {
					RalsaVel.getInstance().showToast("Removed from bookmarks");
					bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, bookmark, null, null);
					isBookmarked = false;
				} else {
					String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(LinkPostActivity.this);
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
				}
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
			}
		});
	}

	/**
	 * A "result" of "EXIST", in any case, marks the post bookmarked; any other value marks it not
	 * bookmarked.
	 */
	public void checkBookmark(String postID) {
		RalsaVel.getInstance().mSession.getFbId();
		RalsaVel.getInstance().myPetflowApi.checkBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
			@Override
			public void success(JsonObject jsonObject, Response response) {
				if (jsonObject.get("errors").getAsInt() == 0) {
					if(jsonObject.get("result").getAsString().equalsIgnoreCase("EXIST")) {
						isBookmarked = true;
						bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, unbookmark, null, null);
					} else {
						isBookmarked = false;
						bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, bookmark, null, null);
					}
				} else {
					String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(LinkPostActivity.this);
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
				}
			}
			@Override
			public void failure(RetrofitError retrofitError) {
				RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
			}
		});
	}

    /**
     * Fetches the category list only to pass it back to MainActivity when this screen is left.
     */
    public void getCategories() {
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getCategories(token, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Timber.i("Petflow getCategories '%s'.", jsonObject.toString());
                Timber.i("Petflow errors '%s'.", jsonObject.get("errors").toString());
                if (jsonObject.get("errors").getAsInt() == 0) {
                    JsonArray categoriesArray = jsonObject.getAsJsonArray("result");
                    categories = parseJsonCategoryToList(categoriesArray);

                } else {
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(LinkPostActivity.this);
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
                }
            }
            @Override
            public void failure(RetrofitError error) {
                Log.d("Petflow", error.toString());
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
                // A failed category fetch closes this activity, even if the post itself loaded.
                finish();
            }
        });
    }

    /**
     * Keeps the array order; each object must have "category_id" as an int and "category_title" as
     * a string.
     */
    public ArrayList<Category> parseJsonCategoryToList(JsonArray jsonArray) {
        ArrayList<Category> arrayList = new ArrayList<>();

        for(int i = 0; i < jsonArray.size(); i++) {
            Category category = new Category();
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            category.setCategoryID(obj.get("category_id").getAsInt());
            category.setCategoryTitle(obj.get("category_title").getAsString());
            arrayList.add(category);
        }

        return arrayList;
    }

    /**
     * Runs when the user leaves through Home or a similar action, and pauses the video view so
     * playback does not go on in the background.
     */
    @Override
	protected void onUserLeaveHint() {
		if (contentVideoWebView != null) {
			Log.d("contentVideoWebView", "NO");
			// Pause the video web view through reflection
			try {
				// WebView.onPause is called through reflection; any reflection failure is ignored
				// and the audio focus step below still runs.
				Class.forName("android.webkit.WebView")
				.getMethod("onPause", (Class[]) null)
				.invoke(contentVideoWebView, (Object[]) null);

			} catch(ClassNotFoundException cnfe) {

			} catch(NoSuchMethodException nsme) {

			} catch(InvocationTargetException ite) {

			} catch (IllegalAccessException ie) {

			}

			// Take audio focus so the video stops playing
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			// Asking for transient music focus makes other players that follow focus rules pause;
			// the listener ignores every focus change.
			audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener()
			{
				public void onAudioFocusChange(int focusChange)
				{   }
			}, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

		} else {
			Log.d("contentVideoWebView", "YES");
		}

		super.onUserLeaveHint();

	}

	/**
	 * IDs of zero or less are ignored, which covers the 0 that createModelFromJson stores for a
	 * missing previous or next post.
	 */
	private void reloadView(int postId) {
		if (postId > 0) {
			progressBar.setVisibility(View.VISIBLE);
			RalsaVel.getInstance().myPetflowApi.getPostById(RalsaVel.getInstance().mSession.getKeyToken(), postId, new Callback <JsonObject>() {
				@Override
				public void success(JsonObject jsonObject, Response response) {
					if (jsonObject.get("errors").getAsInt() == 0) {
						parseResponse(jsonObject);
					} else {
						// The bar is hidden on failure paths here; on success parseResponse hides
						// it once the view is filled.
						progressBar.setVisibility(View.INVISIBLE);
						String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                        if(error.equalsIgnoreCase("wrong token")) {
                            RalsaVel.getInstance().showAlertForWrongToken(LinkPostActivity.this);
                        } else {
                            RalsaVel.getInstance().showToast(error);
                        }
					}
				}
				@Override
				public void failure(RetrofitError retrofitError) {
					progressBar.setVisibility(View.INVISIBLE);
					Toast.makeText(LinkPostActivity.this, "Sorry, an internet connection is required, please try again later",Toast.LENGTH_SHORT).show();
				}
			});

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("onDestroy Called", "YES");

		// Runs after super.onDestroy and assumes setViews found the video view; the view is told
		// to load nothing so its embedded content stops.
		contentVideoWebView.loadUrl(null);
	}
}
