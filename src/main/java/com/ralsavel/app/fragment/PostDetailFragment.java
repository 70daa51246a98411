/*
 * Shows one post as a page: each time the page becomes visible, setUserVisibleHint calls
 * getPostDetail. Its Retrofit callback turns the server JSON into the shared postDetail field and
 * fills the title, two HTML content views, an embedded video view, an image gallery list and the
 * share bars. It then starts a GrabURL task that reads the post's share count from the Facebook
 * Graph endpoint. Sharing and liking go through SimpleFacebook; when the user is not logged in,
 * selectedAction records the requested action so mOnLoginListener can resume it after the
 * server-side login. The menu share item opens a system chooser of per-app text intents instead.
 * onPause and the home and back callbacks stop, blank or detach the video view, and onResume loads
 * it again.
 */
package com.ralsavel.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.ralsavel.app.FullscreenImageViewActivity;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.PostDetailSlideActivity;
import com.ralsavel.app.R;
import com.ralsavel.app.adapters.GalleryAdapter;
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
 * The two PostDetailSlideActivity.Callbacks methods implemented here are onHomePressedCallback and
 * onBackPressedCallback. Both silence the video view in different ways.
 */
public class PostDetailFragment extends Fragment implements PostDetailSlideActivity.Callbacks {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";
    /**
     * Null until getPostDetail's success callback sees errors == 0. shareOnFacebook,
     * likeOnFacebook, callShareIntent and the video reloads all read it, so they only work after a
     * successful fetch. The menu handler guards for null; setUserVisibleHint and onDetach swallow
     * the resulting NullPointerException.
     */
    public PostDetail postDetail;
    /**
     * Suffixes indexed by shortFormat's iteration, one step per division by 1000: 0 gives K, 1
     * gives M, 2 gives B, 3 gives T.
     */
    private static char[] shortedChars = {'K', 'M', 'B', 'T'};
    private Drawable unbookmark;
    private Drawable bookmark;
    private ViewGroup rootView;
    /**
     * The video view. It is looked up again in setUserVisibleHint and onDetach, and set to null by
     * onBackPressedCallback. For that reason onPause, onResume and onHomePressedCallback check it
     * for null before using it.
     */
    public WebView contentVideoWebView;
    private TextView totalSharesHeaderTextView;
    private TextView totalSharesFooterTextView;
    private ImageButton headerLikeButton;
    private Button headerShareButton;
    private Button footerShareButton;
    private TextView fbButtonTitleHeaderTextView;
    private TextView fbButtonTitleFooterTextView;
    private LinearLayout galleryLinearLayout;
    private DatabaseHelper databaseHelper;
    private RelativeLayout headerShareRelativeLayout;
    private RelativeLayout footerShareRelativeLayout;
    private CustomListView galleryListView;
    private AdView adView;
    private Post post;
    /**
     * The id of the fragment's post, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPostID;

    private boolean isBookmarked = false;
    /**
     * Holds "like", "share" or "bookmark", set just before a login prompt. After the server login
     * succeeds, mOnLoginListener reads it to decide which action to continue. It stays null until
     * one of those prompts has run.
     */
    private String selectedAction;

    /**
     * The first view renders post_content_1 and the second renders post_content_2; the video view
     * sits separately from both.
     */
    private WebView contentWebView1, contentWebView2;

    /**
     * Fetched for the current activity in onCreateView and again on every onResume.
     */
    private SimpleFacebook mSimpleFacebook;
    private boolean stopVideo;
    private TextView titleTextView;
    private ImageView titleImageView;
    private ProgressBar progressBar;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given post id.
     */
    public static PostDetailFragment newInstance(int postID, Post post) {
        PostDetailFragment fragment = new PostDetailFragment();
        Bundle args = new Bundle();
        // onCreate reads back both keys, ARG_PAGE for the id and "post" for the serialized Post,
        // so the names here and there must match.
        args.putInt(ARG_PAGE, postID);
        args.putSerializable("post", post);
        fragment.setArguments(args);
        return fragment;
    }

    public PostDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was built through newInstance. A
        // fragment made with the bare constructor fails here.
        mPostID = getArguments().getInt(ARG_PAGE);
        post = (Post) getArguments().getSerializable("post");

