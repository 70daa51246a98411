/*
 * Shows one post as a page in the tablet post-detail screen. The post is fetched by id from the
 * backend each time the page becomes visible. getPostDetail fills the title, two HTML content web
 * views, a video web view and an image gallery, wires the next, bookmark and share buttons, and
 * then asks Facebook's Graph service for the post URL's share count. Bookmarking, liking and
 * Facebook sharing all need a Facebook login through SimpleFacebook; when the user is not logged
 * in, selectedAction records the wanted action and the login listener resumes it once the backend
 * login succeeds. The lifecycle hooks and the home and back callbacks pause the video web view and
 * request audio focus.
 */
package com.ralsavel.app.tablet.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.ralsavel.app.FeaturedPostDetailSlideActivity;
import com.ralsavel.app.FullscreenImageViewActivity;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.PostDetailSlideActivity;
import com.ralsavel.app.R;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.model.Image;
import com.ralsavel.app.model.Post;
import com.ralsavel.app.model.PostDetail;
import com.ralsavel.app.tablet.PostDetailSlideActivityTab;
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
 * Besides the usual fragment lifecycle, the class implements the tab activity's Callbacks. The
 * onHomePressedCallback and onBackPressedCallback overrides below pause the video view and take
 * audio focus.
 */
public class PostDetailFragmentTab extends Fragment implements PostDetailSlideActivityTab.Callbacks {

    /**
     * Argument key under which newInstance stores the post id. onCreate reads it back into
     * mPostID, and getPostDetail sends that id to the backend.
     */
    public static final String ARG_PAGE = "page";

