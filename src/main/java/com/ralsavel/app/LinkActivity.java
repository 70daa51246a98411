/*
 * Shows one post loaded through the app's API client myPetflowApi, either by the "url" extra or by
 * a numeric "post_id", and renders its two HTML content blocks, an optional video and an optional
 * image gallery, with Facebook, Twitter, Pinterest and email sharing. Both fetch paths hand their
 * reply to parseResponse, which builds postDetail; every later share, like and bookmark path reads
 * postDetail. A Facebook login through mOnLoginListener first registers the user with the app
 * server, then runs the step held in selectedAction: a like, a bookmark, or by default a feed
 * publish. Share counts come from a background GET against the Graph API in GrabURL, shortened by
 * shortFormat above 10000. onNewIntent restarts the activity with a post_id extra, so onCreate
 * loads that post from scratch.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.adapters.GalleryAdapter;
import com.ralsavel.app.customview.BounceScrollView;
import com.ralsavel.app.customview.CustomListView;
import com.ralsavel.app.helper.DatabaseHelper;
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

/**
 * Shows a post that is loaded by the url passed in the intent extras.
 */
public class LinkActivity extends Activity {

    /**
     * Set in onCreate from getApplication; in this class it is used only to get the analytics
     * tracker in the share click handlers.
     */
    protected RalsaVel app;

    private Post post;
    private BounceScrollView bounceScrollView;
    /**
     * Null until parseResponse builds it from a reply whose errors value is 0; the four footer
     * share handlers return early while it is still null.
     */
    private PostDetail postDetail;
    private TextView titleTextView;
    private ImageView titleImageView;
    private WebView contentWebView1;
    private WebView contentWebView2;
    /**
     * Holds the post's video HTML; onUserLeaveHint pauses it by reflection and onDestroy loads a
     * null url into it.
     */
    public WebView contentVideoWebView;
    private ImageButton headerLikeButton;
    private Drawable unbookmark;
    private Drawable bookmark;
    private LinearLayout galleryLinearLayout;
    private CustomListView galleryListView;
    private ProgressBar progressBar;
    /**
     * After a load the footer row is always shown, while the header row is shown only for posts
     * whose video string is non-empty.
     */
    private RelativeLayout headerShareRelativeLayout, footerShareRelativeLayout;
    private DatabaseHelper databaseHelper;
    private SimpleFacebook mSimpleFacebook;

    private boolean stopVideo;
    // Variables for bookmarks
    private boolean isBookmarked = false;
    /**
     * Picks what mOnLoginListener does after a successful server login: "like" (exact case) leads
     * to a like, "bookmark" (any case) to addBookmark, and any other value, null included, to
     * shareOnFacebook. In this class only showAlertForLoginBookmark sets it.
     */
    private String selectedAction;
    /**
     * hasPrevious and hasNext are recomputed by createModelFromJson for each post built; each is
     * true when the neighbouring post id is above 0.
     */
    private boolean hasPrevious = false;
    private boolean hasNext = false;
    /**
     * Counts ACTION_MOVE events from both the scroll view's touch listener and onTouchEvent; it is
     * never reset, so the footer slide-in runs on the first drag only.
     */
    private int count = 0;
    /**
     * Single Facebook Login Listener.
     */
    private OnLoginListener mOnLoginListener = new OnLoginListener() {
        // A failure, an exception or refused permissions only hide the progress bar; the user gets
        // no message from these callbacks.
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

        // A successful SDK login does nothing visible by itself: it asks for the profile, and the
        // profile callback does the server login and then the pending action.
        @Override
        public void onLogin() {


            OnProfileListener onProfileListener = new OnProfileListener() {
                @Override
                public void onComplete(Profile user) {

                    // Stores the display name and a Graph picture address built from the user id
                    // with a fixed 400 by 400 size.
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", user.getName());
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");


                    // Sends the session access token and the profile id, email and names to the
                    // app server; only a reply with errors equal to 0 opens a local session and
                    // runs the pending action.
                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(), user.getId(), user.getEmail(), user.getFirstName(), user.getLastName(), new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            // errors is read as an int; 0 means success, and any other value is
                            // answered from the first entry of the "error messages" array.
                            if (jsonObject.get("errors").getAsInt() == 0) {

                                // The session is built from the raw JSON text of result, and this
                                // happens before the pending action starts.
                                RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());

                                // A like needs publish_actions; when it is not granted,
                                // askForPermissions requests it and likes only from its onSuccess
                                // callback.
                                if ("like".equals(selectedAction)) {
                                    if (checkForPublishPermission()) {
                                        likeOnFacebook();

                                    } else {
                                        askForPermissions();
                                    }
                                } else if ("bookmark".equalsIgnoreCase(selectedAction)) {
                                    addBookmark(postDetail.getPostID());
                                } else {

                                    shareOnFacebook();
                                }
                            } else {
                                // A first message equal to "wrong token", in any case, gets the
                                // app-wide token alert instead of a toast; the same split recurs
                                // in the bookmark and reload callbacks.
                                String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                                if (error.equalsIgnoreCase("wrong token")) {
                                    RalsaVel.getInstance().showAlertForWrongToken(LinkActivity.this);
                                } else {
                                    RalsaVel.getInstance().showToast(error);
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Any Retrofit failure, whatever its cause, is reported as a missing
                            // internet connection.
                            Toast.makeText(LinkActivity.this, "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();

                        }
                    });

                    Log.d("USER IMAGE ", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");
                }
            };

            mSimpleFacebook.getProfile(onProfileListener);

        }

        @Override
        public void onNotAcceptingPermissions(Permission.Type type) {
            progressBar.setVisibility(View.INVISIBLE);

        }
    };
    private TextView totalSharesHeaderTextView;
    private TextView totalSharesFooterTextView;
    private Button headerShareButton;
    private Button footerShareButton;
    private AdView adView;
    private TextView fbButtonTitleHeaderTextView;
    private TextView fbButtonTitleFooterTextView;
    private LinearLayout shareFooter;
    private Button shareFacebook;
    private Button shareTwitter;
    private Button sharePinterest;
    private Button shareMail;

