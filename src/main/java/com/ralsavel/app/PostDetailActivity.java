/*
 * Shows one post fetched by id: onCreate reads the post_id and post_title extras, wires views and
 * the footer share buttons, then calls getPostDetail, whose API callback builds a PostDetail with
 * createModelFromJson and fills the title, author, two HTML content web views, an optional video
 * web view and an inline gallery, before starting GrabURL to fetch the Facebook share count. The
 * postDetail field is the shared state that the share and like paths read, so they can act only
 * after that callback. Facebook actions go through SimpleFacebook: likePressed starts a login only
 * when there is no session, and shareFb starts one when any share target other than the Facebook
 * app resolves; after the app's API login, mOnLoginListener runs the step that selectedAction
 * names. MyWebChromeClient swaps the whole content view for a fullscreen video container and back.
 */
package com.ralsavel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.ralsavel.app.adapters.GalleryAdapter;
import com.ralsavel.app.customview.BounceScrollView;
import com.ralsavel.app.customview.CustomListView;
import com.ralsavel.app.customview.VideoEnabledWebView;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.model.Image;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.model.PostDetail;
import com.ralsavel.app.utils.MyWebViewClient;
import com.ralsavel.app.utils.VideoEnabledWebChromeClient;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.IOException;
import java.lang.reflect.Field;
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
 * The lifecycle hooks pair up: onStart and onStop open and close a Flurry analytics session, while
 * onResume and onPause resume and pause the video web view.
 */
public class PostDetailActivity extends Activity {
    public static final String ARG_PAGE = "page";
    /**
     * Display size in pixels, written in onCreate; being static, these fields hold the values from
     * whichever instance was created last.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * This screen's post. The share and like methods read it, and it only holds the post once
     * getPostDetail's success callback has assigned it; until then the share buttons do nothing.
     */
    public PostDetail postDetail;
    /**
     * Suffixes for shortFormat, indexed by how many thousand-steps have been taken; index 0 is
     * used after the first step.
     */
    private static char[] shortedChars = {'K', 'M', 'B', 'T'};
    Typeface type;
    private int postId;
    private String postTitle;
    private ProgressBar progressBar;

    private TextView titleTextView;
    private TextView authorName;
    private ImageView titleImageView;
    private WebView contentWebView1;
    private WebView contentWebView2;
    private WebView videoFullScreen;
    public VideoEnabledWebView contentVideoWebView;
    private Button headerShareButton;
    private Button footerShareButton;
    private ImageView authorImage;
    private TextView totalSharesHeaderTextView;
    private TextView totalSharesFooterTextView;
    private TextView fbButtonTitleHeaderTextView;
    private TextView fbButtonTitleFooterTextView;
    private LinearLayout galleryLinearLayout;
    private RelativeLayout fragmentContainer;
    private CustomListView galleryListView;
    private ImageButton headerLikeButton;
    protected RalsaVel app;
    private DatabaseHelper databaseHelper;
    private RelativeLayout headerShareRelativeLayout;
    private RelativeLayout footerShareRelativeLayout;
    /**
     * Counts ACTION_MOVE events on the scroll view. Only the move that makes it 1 triggers the
     * footer animation, and it is never reset, so the footer slides in once per activity instance.
     */
    private int count = 0;
    private LinearLayout shareFooter;
    private RelativeLayout footerRelative;
    private Button shareFacebook;
    private Button shareTwitter;
    private Button shareMail;
    private Button sharePinterest;
    private AdView adView;
    private SimpleFacebook mSimpleFacebook;
    /**
     * Step that mOnLoginListener runs after login: "like", "bookmark", or null, which means
     * publish the post. Only likePressed and showAlertForLoginBookmark write it, so it keeps its
     * last value for later logins.
     */
    private String selectedAction;
    private BounceScrollView scroll;
    /**
     * Fullscreen video state owned by MyWebChromeClient: mCustomView is non-null only while the
     * page's fullscreen view is shown, and mCustomViewCallback must be told when that view is
     * hidden.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Main layout that is hidden while fullscreen video is up and is restored as the content view
     * afterwards.
     */
    private RelativeLayout mContentView;
    private FrameLayout mCustomViewContainer;
    private boolean stopVideo;
    private String postUrl;
    private MyWebChromeClient mWebChromeClient = null;
    private VideoEnabledWebChromeClient webChromeClient;

    View nonVideoLayout;
    ViewGroup videoLayout;
    View loadingView;
    /**
     * Raw video HTML from the post; an empty string means the post has no video.
     */
    String postVideo;
    private String videoUrl;
    RelativeLayout mainContainer;

    /**
     * Abbreviates a count by dividing by a thousand, truncating rather than rounding. For 12345,
     * (long)12345/100 is 123, so d is 12.3; d is under 1000 and above 9.99, so only the integer
     * part is kept, giving "12K". For 1500000, d is 1500.0, so the method recurses with 1500.0 and
     * index 1; there d becomes 1.5, which is kept as a decimal, giving "1.5M". The Object casts
     * stop the int branch from being widened to double, which would print "12.0".
     */
    private static String shortFormat(double n, int iteration) {
        double d = ((long) n / 100) / 10.0;
        boolean isRound1 = (d * 10) % 10 == 0;
        // Index 3 is reached only after three recursions. The int counts that GrabURL passes stop
        // at "B" at most: 2147483647 becomes 2147483.6, then 2147.4, then "2.1B".
        return (d < 1000 ? ((d > 99.9 || isRound1 || (!isRound1 && d > 9.99) ? (Object) ((int) d * 10 / 10) : (Object) d) + "" + shortedChars[iteration]) : shortFormat(d, iteration + 1));
    }