	private int mPostID;
    /**
     * Public and reassigned from the root view by findViewById in setUserVisibleHint and onDetach.
     * The home and back callbacks check it for null before pausing it.
     */
    public WebView contentVideoWebView;
    /**
     * Packs the post id and the Post into the argument bundle that onCreate reads. A fragment
     * created without this method has no arguments, so getArguments() returns null and onCreate
     * fails on its first line.
     */
    public static PostDetailFragmentTab newInstance(int postID, Post post) {
        PostDetailFragmentTab fragment = new PostDetailFragmentTab();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, postID);
        args.putSerializable("post", post);
        fragment.setArguments(args);
        return fragment;
    }


    private int currentPosition;

    private TextView titleTextView;
    private ImageView titleImageView;
    private WebView contentWebView1;
    private WebView contentWebView2;
    private Button nextButton;
    private Button bookmarkButton;
    private Button shareButton;
    private Button headerShareButton;

    private Button footerShareButton;
    private TextView totalSharesHeaderTextView;
    private TextView totalSharesFooterTextView;
    private TextView fbButtonTitleHeaderTextView;
    private TextView fbButtonTitleFooterTextView;
    private RelativeLayout headerShareRelativeLayout;

    private RelativeLayout footerShareRelativeLayout;
    private LinearLayout galleryLinearLayout;
    private ProgressBar progressBar;
    private DatabaseHelper databaseHelper;
    /**
     * Null until the first successful getPostDetail. Sharing, liking, bookmarking and the share
     * intent all read it, so they assume a load has completed.
     */
    private PostDetail postDetail;
    private SimpleFacebook mSimpleFacebook;
    private AdView adView;
    private boolean stopVideo;
    private Post post;
    /**
     * Mirrors the backend bookmark state for this post. It is set by checkBookmark, addBookmark
     * and removeBookmark, and the bookmark button's click handler reads it to choose between
     * adding and removing.
     */
    private boolean isBookmarked = false;

    /**
     * The unbookmark drawable is shown while the post is bookmarked (after addBookmark, or when
     * checkBookmark sees EXIST); the bookmark drawable is shown while it is not.
     */
    private Drawable unbookmark;
    private Drawable bookmark;
    private ViewGroup rootView;
    private ImageButton headerLikeButton;
    /**
     * Pending action to resume after a Facebook login: "like" (set by likePressed), "bookmark"
     * (set by showAlertForLoginBookmark) or "share" (set by the share buttons). mOnLoginListener
     * reads it after the backend login succeeds.
     */
    private String selectedAction;
    // one listener for every focus request, so onDestroy can give the focus back
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both arguments come from newInstance. The drawables are loaded once here, so the
        // bookmark callbacks only swap references.
        mPostID = getArguments().getInt(ARG_PAGE);
        post = (Post) getArguments().getSerializable("post");
        unbookmark = getResources().getDrawable(R.drawable.footer_unbookmark);
        bookmark  = getResources().getDrawable(R.drawable.footer_bookmark);
        // Without this call, onOptionsItemSelected would not receive the activity's menu items.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

           // The layout is inflated without attaching, because the container adds it. rootView is
           // kept as a field because GrabURL.onPostExecute later looks up the share-count views
           // through it.
           rootView = (ViewGroup) inflater.inflate(R.layout.fragment_post_detail, container, false);
            titleTextView = (TextView)rootView.findViewById(R.id.postTitleTextView);
            titleImageView = (ImageView)rootView.findViewById(R.id.postTitleImageView);
            contentWebView1 = (WebView)rootView.findViewById(R.id.postContentWebView1);
            contentWebView2 = (WebView)rootView.findViewById(R.id.postContentWebView2);
            adView = (AdView)rootView.findViewById(R.id.adView);
            // A fresh ad request is built and loaded every time the view is created.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            contentVideoWebView = (WebView)rootView.findViewById(R.id.postVideoWebView);
            nextButton = (Button)rootView.findViewById(R.id.button_next);
            bookmarkButton = (Button)rootView.findViewById(R.id.button_bookmark);
            shareButton = (Button)rootView.findViewById(R.id.button_share);
            headerShareButton = (Button)rootView.findViewById(R.id.headerShareImageButton);
            footerShareButton = (Button)rootView.findViewById(R.id.footerShareImageButton);
            totalSharesHeaderTextView = (TextView)rootView.findViewById(R.id.totalSharesHeaderTextView);
            totalSharesFooterTextView = (TextView)rootView.findViewById(R.id.totalSharesFooterTextView);
            fbButtonTitleHeaderTextView = (TextView)rootView.findViewById(R.id.fbButtonHeaderTextView);
            fbButtonTitleFooterTextView = (TextView)rootView.findViewById(R.id.fbButtonFooterTextView);
            galleryLinearLayout = (LinearLayout)rootView.findViewById(R.id.galleryLinearLayout);
            progressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
            // Holds the local like records. likeOnFacebook writes them and getPostDetail checks
            // them with isLiked.
            databaseHelper = new DatabaseHelper(getActivity());
            mSimpleFacebook = SimpleFacebook.getInstance(getActivity());

            headerShareRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.headerShareRelativeLayout);
            footerShareRelativeLayout = (RelativeLayout)rootView.findViewById(R.id.footerShareRelativeLayout);

            // The bar stays visible until a successful getPostDetail hides it. The Facebook flows
            // show it again while they work and hide it on each failure callback.
            progressBar.setVisibility(View.VISIBLE);
            return rootView;
    }
    /**
     * Shared by both login alerts. Every failure path only hides the progress bar, so a failed
     * login leaves selectedAction set and nothing else happens.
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

            // fetch the profile, then log into the backend and continue the pending action
            OnProfileListener onProfileListener = new OnProfileListener() {
                @Override
                public void onComplete(Profile user) {

                    // The user's name and a 400x400 Graph picture URL built from the user id are
                    // passed to RalsaVel's mp under two keys, before the backend call is made.
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", user.getName());
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/"+user.getId()+"/picture?width=400&height=400");

                    // Sends the current SimpleFacebook session's access token and the profile
                    // fields to the backend. The rest of the chain waits for this callback.
                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(),user.getId(), user.getEmail(), user.getFirstName(), user.getLastName(), new Callback<JsonObject>() {

                        @Override
                        public void success(JsonObject result, Response response) {
                            // An "errors" value of 0 means success. The "result" member is handed
                            // to createLoginSession as its JSON text.
                            if (result.get("errors").getAsInt() == 0) {
                                RalsaVel.getInstance().mSession.createLoginSession(result.get("result").toString());
                                    // "like" is compared case-sensitively and "bookmark"
                                    // case-insensitively. Any other value, including "share",
                                    // publishes the feed story. Like first checks for publish
                                    // permission and asks for it when it is missing.
                                    if (selectedAction.equals("like")) {
                                        if (checkForPublishPermission()) {
                                            likeOnFacebook();
                                        } else {
                                            askForPermissions();
                                        }
                                    } else if (selectedAction.equalsIgnoreCase("bookmark")) {
                                        addBookmark(postDetail.getPostID());
                                    } else {
                                        shareOnFacebook();
                                    }
                            } else {
                                // Every backend callback in this class handles errors this way:
                                // the first entry of "error messages" is read, and "wrong token",
                                // matched case-insensitively, opens the wrong-token alert, while
                                // any other text is shown as a toast.
                                String error = result.getAsJsonArray("error messages").get(0).getAsString();
                                if(error.equalsIgnoreCase("wrong token")){
                                    RalsaVel.getInstance().showAlertForWrongToken(getActivity());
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

                    Log.d("USER IMAGE ", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");
                }
            };
            // Starts the profile fetch. Nothing reaches the backend until the profile arrives in
            // onComplete above.
            mSimpleFacebook.getProfile(onProfileListener);


        }

        @Override
        public void onNotAcceptingPermissions(Permission.Type type) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    };
    /**
     * Maps the backend "result" object to a PostDetail. Every key read here must be present,
     * because Gson's get returns null for a missing member and the following getAsString would
     * then throw.
     */
    private PostDetail createModelFromJson(JsonObject result){

        PostDetail postDetail = new PostDetail();
        postDetail.setPostTitle(result.get("post_title").getAsString());
        postDetail.setPostContent1(result.get("post_content_1").getAsString());
        postDetail.setPostContent2(result.get("post_content_2").getAsString());
        postDetail.setPostYoutubeId(result.get("post_youtube_id").getAsString());
        postDetail.setPostUrl(result.get("post_url").getAsString());
        // prev_post and next_post are tested as strings first. An empty string becomes 0, while
        // "1532" is read as the number 1532.
        if(result.get("prev_post").getAsString().length()>0){
            postDetail.setPrevPost(result.get("prev_post").getAsLong());
        } else {
            postDetail.setPrevPost(0);
        }
        if(result.get("next_post").getAsString().length()>0){
            postDetail.setNextPost(result.get("next_post").getAsLong());
        } else {
            postDetail.setNextPost(0);
        }
        postDetail.setPostCategory(result.get("category_image").getAsString());
        // The gallery is kept as the raw JsonArray; getPostDetail turns it into Image objects with
        // parseJsonGalleryToList.
        postDetail.setPostGallery(result.get("gallery").getAsJsonArray());
        postDetail.setVideo(result.get("video").getAsString());
        // The id is stored as a string; likeOnFacebook parses it back to an int for the like
        // record.
        postDetail.setPostID(result.get("post_id").getAsString());
        postDetail.setPostImage(result.get("post_image").getAsString());
        return postDetail;
    }

    public int getPostID() {
        return mPostID;
    }

    /**
     * Builds one Image per array element in the same order, reading the five keys title,
     * image_url, caption, source_title and source_url. An empty array gives an empty list.
     */
    public ArrayList<Image> parseJsonGalleryToList(JsonArray images){
        ArrayList<Image> imagesList = new ArrayList<Image>();
        for (int i=0;i<images.size();i++){
            Image image = new Image();
            JsonObject obj = images.get(i).getAsJsonObject();
            image.setTitle(obj.get("title").getAsString());
            image.setUrl(obj.get("image_url").getAsString());
            image.setCaption(obj.get("caption").getAsString());
            image.setSource(obj.get("source_title").getAsString());
            image.setSourceURL(obj.get("source_url").getAsString());
            imagesList.add(image);
        }
        return imagesList;
    }
    /**
     * Publishes a feed story for the loaded post through SimpleFacebook. It needs postDetail and
     * an active login; callers check the login first, either directly or through the login chain.
     */
    private void shareOnFacebook(){
        OnPublishListener onPublishListener = new OnPublishListener() {

            @Override
            public void onComplete(String postId) {
                // On success it shows a toast, hides the progress bar and fetches the share count
                // again for the same post URL, which refreshes the header and footer counters.
                RalsaVel.getInstance().showToast("Posted on facebook");
                Log.i("", "Share published successfully. The new post id = " + postId);
                progressBar.setVisibility(View.INVISIBLE);

                grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());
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

        // The title serves as both message and name. The description is the plain text of both
        // HTML content halves, in order, converted with Html.fromHtml. The link carries the
        // facebook utm query.
        Feed feed = new Feed.Builder()
                .setMessage(postDetail.getPostTitle())
                .setName(postDetail.getPostTitle())
                .setCaption("http://www.ralsavel.com/")
                .setDescription(Html.fromHtml(postDetail.getPostContent1()).toString() + Html.fromHtml(postDetail.getPostContent2()).toString())
                .setPicture(postDetail.getPostImage())
                .setLink(postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android")
                .build();

        // The bar is shown before publishing, and each listener outcome hides it again.
        progressBar.setVisibility(View.VISIBLE);

        mSimpleFacebook.publish(feed, onPublishListener);
    }
    /**
     * Posts an Open Graph like for the post URL through the Facebook SDK. Callers reach it only
     * after checkForPublishPermission passes or askForPermissions succeeds.
     */
    private void likeOnFacebook(){
        JSONObject object = new JSONObject();
        try {
            object.put("og:url", postDetail.getPostUrl());
            object.put("og:title", postDetail.getPostTitle());
            object.put("og:image", postDetail.getPostImage());
        } catch (JSONException e) {
        }
        Bundle params = new Bundle();
        // The og fields travel as one "object" parameter holding the JSON text.
        params.putString("object", object.toString());
        progressBar.setVisibility(View.VISIBLE);
        // An asynchronous POST to /me/og.likes using SimpleFacebook's current session. The
        // callback runs when the Graph response arrives.
        Request req = new Request(mSimpleFacebook.getSession(), "/me/og.likes", params, HttpMethod.POST, new Request.Callback() {

            @Override
            public void onCompleted(com.facebook.Response response) {
                progressBar.setVisibility(View.INVISIBLE);
                Timber.i("TUka sum %s", response.getGraphObject());
                GraphObject graphObject = response.getGraphObject();
                // A null graph object only hides the progress bar; no toast and no like record.
                if (graphObject != null) {
                    JSONObject graphResponse = graphObject.getInnerJSONObject();
                    try {
                        // A non-empty "id" counts as success. A missing "id" throws a
                        // JSONException and ends in the same toast as an empty one.
                        if (graphResponse.get("id").toString().length() > 0) {
                            RalsaVel.getInstance().showToast("Article liked on Facebook");
                            Post post = new Post();
                            // Builds a local Post from postDetail and records it with addLike.
                            // getPostDetail's isLiked(mPostID) check then skips the automatic like
                            // the next time this post loads.
                            post.setPostID(Integer.parseInt(postDetail.getPostID()));
                            post.setPostTitle(postDetail.getPostTitle());
                            post.setPostImage(postDetail.getPostImage());
                            databaseHelper.addLike(post);
                            // Rebuilds the options menu now that the like record changed.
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
        req.executeAsync();
    }
    /**
     * Asks once whether stories should be liked. "Yes" stores yes under likeON and likes this
     * story now, while "No Thanks" stores no. getPostDetail reads that value on later loads.
     */
    public void showAlertForLike() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("Like on Facebook");


        // Setting Dialog Message
        alertDialog.setMessage("Do you want to Like this story on Facebook?");


        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                RalsaVel.getInstance().mp.savePreferences("likeON", "yes");
                likePressed();
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                RalsaVel.getInstance().mp.savePreferences("likeON", "no");
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();


    }
    /**
     * The caller sets selectedAction before showing this dialog. "Login" starts the Facebook login
     * with mOnLoginListener, which resumes that action.
     */
    public void showAlertForLogin(){
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
 
        // Setting Dialog Title
        alertDialog.setTitle("You are not logged in!");
 
  // Setting Dialog Message
        alertDialog.setMessage("You must log into RalsaVel via your Facebook account to share a post.");
        	
  // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog,int which) {
    		mSimpleFacebook.login(mOnLoginListener);
    }
 });
 
  // Setting Negative "NO" Button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
 
        dialog.cancel();
    }
 });
 
  // Showing Alert Message
        alertDialog.show();
    }
    /**
     * Unlike showAlertForLogin, this variant sets selectedAction itself, so a completed login ends
     * in addBookmark.
     */
    public void showAlertForLoginBookmark(){
        selectedAction = "bookmark";
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());

        // Setting Dialog Title
        alertDialog.setTitle("You are not logged in!");

        // Setting Dialog Message
        alertDialog.setMessage("You must log into RalsaVel via your Facebook account to add bookmark.");

        // Setting Positive "Yes" Button
        alertDialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                mSimpleFacebook.login(mOnLoginListener);
            }
        });

        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Gets the SimpleFacebook instance again for the activity currently attached.
        mSimpleFacebook = SimpleFacebook.getInstance(getActivity());
    }
    @Override
    public void onPause() {
        super.onPause();
            // Calls WebView.onPause on the video view through reflection. Every reflective failure
            // is ignored, so pausing the fragment always continues.
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(contentVideoWebView, (Object[]) null);

            } catch (ClassNotFoundException cnfe) {
                }
             catch (NoSuchMethodException nsme) {
               } catch (InvocationTargetException ite) {
               } catch (IllegalAccessException iae) {
                }
        // Requesting transient focus on the music stream tells the current focus holder that it
        // has lost focus. The same listener is later passed to abandonAudioFocus in onDestroy.
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
         audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE)).abandonAudioFocus(mAudioFocusListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         // Home and previous return false, which leaves those items unconsumed. Share opens the
         // share chooser. Next is consumed here without further action. Other ids go to the
         // superclass.
         switch(item.getItemId()) {
             case android.R.id.home:
             case R.id.action_previous:
                 return false;
             case R.id.action_share:
                 callShareIntent();
                 return true;
             case R.id.action_next:
                 return true;
             default:
                 return super.onOptionsItemSelected(item);
         }


    }
    /**
     * When logged in, it likes directly or first requests publish permission. Otherwise it records
     * "like" as the pending action and shows the login dialog.
     */
    public void likePressed(){
            if (mSimpleFacebook.isLogin()){
                if(checkForPublishPermission()){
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
     * Used as this page's visibility signal. Becoming visible reloads the post; becoming hidden
     * resets the video view so its content stops.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Timber.i("I am visible");
            stopVideo = true;
            // Called on every visible transition, so each return to this page fetches the post
            // again and rebuilds its views.
            getPostDetail();
        }
        else {
            Timber.i("I am not visible");
            stopVideo = false;

            // The view is null before onCreateView or after the view is destroyed; then nothing is
            // reset.
            View view = getView();
            if(view ==null) {
                Timber.i("I am not visible and I am null");
            } else {
                try {
                contentVideoWebView = (WebView) view.findViewById(R.id.postVideoWebView);
                contentWebView1.getSettings().setJavaScriptEnabled(true);
                contentWebView2.getSettings().setJavaScriptEnabled(true);
                // Reloading the video view with the post's own video HTML, or an empty body when
                // there is none, replaces whatever was playing.
                if(postDetail.getVideo().length()>0){
                    contentVideoWebView.loadData("<html><body>" + postDetail.getVideo() + "</body></html>", "text/html", "utf-8");

                } else {
                    contentVideoWebView.loadData("<html><body>" + "</body></html>", "text/html", "utf-8");
                }
                contentVideoWebView.getSettings().setJavaScriptEnabled(true);
                // Links clicked inside the video view load in that same view.
                contentVideoWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return false;
                    }
                });
                // If the post has not loaded yet, postDetail is null and the catch below leaves
                // the views as they are.
                contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            } catch (NullPointerException e){}
            }
        }
    }

    /**
     * Requests only the publish-action permission. A grant continues straight to likeOnFacebook,
     * and every other outcome only hides the progress bar.
     */
    public void askForPermissions(){

        Permission[] permissions = new Permission[] {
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
        mSimpleFacebook.requestNewPermissions(permissions, true, onNewPermissionsListener);
    }
    /**
     * Scans the granted permissions for "publish_actions", ignoring case. For example, the list
     * ["public_profile", "PUBLISH_ACTIONS"] gives true, and an empty list gives false.
     */
    private boolean checkForPublishPermission(){
        boolean hasPublishPermission = false;
        List<String> permissions = mSimpleFacebook.getGrantedPermissions();
        for (int i=0;i<permissions.size();i++){
            Timber.i("Permission - "+permissions.get(i));
            if(permissions.get(i).equalsIgnoreCase("publish_actions")){
                hasPublishPermission = true;
            }
        }
        return hasPublishPermission;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        Timber.i("onDetach called");
        View view = getView();
        if (view == null) {
            Timber.i("I am not visible and I am null");
        } else {
            try {
                contentVideoWebView = (WebView) view.findViewById(R.id.postVideoWebView);
                contentVideoWebView.loadUrl("http://google.com");
                contentWebView1.getSettings().setJavaScriptEnabled(true);
                contentWebView2.getSettings().setJavaScriptEnabled(true);
                if (postDetail.getVideo().length() > 0) {
                    contentVideoWebView.loadData("<html><body>" + postDetail.getVideo() + "</body></html>", "text/html", "utf-8");

                } else {
                    contentVideoWebView.loadData("<html><body>" + "</body></html>", "text/html", "utf-8");
                }
                contentVideoWebView.getSettings().setJavaScriptEnabled(true);
                contentVideoWebView.setWebChromeClient(new WebChromeClient());

                contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            } catch (NullPointerException e){}
        }
    }
    /**
     * Builds a chooser with one text/plain ACTION_SEND intent per installed handler. Each intent
     * carries the title and the post URL, with a utm_source chosen from the handler's package
     * name.
     */
    private void callShareIntent(){
        final Intent inte=new Intent(Intent.ACTION_SEND);
        inte.setType("text/plain");
        final List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(inte, 0);
        // With no handler installed, nothing happens. With exactly one, that handler's intent
        // becomes the chooser's base and the extra list is empty.
        if(!resInfo.isEmpty()){
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for(ResolveInfo resolveInfo:resInfo){
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                // Three packages are matched by their exact names; after those, substrings are
                // tried in this order, and the first match wins. Any package that matches none of
                // them gets the bare URL without utm parameters.
                if("com.twitter.android".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=twitter&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if("com.google.android.gm".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl() + "?utm_source=email&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                } else if("com.android.email".equals(packageName)) {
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
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle() + "\n" + postDetail.getPostUrl());
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }

                // Pinning the package makes each intent open exactly the handler it was tailored
                // for.
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);
            }

            // The first targeted intent is removed to become the chooser's base, and the rest are
            // offered as initial intents. For example, five handlers give one base intent and four
            // extras.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivityForResult(chooserIntent, 0);
        }

    }

    @Override
    public void onHomePressedCallback() {
        Log.d("onHomePressedCallback", "YES");
        if(contentVideoWebView != null){
            Log.d("contentVideoWebView", "NO");
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(contentVideoWebView, (Object[]) null);

            } catch(ClassNotFoundException cnfe) {
            }
            catch(NoSuchMethodException nsme) {
            } catch(InvocationTargetException ite) {
            } catch(IllegalAccessException iae) {
            }
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
            audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        } else {
            Log.d("contentVideoWebView", "YES");
        }
    }

    @Override
    public void onBackPressedCallback() {
        Log.d("onBackPressedCallback", "YES");
        if(contentVideoWebView != null) {
            Log.d("contentVideoWebView", "NO");
            contentVideoWebView.loadUrl(null);
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(contentVideoWebView, (Object[]) null);
            } catch (ClassNotFoundException cnfe) {
            } catch (NoSuchMethodException nsme) {
            } catch (InvocationTargetException ite) {
            } catch (IllegalAccessException iae) {
            }
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(getActivity().AUDIO_SERVICE);
            audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } else {
            Log.d("contentVideoWebView", "YES");
        }
    }
    /**
     * Starts a new GrabURL task for each call; the task fills the share counters when it finishes.
     */
    public void grabContent(String URL){
        new GrabURL().execute(URL);
    }
    /**
     * Fetches the Graph response for a post URL off the main thread, then shows its share count on
     * the main thread.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {

        /**
         * Each task instance runs once, so each fetch gets its own client.
         */
        private final HttpClient Client = new DefaultHttpClient();
        private String Content;
        private String Error = null;

        protected void onPreExecute() {
        }

        // Call after onPreExecute method
        protected String doInBackground(String... urls) {

            // BasicResponseHandler returns the response body as a string and throws for error
            // statuses. On either exception the message is kept, and cancel(true) means AsyncTask
            // calls onCancelled instead of onPostExecute, leaving the counters unchanged.
            try {
                HttpGet httpget = new HttpGet(urls[0]);

                // Create Response Handler
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // Execute the request
                Content = Client.execute(httpget,
                        responseHandler);

            } catch (ClientProtocolException e) {
                Error = e.getMessage();
                cancel(true);
            } catch (IOException e) {
                Error = e.getMessage();
                cancel(true);
            }

            return Content;

        }

        /**
         * Runs on the main thread after a successful fetch. It looks up the counter views again
         * through rootView, shadowing the fields of the same names.
         */
        protected void onPostExecute(String output) {

           int total = 0;
            TextView totalSharesHeaderTextView = (TextView)rootView.findViewById(R.id.totalSharesHeaderTextView);
            TextView totalSharesFooterTextView = (TextView)rootView.findViewById(R.id.totalSharesFooterTextView);
            try {
                JSONObject json = new JSONObject(output);
                // The "shares" member is read as a string and parsed as an int. For example,
                // {"shares":"523"} gives 523.
                total = Integer.parseInt(json.getString("shares"));
                String shares = "";
                // Only counts above 10000 are abbreviated, so 10000 itself shows as "10000" and
                // 10500 shows as "10K".
                if(total > 10000){
                    shares = String.valueOf(shortFormat(total, 0));
                } else {
                    shares = String.valueOf(total);
                }
                totalSharesHeaderTextView.setText(shares);
                totalSharesFooterTextView.setText(shares);
            } catch (JSONException e) {
                // With no "shares" member, or a body that is not JSON, both share buttons switch
                // to the plain share drawable and both counters are hidden.
                headerShareButton.setBackgroundResource(R.drawable.facebook_share);
                footerShareButton.setBackgroundResource(R.drawable.facebook_share);
                totalSharesHeaderTextView.setVisibility(View.GONE);
                totalSharesFooterTextView.setVisibility(View.GONE);
            }
            Timber.i("ASYNCTASK RESULT %s", output);
        }

    }
    /**
     * Suffixes by magnitude, indexed by shortFormat's recursion depth: one level gives K, two give
     * M, and so on.
     */
    private static char[] shortedChars = {'K','M','B','T'};
    /**
     * Divides by 1000 per level until the value is below 1000, then appends that level's suffix.
     * For example, 1234567 gives 1234.5 at level K, which is not below 1000, so the method
     * recurses with 1234.5; that gives 1.2 with the suffix M, shown as "1.2M".
     */
    private static String shortFormat(double number, int shortedCharsIndex){
        // Casting to long before dividing by 100 drops the last two digits. For example, 12345
        // becomes 123, then 12.3 after the next line, so only one decimal digit survives.
        double tmp = (long) number / 100;
        tmp = tmp/10;
        // 12.3 gives 123 % 10 = 3, so it is not round; 12.0 gives 0, so it is round.
        boolean isRound = ((tmp*10) % 10 == 0)?true:false;//true if the decimal part is equal to 0 (then it's trimmed anyway)
        // The decimal is kept only for non-round values of 9.99 or less. For example, 12.3 prints
        // as "12K" and 1.2 prints as "1.2M", while values of 1000 or more recurse to the next
        // suffix.
        return (tmp < 1000)? "" + (tmp > 99.9 || isRound || (!isRound && tmp > 9.99)? //decides whether the decimal digit is dropped
                (int) tmp * 10 / 10 : tmp + "" ) + shortedChars[shortedCharsIndex] : shortFormat(tmp, shortedCharsIndex+1);

    }
    /**
     * Fetches the post with the session's key token. On success it builds postDetail and then
     * every view and listener that depends on it, so all later user actions assume this has run
     * once.
     */
    private void getPostDetail(){
        String token = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getPostById(token, mPostID, new Callback<JsonObject>() {

            @Override
            public void success(JsonObject result, Response response) {
                // a page swiped far enough away is gone before its post comes: nothing to show
                if (getActivity() == null) {
                    return;
                }
                Log.d("result", result.toString());
                Log.d("Petflow errors", result.get("errors").toString());
                // Only a zero "errors" value fills the page. Any other value goes to the shared
                // error handling below, and the progress bar stays visible.
                if(result.get("errors").getAsInt() == 0){
                    final JsonObject objResult = result.getAsJsonObject("result");
                    // Stored in the field so that the share, like and bookmark handlers and
                    // setUserVisibleHint can read the loaded post.
                    postDetail = createModelFromJson(objResult);
                    titleTextView.setText(postDetail.getPostTitle());
                    // Both content views get UTF-8 as their default encoding, matching the charset
                    // passed to loadData.
                    final WebSettings ws = contentWebView1.getSettings();
                    ws.setDefaultTextEncodingName("utf-8");

                    final WebSettings ws2 = contentWebView2.getSettings();
                    ws2.setDefaultTextEncodingName("utf-8");

                    // Each HTML half is wrapped in an html and body shell before loading. Links in
                    // it are handled by MyWebViewClient, which is given the activity.
                    String data1 = "<html><body>" + postDetail.getPostContent1() + "</body></html>";
                    contentWebView1.loadData(data1, "text/html", "utf-8");
                    contentWebView1.getSettings().setJavaScriptEnabled(true);
                    contentWebView1.setWebViewClient(new MyWebViewClient(PostDetailFragmentTab.this.getActivity()));

                    String data2 = "<html><body>" + postDetail.getPostContent2() + "</body></html>";
                    contentWebView2.loadData(data2, "text/html", "utf-8");
                    contentWebView2.getSettings().setJavaScriptEnabled(true);
                    contentWebView2.setWebViewClient(new MyWebViewClient(PostDetailFragmentTab.this.getActivity()));

                    // The video view is always loaded, even with an empty video string; visibility
                    // is decided further down.
                    contentVideoWebView.loadData("<html><body>" + postDetail.getVideo() + "</body></html>", "text/html", "utf-8");
                    contentVideoWebView.getSettings().setJavaScriptEnabled(true);
                    contentVideoWebView.setWebChromeClient(new WebChromeClient());
                    contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    // The share labels say "Video" only when the post has video HTML.
                    if(postDetail.getVideo().length()>0){
                        fbButtonTitleHeaderTextView.setText("Share This Video on Facebook");
                        fbButtonTitleFooterTextView.setText("Share This Video on Facebook");
                    } else {
                        fbButtonTitleHeaderTextView.setText("Share This on Facebook");
                        fbButtonTitleFooterTextView.setText("Share This on Facebook");
                    }

                    // Both share rows are first made visible; the header row is then shown only
                    // when there is a video, while the footer row stays visible.
                    headerShareRelativeLayout.setVisibility(View.VISIBLE);

                    footerShareRelativeLayout.setVisibility(View.VISIBLE);

                    if(postDetail.getVideo().length()==0) {
                            contentVideoWebView.setVisibility(View.GONE);
                            headerShareRelativeLayout.setVisibility(View.GONE);
                    } else {
                            contentVideoWebView.setVisibility(View.VISIBLE);
                            headerShareRelativeLayout.setVisibility(View.VISIBLE);
                    }
                    // With an empty gallery, the layout is hidden instead.
                    if(postDetail.getPostGallery().size()>0) {
                            // a page shown again fetches its post again: the gallery is built anew
                            galleryLinearLayout.removeAllViews();
                            ArrayList<Image> imagesList = parseJsonGalleryToList(postDetail.getPostGallery());
                            // The loop runs over the JSON array's size, which equals the list's
                            // size because parseJsonGalleryToList adds one Image per element.
                            for (int i=0;i<postDetail.getPostGallery().size();i++) {
                                final Image image = imagesList.get(i);
                                try {
                                    TextView title = new TextView(getActivity());
                                    title.setText(image.getTitle());
                                    LinearLayout.LayoutParams tvivLayoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    );
                                    // Margins are in pixels: a 50 px gap above each image title
                                    // and 20 px on both sides.
                                    tvivLayoutParams.setMargins(20, 50, 20, 0);
                                    title.setLayoutParams(tvivLayoutParams);
                                    galleryLinearLayout.addView(title);
                                    ImageView imageView = new ImageView(getActivity());
                                    LinearLayout.LayoutParams ivLayoutParams = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.MATCH_PARENT
                                    );
                                    ivLayoutParams.setMargins(0, 20, 0, 0);
                                    imageView.setLayoutParams(ivLayoutParams);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    Log.d("IMAGE URL", image.getUrl());
                                    // URLs ending in png, jpg or jpeg go to RalsaVel's
                                    // imageLoader. Any other URL is loaded with Ion and a
                                    // placeholder.
                                    if (image.getUrl().endsWith("png") || image.getUrl().endsWith("jpg") || image.getUrl().endsWith("jpeg")) {
                                        RalsaVel.getInstance().imageLoader.displayImage(image.getUrl(), imageView, RalsaVel.getInstance().options);
                                    } else {
                                        Ion.with(imageView)
                                                .placeholder(R.drawable.placeholder)
                                                .load(image.getUrl());
                                    }
                                    imageView.setAdjustViewBounds(true);
                                    // Tapping an image opens the fullscreen viewer with the image
                                    // URL, title, caption, source and source URL as extras.
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent i = new Intent(getActivity(), FullscreenImageViewActivity.class);
                                            i.putExtra("image", image.getUrl());
                                            i.putExtra("text", image.getTitle());
                                            i.putExtra("caption", image.getCaption());
                                            i.putExtra("source", image.getSource());
                                            i.putExtra("sourceURL", image.getSourceURL());
                                            startActivity(i);
                                        }
                                    });
                                    galleryLinearLayout.addView(imageView);
                                    TextView source = new TextView(getActivity());
                                    source.setText(image.getSource());
                                    final LinearLayout.LayoutParams tvivLayoutParams1 = new LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                    );
                                    tvivLayoutParams1.setMargins(20, 5, 20, 0);
                                    source.setLayoutParams(tvivLayoutParams1);
                                    source.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A source with an empty URL does nothing when tapped;
                                            // otherwise the URL opens with ACTION_VIEW.
                                            if(image.getSourceURL().length()>0) {
                                                Uri uri = Uri.parse(image.getSourceURL());
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                startActivity(intent);
                                            }
                                        }
                                    });
                                    galleryLinearLayout.addView(source);
                                    // A caption view is added only when the caption is non-empty.
                                    if (image.getCaption().length() > 0) {
                                        TextView caption = new TextView(getActivity());
                                        caption.setText(image.getCaption());
                                        tvivLayoutParams.setMargins(20, 50, 20, 20);
                                        caption.setLayoutParams(tvivLayoutParams);
                                        galleryLinearLayout.addView(caption);
                                    }
                                } catch (NullPointerException e){}
                            }
                    } else {
                            galleryLinearLayout.setVisibility(View.GONE);
                    }

                    // Asks the host activity to move to the next post, for each of the three slide
                    // activity types it may be; any other host does nothing.
                    nextButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Activity activity = getActivity();
                            if (activity instanceof PostDetailSlideActivity) {
                                ((PostDetailSlideActivity) getActivity()).goToNext();
                            } else if(activity instanceof FeaturedPostDetailSlideActivity){
                                ((FeaturedPostDetailSlideActivity) getActivity()).goToNext();
                            } else if(activity instanceof PostDetailSlideActivityTab){
                                ((PostDetailSlideActivityTab) getActivity()).goToNext();
                            }
                        }
                    });

                    // Logged in: toggles the bookmark according to isBookmarked. Not logged in:
                    // shows the bookmark login dialog, whose login ends in addBookmark.
                    bookmarkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mSimpleFacebook.isLogin()) {
                                if(isBookmarked){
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
                        public void onClick(View v) {
                            callShareIntent();
                        }
                    });
                    // The bookmark state is fetched only when logged in; otherwise isBookmarked
                    // keeps its current value and the button keeps its drawable.
                    if(mSimpleFacebook.isLogin()){
                        checkBookmark(postDetail.getPostID());
                    }
                    // Both share buttons behave the same way: publish directly when logged in,
                    // otherwise record "share" and ask the user to log in.
                    headerShareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mSimpleFacebook.isLogin()){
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
                            if(mSimpleFacebook.isLogin()){
                                shareOnFacebook();
                            } else {
                                selectedAction = "share";
                                showAlertForLogin();
                            }
                        }
                    });
                    headerShareButton.setVisibility(View.VISIBLE);

                    footerShareButton.setVisibility(View.VISIBLE);

                    // The page is ready, so the progress bar is hidden and the menu is rebuilt;
                    // the catch absorbs a detached activity.
                    progressBar.setVisibility(View.INVISIBLE);
                    try {
                        getActivity().invalidateOptionsMenu();
                    } catch (NullPointerException e){}
                    // A story not liked yet is liked as the user chose once ("likeON"); until
                    // then the user is asked.
                    if (!databaseHelper.isLiked(mPostID)) {
                        // A stored value that is neither yes nor empty, such as no, leads to
                        // neither the like nor the question.
                        if (RalsaVel.getInstance().mp.showPreferences("likeON").equals("yes"))
                            likePressed();
                        else if (RalsaVel.getInstance().mp.showPreferences("likeON").isEmpty())
                            showAlertForLike();
                    }
                    // The share count is fetched last, after the share buttons are wired and
                    // visible.
                    grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());
                } else {
                    String error = result.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")){
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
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
     * Sends the session's Facebook id as the token, with an empty third argument. On success it
     * switches the button to the unbookmark drawable and sets isBookmarked.
     */
    public void addBookmark(String postID){
        String token = RalsaVel.getInstance().mSession.getFbId();
        RalsaVel.getInstance().myPetflowApi.addBookmark(token, postID, "",new Callback<JsonObject>() {

            @Override
            public void success(JsonObject result, Response response) {
                Log.d("result", result.toString());
                Log.d("Petflow errors", result.get("errors").toString());
                if(result.get("errors").getAsInt() == 0){
                    RalsaVel.getInstance().showToast("Bookmarked");
                    bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, unbookmark, null, null);
                    isBookmarked = true;
                } else {
                    String error = result.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")){
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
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
     * The mirror of addBookmark: on success it restores the bookmark drawable and clears
     * isBookmarked.
     */
    public void removeBookmark(String postID){
        String token = RalsaVel.getInstance().mSession.getFbId();
        RalsaVel.getInstance().myPetflowApi.removeBookmark(token, postID, "",new Callback<JsonObject>() {

            @Override
            public void success(JsonObject result, Response response) {
                Log.d("result", result.toString());
                Log.d("Petflow errors", result.get("errors").toString());
                if(result.get("errors").getAsInt() == 0){
                    RalsaVel.getInstance().showToast("Removed from bookmarks");
                    bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, bookmark, null, null);
                    isBookmarked = false;
                } else {
                    String error = result.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")){
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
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
     * A result of "EXIST", matched case-insensitively, marks the post as bookmarked; any other
     * result marks it as not bookmarked, and the button drawable follows.
     */
    public void checkBookmark(String postID){
        String token = RalsaVel.getInstance().mSession.getFbId();
        RalsaVel.getInstance().myPetflowApi.checkBookmark(token, postID, "",new Callback<JsonObject>() {

            @Override
            public void success(JsonObject result, Response response) {
                if(result.get("errors").getAsInt() == 0){
                    if(result.get("result").getAsString().equalsIgnoreCase("EXIST")){
                        isBookmarked = true;
                        bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, unbookmark, null, null);
                    } else {
                        isBookmarked = false;
                        bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, bookmark, null, null);
                    }
                } else {
                    String error = result.getAsJsonArray("error messages").get(0).getAsString();
                    if(error.equalsIgnoreCase("wrong token")){
                        RalsaVel.getInstance().showAlertForWrongToken(getActivity());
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
}