    public LinkActivity() {
    }

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loads the post named by the "url" extra, or by the "post_id" that onNewIntent puts, and
        // wires the footer share buttons.
        super.onCreate(savedInstanceState);
        // The layout provides every view that setViews looks up, so it must be set before setViews
        // runs.
        setContentView(R.layout.fragment_post_detail);
        // The action bar gets a white background, a blue "Back" title and a custom arrow; taps on
        // it reach onOptionsItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        getActionBar().setTitle(Html.fromHtml("<font color='#33B5E5'>Back </font>"));
        getActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        app = (RalsaVel) getApplication();

        View cView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
        cView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView logoImageView = (ImageView) cView.findViewById(R.id.logoImageView);
        logoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });


        // setViews must run before the requests and handlers below, since it assigns the views,
        // databaseHelper and mSimpleFacebook they use.
        setViews();
        unbookmark = getResources().getDrawable(R.drawable.footer_unbookmark);
        bookmark = getResources().getDrawable(R.drawable.footer_bookmark);
        /**
         * Read the url of the post from the intent extras
         */
        String url = "";
        // With no extras, url stays the empty string and no post_id is found, so neither request
        // below is sent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            if (extras.containsKey("url")) {
                url = extras.getString("url");
            }

        }

        Log.d("URL_***", url);
        // Hidden again by parseResponse after a successful render or by reloadView's failure
        // paths; the url fetch's failure closes the activity instead.
        progressBar.setVisibility(View.VISIBLE);
        // A "post_id" extra, put by onNewIntent, names the post to show instead of the url. An
        // empty url sends no request.
        if (extras != null && extras.containsKey("post_id")) {
            // Integer.parseInt throws NumberFormatException when the extra is not a decimal
            // integer, and reloadView ignores ids of 0 or less.
            reloadView(Integer.parseInt(extras.getString("post_id")));
        } else if (url.length() > 0) {

            // Fetches by url with the session key token; every HTTP success goes to parseResponse,
            // which checks errors itself, while a failure shows a long toast and closes the
            // activity.
            RalsaVel.getInstance().myPetflowApi.getPostByName(RalsaVel.getInstance().mSession.getKeyToken(), url, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    Log.d("result", jsonObject.toString());
                    Log.d("Petflow errors", jsonObject.get("errors").toString());
                    parseResponse(jsonObject);

                }

                @Override
                public void failure(RetrofitError error) {
                    Toast.makeText(getApplicationContext(), "Sorry, this content is not available at the moment", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }

        // These handlers read postDetail, so they do nothing until the post has loaded.
        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postDetail == null) {
                    return;
                }
                shareFb();

                // The analytics event is sent after the share call and is labelled with the post
                // title; the other three footer buttons follow the same pattern with their own
                // action text.
                Tracker mTracker = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("Share Nav Facebook clicked")
                        .setLabel("Article name = " + postDetail.getPostTitle())
                        .build());
            }
        });

        shareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postDetail == null) {
                    return;
                }
                shareOnTwitter();

                Tracker mTracker = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("Share Nav Twitter clicked")
                        .setLabel("Article name = " + postDetail.getPostTitle())
                        .build());
            }
        });

        sharePinterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postDetail == null) {
                    return;
                }
                shareOnPinterest();
                Tracker mTracker = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("Share Nav Pinterest clicked")
                        .setLabel("Article name = " + postDetail.getPostTitle())
                        .build());
            }
        });

        shareMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postDetail == null) {
                    return;
                }
                shareViaEmail();
                Tracker mTracker = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Article")
                        .setAction("Share Nav Email clicked")
                        .setLabel("Article name = " + postDetail.getPostTitle())
                        .build());
            }
        });

    }

    /**
     * Each activity that handles a text ACTION_SEND is handled on its own pass. A package starting
     * with "com.facebook", in any case, gets a chooser with the title and tracked link. The first
     * other package starts the Facebook SDK login with mOnLoginListener; the rest add nothing.
     */
    private void shareFb() {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

        shareIntent.setType("text/plain");

        PackageManager pm = getPackageManager();
        // Only activities that accept a plain-text ACTION_SEND are listed; an empty result makes
        // the method do nothing at all.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);

        if (resInfo.size() != 0) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            boolean loginStarted = false;
            for (final ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;

                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");

                // The package name is lowercased before the prefix test, so the case of the
                // installed package name does not matter.
                if (packageName.toLowerCase().startsWith("com.facebook")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);

                    // The list holds only the intent just added, so remove(0) makes it the
                    // chooser's main target and EXTRA_INITIAL_INTENTS receives an empty array.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");

                    // Other intents to place before the chooser
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    startActivityForResult(chooserIntent, 0);
                } else if (!loginStarted) {
                    // One login, and so one publish, however many other apps share text.
                    loginStarted = true;
                    mSimpleFacebook.login(mOnLoginListener);
                }


            }
        }
    }

    private void setViews() {

        bounceScrollView = (BounceScrollView) findViewById(R.id.content);
        // The listener returns false, so the scroll view still handles the drag after the counter
        // is bumped.
        bounceScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                final int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        count++;
                        if (count == 1) {
                            // Animates the footer from its starting offset of 195 px back to 0
                            // over 1000 ms; later moves push count past 1 and skip this.
                            shareFooter.animate().translationY(0).setDuration(1000);
                        }
                }
                return false;

            }
        });

        titleTextView = (TextView) findViewById(R.id.postTitleTextView);
        titleImageView = (ImageView) findViewById(R.id.postTitleImageView);
        contentWebView1 = (WebView) findViewById(R.id.postContentWebView1);
        contentWebView2 = (WebView) findViewById(R.id.postContentWebView2);

        contentVideoWebView = (WebView) findViewById(R.id.postVideoWebView);

        headerShareButton = (Button) findViewById(R.id.headerShareImageButton);
        footerShareButton = (Button) findViewById(R.id.footerShareImageButton);

        totalSharesHeaderTextView = (TextView) findViewById(R.id.totalSharesHeaderTextView);
        totalSharesFooterTextView = (TextView) findViewById(R.id.totalSharesFooterTextView);

        fbButtonTitleHeaderTextView = (TextView) findViewById(R.id.fbButtonHeaderTextView);
        fbButtonTitleFooterTextView = (TextView) findViewById(R.id.fbButtonFooterTextView);

        galleryLinearLayout = (LinearLayout) findViewById(R.id.galleryLinearLayout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // databaseHelper is needed later by likeOnFacebook to store liked posts locally.
        databaseHelper = new DatabaseHelper(this);
        // Fetched here so the footer handlers and login paths have an instance before the first
        // onResume replaces it.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        headerShareRelativeLayout = (RelativeLayout) findViewById(R.id.headerShareRelativeLayout);
        footerShareRelativeLayout = (RelativeLayout) findViewById(R.id.footerShareRelativeLayout);

        galleryListView = (CustomListView) findViewById(R.id.galleryListView);
        shareFacebook = (Button) findViewById(R.id.button_fb);
        shareTwitter = (Button) findViewById(R.id.button_twitter);
        sharePinterest = (Button) findViewById(R.id.button_pinterest);
        shareMail = (Button) findViewById(R.id.button_mail);
        shareFooter = (LinearLayout) findViewById(R.id.linearLayout_footer);
        // Starts the share footer 195 px below its layout position; the first drag seen by either
        // touch handler slides it into place.
        shareFooter.setTranslationY(195);
        // Load ads into Banner Ads
        adView = (AdView) findViewById(R.id.adView);
        // A default AdRequest with no extra settings is loaded as soon as the views are set up.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handles drags that no child view consumed; it shares count with the scroll view
        // listener, so whichever sees the first move runs the animation.
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                count++;
                Log.d("TOUCH***", count + "");
                if (count == 1) {
                    shareFooter.animate().translationY(0).setDuration(1000);
                }
        }
        return super.onTouchEvent(event);
    }


    /**
     * Offers a Facebook login; it leaves selectedAction unchanged, so after login the step is
     * whatever it already holds, which is shareOnFacebook while it is still null.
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
        // Get the simpleFacebook instance
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        // The up arrow finishes this screen; every other item goes to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    /**
     * Create PostDetail Model from Json
     */
    private PostDetail createModelFromJson(JsonObject resultObject) {

        // Each key read below must be present: Gson's get returns null for a missing key, and the
        // getAs call on it then throws NullPointerException.
        PostDetail postDetail = new PostDetail();

        postDetail.setPostTitle(resultObject.get("post_title").getAsString());
        postDetail.setPostContent1(resultObject.get("post_content_1").getAsString());
        postDetail.setPostContent2(resultObject.get("post_content_2").getAsString());
        postDetail.setPostYoutubeId(resultObject.get("post_youtube_id").getAsString());
        postDetail.setPostUrl(resultObject.get("post_url").getAsString());

        // prev_post and next_post arrive as strings; an empty string maps to 0, while "42" is read
        // with getAsLong as 42.
        if (resultObject.get("prev_post").getAsString().length() > 0) {
            postDetail.setPrevPost(resultObject.get("prev_post").getAsLong());
        } else {
            postDetail.setPrevPost(0);
        }

        if (resultObject.get("next_post").getAsString().length() > 0) {
            postDetail.setNextPost(resultObject.get("next_post").getAsLong());
        } else {
            postDetail.setNextPost(0);
        }

        postDetail.setPostCategory(resultObject.get("category_image").getAsString());

        postDetail.setPostGallery(resultObject.get("gallery").getAsJsonArray());
        postDetail.setVideo(resultObject.get("video").getAsString());

        postDetail.setPostID(resultObject.get("post_id").getAsString());
        postDetail.setPostImage(resultObject.get("post_image").getAsString());

        // Side effect on the activity: for prev_post "" and next_post "42" this gives hasPrevious
        // false and hasNext true.
        hasPrevious = postDetail.getPrevPost() > 0;
        hasNext = postDetail.getNextPost() > 0;

        return postDetail;
    }

    /**
     * Maps each gallery element to an Image in array order, reading seven keys per object; an
     * empty array gives an empty list, and a non-object element or a missing key ends in an
     * exception.
     */
    public ArrayList<Image> parseJsonGalleryToList(JsonArray jsonArray) {

        ArrayList<Image> arrayList = new ArrayList<Image>();

        for (int i = 0; i < jsonArray.size(); i++) {
            Image image = new Image();
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            image.setTitle(obj.get("title").getAsString());
            image.setUrl(obj.get("image_url").getAsString());
            image.setCaption(obj.get("caption").getAsString());

            image.setSource(obj.get("source_title").getAsString());
            image.setSourceURL(obj.get("source_url").getAsString());
            // blurred is read as an int, so the server must send a number or numeric string here.
            image.setBlurred(obj.get("blurred").getAsInt());
            image.setMediaType(obj.get("media_type").getAsString());
            arrayList.add(image);
        }

        return arrayList;
    }

    /**
     * Publishes a feed story for the loaded post through the SDK session; mOnLoginListener calls
     * it after login when selectedAction is neither like nor bookmark.
     */
    private void shareOnFacebook() {

        // When share is complete will provide post id
        OnPublishListener onPublishListener = new OnPublishListener() {

            @Override
            public void onException(Throwable throwable) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFail(String reason) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onComplete(String postId) {
                // A completed publish shows a toast and then fetches the share count again, so
                // both counters update.
                Toast.makeText(LinkActivity.this, "Posted on facebook", Toast.LENGTH_SHORT).show();
                Log.i("", "Share published successfully. The new post id = " + postId);
                progressBar.setVisibility(View.INVISIBLE);
                grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());
            }
        };


        // create new feed to share
        Feed feed = new Feed.Builder()

                .setMessage(postDetail.getPostTitle())

                .setName(postDetail.getPostTitle())                            // Post name
                .setCaption("http://www.ralsavel.com/")
                .setDescription(Html.fromHtml(postDetail.getPostContent1()).toString())        // Post description
                .setPicture(postDetail.getPostImage())                            // Post image
                .setLink(postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android")                                // Post url
                .build();

        // Shown before publishing and hidden by each of the three listener outcomes.
        progressBar.setVisibility(View.VISIBLE);
        // share the feed
        mSimpleFacebook.publish(feed, onPublishListener);
    }


    private void shareOnTwitter() {

        // A non-null launch intent from getLaunchIntentForPackage is taken as proof that the app
        // is installed; the intent itself is not started.
        String application = "com.twitter.android";

        Intent intent = getPackageManager().getLaunchIntentForPackage(application);
        if (intent != null) {
            // The application exists
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(application);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=twitter&utm_medium=app_android");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
            //Start external Share...
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context such as the application context, which is why the flag is set
            // above.
            getApplicationContext().startActivity(shareIntent);
        } else {


            // Without the app, the launch intent of the store package is started, which opens the
            // store app rather than the missing app's page.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            startActivity(launchIntent);
        }
    }

    public void shareOnPinterest() {
        // Same steps as shareOnTwitter, aimed at the Pinterest package, with the title and tracked
        // post address as text and the title as subject.
        String application = "com.pinterest";

        Intent intent = getPackageManager().getLaunchIntentForPackage(application);
        if (intent != null) {
            // The application exists
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(application);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=twitter&utm_medium=app_android");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
            //Start external Share...
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(shareIntent);
        } else {

            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(launchIntent);
        }
    }

    public void shareViaEmail() {
        // Same steps again for the stock email package; a device without it is sent to the store
        // package's launch intent.
        String application = "com.android.email";

        Intent intent = getPackageManager().getLaunchIntentForPackage(application);
        if (intent != null) {
            // The application exists
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setPackage(application);

            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=twitter&utm_medium=app_android");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
            //Start external Share...
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(shareIntent);

        } else {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(launchIntent);
        }
    }

    /**
     * Each call starts a new GrabURL task, and each task that finishes without cancelling writes
     * the counters.
     */
    public void grabContent(String url) {
        new GrabURL().execute(url);
    }

    /**
     * Suffixes for thousands, millions, billions and trillions, indexed by the recursion depth of
     * shortFormat.
     */
    private static char[] shortedChars = {'K', 'M', 'B', 'T'};

    /**
     * Each call divides by 1000 keeping one decimal (the long casts truncate) and recurses with
     * the next suffix until the value is under 1000. For 12345, d is 12.3, which is above 9.99, so
     * the decimal is dropped: "12K". For 1234567, d is 1234.5, so it recurses and gets 1.2, which
     * keeps its decimal: "1.2M".
     */
    private static String shortFormat(double n, int iteration) {
        double d = ((long) n / 100) / 10.0;
        boolean isRound = (d * 10) % 10 == 0;//true if the decimal part is equal to 0 (then it's trimmed anyway)
        // An int input reaches at most 'B': 2147483647 becomes 2147483.6, then 2147.4, then 2.1 on
        // the third call, giving "2.1B".
        return (d < 1000 ? //this determines the class, i.e. 'k', 'm' etc
                ((d > 99.9 || isRound || (!isRound && d > 9.99) ? //this decides whether to trim the decimals
                        (int) d * 10 / 10 : d + "" // (int) d * 10 / 10 drops the decimal
                ) + "" + shortedChars[iteration])
                : shortFormat(d, iteration + 1));

    }

    /**
     * Fetches a Graph API address in the background and writes the "shares" value into both
     * counters on the main thread.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {
        /**
         * A new DefaultHttpClient per task; BasicResponseHandler returns the body as a string and
         * throws HttpResponseException, a ClientProtocolException, for status codes of 300 and
         * above.
         */
        private final HttpClient Client = new DefaultHttpClient();
        private String Content;
        private String Error = null;

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                HttpGet httpget = new HttpGet(urls[0]);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                Content = Client.execute(httpget, responseHandler);
                return Content;


            } catch (ClientProtocolException e) {
                Error = e.getMessage();
                // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                // so a failed fetch leaves the counters as they were.
                this.cancel(true);
            } catch (IOException e) {
                Error = e.getMessage();
                this.cancel(true);
            }

            return null;

        }

        protected void onPostExecute(String result) {

            TextView totalSharesHeaderTextView = (TextView) findViewById(R.id.totalSharesHeaderTextView);
            TextView totalSharesFooterTextView = (TextView) findViewById(R.id.totalSharesFooterTextView);


            String totalSharesShorted;

            try {
                JSONObject jsonObject = new JSONObject(result);

                // The value is read with getString and parsed; a body that is not JSON or lacks a
                // shares key falls into the JSONException catch below.
                int totalShares = Integer.parseInt(jsonObject.getString("shares"));

                // Counts above 10000 are shortened, e.g. 15200 becomes "15K"; 10000 itself and
                // anything lower are shown in full.
                if (totalShares > 10000) {

                    totalSharesShorted = String.valueOf(shortFormat(totalShares, 0));
                } else {

                    totalSharesShorted = String.valueOf(totalShares);
                }


                totalSharesHeaderTextView.setText(totalSharesShorted);
                totalSharesFooterTextView.setText(totalSharesShorted);

            } catch (JSONException ex) {

                // Without a count, both buttons switch to the plain facebook_share background and
                // the counters are removed from the layout with GONE.
                headerShareButton.setBackgroundResource(R.drawable.facebook_share);
                footerShareButton.setBackgroundResource(R.drawable.facebook_share);
                totalSharesHeaderTextView.setVisibility(View.GONE);
                totalSharesFooterTextView.setVisibility(View.GONE);

            }

            Timber.i("ASYNCTASK RESULT %s", result);
        }


    }

    /**
     * Returns true when any granted permission equals publish_actions ignoring case; an empty list
     * gives false.
     */
    private boolean checkForPublishPermission() {


        boolean publishPermission = false;
        List<String> permissions = mSimpleFacebook.getGrantedPermissions();

        for (int i = 0; i < permissions.size(); i++) {
            Timber.i("Permission - " + permissions.get(i));

            if (permissions.get(i).equalsIgnoreCase("publish_actions")) {
                publishPermission = true;
            }
        }
        return publishPermission;
    }

    /**
     * Requests publish_actions; only onSuccess continues, by liking the post, so a refusal,
     * failure or exception just hides the progress bar.
     */
    public void askForPermissions() {

        Permission[] permissions = new Permission[]{

                Permission.PUBLISH_ACTION
        };

        OnNewPermissionsListener onNewPermissionsListener = new OnNewPermissionsListener() {
            @Override
            public void onThinking() {
            }

            @Override
            public void onException(Throwable throwable) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFail(String reason) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(String currentPermissions) {

                likeOnFacebook();


            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };

        boolean showPublish = true;

        mSimpleFacebook.requestNewPermissions(permissions, showPublish, onNewPermissionsListener);


    }


    /**
     * Posts an Open Graph like of the post's url, title and image to /me/og.likes with the current
     * session, then records the post in the local likes table when the reply carries a non-empty
     * id.
     */
    private void likeOnFacebook() {


        JSONObject objectLevel0 = new JSONObject();

        try {
            objectLevel0.put("og:url", postDetail.getPostUrl());
            objectLevel0.put("og:title", postDetail.getPostTitle());
            objectLevel0.put("og:image", postDetail.getPostImage());
        } catch (JSONException e) {
        }

        Bundle postParams = new Bundle();
        // The like's object is sent as the JSON text of the three og fields built above.
        postParams.putString("object", objectLevel0.toString());

        progressBar.setVisibility(View.VISIBLE);

        Request request = new Request(mSimpleFacebook.getSession(),
                "/me/og.likes",
                postParams,
                HttpMethod.POST,
                new Request.Callback() {
                    public void onCompleted(com.facebook.Response response) {
                        // Hidden on every reply before the body is read.
                        progressBar.setVisibility(View.INVISIBLE);
                        Timber.i("TUka sum %s", response.getGraphObject());
                        GraphObject graphObject = response.getGraphObject();
                        // When the reply has no graph object, the callback ends here with no
                        // message.
                        if (graphObject != null) {
                            JSONObject jsonObject = graphObject.getInnerJSONObject();
                            try {
                                // A reply without an id throws JSONException, which is caught with
                                // no message; an empty id shows the connectivity toast.
                                if (jsonObject.get("id").toString().length() > 0) {

                                    RalsaVel.getInstance().showToast("Article liked on Facebook");


                                    // adding to likes
                                    Post item = new Post();

                                    // The local like row needs the post id as an int, so it must
                                    // parse as a decimal integer here.
                                    item.setPostID(Integer.parseInt(postDetail.getPostID()));
                                    item.setPostTitle(postDetail.getPostTitle());
                                    item.setPostImage(postDetail.getPostImage());

                                    databaseHelper.addLike(item);

                                    // Rebuilds the options menu after the like is stored.
                                    invalidateOptionsMenu();
                                } else {
                                    RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again!");
                                }
                            } catch (JSONException e) {

                            }
                        }

                    }
                });
        request.executeAsync();


    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {

            if (extras.containsKey("post_id")) {
                int postID = Integer.parseInt(extras.getString("post_id"));
                Intent i = getIntent();
                i.putExtra("post_id", String.valueOf(postID));
                finish();
                startActivity(i);
            }
        }
    }

    /**
     * Renders a reply from either fetch: with errors 0 it builds postDetail and fills every view,
     * otherwise it toasts the first error message.
     */
    private void parseResponse(JsonObject jsonObject) {

        // Scrolls to the top first, so a newly shown post starts at its title.
        bounceScrollView.scrollTo(0, 0);
        Log.d("result***", jsonObject.toString());
        Log.d("Petflow errors", jsonObject.get("errors").toString());

        if (jsonObject.get("errors").getAsInt() == 0) {

            //Creating postDetail model from json response
            JsonObject resultObject = jsonObject.getAsJsonObject("result");

            postDetail = createModelFromJson(resultObject);

            //Setting postDetail title
            titleTextView.setText(postDetail.getPostTitle());

            //Setting postDetail content and styling fonts inside contentWebView1

            WebSettings webSettings1 = contentWebView1.getSettings();
            webSettings1.setDefaultTextEncodingName("utf-8");

            // The content is wrapped in a page that declares OpenSans from the app's assets and
            // applies it to the body; contentWebView2 gets the same wrapper further down.
            String base1 = "<html><head><style> @font-face {\n" +
                    "                    font-family: \"OpenSans\";\n" +
                    "                    src: url('file:///android_asset/OpenSans.ttf');\n" +
                    "                } " +
                    "                body { font-family:\"OpenSans\"}" +
                    "               </style></head><body>" + postDetail.getPostContent1() + "</body></html>";


            // Loading with the site as base URL lets relative links and images inside the content
            // resolve against the site.
            contentWebView1.loadDataWithBaseURL("http://www.ralsavel.com", "<html><body>" + base1 + "</body></html>", "text/html", "utf-8", "");

            contentWebView1.getSettings().setJavaScriptEnabled(true);

            contentWebView1.setWebViewClient(new MyWebViewClient(getApplicationContext()));


            WebSettings webSettings2 = contentWebView2.getSettings();
            webSettings2.setDefaultTextEncodingName("utf-8");

            String base2 = "<html><head><style> @font-face {\n" +
                    "                    font-family: \"OpenSans\";\n" +
                    "                    src: url('file:///android_asset/OpenSans.ttf');\n" +
                    "                } " +
                    "                body { font-family:\"OpenSans\"}" +
                    "               </style></head><body>" + postDetail.getPostContent2() + "</body></html>";

            contentWebView2.loadDataWithBaseURL("http://www.ralsavel.com", "<html><body>" + base2 + "</body></html>", "text/html", "utf-8", "");
            contentWebView2.getSettings().setJavaScriptEnabled(true);

            contentWebView2.setWebViewClient(new MyWebViewClient(getApplicationContext()));

            // The video HTML is loaded without a base URL, with JavaScript, a plain
            // WebChromeClient and plugins switched on for this view.
            contentVideoWebView.loadData("<html><body>" + postDetail.getVideo() + "</body></html>", "text/html", "utf-8");
            contentVideoWebView.getSettings().setJavaScriptEnabled(true);


            contentVideoWebView.setWebChromeClient(new WebChromeClient());
            contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

            // The button titles mention a video only when the video string is non-empty.
            if (postDetail.getVideo().length() > 0) {

                fbButtonTitleHeaderTextView.setText("Share This Video on Facebook");
                fbButtonTitleFooterTextView.setText("Share This Video on Facebook");


            } else {
                fbButtonTitleHeaderTextView.setText("Share This on Facebook");
                fbButtonTitleFooterTextView.setText("Share This on Facebook");
            }

            // Both rows are shown here, then the header row is hidden again below for posts
            // without a video, so only the footer row is shown for every post.
            headerShareRelativeLayout.setVisibility(View.VISIBLE);
            footerShareRelativeLayout.setVisibility(View.VISIBLE);

            if (postDetail.getVideo().length() == 0) {

                contentVideoWebView.setVisibility(View.GONE);
                headerShareRelativeLayout.setVisibility(View.GONE);
            } else {

                contentVideoWebView.setVisibility(View.VISIBLE);
                headerShareRelativeLayout.setVisibility(View.VISIBLE);
            }

            // galleryLinearLayout is set to GONE in both branches; with images, only
            // galleryListView gets an adapter and a click handler.
            if (postDetail.getPostGallery().size() > 0) {
                galleryLinearLayout.setVisibility(View.GONE);

                final ArrayList<Image> imagesList = parseJsonGalleryToList(postDetail.getPostGallery());
                GalleryAdapter galleryAdapter = new GalleryAdapter(this, imagesList);
                galleryListView.setAdapter(galleryAdapter);
                galleryListView.requestLayout();

                galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // imagesList is final and captured by the listener, so a clicked position
                        // indexes straight into the parsed images.
                        Image image = imagesList.get(position);
                        Intent i = new Intent(LinkActivity.this, FullscreenImageViewActivity.class);
                        i.putExtra("image", image.getUrl());

                        i.putExtra("text", image.getTitle());

                        i.putExtra("caption", image.getCaption());
                        // An empty source sends empty strings for both source and sourceURL, so
                        // the viewer never gets a source address without a source title.
                        if (image.getSource().length() > 0) {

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

            /** * Checking if post is bookmarked * */
            if (mSimpleFacebook.isLogin()) {
                // The bookmark state is asked for only while the Facebook SDK reports a login;
                // otherwise isBookmarked keeps its last value.
                checkBookmark(postDetail.getPostID());
            }

            /** * Listeners to the share buttons * */

            headerShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Header and footer buttons both open shareFb; only the tracked action text
                    // differs.
                    shareFb();

                    Tracker mTracker = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Article")
                            .setAction("Facebook counter above video")
                            .setLabel("Article name = " + postDetail.getPostTitle())
                            .build());
                }
            });

            footerShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareFb();

                    Tracker mTracker = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Article")
                            .setAction("Facebook counter below video")
                            .setLabel("Article name = " + postDetail.getPostTitle())
                            .build());
                }
            });


            headerShareButton.setVisibility(View.VISIBLE);
            footerShareButton.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.INVISIBLE);

            /** * Refreshing Options Menu. * */
            try {
                // A NullPointerException from the menu refresh is swallowed, so the share count
                // fetch below still runs.
                invalidateOptionsMenu();
            } catch (NullPointerException ne) {

            }



            // Asks the Graph API for the share count of the post address; GrabURL fills the
            // counters when the reply arrives.
            grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());

        } else {
            // Only the first entry of "error messages" is shown.
            Toast.makeText(LinkActivity.this, jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Adds the post to the server bookmarks of the session's Facebook id; isBookmarked becomes
     * true only on a reply with errors 0, while other replies and failures leave it unchanged.
     */
    public void addBookmark(String postID) {

        RalsaVel.getInstance().myPetflowApi.addBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Log.d("result", jsonObject.toString());
                Log.d("Petflow errors", jsonObject.get("errors").toString());


                if (jsonObject.get("errors").getAsInt() == 0) {
                    RalsaVel.getInstance().showToast("Bookmarked");
                    isBookmarked = true;
                } else {
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(LinkActivity.this);
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });

    }

    /**
     * Mirrors addBookmark: on errors 0 it toasts and clears isBookmarked, and any other reply or
     * failure leaves the flag unchanged.
     */
    public void removeBookmark(String postID) {

        RalsaVel.getInstance().myPetflowApi.removeBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Log.d("result", jsonObject.toString());
                Log.d("Petflow errors", jsonObject.get("errors").toString());

                if (jsonObject.get("errors").getAsInt() == 0) {

                    RalsaVel.getInstance().showToast("Removed from bookmarks");
                    isBookmarked = false;

                } else {
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(LinkActivity.this);
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });

    }

    /**
     * Sets isBookmarked from the server: true when result equals "EXIST" in any case, false for
     * any other result, while error replies and failures leave it unchanged.
     */
    public void checkBookmark(String postID) {

        RalsaVel.getInstance().mSession.getFbId();

        RalsaVel.getInstance().myPetflowApi.checkBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {

                if (jsonObject.get("errors").getAsInt() == 0) {

                    if (jsonObject.get("result").getAsString().equalsIgnoreCase("EXIST")) {

                        isBookmarked = true;
                    } else {

                        isBookmarked = false;
                    }

                } else {
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(LinkActivity.this);
                    } else {
                        RalsaVel.getInstance().showToast(error);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });


    }


    /**
     * Sets selectedAction before showing the dialog, so a login from here ends in addBookmark;
     * Cancel leaves it as "bookmark" for any later login.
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

    @Override
    protected void onUserLeaveHint() {

        // When the user leaves with the home key or something similar, WebView.onPause is called
        // on the video view through reflection, and every reflection exception is ignored.
        if (contentVideoWebView != null) {
            Log.d("contentVideoWebView", "NO");
            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(contentVideoWebView, (Object[]) null);
            } catch (ClassNotFoundException cnfe) {
            } catch (NoSuchMethodException nsme) {
            } catch (InvocationTargetException ite) {
            } catch (IllegalAccessException iae) {
            }

            // Requests transient audio focus on the music stream, with a listener that ignores
            // every focus change.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                                     @Override
                                     public void onAudioFocusChange(int focusChange) {
                                     }
                                 }, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            Log.d("contentVideoWebView", "YES");
        }
        super.onUserLeaveHint();
    }

    /**
     * Fetches a post by numeric id, and ids of 0 or less send nothing. Unlike the url fetch, it
     * checks errors itself, so parseResponse only receives successful replies, and a failure
     * leaves the activity open with a short toast.
     */
    private void reloadView(int postId) {

        if (postId > 0) {

            progressBar.setVisibility(View.VISIBLE);

            RalsaVel.getInstance().myPetflowApi.getPostById(RalsaVel.getInstance().mSession.getKeyToken(), postId, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {

                    if (jsonObject.get("errors").getAsInt() == 0) {
                        parseResponse(jsonObject);

                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                        if (error.equalsIgnoreCase("wrong token")) {
                            RalsaVel.getInstance().showAlertForWrongToken(LinkActivity.this);
                        } else {
                            RalsaVel.getInstance().showToast(error);
                        }
                    }

                }

                @Override
                public void failure(RetrofitError error) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(LinkActivity.this, "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy Called", "YES");
        contentVideoWebView.loadUrl(null);

    }
}