    /**
     * getPostDetail only starts the request, and its callback fills the view fields looked up
     * here. The footer share listeners are attached before it, but they do nothing until the
     * callback has set postDetail.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_post_detail);
        app = (RalsaVel) getApplication();
        // A missing extra gives 0, and that 0 is sent to the API as the post id.
        postId = getIntent().getIntExtra("post_id", 0);
        Log.d("POST_ID***", "" + postId);
        postTitle = getIntent().getStringExtra("post_title");
        Log.d("MESSAGE***", postTitle);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        screenWidth = width;
        screenHeight = height;
        // The action bar shows a "Back" title next to the up arrow; onOptionsItemSelected turns
        // the up press into finish().
        getActionBar().setTitle(Html.fromHtml("<font color='#33B5E5'>Back </font>"));
        getActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.action_bar));

        type = Typeface.createFromAsset(getAssets(), "OpenSans.ttf");

        titleTextView = (TextView) findViewById(R.id.postTitleTextView);
        titleImageView = (ImageView) findViewById(R.id.postTitleImageView);
        mainContainer = (RelativeLayout) findViewById(R.id.main_container);
        contentWebView1 = (WebView) findViewById(R.id.postContentWebView1);
        contentWebView2 = (WebView) findViewById(R.id.postContentWebView2);
        adView = (AdView) findViewById(R.id.adView);
        // The ad is requested with a default request right away, independently of the post fetch.
        final AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);


        contentVideoWebView = (VideoEnabledWebView) findViewById(R.id.postVideoWebView);
        nonVideoLayout = findViewById(R.id.nonVideoLayout);
        videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);


        // The video web view gets JavaScript, plugins, DOM storage, file access and script-opened
        // windows before any content exists; getPostDetail sets JavaScript and plugins again after
        // loading the video HTML.
        contentVideoWebView.getSettings().setBuiltInZoomControls(false);
        contentVideoWebView.getSettings().setJavaScriptEnabled(true);
        contentVideoWebView.getSettings().setLoadsImagesAutomatically(true);
        contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        contentVideoWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        contentVideoWebView.getSettings().setAllowFileAccess(true);
        contentVideoWebView.getSettings().setDomStorageEnabled(true);


        fragmentContainer = (RelativeLayout) findViewById(R.id.fragmentContainer);
        videoFullScreen = (WebView) findViewById(R.id.videoFullScreen);
        headerShareButton = (Button) findViewById(R.id.headerShareImageButton);
        footerShareButton = (Button) findViewById(R.id.footerShareImageButton);
        totalSharesHeaderTextView = (TextView) findViewById(R.id.totalSharesHeaderTextView);
        totalSharesFooterTextView = (TextView) findViewById(R.id.totalSharesFooterTextView);
        fbButtonTitleHeaderTextView = (TextView) findViewById(R.id.fbButtonHeaderTextView);
        fbButtonTitleFooterTextView = (TextView) findViewById(R.id.fbButtonFooterTextView);
        galleryLinearLayout = (LinearLayout) findViewById(R.id.galleryLinearLayout);


        authorImage = (ImageView) findViewById(R.id.author_image);
        authorName = (TextView) findViewById(R.id.author_name);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        databaseHelper = new DatabaseHelper(this);
        headerShareRelativeLayout = (RelativeLayout) findViewById(R.id.headerShareRelativeLayout);
        footerShareRelativeLayout = (RelativeLayout) findViewById(R.id.footerShareRelativeLayout);
        galleryListView = (CustomListView) findViewById(R.id.galleryListView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        databaseHelper = new DatabaseHelper(this);


        // The SimpleFacebook instance is obtained with this activity; onResume calls getInstance
        // again with the resumed activity.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        shareFooter = (LinearLayout) findViewById(R.id.linearLayout_footer);
        footerRelative = (RelativeLayout) findViewById(R.id.footer_relative);
        // Both footer parts start 195 pixels below their laid-out position, and the scroll touch
        // listener slides them up to 0 on the first drag.
        shareFooter.setTranslationY(195);
        footerRelative.setTranslationY(195);
        shareFacebook = (Button) findViewById(R.id.button_fb);
        shareTwitter = (Button) findViewById(R.id.button_twitter);
        sharePinterest = (Button) findViewById(R.id.button_pinterest);
        shareMail = (Button) findViewById(R.id.button_mail);
        scroll = (BounceScrollView) findViewById(R.id.content);
        // BounceScrollView is passed to setEdgeGlowColor as a ScrollView, and that call tints its
        // overscroll glow white to match the white background set here.
        scroll.setOverScrollMode(BounceScrollView.OVER_SCROLL_ALWAYS);
        scroll.setBackgroundColor(getResources().getColor(R.color.white));

        setEdgeGlowColor(scroll, getResources().getColor(R.color.white));

        // Each of the four footer buttons shares the post and logs an analytics event labelled
        // "Nav". Each share method returns early while postDetail is null, but the event is still
        // sent.
        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFb();
                Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Content Share").setAction("Facebook").setLabel("Nav").build());


            }
        });


        shareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnTwitter();
                Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Content Share").setAction("Twitter").setLabel("Nav").build());


            }
        });


        sharePinterest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareOnPinterest();
                Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Content Share").setAction("Pinterest").setLabel("Nav").build());


            }
        });

        shareMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaEmail();
                Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                t.send(new HitBuilders.EventBuilder().setCategory("Content Share").setAction("Email").setLabel("Nav").build());

            }
        });


        // The spinner is hidden by the post callback only on a successful reply.
        progressBar.setVisibility(View.VISIBLE);
        getPostDetail();

        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // slide the share footer in on the first move
                        count++;
                        if (count == 1) {
                            shareFooter.animate().translationY(0).setDuration(1000);
                            footerRelative.animate().translationY(0).setDuration(1000);
                        }
                        break;

                    default:
                        break;
                }


                // Returning false leaves the event to the scroll view, so watching for drags does
                // not stop scrolling.
                return false;


            }
        });


    }


    /**
     * Builds a PostDetail from the "result" object. Every key read outside the try blocks must be
     * present: Gson returns null for a missing key, and calling getAsString on it throws
     * NullPointerException out of this method. The local postDetail shadows the field; the
     * caller assigns the return value.
     */
    private PostDetail createModelFromJson(JsonObject resultObject) {
        PostDetail postDetail = new PostDetail();
        postDetail.setPostTitle(resultObject.get("post_title").getAsString());
        postDetail.setPostContent1(resultObject.get("post_content_1").getAsString());
        postDetail.setPostContent2(resultObject.get("post_content_2").getAsString());
        postDetail.setPostYoutubeId(resultObject.get("post_youtube_id").getAsString());
        postDetail.setPostUrl(resultObject.get("post_url").getAsString());

        // prev_post and next_post may be empty strings, and 0 then stands for no neighbouring
        // post. Otherwise Gson reads the value as a long, so a non-numeric string throws
        // NumberFormatException.
        if (resultObject.get("prev_post").getAsString().length() > 0) {
            postDetail.setPrevPost(resultObject.get("prev_post").getAsLong());
        } else
            postDetail.setPrevPost(0);

        if (resultObject.get("next_post").getAsString().length() > 0) {
            postDetail.setNextPost(resultObject.get("next_post").getAsLong());
        } else
            postDetail.setNextPost(0);
        postDetail.setPostCategory(resultObject.get("category_image").getAsString());
        // gallery must be a JSON array, or getAsJsonArray throws IllegalStateException; it is kept
        // as raw Gson and parsed later by parseJsonGalleryToList.
        postDetail.setPostGallery(resultObject.get("gallery").getAsJsonArray());
        postDetail.setVideo(resultObject.get("video").getAsString());
        // post_id is kept as a string; likeOnFacebook parses it back to an int for the local like
        // record.
        postDetail.setPostID(resultObject.get("post_id").getAsString());
        postDetail.setPostImage(resultObject.get("post_image").getAsString());

        // These three keys are optional; each one missing is left unset on its own.
        try {
            postDetail.setAuthorName(resultObject.get("author_name").getAsString());
        } catch (NullPointerException e) {
        }
        try {
            postDetail.setAuthorImage(resultObject.get("author_image").getAsString());
        } catch (NullPointerException e) {
        }
        try {
            postDetail.setVideoUrl(resultObject.get("video_url").getAsString());
        } catch (NullPointerException e) {
        }


        return postDetail;
    }