        unbookmark = getResources().getDrawable(R.drawable.footer_unbookmark);
        bookmark = getResources().getDrawable(R.drawable.footer_bookmark);
        // Without this flag the fragment would not receive onOptionsItemSelected calls for the
        // share, previous and next items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself. rootView is
        // kept because onPause, onHomePressedCallback and GrabURL remove or look up views in it
        // later.
        rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_post_detail, container, false);

        titleTextView = (TextView) rootView.findViewById(R.id.postTitleTextView);
        titleImageView = (ImageView) rootView.findViewById(R.id.postTitleImageView);
        contentWebView1 = (WebView) rootView.findViewById(R.id.postContentWebView1);
        contentWebView2 = (WebView) rootView.findViewById(R.id.postContentWebView2);

        adView = (AdView) rootView.findViewById(R.id.adView);
        // A fresh ad request is built and loaded every time the view is created, for example after
        // the pager recreates this page.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        contentVideoWebView = (WebView) rootView.findViewById(R.id.postVideoWebView);
        WebSettings webSettings = contentVideoWebView.getSettings();
        // JavaScript and automatic window opening are enabled before any markup is loaded, because
        // the video markup arrives as raw HTML from the server and is loaded later in
        // getPostDetail, setUserVisibleHint and onResume.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        headerShareButton = (Button) rootView.findViewById(R.id.headerShareImageButton);
        footerShareButton = (Button) rootView.findViewById(R.id.footerShareImageButton);

        totalSharesHeaderTextView = (TextView) rootView.findViewById(R.id.totalSharesHeaderTextView);
        totalSharesFooterTextView = (TextView) rootView.findViewById(R.id.totalSharesFooterTextView);

        fbButtonTitleHeaderTextView = (TextView) rootView.findViewById(R.id.fbButtonHeaderTextView);
        fbButtonTitleFooterTextView = (TextView) rootView.findViewById(R.id.fbButtonFooterTextView);

        galleryLinearLayout = (LinearLayout) rootView.findViewById(R.id.galleryLinearLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // A new DatabaseHelper is made per view creation. likeOnFacebook uses it to record liked
        // posts.
        databaseHelper = new DatabaseHelper(getActivity());

        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());

        headerShareRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.headerShareRelativeLayout);
        footerShareRelativeLayout = (RelativeLayout) rootView.findViewById(R.id.footerShareRelativeLayout);
        galleryListView = (CustomListView) rootView.findViewById(R.id.galleryListView);

        // The spinner stays visible until getPostDetail's success path hides it. A network failure
        // or a server error leaves it showing.
        progressBar.setVisibility(View.VISIBLE);
        return rootView;
    }

    /**
     * Copies the "result" object of the post response into a PostDetail. Each listed key is read
     * with get(...) and a getAs call, so the response must contain all of them with convertible
     * values; an absent key makes get return null and the chained call throws.
     */
    private PostDetail createModelFromJson(JsonObject resultObject) {
        PostDetail postDetail = new PostDetail();
        postDetail.setPostTitle(resultObject.get("post_title").getAsString());
        postDetail.setPostContent1(resultObject.get("post_content_1").getAsString());
        postDetail.setPostContent2(resultObject.get("post_content_2").getAsString());
        postDetail.setPostYoutubeId(resultObject.get("post_youtube_id").getAsString());
        postDetail.setPostUrl(resultObject.get("post_url").getAsString());

        // An empty string means there is no neighbouring post and is stored as 0. Otherwise the
        // same value is parsed as a long, so "" gives 0 and "482" gives 482. next_post below
        // follows the same rule.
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
        // The gallery is kept as the raw JsonArray. getPostDetail turns it into Image objects with
        // parseJsonGalleryToList only when it is non-empty.
        postDetail.setPostGallery(resultObject.get("gallery").getAsJsonArray());
        postDetail.setVideo(resultObject.get("video").getAsString());
        postDetail.setPostID(resultObject.get("post_id").getAsString());
        postDetail.setPostImage(resultObject.get("post_image").getAsString());

        return postDetail;
    }

    /**
     * Returns the id of the post this fragment shows.
     */
    public int getPostID() {
        return mPostID;
    }

    /**
     * Builds one Image per array element, in array order. The adapter position used in the gallery
     * click handler therefore indexes this list directly. Each element must carry all seven keys,
     * with blurred convertible to an int. An empty array gives an empty list.
     */
    public ArrayList<Image> parseJsonGalleryToList(JsonArray jsonArray) {
        ArrayList<Image> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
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
     * Publishes the post as a feed entry on the logged-in user's timeline. Both share buttons call
     * this only after checking isLogin, and the login listener calls it only after a successful
     * server login. It needs postDetail to be loaded.
     */
    private void shareOnFacebook() {

        OnPublishListener onPublishListener = new OnPublishListener() {

            @Override
            public void onFail(String reason) {
                // Failure and exception only hide the spinner; the user sees no message.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onException(Throwable throwable) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onComplete(String postId) {
                Toast.makeText(PostDetailFragment.this.getActivity(), "Posted on facebook", Toast.LENGTH_SHORT).show();
                Log.i("", "Share published successfully. The new post id = " + postId);
                progressBar.setVisibility(View.INVISIBLE);
                // After a successful publish the share count is fetched again, so both counters
                // can show the new total. The post URL is appended to the query unencoded.
                grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());

            }
        };

        // build feed
        Feed feed = new Feed.Builder()
                .setMessage(postDetail.getPostTitle())
                .setName(postDetail.getPostTitle())
                .setCaption("http://www.stories.example/")
                .setDescription(Html.fromHtml(postDetail.getPostContent1()).toString() + Html.fromHtml(postDetail.getPostContent2()).toString())
                .setPicture(postDetail.getPostImage())
                .setLink(postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android")
                .build();

        // The spinner is shown before publishing and hidden by each of the listener's three
        // outcomes.
        progressBar.setVisibility(View.VISIBLE);
        mSimpleFacebook.publish(feed, onPublishListener);
    }

    private void likeOnFacebook() {
        // The Open Graph object is sent as a JSON string in the "object" parameter of a POST to
        // /me/og.likes. put only fails on a null key or an invalid number, so the empty catch does
        // not skip any of these string fields.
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
        // Uses the current SimpleFacebook session. Callers reach this only when logged in and
        // after checkForPublishPermission returned true or the publish permission request
        // succeeded.
        Request request = new Request(mSimpleFacebook.getSession(), "/me/og.likes", params,
                HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(com.facebook.Response response) {
                progressBar.setVisibility(View.INVISIBLE);
                Timber.i("TUka sum " + "%s", response.getGraphObject());

                GraphObject go = response.getGraphObject();
                // A response without a graph object, such as an error reply, only ends with the
                // spinner hidden. A graph object without "id" makes get throw JSONException, and
                // the catch shows the connection toast.
                if (go != null) {
                    JSONObject jso = go.getInnerJSONObject();
                    try {
                        if (jso.get("id").toString().length() > 0) {
                            RalsaVel.getInstance().showToast("Article liked on Facebook");
                            Post post = new Post();
                            // post_id arrives from the server as a string, so it is parsed back to
                            // an int to match Post's id type. A non-numeric id would throw
                            // NumberFormatException here.
                            post.setPostID(Integer.parseInt(postDetail.getPostID()));
                            post.setPostTitle(postDetail.getPostTitle());
                            post.setPostImage(postDetail.getPostImage());
                            databaseHelper.addLike(post);
                            // After the like is stored, the activity rebuilds its options menu so
                            // the menu items can reflect the new state.
                            getActivity().invalidateOptionsMenu();
                        } else {
                            RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again!");
                        }
                    } catch (JSONException e) {
                        RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again!");
                    }
                }

            }
        });
        request.executeAsync();
    }

    /**
     * Asks once whether to like the post. Yes passes likeON with "yes" to savePreferences and then
     * runs likePressed, which handles login and permission itself. No passes "no" and closes the
     * dialog.
     */
    public void showAlertForLike() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Like on Facebook");

        // Setting Dialog Message
        alertDialog.setMessage("Do you want to Like this story on Facebook?");

        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RalsaVel.getInstance().mp.savePreferences("likeON", "yes");
                likePressed();
            }
        });

        alertDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RalsaVel.getInstance().mp.savePreferences("likeON", "no");
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Callers set selectedAction before calling this. The Login button starts a Facebook login
     * whose listener continues with that action after the server session is created.
     */
    public void showAlertForLogin() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("You are not logged in!");

        // Setting Dialog Message
        alertDialog.setMessage("You must log into StoryHub via your Facebook account to share a post.");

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

    public void showAlertForLoginBookmark() {
        // This prompt sets selectedAction itself. After login the listener then neither likes nor
        // shares, because "bookmark" is excluded from both branches there.
        selectedAction = "bookmark";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("You are not logged in!");

        // Setting Dialog Message
        alertDialog.setMessage("You must log into StoryHub via your Facebook account to add bookmark.");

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
        // Fetched again on each resume so the instance is tied to the activity currently hosting
        // the fragment.
        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());
        // onPause paused and cleared the video; a loaded post shows it again.
        if (contentVideoWebView != null && postDetail != null) {
            contentVideoWebView.onResume();
            contentVideoWebView.loadData("<html><body>" + postDetail.getVideo() + "</body></html>", "text/html", "utf-8");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops and pauses the video view and takes it out of rootView.
        if (contentVideoWebView != null) {
            contentVideoWebView.stopLoading();
            contentVideoWebView.onPause();
            rootView.removeView(contentVideoWebView);
        } else
            Log.d("contentVideoWebView", "YES");

        try {
            // WebView.onPause is invoked a second time through reflection. When
            // contentVideoWebView is null the invoke throws NullPointerException, which the catch
            // below absorbs, so the reflective call and loadUrl are skipped.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(contentVideoWebView, (Object[]) null);

            Log.d("onDestroy Called", "YES");

            contentVideoWebView.loadUrl(null);

        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException | NullPointerException e) {

        }

        // Requests transient audio focus with a listener that ignores every change. Players that
        // follow focus loss pause their sound when this request is granted.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item does real work here. Home and previous return false, so the item
        // stays unconsumed. Next returns true, so it is consumed without any action in this
        // fragment.
        switch (item.getItemId()) {
            case R.id.action_share:
                // each page shares its own post, once it has come
                if (postDetail != null) {
                    callShareIntent();
                }
                return true;

            case android.R.id.home:
                return false;

            case R.id.action_previous:
                return false;

            case R.id.action_next:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Three paths. If not logged in, it records "like" and asks for login. If logged in and
     * publish_actions is granted, it likes at once. Otherwise it requests the permission, and
     * askForPermissions' success callback performs the like.
     */
    public void likePressed() {
        if (!mSimpleFacebook.isLogin()) {
            selectedAction = "like";
            showAlertForLogin();
        } else {
            if (checkForPublishPermission()) {
                likeOnFacebook();
            } else {
                askForPermissions();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the page becomes visible, the post is fetched again. Each return to this page
        // therefore repeats the request, the layout fill, the analytics event and the share-count
        // lookup.
        if (isVisibleToUser) {
            stopVideo = true;
            getPostDetail();
        } else {
            stopVideo = false;

            View view = getView();
            // When the page is hidden before its view exists, nothing is done apart from the log
            // line.
            if (view == null) {
                Timber.i("I am not visible and I am null");
            } else {
                try {
                    contentVideoWebView = (WebView) view.findViewById(R.id.postVideoWebView);

                    contentWebView1.getSettings().setJavaScriptEnabled(true);
                    contentWebView2.getSettings().setJavaScriptEnabled(true);

                    String videoCode;
                    // Reloading the video markup, or an empty body when the post has none,
                    // replaces whatever page the video view was showing. If postDetail is still
                    // null, the NullPointerException from getVideo is caught and the rest of this
                    // block is skipped.
                    if (postDetail.getVideo().length() > 0) {
                        videoCode = "<html><body>" + postDetail.getVideo() + "</body></html>";
                        contentVideoWebView.loadData(videoCode, "text/html", "utf-8");
                    } else {
                        videoCode = "<html><body></body></html>";
                        contentVideoWebView.loadData(videoCode, "text/html", "utf-8");
                    }
                    contentVideoWebView.getSettings().setJavaScriptEnabled(true);
                    // Every link inside the video view is loaded in that same view. Returning true
                    // tells the WebView the navigation has been handled here.
                    contentVideoWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                            webView.loadUrl(url);
                            return true;
                        }
                    });
                    contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                } catch (NullPointerException e) {
                }
            }
        }
    }

    /**
     * Requests PUBLISH_ACTION. On success it goes straight to likeOnFacebook. Each failure outcome
     * only hides the spinner.
     */
    public void askForPermissions() {

        Permission[] permissions = new Permission[]{Permission.PUBLISH_ACTION};

        OnNewPermissionsListener onNewPermissionsListener = new OnNewPermissionsListener() {
            @Override
            public void onSuccess(String permission) {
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
     * Scans the granted permission names and returns true if any equals "publish_actions",
     * ignoring case. An empty list returns false. Every name is logged along the way.
     */
    private boolean checkForPublishPermission() {
        List<String> permissionList = mSimpleFacebook.getGrantedPermissions();
        boolean isFound = false;
        for (int i = 0; i < permissionList.size(); i++) {
            Timber.i("Permission - " + permissionList.get(i));
            if (permissionList.get(i).equalsIgnoreCase("publish_actions")) {
                isFound = true;
            }
        }
        return isFound;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Timber.i("onDetach called");
        // If a view is still attached at this point, the video view is reloaded the same way as in
        // the hidden branch of setUserVisibleHint, but with a WebChromeClient instead of the
        // link-handling client. A null postDetail or view is absorbed by the NullPointerException
        // catch.
        View view = getView();
        if (view == null) {
            Timber.i("I am not visible and I am null");
        } else {
            try {
                contentVideoWebView = (WebView) view.findViewById(R.id.postVideoWebView);
                contentVideoWebView.loadUrl("http://google.com");

                contentWebView1.getSettings().setJavaScriptEnabled(true);
                contentWebView2.getSettings().setJavaScriptEnabled(true);

                String videoCode;
                if (postDetail.getVideo().length() > 0) {
                    videoCode = "<html><body>" + postDetail.getVideo() + "</body></html>";
                    contentVideoWebView.loadData(videoCode, "text/html", "utf-8");
                } else {
                    videoCode = "<html><body></body></html>";
                    contentVideoWebView.loadData(videoCode, "text/html", "utf-8");
                }
                contentVideoWebView.getSettings().setJavaScriptEnabled(true);
                contentVideoWebView.setWebChromeClient(new WebChromeClient());
                contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Builds one explicit plain-text share intent for each installed ACTION_SEND handler. Each
     * text is the title, a newline and the post URL, with a utm_source tag chosen from the
     * handler's package name. For example, a package whose name contains "facebook" gets
     * "?utm_source=facebook&utm_medium=app_android". A package that matches no case gets the bare
     * URL. When no handler exists, nothing happens.
     */
    private void callShareIntent() {

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Get all resolveInfo objects that handle intents Action_Send
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {

            // Targeted share intents
            final List<Intent> targetedShareIntents = new ArrayList<Intent>();

            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;

                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");

                // Adds twitter
                if ("com.twitter.android".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=twitter&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else
                    // Adds Gmail
                    if ("com.google.android.gm".equals(packageName)) {
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=email&utm_medium=app_android");
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                    } else

                        // Adds Email
                        if ("com.android.email".equals(packageName)) {
                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=email&utm_medium=app_android");
                            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                        } else

                            // Adds Facebook
                            if (packageName.contains("facebook")) {
                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android");
                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                            } else

                                // Adds Viber
                                if (packageName.contains("viber")) {
                                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=viber&utm_medium=app_android");
                                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                } else

                                    // Adds Whatsapp
                                    if (packageName.contains("whatsapp")) {
                                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=whatsapp&utm_medium=app_android");
                                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                    } else

                                        // Adds Linked in
                                        if (packageName.contains("linkedin")) {
                                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=linkedin&utm_medium=app_android");
                                            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                        } else

                                            // Adds hangouts
                                            if (packageName.contains("hangouts")) {
                                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=hangouts&utm_medium=app_android");
                                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                            } else

                                                // Adds skype
                                                if (packageName.contains("skype")) {
                                                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=skype&utm_medium=app_android");
                                                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                                } else

                                                    // Adds dropbox
                                                    if (packageName.contains("dropbox")) {
                                                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=dropbox&utm_medium=app_android");
                                                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                                    } else

                                                        // Adds feedly
                                                        if (packageName.contains("feedly")) {
                                                            targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=feedly&utm_medium=app_android");
                                                            targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                                        } else
                                                            // Adds flipboard
                                                            if (packageName.contains("flipboard")) {
                                                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=flipboard&utm_medium=app_android");
                                                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                                            } else {
                                                                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl());
                                                                targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                                                            }

                // Pinning each intent to its package keeps the chooser from listing the same
                // handler twice with different texts.
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }

            // The first targeted intent becomes the chooser's base. The rest are passed as
            // EXTRA_INITIAL_INTENTS. The list is non-empty because resInfo was checked, so
            // remove(0) cannot fail here.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
            // Started with request code 0.
            startActivityForResult(chooserIntent, 0);
        }
    }

    /**
     * Fully tears down the video view: it stops, pauses, loads a blank page and then an empty
     * body, drops the child views, removes the view from rootView, pauses it again through
     * reflection and takes transient audio focus. The field stays non-null, so onResume can later
     * load the post's video into it again.
     */
    @Override
    public void onHomePressedCallback() {
        Log.d("onHomePressedCallback", "YES");
        if (contentVideoWebView != null) {
            contentVideoWebView.stopLoading();
            contentVideoWebView.onPause();
            contentVideoWebView.loadUrl("about:blank");
            contentVideoWebView.loadData("<html><body></body></html>", "text/html", "utf-8");
            contentVideoWebView.removeAllViews();
            rootView.removeView(contentVideoWebView);
            Log.d("contentVideoWebView", "NO");

            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(contentVideoWebView, (Object[]) null);

            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {

            }

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        } else
            Log.d("contentVideoWebView", "YES");
    }

    /**
     * Silences the video view and then sets the field to null. After that, onResume skips the
     * video reload, onHomePressedCallback only logs, and onPause's reflective call hits the null
     * and is caught.
     */
    @Override
    public void onBackPressedCallback() {
        Log.d("onBackPressedCallback", "YES");
        if (contentVideoWebView != null) {

            Log.d("contentVideoWebView", "NO");
            contentVideoWebView.loadUrl(null);
            contentVideoWebView.stopLoading();
            contentVideoWebView.loadUrl("");
            contentVideoWebView.reload();

            try {
                Class.forName("android.webkit.WebView")
                        .getMethod("onPause", (Class[]) null)
                        .invoke(contentVideoWebView, (Object[]) null);

            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {

            }

            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {

                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Once the field is null, only setUserVisibleHint or onDetach can look the view up
            // from the layout again.
            contentVideoWebView = null;

        } else
            Log.d("contentVideoWebView", "YES");
    }

    /**
     * Fetches a URL on a background thread and shows the "shares" value from the JSON reply in
     * both share counters. Each AsyncTask instance runs only once, so grabContent creates a new
     * one for every call, each with its own HttpClient.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {

        private final HttpClient Client = new DefaultHttpClient();
        private String Content;
        private String Error = null;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                HttpGet httpget = new HttpGet(params[0]);
                // Create a response handler
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a string for a success status. For a
                // status of 300 or more it throws HttpResponseException, a
                // ClientProtocolException, which the first catch handles.
                Content = Client.execute(httpget, responseHandler);
                return Content;
            } catch (ClientProtocolException e) {
                Error = e.getMessage();
                // Cancelling makes AsyncTask skip onPostExecute, so after a network or HTTP error
                // the counters keep their previous text.
                cancel(true);
            } catch (IOException e) {
                Error = e.getMessage();
                cancel(true);
            }
            return null;

        }

        @Override
        protected void onPostExecute(String json) {
            // Looks the counters up again in rootView; these locals shadow the fields that point
            // to the same ids.
            TextView totalSharesHeaderTextView = (TextView) rootView.findViewById(R.id.totalSharesHeaderTextView);
            TextView totalSharesFooterTextView = (TextView) rootView.findViewById(R.id.totalSharesFooterTextView);

            try {
                int shares = 0;
                String totalShares;
                JSONObject jsonObject = new JSONObject(json);
                // The reply must contain a numeric "shares" entry. When it is absent, getString
                // throws JSONException. The catch then switches both buttons to the plain
                // facebook_share background and hides both counters.
                shares = Integer.parseInt(jsonObject.getString("shares"));

                // Only counts above 10000 are shortened, so 10000 itself shows as "10000" while
                // 12345 shows as "12K".
                if (shares > 10000) {
                    totalShares = String.valueOf(shortFormat(shares, 0));
                } else
                    totalShares = String.valueOf(shares);

                totalSharesHeaderTextView.setText(totalShares);
                totalSharesFooterTextView.setText(totalShares);
            } catch (JSONException e) {
                headerShareButton.setBackgroundResource(R.drawable.facebook_share);
                footerShareButton.setBackgroundResource(R.drawable.facebook_share);
                totalSharesHeaderTextView.setVisibility(View.GONE);
                totalSharesFooterTextView.setVisibility(View.GONE);
            }

            Timber.i("ASYNCTASK RESULT %s", json);
        }
    }

    // Shortens a count to thousands, millions, ... with a K/M/B/T suffix
    private static String shortFormat(double n, int iteration) {
        // Drops the fractional part of n, divides by 100 with long division and then by 10.0. The
        // result is n in thousands, truncated to one decimal. For example, 12345 becomes 123 and
        // then 12.3, and 1234567 becomes 1234.5.
        double d = ((long) n) / 100 / 10.0;
        // True when the single decimal is zero, for example 20.0; false for 12.3.
        boolean isRound = (d * 10) % 10 == 0;

        // Below 1000 the suffix for this iteration is appended. Values over 9.99, or with a zero
        // decimal, drop the decimal: 12.3 gives "12K" and 20.0 gives "20K". Otherwise the decimal
        // is kept, so 1.2 gives "1.2M". From 1000 upward it recurses with the next suffix, so
        // 1234567 gives 1234.5, then 1.2 and "1.2M".
        return (d < 1000 ?
                ((d > 99.9 || isRound || (!isRound && d > 9.99) ? (int) d * 10 / 10 : d + "") + "" + shortedChars[iteration])
                : shortFormat(d, iteration + 1));
    }

    /**
     * Requests the post for mPostID with the session's key token. It must run after onCreateView,
     * because the callback writes into the views found there.
     */
    private void getPostDetail() {
        String key_token = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getPostById(key_token, mPostID, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // A page left before its post came has no screen to show it on.
                if (getActivity() == null) {
                    return;
                }

                Log.d("result", jsonObject.toString());
                Log.d("Api errors", jsonObject.get("errors").toString());
                // The server reports errors as a count. Only zero leads to building the model;
                // otherwise the else branch shows the first message.
                if (jsonObject.get("errors").getAsInt() == 0) {

                    JsonObject resultObject = jsonObject.getAsJsonObject("result");
                    postDetail = createModelFromJson(resultObject);

                    titleTextView.setText(postDetail.getPostTitle());

                    Log.d("VIDEO***", postDetail.getVideo());

                    // The encoding is set before any content is loaded into the two views.
                    contentWebView1.getSettings().setDefaultTextEncodingName("utf-8");
                    contentWebView2.getSettings().setDefaultTextEncodingName("utf-8");


                    String content1 = "<html><head><style>body { font-family: \"Open Sans\"; font-size:1em; }</style></head>";
                    content1 = content1 + "<body>" + postDetail.getPostContent1() + "</body></html>";

                    // The base URL lets relative links and images in the post body resolve against
                    // the site. Links clicked in the body go through MyWebViewClient, which
                    // receives the activity.
                    contentWebView1.loadDataWithBaseURL("http://www.stories.example", "<html><body>" + content1 + "</body></html>", "text/html", "utf-8", "");
                    contentWebView1.getSettings().setJavaScriptEnabled(true);
                    contentWebView1.setWebViewClient(new MyWebViewClient(getActivity()));

                    String content2 = "<html><head><style>body { font-family: \"Open Sans\"; font-size:1em}</style></head>";
                    content2 = content2 + "<body>" + postDetail.getPostContent2() + "</body></html>";

                    contentWebView2.loadDataWithBaseURL("http://www.stories.example", "<html><body{style=font-family:TimesNewRoman'}>" + content2 + "</body></html>", "text/html", "utf-8", "");
                    contentWebView2.getSettings().setJavaScriptEnabled(true);
                    contentWebView2.setWebViewClient(new MyWebViewClient(getActivity()));

                    // Get tracker.
                    Tracker t = ((RalsaVel) getActivity().getApplication()).getTracker(RalsaVel.TrackerName.APP_TRACKER);

                    t.send(new HitBuilders.EventBuilder()
                            .setCategory("Article")
                            .setAction("Previewed article on android")
                            .setLabel("Article name = " + postDetail.getPostTitle())
                            .build());

                    // The video markup is loaded even when it is empty. The visibility check below
                    // then hides the view in that case.
                    contentVideoWebView.loadData("<html><body>" + postDetail.getVideo() + "</body></html>", "text/html", "utf-8");
                    contentVideoWebView.getSettings().setJavaScriptEnabled(true);
                    contentVideoWebView.setWebChromeClient(new WebChromeClient());
                    contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

                    // The button labels mention video only when the post has video markup.
                    if (postDetail.getVideo().length() > 0) {
                        fbButtonTitleHeaderTextView.setText("Share This Video on Facebook");
                        fbButtonTitleFooterTextView.setText("Share This Video on Facebook");
                    } else {
                        fbButtonTitleHeaderTextView.setText("Share This on Facebook");
                        fbButtonTitleFooterTextView.setText("Share This on Facebook");
                    }

                    headerShareRelativeLayout.setVisibility(View.VISIBLE);
                    footerShareRelativeLayout.setVisibility(View.VISIBLE);

                    // This overrides the line just above for the header bar. With no video, both
                    // the video view and the header share bar are gone and only the footer bar
                    // remains. With video, both are shown.
                    if (postDetail.getVideo().length() == 0) {
                        contentVideoWebView.setVisibility(View.GONE);
                        headerShareRelativeLayout.setVisibility(View.GONE);
                    } else {
                        contentVideoWebView.setVisibility(View.VISIBLE);
                        headerShareRelativeLayout.setVisibility(View.VISIBLE);
                    }

                    // galleryLinearLayout is hidden in both branches. With images, the list view
                    // gets a fresh adapter, and requestLayout lets the list view remeasure for the
                    // new rows. With none, the list view is hidden too.
                    if (postDetail.getPostGallery().size() > 0) {
                        galleryLinearLayout.setVisibility(View.GONE);
                        final ArrayList<Image> imagesList = parseJsonGalleryToList(postDetail.getPostGallery());
                        GalleryAdapter galleryAdapter = new GalleryAdapter(getActivity(), imagesList);
                        galleryListView.setAdapter(galleryAdapter);
                        galleryListView.requestLayout();

                        galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // position indexes imagesList directly, which matches the adapter
                                // built from the same list.
                                Image image = imagesList.get(position);
                                Intent i = new Intent(getActivity(), FullscreenImageViewActivity.class);
                                i.putExtra("image", image.getUrl());
                                i.putExtra("text", image.getTitle());
                                i.putExtra("caption", image.getCaption());
                                // The viewer always receives both source keys. When the source
                                // title is empty, both source and sourceURL are sent as empty
                                // strings.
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




                    // Both share buttons act the same way. If logged in, they publish at once.
                    // Otherwise they record "share" so the login listener publishes after the
                    // server login succeeds.
                    headerShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mSimpleFacebook.isLogin())
                                shareOnFacebook();
                            else {
                                selectedAction = "share";
                                showAlertForLogin();
                            }
                        }
                    });
                    footerShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (mSimpleFacebook.isLogin())
                                shareOnFacebook();
                            else {
                                selectedAction = "share";
                                showAlertForLogin();
                            }
                        }
                    });

                    // Both share buttons are shown and the spinner is hidden only here, on a
                    // successful load.
                    headerShareButton.setVisibility(View.VISIBLE);
                    footerShareButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    // A NullPointerException here is swallowed, so a missing activity does not
                    // stop the share-count fetch below.
                    try {
                        getActivity().invalidateOptionsMenu();
                    } catch (NullPointerException e) {
                    }
                    // Starts the share-count lookup for this post's URL once the layout is filled.
                    grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());
                } else {
                    // The error reply must carry an "error messages" array with at least one
                    // entry. A "wrong token" message, compared without case, opens the wrong-token
                    // dialog instead of a toast.
                    String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (message.equalsIgnoreCase("wrong token"))
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
                    else
                        RalsaVel.getInstance().showToast(message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On a network failure the spinner keeps showing and the page stays empty until
                // the next visibility triggers a new fetch.
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("onDestroy Called", "YES");
    }

    /**
     * Runs after Facebook login from any of the three prompts. It fetches the profile, saves the
     * name and picture URL through mp, and logs in to the app server with the access token and
     * profile fields. It then resumes the action recorded in selectedAction.
     */
    private OnLoginListener mOnLoginListener = new OnLoginListener() {
        @Override
        public void onLogin() {
            OnProfileListener onProfileListener = new OnProfileListener() {

                @Override
                public void onComplete(final Profile profile) {

                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", profile.getName());
                    // The picture URL is built from the profile id with a fixed 400 by 400 size.
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/" + profile.getId() + "/picture?width=400&height=400");

                    // login via FB
                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(), profile.getId(), profile.getEmail(), profile.getFirstName(), profile.getLastName(), new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {

                            if (jsonObject.get("errors").getAsInt() == 0) {
                                // The server's "result" object is passed on as a JSON string to
                                // create the app session before the pending action is resumed.
                                RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());

                                // "like" is compared exactly and goes through the same permission
                                // check as likePressed. Any other value except "bookmark",
                                // compared without case, publishes a share. "bookmark" does
                                // nothing further.
                                if (selectedAction.equals("like")) {
                                    if (checkForPublishPermission()) {
                                        likeOnFacebook();
                                    } else {
                                        askForPermissions();
                                    }
                                } else if (!selectedAction.equalsIgnoreCase("bookmark")) {
                                    shareOnFacebook();
                                }
                            } else {
                                String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                                if (message.equalsIgnoreCase("wrong token"))
                                    RalsaVel.getInstance().showAlertForWrongToken(getActivity());
                                else
                                    RalsaVel.getInstance().showToast(message);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A server login failure shows a toast; the Facebook login itself
                            // stays in place.
                            Toast.makeText(getActivity(),
                                    "Sorry, an internet connection is required, please try again later",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.d("USER IMAGE ", "https://graph.facebook.com/" + profile.getId() + "/picture?width=400&height=400");
                }
            };

            // Nothing past login happens until this profile request completes and calls onComplete
            // above.
            mSimpleFacebook.getProfile(onProfileListener);


        }

        @Override
        public void onNotAcceptingPermissions(Permission.Type type) {
            // Declined permissions, exceptions and failures during login only hide the spinner.
            progressBar.setVisibility(View.INVISIBLE);
        }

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
    };

    /**
     * Creates a new task on every call, because an AsyncTask can be executed only once. Calls run
     * in sequence on AsyncTask's default executor.
     */
    public void grabContent(String URI) {
        new GrabURL().execute(URI);
    }
}