    /**
     * Reaches ScrollView's private top and bottom EdgeEffect fields by reflection and tints each
     * one. The fields are looked up on ScrollView.class, so a subclass instance such as
     * BounceScrollView still finds them. Any failure, such as a field name that is absent on the
     * running platform, is swallowed and the default glow is left as it was.
     */
    public static void setEdgeGlowColor(ScrollView scrollView, int color) {
        try {
            Class<?> clazz = ScrollView.class;
            Field fEdgeGlowTop = clazz.getDeclaredField("mEdgeGlowTop");
            Field fEdgeGlowBottom = clazz.getDeclaredField("mEdgeGlowBottom");
            fEdgeGlowTop.setAccessible(true);
            fEdgeGlowBottom.setAccessible(true);

            setEdgeEffectColor((EdgeEffect) fEdgeGlowTop.get(scrollView), color);
            setEdgeEffectColor((EdgeEffect) fEdgeGlowBottom.get(scrollView), color);

        } catch (Exception e) {
            // ignore
        }
    }

    @SuppressLint("NewApi")
    public static void setEdgeEffectColor(EdgeEffect edgeEffect, int color) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                edgeEffect.setColor(color);
            } else {
                Field edgeField = EdgeEffect.class.getDeclaredField("mEdge");
                Field glowField = EdgeEffect.class.getDeclaredField("mGlow");
                edgeField.setAccessible(true);
                glowField.setAccessible(true);
                Drawable mEdge = (Drawable) edgeField.get(edgeEffect);
                Drawable mGlow = (Drawable) glowField.get(edgeEffect);
                mEdge.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                mGlow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                mEdge.setCallback(null); // free up any references

                mGlow.setCallback(null); // free up any references
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The session opened here is ended in onStop, so together they bracket the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);

    }

    /**
     * Returns the id read from the launch intent, which is 0 when the extra was absent.
     */
    public int getPostId() {
        return postId;
    }


    /**
     * Turns each gallery element into an Image, in array order. Every element must be a JSON
     * object with title, caption, source_title, source_url, blurred and media_type, because Gson
     * returns null for a missing key and the chained call then throws out of the method. Only
     * image_url is optional: any failure while reading it leaves the url unset. An empty array
     * gives an empty list.
     */
    public ArrayList<Image> parseJsonGalleryToList(JsonArray jsonArray) {
        ArrayList<Image> arrayList = new ArrayList<Image>();

        for (int i = 0; i < jsonArray.size(); ++i) {
            Image image = new Image();
            JsonObject obj = jsonArray.get(i).getAsJsonObject();

            image.setTitle(obj.get("title").getAsString());
            try {
                image.setUrl(obj.get("image_url").getAsString());
            } catch (Exception e) {
            }
            image.setCaption(obj.get("caption").getAsString());
            image.setSource(obj.get("source_title").getAsString());
            image.setSourceURL(obj.get("source_url").getAsString());
            // blurred is read with getAsInt, so both 1 and "1" work, but a non-numeric string
            // throws.
            image.setBlurred(obj.get("blurred").getAsInt());
            image.setMediaType(obj.get("media_type").getAsString());
            arrayList.add(image);

        }

        return arrayList;
    }


    /**
     * Shares the title, link and post image URI with the Twitter app only. The intent is started
     * from the application context, which needs FLAG_ACTIVITY_NEW_TASK. When Twitter isn't
     * installed, the Play Store app is launched instead, if there is one.
     */
    private void shareOnTwitter() {
        if (postDetail == null) return;
        String application = "com.twitter.android";

        Intent intent = getPackageManager().getLaunchIntentForPackage(application);
        if (intent != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            shareIntent.setPackage(application);
            shareIntent.setType("image/*");
            // The image URL string is wrapped as a Uri without being downloaded, and it is sent as
            // the stream alongside the text.
            Uri uri = Uri.parse(postDetail.getPostImage());
            // The link gets utm_source and utm_medium campaign parameters that name this app and
            // the target; each share method uses the same pattern with its own medium.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=LT_app_android&utm_medium=twitter");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(shareIntent);

        } else {
            // The store app is opened at its own launch screen; no app page is selected.
            intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            if (intent == null) return;
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    /**
     * Sends the title and link as text to the Pinterest app only, falling back to launching the
     * Play Store app, if there is one, when Pinterest isn't installed.
     */
    public void shareOnPinterest() {
        if (postDetail == null) return;
        String application = "com.pinterest";

        Intent intent = getPackageManager().getLaunchIntentForPackage(application);
        if (intent != null) {

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);

            shareIntent.setPackage(application);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=LT_app_android&utm_medium=pinterest");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());

            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(shareIntent);

        } else {
            intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");
            if (intent == null) return;
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Builds one targeted intent for each activity that resolves the "plain/text" send type. Only
     * packages whose name contains "android.email", "android.gm" or "inbox" get the subject and
     * the tagged link; every other match is added with no extras. The first target becomes the
     * chooser's main intent and the rest go into EXTRA_INITIAL_INTENTS, so every match is offered.
     * When nothing matches, a toast asks the user to set up an email account.
     */
    public void shareViaEmail() {
        if (postDetail == null) return;
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("plain/text");

        List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("plain/text");

                Log.d("PACKAGE***", packageName);

                if (packageName.contains("android.email") || packageName.contains("android.gm") || packageName.contains("inbox")) {
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=LT_app_android&utm_medium=email");
                }

                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);

            }
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Email:");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

            // Request code 0 is the same one used by shareFb and callShareIntent.
            startActivityForResult(chooserIntent, 0);
        } else {
            Toast.makeText(getApplicationContext(), "You need to set up an email account before sharing!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves the text/plain share targets. The Facebook app gets a chooser holding only its own
     * intent, so after remove(0) the initial-intents array is empty. If any other package resolves,
     * one SimpleFacebook login is started, and its listener then publishes the post unless
     * selectedAction says otherwise.
     */
    private void shareFb() {
        if (postDetail == null) return;
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(share, 0);
        if (resInfo.size() != 0) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            boolean loginStarted = false;
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");

                Log.d("PACKAGE_NAME", packageName);
                if (packageName.toLowerCase().equals("com.facebook.katana")) {

                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=LT_app_android&utm_medium=facebook");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());

                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

                    startActivityForResult(chooserIntent, 0);
                } else if (!loginStarted) {
                    loginStarted = true;
                    mSimpleFacebook.login(mOnLoginListener);

                }

            }
        }
    }

    /**
     * Publishes a feed story through SimpleFacebook, with the title as message and name, both
     * content halves stripped of HTML as the description, the post image, and a tagged link. Its
     * only caller is mOnLoginListener after a successful API login. The spinner shown before
     * publishing is hidden by each of the three overridden outcomes, and on success the share
     * count is fetched again through grabContent.
     */
    private void shareOnFacebook() {

        OnPublishListener onPublishListener = new OnPublishListener() {

            @Override
            public void onFail(String reason) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onException(Throwable throwable) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onComplete(String postId) {
                Toast.makeText(getApplicationContext(), "Posted on facebook", Toast.LENGTH_SHORT).show();
                Log.i("", "Share published successfully. The new post id = " + postId);
                progressBar.setVisibility(View.INVISIBLE);
                grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());


            }

        };

        Feed feed = new Feed.Builder()
                .setMessage(postDetail.getPostTitle())
                .setName(postDetail.getPostTitle())
                .setCaption("http://www.storyhub.example/")
                .setDescription(Html.fromHtml(postDetail.getPostContent1()).toString() + Html.fromHtml(postDetail.getPostContent2()).toString())
                .setPicture(postDetail.getPostImage())
                .setLink(postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android")
                .build();

        progressBar.setVisibility(View.VISIBLE);

        mSimpleFacebook.publish(feed, onPublishListener);


    }

    /**
     * Posts an Open Graph like of the post URL to /me/og.likes using the current SimpleFacebook
     * session. Every caller first checks publish_actions or has just been granted it. The object
     * parameter is a JSON string holding og:url, og:title and og:image. In the async callback, a
     * graph object with a non-empty id counts as success and the like is stored locally; a null
     * graph object only hides the spinner.
     */
    private void likeOnFacebook() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("og:url", postDetail.getPostUrl());
            jsonObject.put("og:title", postDetail.getPostTitle());
            jsonObject.put("og:image", postDetail.getPostImage());
        } catch (JSONException e) {
        }

        Bundle params = new Bundle();

        params.putString("object", jsonObject.toString());
        progressBar.setVisibility(View.VISIBLE);
        new Request(mSimpleFacebook.getSession(), "/me/og.likes", params, HttpMethod.POST, new Request.Callback() {

            @Override
            public void onCompleted(com.facebook.Response response) {

                progressBar.setVisibility(View.INVISIBLE);
                Timber.i("TUka sum %s", response.getGraphObject());
                GraphObject graphObject = response.getGraphObject();
                if (graphObject != null) {
                    JSONObject innerJSONObject = graphObject.getInnerJSONObject();

                    try {
                        // A reply without an id makes get throw JSONException, which is caught, so
                        // nothing is shown; only an empty id reaches the else toast.
                        if (innerJSONObject.get("id").toString().length() > 0) {
                            RalsaVel.getInstance().showToast("Article liked on Facebook");
                            Post post = new Post();
                            // Integer.parseInt needs a numeric post_id. The stored Post carries
                            // that id with the title and image, and getPostDetail checks
                            // databaseHelper.isLiked(postId) before auto-liking.
                            post.setPostID(Integer.parseInt(postDetail.getPostID()));
                            post.setPostTitle(postDetail.getPostTitle());
                            post.setPostImage(postDetail.getPostImage());
                            databaseHelper.addLike(post);
                            // invalidateOptionsMenu makes the platform rebuild the options menu so
                            // it is recreated after the like is stored.
                            invalidateOptionsMenu();
                        } else {
                            RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again!");
                        }

                    } catch (JSONException e) {

                    }

                }
            }
        }).executeAsync();
    }


    /**
     * Asks whether stories should be liked automatically and saves the answer under "likeON",
     * which getPostDetail reads for later stories. "yes" also likes this story at once through
     * likePressed, while "no" stops both the prompt and the like for later stories.
     */
    public void showAlertForLike() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("Like on Facebook");

        // Setting Dialog Message
        alertDialog.setMessage("Do you want to Like this story on Facebook?");

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RalsaVel.getInstance().mp.savePreferences("likeON", "yes");
                        likePressed();
                    }
                });

        alertDialog.setNegativeButton("No Thanks",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        RalsaVel.getInstance().mp.savePreferences("likeON", "no");
                        dialog.cancel();

                    }
                });
        // Showing Alert Message
        alertDialog.show();

    }


    /**
     * Shown by likePressed when there is no session, after it has set selectedAction to "like".
     * Login starts the SimpleFacebook login, and its listener then performs the like; Cancel
     * leaves selectedAction as it was.
     */
    public void showAlertForLogin() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("You are not logged in!");

        // Setting Dialog Message
        alertDialog.setMessage("You must log into RalsaVel via your Facebook account to share a post.");

        // Setting Positive "Login" Button
        alertDialog.setPositiveButton("Login",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        mSimpleFacebook.login(mOnLoginListener);

                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
        // Showing Alert Message
        alertDialog.show();

    }

    public void showAlertForLoginBookmark() {
        // Setting selectedAction before the dialog makes mOnLoginListener stop after the API
        // login, so nothing is published or liked.
        selectedAction = "bookmark";

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle("You are not logged in!");

        // Setting Dialog Message
        alertDialog.setMessage("You must log into RalsaVel via your Facebook account to add bookmark.");

        // Setting Positive "Login" Button
        alertDialog.setPositiveButton("Login",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        mSimpleFacebook.login(mOnLoginListener);

                    }
                });

        alertDialog.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                    }
                });
        // Showing Alert Message
        alertDialog.show();

    }

    /**
     * Shared by every login path in this activity. After the platform login, onLogin loads the
     * profile, saves the name and a 400x400 picture URL in preferences, then logs in to the app
     * API with the session token and the profile fields. The app session is created and the
     * pending step is run only when that reply has errors equal to 0. Failures and refused
     * permissions hide the spinner, and onThinking does nothing.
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

            OnProfileListener onProfileListener = new OnProfileListener() {
                @Override
                public void onComplete(Profile user) {

                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", user.getName());

                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");


                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(),
                            user.getId(),
                            user.getEmail(),
                            user.getFirstName(),
                            user.getLastName(),
                            new Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject jsonObject, Response response) {

                                    if (jsonObject.get("errors").getAsInt() == 0) {

                                        RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());


                                        // Dispatch on selectedAction: "like" likes now or first
                                        // asks for publish_actions, "bookmark" stops after login,
                                        // and any other value publishes the post. For null,
                                        // "like".equals(null) and equalsIgnoreCase(null) are both
                                        // false, so null reaches shareOnFacebook.
                                        if ("like".equals(selectedAction)) {
                                            if (checkForPublishPermission()) {
                                                likeOnFacebook();
                                            } else {
                                                askForPermissions();
                                            }
                                        } else if (!"bookmark".equalsIgnoreCase(selectedAction)) {
                                            shareOnFacebook();

                                        }
                                    } else {
                                        // A reply with errors set must carry at least one entry in
                                        // "error messages", or get(0) throws. "wrong token",
                                        // matched ignoring case, opens the app's wrong-token alert
                                        // instead of a toast.
                                        String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                                        if (error.equalsIgnoreCase("wrong token")) {
                                            RalsaVel.getInstance().showAlertForWrongToken(PostDetailActivity.this);
                                        } else
                                            RalsaVel.getInstance().showToast(error);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {

                                    // Every Retrofit failure, whatever its cause, shows this same
                                    // connection toast.
                                    Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();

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


    @Override
    public void onResume() {

        super.onResume();
        // getInstance is called again with the resumed activity, as in onCreate.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        // Resumes the video view that onPause paused.
        contentVideoWebView.onResume();
    }


    /**
     * Stops loading and pauses the video web view's processing when the activity leaves the
     * foreground. The reflective call then invokes WebView.onPause on it once more; the catches
     * cover lookup and invocation failures, and the NullPointerException catch covers a null view,
     * since Method.invoke throws that for a null receiver. Finally, transient audio focus is
     * requested on the music stream.
     */
    @Override
    public void onPause() {

        super.onPause();
        if (contentVideoWebView != null) {
            contentVideoWebView.stopLoading();
            contentVideoWebView.onPause();

        } else
            Log.d("contentVideoWebView", "YES");


        try {
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(contentVideoWebView, (Object[]) null);
            Log.d("onDestroy Called", "YES");
            contentVideoWebView.loadUrl(null);
        } catch (java.lang.ClassNotFoundException ex) {
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch (NullPointerException e) {
        }


        AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Ignore focus changes
            }

        };

        // Taking AUDIOFOCUS_GAIN_TRANSIENT makes the system send a focus loss to the previous
        // holder; the listener ignores every later change.
        am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);



    }


    /**
     * The up arrow ends this activity with finish() rather than navigating to a parent. Any other
     * item falls through to the default handling, and that result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                handled = true;
                break;

        }


        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }


    /**
     * Entry point for liking. With a session, it likes at once when publish_actions is granted, or
     * else requests the permission and likes in its callback. Without a session, it records "like"
     * so that the login listener finishes the like.
     */
    public void likePressed() {
        if (mSimpleFacebook.isLogin()) {
            if (checkForPublishPermission()) {
                likeOnFacebook();
            } else {

                askForPermissions();

            }
        } else {
            selectedAction = "like";
            showAlertForLogin();

        }
    }


    /**
     * Requests the publish permission. Only onSuccess continues, by calling likeOnFacebook;
     * failure, exception and refusal just hide the spinner.
     */
    public void askForPermissions() {
        final Permission[] permissions = new Permission[]{
                Permission.PUBLISH_ACTION
        };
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

        boolean showPublish = true;
        mSimpleFacebook.requestNewPermissions(permissions, showPublish, onNewPermissionsListener);
    }


    /**
     * True when any granted permission equals publish_actions, ignoring case; an empty list gives
     * false. Each permission is logged as the loop scans it, and the loop runs to the end even
     * after a match.
     */
    private boolean checkForPublishPermission() {
        boolean result = false;
        List<String> permissions = mSimpleFacebook.getGrantedPermissions();
        for (int i = 0; i < permissions.size(); i++) {
            Timber.i("Permission - " + permissions.get(i));
            if (permissions.get(i).equalsIgnoreCase("publish_actions")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Works like shareViaEmail but for text/plain targets. Each resolving package gets its own
     * intent, with the title as subject and the title plus link as text, and the first intent
     * becomes the chooser's main one. The first matching branch picks utm_source: for example,
     * com.whatsapp gets utm_source=whatsapp, and a package that matches no branch gets the bare
     * link. There is no postDetail null check here, so this must run only after the post has
     * loaded; when no target resolves, nothing happens.
     */
    private void callShareIntent() {
        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");

                if ("com.twitter.android".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=twitter&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());

                } else if ("com.google.android.gm".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=email&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if ("com.android.email".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=email&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("facebook")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("viber")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=viber&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("whatsapp")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=whatsapp&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("linkedin")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=linkedin&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("hangouts")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=hangouts&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("skype")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=skype&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("dropbox")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=dropbox&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("feedly")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=feedly&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if (packageName.contains("flipboard")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=flipboard&utm_medium=app_android");
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl());
                    targetedShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));

            startActivityForResult(chooserIntent, 0);
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Starts a new GrabURL on every call, because an AsyncTask instance can execute only once;
     * here it fetches the Graph share count for the post URL.
     */
    public void grabContent(String url) {
        new GrabURL().execute(url);
    }

    /**
     * Requests the post using the stored session token and postId. The Retrofit callback fills the
     * screen, and errors equal to 0 means the reply holds a usable "result" object. On that path
     * postDetail is assigned before anything reads it, and then the views are set up in this
     * order: title, analytics screen name, author, content, video, share labels, gallery, share
     * buttons, options menu, auto-like and share count.
     */
    private void getPostDetail() {
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getPostById(token, postId, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Log.d("result", jsonObject.toString());
                Log.d("Petflow errors", jsonObject.get("errors").toString());
                if (jsonObject.get("errors").getAsInt() == 0) {
                    JsonObject resultObject = jsonObject.getAsJsonObject("result");
                    postDetail = createModelFromJson(resultObject);
                    titleTextView.setText(postDetail.getPostTitle());

                    Typeface type_title_post = Typeface.createFromAsset(getAssets(), "PtSansNarrowBold.ttf");
                    titleTextView.setTypeface(type_title_post);


                    postVideo = postDetail.getVideo();
                    Log.d("VIDEO***", postVideo);


                    postUrl = postDetail.getPostUrl();
                    // The analytics screen name drops the first 27 characters and keeps the rest
                    // up to and including the last slash. The URL must be longer than 27
                    // characters, with its last slash at index 26 or later, or substring throws.
                    // For example, 27 characters of prefix followed by "news/a-story/" gives
                    // "news/a-story/", while the same prefix followed by "news/a-story" gives
                    // "news/".
                    postUrl = postUrl.substring(27, postUrl.lastIndexOf("/") + 1);
                    Log.d("URL****", postUrl);
                    Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                    t.setScreenName(postUrl);
                    t.send(new HitBuilders.ScreenViewBuilder().build());


                    // a reply without author_name shows no byline, not "By null"
                    authorName.setText(postDetail.getAuthorName() == null ? "" : "By " + postDetail.getAuthorName());

                    Typeface type_title = Typeface.createFromAsset(getAssets(), "PtSans.ttf");
                    authorName.setTypeface(type_title);


                    // Ion loads the author image into the view asynchronously and shows the gray
                    // placeholder until it arrives.
                    Ion.with(authorImage).placeholder(R.drawable.gray).load(postDetail.getAuthorImage());


                    WebSettings webSettings1 = contentWebView1.getSettings();
                    webSettings1.setDefaultTextEncodingName("utf-8");
                    WebSettings webSettings2 = contentWebView2.getSettings();
                    webSettings2.setDefaultTextEncodingName("utf-8");


                    String styledText1 = "<html><head><style> @font-face {\n" +
                            "                    font-family: \"OpenSans\";\n" +
                            "                    src: url('file:///android_asset/OpenSans.ttf');\n" +
                            "                }                 body { font-family:\"OpenSans\"}               </style></head><body>" + postDetail.getPostContent1() + "</body></html>";
                    // Loading with an http base URL gives the page that origin, so relative links
                    // in the post resolve against it.
                    contentWebView1.loadDataWithBaseURL("http://www.storyhub.example", "<html><body>" + styledText1 + "</body></html>", "text/html", "utf-8", "");

                    contentWebView1.getSettings().setJavaScriptEnabled(true);
                    contentWebView1.setWebViewClient(new MyWebViewClient(getApplicationContext()));

                    String styledText2 = "<html><head><style> @font-face {\n" +
                            "                    font-family: \"OpenSans\";\n" +
                            "                    src: url('file:///android_asset/OpenSans.ttf');\n" +
                            "                }                 body { font-family:\"OpenSans\"}               </style></head><body>" + postDetail.getPostContent2() + "</body></html>";
                    contentWebView2.loadDataWithBaseURL("http://www.storyhub.example", "<html><body{style=font-family:TimesNewRoman'}>" + styledText2 + "</body></html>", "text/html", "utf-8", "");

                    contentWebView2.getSettings().setJavaScriptEnabled(true);
                    contentWebView2.setWebViewClient(new MyWebViewClient(getApplicationContext()));


                    videoUrl = postDetail.getVideoUrl();

                    // The video HTML is always loaded with the base URL. When it contains
                    // "jwplayer", it is loaded a second time with loadData, which has no base URL,
                    // and that second load replaces the first.
                    contentVideoWebView.loadDataWithBaseURL("http://www.storyhub.example", postDetail.getVideo(), "text/html", "utf-8", "");
                    if (postDetail.getVideo().contains("jwplayer"))
                        contentVideoWebView.loadData(postDetail.getVideo(), "text/html", "utf-8");

                    // MyWebChromeClient handles the page's fullscreen requests through
                    // onShowCustomView and onHideCustomView.
                    MyWebChromeClient webChromeClient = new MyWebChromeClient();
                    contentVideoWebView.setWebChromeClient(webChromeClient);


                    contentVideoWebView.getSettings().setJavaScriptEnabled(true);
                    contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    // This static call turns on remote debugging for every web view in the app
                    // process, not only this one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        VideoEnabledWebView.setWebContentsDebuggingEnabled(true);
                    }
                    if (postDetail.getVideo().length() > 0) {

                        fbButtonTitleHeaderTextView.setText("Share This Video on Facebook");
                        fbButtonTitleFooterTextView.setText("Share This Video on Facebook");
                    } else {
                        fbButtonTitleHeaderTextView.setText("Share This on Facebook");
                        fbButtonTitleFooterTextView.setText("Share This on Facebook");
                    }

                    // Both share bars are shown first, and then only the header bar depends on
                    // whether the post has video; the footer bar always stays visible.
                    headerShareRelativeLayout.setVisibility(View.VISIBLE);
                    footerShareRelativeLayout.setVisibility(View.VISIBLE);

                    if (postDetail.getVideo().length() == 0) {
                        contentVideoWebView.setVisibility(View.GONE);
                        headerShareRelativeLayout.setVisibility(View.GONE);
                    } else {
                        contentVideoWebView.setVisibility(View.VISIBLE);
                        headerShareRelativeLayout.setVisibility(View.VISIBLE);
                    }


                    // A non-empty gallery is shown as a list inside the scroll view. The list's
                    // height is fixed to the sum of the measured row heights, so every row is laid
                    // out and the outer scroll view does all the scrolling.
                    if (postDetail.getPostGallery().size() > 0) {

                        galleryLinearLayout.setVisibility(View.GONE);
                        final ArrayList<Image> imagesList = parseJsonGalleryToList(postDetail.getPostGallery());
                        Log.d("GALLERY***", imagesList.size() + "");

                        // The list stays hidden while its adapter is set and its rows are
                        // measured, and it is shown once its height has been set.
                        galleryListView.setVisibility(View.GONE);
                        GalleryAdapter adapter = new GalleryAdapter(PostDetailActivity.this, imagesList);
                        galleryListView.setAdapter(adapter);

                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;
                        // Rows are measured at most 55 pixels narrower than the screen, with
                        // unbounded height. For example, three rows measuring 300, 250 and 400
                        // give a totalHeight of 950, and the list height becomes 970 after the
                        // 20-pixel margin.
                        int listViewWidth = width - 55;//to correct exceed width
                        int totalHeight = 0;
                        for (int i = 0; i < adapter.getCount(); i++) {
                            View mView = adapter.getView(i, null, galleryListView);
                            mView.measure(
                                    View.MeasureSpec.makeMeasureSpec(listViewWidth, View.MeasureSpec.AT_MOST),

                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            int currentItemHeight = mView.getMeasuredHeight();


                            Log.d("ITEM_HE***", "" + currentItemHeight);
                            totalHeight += currentItemHeight;
                        }
                        Log.d("TOTALE_HE**", "" + totalHeight);
                        ViewGroup.LayoutParams params = galleryListView.getLayoutParams();
                        params.height = totalHeight + 20;
                        galleryListView.setLayoutParams(params);
                        galleryListView.setVisibility(View.VISIBLE);


                        galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {

                                Image image = imagesList.get(position);
                                Intent i = new Intent(PostDetailActivity.this, FullscreenImageViewActivity.class);
                                i.putExtra("image", image.getUrl());
                                i.putExtra("text", image.getTitle());
                                i.putExtra("caption", image.getCaption());


                                // Images without a source still get empty-string extras, so the
                                // fullscreen activity receives the same keys for every image.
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


                        Log.d("POST URL", postDetail.getPostUrl());
                    } else {
                        galleryLinearLayout.setVisibility(View.GONE);
                        galleryListView.setVisibility(View.GONE);
                    }


                    // The header and footer buttons run the same shareFb and differ only in their
                    // analytics label; both are wired only after postDetail is set.
                    headerShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareFb();

                            Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                            t.send(new HitBuilders.EventBuilder().setCategory("Content Share").setAction("Facebook").setLabel("FB Share Counter").build());


                        }
                    });
                    footerShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            shareFb();

                            Tracker t = app.getTracker(RalsaVel.TrackerName.APP_TRACKER);
                            t.send(new HitBuilders.EventBuilder().setCategory("Content Share").setAction("Facebook").setLabel("In-Article Share").build());

                        }
                    });

                    headerShareButton.setVisibility(View.VISIBLE);
                    footerShareButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);


                    try {
                        // Rebuilds the options menu now that the post is known; a
                        // NullPointerException from the call is ignored.
                        invalidateOptionsMenu();
                    } catch (NullPointerException e) {
                    }


                    // A story not liked yet is liked as the user chose once ("likeON"); until
                    // then the user is asked.
                    if (!databaseHelper.isLiked(postId)) {
                        // Any stored value other than "yes" or an empty string, such as "no",
                        // neither likes nor asks. likePressed may prompt for login or permissions
                        // as soon as the post opens.
                        if (app.mp.showPreferences("likeON").equals("yes"))
                            likePressed();
                        else if (app.mp.showPreferences("likeON").isEmpty())
                            showAlertForLike();
                    }

                    // The share count fetch runs last, and GrabURL fills both count labels when
                    // its reply arrives.
                    grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());
                } else {
                    // The same error handling as the login callback: the first message is shown,
                    // or the wrong-token alert appears.
                    String error = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (error.equalsIgnoreCase("wrong token")) {
                        RalsaVel.getInstance().showAlertForWrongToken(PostDetailActivity.this);
                    } else
                        RalsaVel.getInstance().showToast(error);
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Network and conversion failures alike show this toast.
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();

            }
        });
    }


    /**
     * Fetches a URL body on a background thread and shows the share count from it. A failure
     * cancels the task, and AsyncTask then calls onCancelled instead of onPostExecute, so
     * onPostExecute only ever sees a body that was returned.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {

        /**
         * Each task builds its own DefaultHttpClient and uses it for a single GET.
         */
        private final HttpClient Client = new DefaultHttpClient();
        private String Content;
        private String Error = null;


        protected void onPreExecute() {

        }


        // Call after onPreExecute method
        protected String doInBackground(String... urls) {

            try {
                HttpGet httpget = new HttpGet(urls[0]);
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body for 2xx statuses and throws
                // HttpResponseException, a ClientProtocolException, for status 300 and above; the
                // first catch handles that case.
                Content = Client.execute(httpget, responseHandler);
                return Content;

            } catch (ClientProtocolException e) {
                Error = e.getMessage();
                // Calling cancel(true) inside doInBackground marks the task cancelled, so the null
                // returned next goes to onCancelled rather than onPostExecute.
                cancel(true);
            } catch (IOException e) {
                Error = e.getMessage();
                cancel(true);
            }

            return null;


        }

        /**
         * Expects a JSON object whose "shares" value parses as an int; getString also returns a
         * numeric value as text. Counts above 10000 are abbreviated, so 12345 shows "12K", while
         * 10000 and below show all digits. Without a "shares" key, getString throws JSONException,
         * and the fallback shows the plain share button background, indents the header title by 45
         * pixels and hides both counts.
         */
        protected void onPostExecute(String result) {
            // These locals look the views up again and are the same views that onCreate stored in
            // the fields of the same names.
            TextView totalSharesHeaderTextView = (TextView) findViewById(R.id.totalSharesHeaderTextView);
            TextView totalSharesFooterTextView = (TextView) findViewById(R.id.totalSharesFooterTextView);

            try {
                JSONObject jsonObject = new JSONObject(result);
                int totalShares = 0;
                totalShares = Integer.parseInt(jsonObject.getString("shares"));
                String totalSharesShorted;
                if (totalShares > 10000)
                    totalSharesShorted = String.valueOf(shortFormat(totalShares, 0));
                else
                    totalSharesShorted = String.valueOf(totalShares);
                totalSharesHeaderTextView.setText(totalSharesShorted);
                totalSharesFooterTextView.setText(totalSharesShorted);
            } catch (JSONException e) {
                headerShareButton.setBackgroundResource(R.drawable.facebook_share);
                footerShareButton.setBackgroundResource(R.drawable.facebook_share);

                fbButtonTitleHeaderTextView.setPadding(45, 0, 0, 0);

                totalSharesHeaderTextView.setVisibility(View.GONE);
                totalSharesFooterTextView.setVisibility(View.GONE);


            }

            Timber.i("ASYNCTASK RESULT %s", result);
        }

    }


    /**
     * Lets the video web view go fullscreen by replacing the activity's whole content with a black
     * container that holds the view the page supplies, and restores the content afterwards. A
     * non-null mCustomView marks fullscreen as active, and the show and hide methods pair up
     * through it and mCustomViewCallback.
     */
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * Match-parent layout params shared by the container and the supplied view.
         */
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            mContentView = (RelativeLayout) findViewById(R.id.main_container);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(PostDetailActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            getActionBar().hide();
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // setContentView replaces the whole window content with the container; the action bar
            // was hidden just before, so the video gets the full height.
            setContentView(mCustomViewContainer);
        }

        @Override
        public void onHideCustomView() {
            if (mCustomView == null) {
                return;
            } else {
                // Hide the custom view.
                mCustomView.setVisibility(View.GONE);
                // Remove the custom view from its container.
                mCustomViewContainer.removeView(mCustomView);
                mCustomView = null;
                mCustomViewContainer.setVisibility(View.GONE);
                // The callback tells the web view that its fullscreen view is gone, so the page
                // can leave fullscreen mode.
                mCustomViewCallback.onCustomViewHidden();
                mContentView.setVisibility(View.VISIBLE);
                // The main container saved in onShowCustomView becomes the content again, and the
                // action bar comes back.
                setContentView(mContentView);
                getActionBar().show();
            }
        }
    }

}
