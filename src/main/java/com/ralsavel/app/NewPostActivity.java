/*
 * Shows one post fetched from the app's API by id and lets the user move to neighbouring posts,
 * bookmark it, share it through any app that accepts plain text, or publish it to Facebook. Each
 * fetch, whether from onCreate, the next button, the menu or reloadView, ends in parseResponse.
 * That method rebuilds postDetail, redraws the title, HTML body, embedded video and gallery,
 * rebinds the button listeners, and starts the share-count and category requests. postDetail,
 * hasPrevious and hasNext are the shared state that the menu and click handlers read, so those
 * handlers expect a post to have loaded first. Facebook actions that need a login go through
 * mOnLoginListener, which registers the user with the app's API and then carries out the
 * selectedAction recorded before the login dialog. Server replies carry an errors count and an
 * error messages array, and a "wrong token" message leads to showAlertForWrongToken.
 */
package com.ralsavel.app;

import android.app.Activity;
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
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Feed;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnLogoutListener;
import com.sromku.simple.fb.listeners.OnNewPermissionsListener;
import com.sromku.simple.fb.listeners.OnProfileListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class NewPostActivity extends Activity {

    private TextView titleTextView, totalSharesHeaderTextView, totalSharesFooterTextView, fbButtonTitleHeaderTextView, fbButtonTitleFooterTextView;
    private ImageView titleImageView;
    private WebView contentWebView;
    private LinearLayout galleryLinearLayout;
    private CustomListView galleryListView;
    public WebView contentVideoWebView;
    private Button nextButton, bookmarkButton, footerShareButton, headerShareButton, shareButton;
    private ImageButton headerLikeButton;
    private BounceScrollView bounceScrollView;
    private ProgressBar progressBar;
    private DatabaseHelper databaseHelper;
    private SimpleFacebook mSimpleFacebook;
    /**
     * isBookmarked mirrors the server's last answer from checkBookmark, addBookmark or
     * removeBookmark and decides which of the two the bookmark button calls; hasPrevious and
     * hasNext are set by createModelFromJson and read only when the options menu is rebuilt.
     */
    private boolean isBookmarked=false, hasPrevious=false, hasNext=false;
    /**
     * Suffixes chosen by shortFormat's iteration argument: index 0 after the first division by a
     * thousand, and each recursive call moves one place along.
     */
    private static char[] shortedChars = {'K', 'M', 'B', 'T'};
    /**
     * The post on screen; null until the first fetch succeeds and replaced wholesale by each
     * parseResponse, so listeners created earlier read the newest post when they fire.
     */
    private PostDetail postDetail;
    private ArrayList<Category> categories;
    private Post post;
    /**
     * Action to resume after a login started from a dialog; this class stores "share" or
     * "bookmark", and mOnLoginListener treats any value other than like or bookmark as a share.
     */
    private String selectedAction;
    private boolean stopVideo;
    private RelativeLayout headerShareRelativeLayout, footerShareRelativeLayout;
    /**
     * Bookmark button icons: unbookmark is shown while the post is bookmarked, so the icon offers
     * the opposite of the current state.
     */
    private Drawable unbookmark, bookmark;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_post_detail);
        // setViews must run after setContentView because findViewById searches the inflated
        // layout; called earlier, every view field would be null.
        setViews();
        unbookmark = getResources().getDrawable(R.drawable.footer_unbookmark);
        bookmark = getResources().getDrawable(R.drawable.footer_bookmark);

        int post_id = 0;

        // post_id arrives as a decimal string extra parsed with Integer.parseInt; with no extras
        // or no such key the id stays 0 and is still sent to getPostById.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("post_id"))
                post_id = Integer.parseInt(extra.getString("post_id"));
            if (extra.containsKey("message"))
                extra.getString("message");

        }
        progressBar.setVisibility(View.VISIBLE);
        // Retrofit runs the request asynchronously and delivers the callbacks on the main thread,
        // so they may touch views directly; a reply with errors 0 goes to parseResponse, which
        // hides the progress bar.
        RalsaVel.getInstance().myPetflowApi.getPostById(RalsaVel.getInstance().mSession.getKeyToken(), post_id, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                if (jsonObject.get("errors").getAsInt()==0) {
                    parseResponse(jsonObject);

                } else {
                    // Only the first error message is examined: "wrong token", in any letter case,
                    // opens the logout dialog, and anything else is just toasted.
                    String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (message.equalsIgnoreCase("wrong token"))
                        showAlertForWrongToken();
                    else
                        RalsaVel.getInstance().showToast(message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(NewPostActivity.this, "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();

            }
        });

        // Bound once here, unlike the other buttons which parseResponse rebinds on every load; it
        // reads postDetail at click time, so it always follows the post on screen, and
        // createModelFromJson disables it when there is no next post.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // no post to move on from until the first one has loaded
                if (postDetail != null)
                    reloadView((int)postDetail.getNextPost());
            }
        });
    }

    /**
     * Looks up every view in the layout inflated by onCreate and creates the helpers used later:
     * databaseHelper by likeOnFacebook, mSimpleFacebook by every login check and Facebook call.
     */
    private void setViews() {
        bounceScrollView = (BounceScrollView) findViewById(R.id.content);
        titleTextView = (TextView) findViewById(R.id.postTitleTextView);
        titleImageView = (ImageView) findViewById(R.id.postTitleImageView);
        contentWebView = (WebView) findViewById(R.id.postContentWebView);
        contentVideoWebView= (WebView) findViewById(R.id.postVideoWebView);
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
     * Prompt shown before a Facebook share when the user is not logged in; the share buttons set
     * selectedAction to "share" first, so once mOnLoginListener finishes the share is published.
     * Cancel only closes the dialog.
     */
    public void showAlertForLogin(){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("You are not logged in!");
        alertDialog.setMessage("You must log into Brightpost via your Facebook account to share a post.");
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
        // Obtains the SimpleFacebook instance again with this activity each time the screen
        // returns to the foreground, as setViews did at creation.
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs on first display and again after every invalidateOptionsMenu, so the previous and
        // next items follow the flags of the latest post; before any post loads both flags are
        // false and both items show disabled.
        getMenuInflater().inflate(R.menu.new_post, menu);

        MenuItem previousMenuItem = menu.findItem(R.id.action_previous);
        MenuItem nextMenuItem = menu.findItem(R.id.action_next);
        if(hasPrevious) {
            previousMenuItem.setEnabled(true);
            previousMenuItem.setIcon(R.drawable.menu_previous);
        }
        else {
            previousMenuItem.setEnabled(false);
            previousMenuItem.setIcon(R.drawable.menu_previous_disabled);
        }

        if(hasNext) {
            nextMenuItem.setEnabled(true);
            nextMenuItem.setIcon(R.drawable.menu_next);
        }
        else {
            nextMenuItem.setEnabled(false);
            nextMenuItem.setIcon(R.drawable.menu_next_disabled);

        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Previous and next pass postDetail's neighbour ids to reloadView, which ignores an id of
        // 0, the value stored when the server sends an empty neighbour.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                break;
            }
            case R.id.action_share:
                callShareIntent();
                break;
            case R.id.action_previous:
                reloadView((int)postDetail.getPrevPost());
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
     * Copies the fields of a post's result object into a PostDetail; every key read here must be
     * present, because Gson's get returns null for a missing member. It also updates hasPrevious,
     * hasNext, the next button and the options menu, so calling it changes the screen, not just
     * builds a model.
     */
    private PostDetail createModelFromJson(JsonObject resultObject) {
        PostDetail postDetail = new PostDetail();
        postDetail.setPostTitle(resultObject.get("post_title").getAsString());
        postDetail.setPostContent1(resultObject.get("post_content").getAsString());
        postDetail.setPostYoutubeId(resultObject.get("post_youtube_id").getAsString());
        postDetail.setPostUrl(resultObject.get("post_url").getAsString());
        // prev_post and next_post may arrive as empty strings, which become 0, meaning no
        // neighbour. Example: prev_post "" gives 0 and hasPrevious false; prev_post "57" gives 57
        // and hasPrevious true.
        if(resultObject.get("prev_post").getAsString().length()>0)
            postDetail.setPrevPost(resultObject.get("prev_post").getAsLong());
        else
            postDetail.setPrevPost(0);
        if(resultObject.get("next_post").getAsString().length()>0)
            postDetail.setNextPost(resultObject.get("next_post").getAsLong());
        else
            postDetail.setNextPost(0);
        postDetail.setPostCategory(resultObject.get("category_image").getAsString());
        postDetail.setPostGallery(resultObject.get("gallery").getAsJsonArray());
        postDetail.setVideo(resultObject.get("video").getAsString());
        postDetail.setPostID(resultObject.get("post_id").getAsString());
        postDetail.setPostImage(resultObject.get("post_image").getAsString());
        hasPrevious=postDetail.getPrevPost() > 0;
        hasNext=postDetail.getNextPost() > 0;

        if(!hasNext) {
            nextButton.setEnabled(false);
        }
        else {
            nextButton.setEnabled(true);
        }

        // Asks the platform to rebuild the options menu, which re-runs onCreateOptionsMenu with
        // the flags just set.
        invalidateOptionsMenu();
        return postDetail;
    }

    /**
     * Turns the gallery array into Image models in the same order, so a list position from the
     * adapter maps straight back into imagesList in parseResponse; each element must be an object
     * carrying all seven keys read below. An empty array gives an empty list.
     */
    public ArrayList<Image> parseJsonGalleryToList(JsonArray jsonArray) {
        ArrayList<Image> images = new ArrayList<Image>();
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

            images.add(image);
        }
        return images;
    }

    /**
     * Builds one ACTION_SEND intent per app that accepts plain text, each pinned to that app with
     * setPackage, so the chooser lists only these tailored intents. The text is the title, a
     * newline and the post URL, with a utm_source tag naming the target for recognised apps. For
     * example the facebook branch sends the URL followed by
     * ?utm_source=facebook&utm_medium=app_android, and unrecognised apps get the bare URL.
     */
    private void callShareIntent() {
        // nothing to share until a post has loaded
        if (postDetail == null)
            return;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // If no app handles text/plain the method does nothing.
        List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                // Exact package names are compared for the first three targets and substrings for
                // the rest; the first matching branch wins, and every branch uses the title as the
                // subject.
                if ("com.twitter.android".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT ,postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=twitter&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
               else if ("com.google.android.gm".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=email&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if ("com.android.email".equals(packageName)) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=email&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if (packageName.contains("facebook")){
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=facebook&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if (packageName.contains("viber")){
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=viber&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
               else if (packageName.contains("whatsapp")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=whatsapp&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if (packageName.contains("linkedin")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=linkedin&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if (packageName.contains("hangouts")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=hangouts&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if (packageName.contains("skype")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=skype&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if (packageName.contains("dropbox")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=dropbox&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else if (packageName.contains("feedly")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=feedly&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
               else if (packageName.contains("flipboard")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl()+"?utm_source=flipboard&utm_medium=app_android");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                else {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, postDetail.getPostTitle()+ "\n" + postDetail.getPostUrl());
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, postDetail.getPostTitle());
                }
                targetedShareIntent.setPackage(packageName);
                targetedShareIntents.add(targetedShareIntent);

            }
            // The first targeted intent becomes the chooser's main intent and the rest go in
            // EXTRA_INITIAL_INTENTS; removing it from the list keeps it from appearing twice. The
            // isEmpty check above guarantees there is at least one entry to remove.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share with:");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,targetedShareIntents.toArray(new Parcelable[]{}));
            startActivityForResult(chooserIntent, 0);
        }

    }

    /**
     * Publishes the current post as a Facebook feed item through SimpleFacebook; callers check
     * isLogin first or go through the login flow. Message and name are both the title, the
     * description is the post's HTML reduced to plain text by Html.fromHtml, and the link carries
     * the same facebook utm tag as callShareIntent. The progress bar stays visible until one of
     * the listener callbacks fires.
     */
    private void shareOnFacebook() {

        // create the publish listener
        final OnPublishListener onPublishListener = new OnPublishListener() {

            @Override
            public void onComplete(String s) {
                Toast.makeText(NewPostActivity.this, "Posted on facebook", Toast.LENGTH_SHORT).show();
                Log.i("", "Share published successfully. The new post id = " + s);
                progressBar.setVisibility(View.INVISIBLE);
                // After a successful publish the share data is fetched again so the header and
                // footer totals include the new share.
                grabContent("http://graph.facebook.com/?id=" + postDetail.getPostUrl());

            }

            @Override
            public void onFail(String s) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onException(Throwable throwable) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        // create the share
        final Feed feed = new Feed.Builder()
                .setMessage(postDetail.getPostTitle())
                .setName(postDetail.getPostTitle())
                .setCaption("http://www.brightpost.example/")
                .setDescription(Html.fromHtml(postDetail.getPostContent1()).toString())
                .setPicture(postDetail.getPostImage())
                .setLink(postDetail.getPostUrl() + "?utm_source=facebook&utm_medium=app_android")
                .build();


        progressBar.setVisibility(View.VISIBLE);
        // share the feed

        mSimpleFacebook.publish(feed, onPublishListener);

    }
    /**
     * A new GrabURL is created on every call because an AsyncTask instance can be executed only
     * once.
     */
    public  void grabContent(String url) {
        new GrabURL().execute(url);
    }

    /**
     * Fetches a URL off the main thread and shows the share count it returns. doInBackground
     * returns the body as a string or, on a protocol or IO error, cancels itself; a cancelled
     * AsyncTask gets onCancelled instead of onPostExecute, so a failed request leaves the totals
     * as they were.
     */
    private class GrabURL extends AsyncTask<String, Void, String> {

        /**
         * Each task has its own client, used for the single request that task makes.
         */
        private final HttpClient Client = new DefaultHttpClient();
        private String Content;
        private String Error = null;

        protected void onPreExecute() {

        }

        protected String doInBackground(String... urls) {
            try {
                HttpGet httpget = new HttpGet(urls[0]);
                // BasicResponseHandler returns the body for a 2xx status and throws
                // HttpResponseException, a ClientProtocolException, for status codes of 300 and
                // above, so those land in the first catch.
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                Content = Client.execute(httpget, responseHandler);

                return Content;
            } catch (ClientProtocolException e) {
                Error = e.getMessage();
                cancel(true);
            } catch (IOException e) {
                Error = e.getMessage();
                cancel(true);
            }

            return null;
        }

        /**
         * Runs on the main thread. The reply must be a JSON object with a shares field; counts
         * above 10000 are abbreviated by shortFormat and smaller ones shown in full, e.g. 9876
         * stays "9876" while 15000 becomes "15K". Without a shares field getString throws
         * JSONException, and the catch switches both share buttons to the plain facebook_share
         * background and hides the count views.
         */
        protected void onPostExecute(String result) {

            TextView totalSharesHeaderTextView = (TextView) findViewById(R.id.totalSharesHeaderTextView);
            TextView totalSharesFooterTextView = (TextView) findViewById(R.id.totalSharesFooterTextView);
            String formattedShares;
            int shares;
            try {
                JSONObject json = new JSONObject(result);
                shares = Integer.parseInt(json.getString("shares"));
                if ( shares > 10000 ) {
                    formattedShares = String.valueOf(shortFormat(shares, 0));
                } else {
                    formattedShares = String.valueOf(shares);
                }
                totalSharesHeaderTextView.setText(formattedShares);
                totalSharesFooterTextView.setText(formattedShares);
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
     * Abbreviates a count with a K, M, B or T suffix. Each call divides by 1000 in two steps:
     * (long)d/100 truncates to whole hundreds, then /10 leaves one decimal, and a result of 1000
     * or more recurses with the next suffix. A decimal is kept only below 10 and when not whole.
     * Examples: 15000 gives 150 then 15.0, round, so "15K"; 12345 gives 123 then 12.3, above 9.99,
     * so "12K"; 1234567 gives 1234.5, recursing to 12 then 1.2, so "1.2M".
     */
    private static String shortFormat(double d, int iteration) {
        d = (long)d/100;


        d /= 10;
        boolean isRound = (d*10) %10 == 0;//true if the decimal part is equal to 0 (then it's trimmed anyway)
        return (d < 1000? //this determines the class, i.e. 'k', 'm' etc
                (( d > 99.9 ||
                        isRound || (!isRound && d > 9.99)? //this decides whether to trim the decimals
                        (int) d * 10 / 10 : d + "" // (int) d * 10 / 10 drops the decimal
                ) + "" + shortedChars[iteration])
                : shortFormat(d, iteration+1));
    }
    /**
     * True if publish_actions appears, in any letter case, among the permissions SimpleFacebook
     * reports as granted; an empty list gives false.
     */
    private boolean checkForPublishPermission()
    {
        List<String> permissions = mSimpleFacebook.getGrantedPermissions();
        boolean result=false;
        for(int i=0; i<permissions.size(); i++) {

            Timber.i("Permission - " + permissions.get(i));
            if(permissions.get(i).equalsIgnoreCase("publish_actions"))
                result=true;
        }
        return result;
    }
    /**
     * Requests the publish permission and runs likeOnFacebook once it is granted; a refusal,
     * failure or exception only hides the progress bar, so the like is dropped without a message.
     */
    public void askForPermissions() {
        Permission[] permissions = new Permission[] {
                Permission.PUBLISH_ACTION
        };

        OnNewPermissionsListener onNewPermissionsListener = new OnNewPermissionsListener() {
            @Override
            public void onSuccess(String s) {
                likeOnFacebook();
            }

            @Override
            public void onNotAcceptingPermissions(Permission.Type type) {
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
            public void onFail(String s) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        mSimpleFacebook.requestNewPermissions(permissions, true, onNewPermissionsListener);

    }
    /**
     * Posts an Open Graph like built from the current post's URL, title and image to the user's
     * og.likes edge using the SimpleFacebook session. In the login flow it runs only after
     * checkForPublishPermission or askForPermissions has confirmed publish_actions.
     */
    private void likeOnFacebook(){
        JSONObject object = new JSONObject();
        try {
            object.put("og:url", postDetail.getPostUrl());
            object.put("og:title", postDetail.getPostTitle());
            object.put("og:image", postDetail.getPostImage());
        } catch (JSONException jsone) {
        }

        Bundle data = new Bundle();
        data.putString("object", object.toString());

        progressBar.setVisibility(View.VISIBLE);
        new Request(mSimpleFacebook.getSession(), "/me/og.likes", data,
                HttpMethod.POST, new Request.Callback()  {
            public void onCompleted(com.facebook.Response response) {
                progressBar.setVisibility(View.INVISIBLE);
                Timber.i("Tuka sum %s", response.getGraphObject());
                GraphObject go  = response.getGraphObject();
                // A null graph object leaves the screen unchanged apart from the hidden progress
                // bar. A non-empty id is treated as success: the post is recorded locally through
                // databaseHelper.addLike and the menu is rebuilt. A reply without an id throws
                // JSONException, which is caught and ignored.
                if(go != null){
                    JSONObject  jso = go.getInnerJSONObject();
                    try {


                        if(jso.get("id").toString().length()>0) {
                            RalsaVel.getInstance().showToast("Article liked on Facebook");
                            Post post = new Post();
                            // PostDetail keeps the id as a string, so it must parse as an int for
                            // the local Post record.
                            post.setPostID(Integer.parseInt(postDetail.getPostID()));
                            post.setPostTitle(postDetail.getPostTitle());
                            post.setPostImage(postDetail.getPostImage());
                            databaseHelper.addLike(post);
                            invalidateOptionsMenu();
                        }
                        else
                        {
                            RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again!");
                        }
                    } catch (JSONException e) {

                    }

                }
            }
        }).executeAsync();
    }

    /**
     * Shared by both login dialogs; its failure callbacks only hide the progress bar. onLogin
     * chains three asynchronous steps: fetch the Facebook profile, register it with the app's API
     * through fbLogin, then perform the action stored in selectedAction.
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
                public void onComplete(Profile profile) {
                    // The profile name and a Graph picture address built from the profile id,
                    // sized 400 by 400, are saved to preferences before the server call, so they
                    // are kept even if fbLogin fails.
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", profile.getName());
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/" + profile.getId() + "/picture?width=400&height=400");

                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(), profile.getId(), profile.getEmail(), profile.getFirstName(), profile.getLastName(), new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            if (jsonObject.get("errors").getAsInt()==0) {
                                // The result object is stored as the login session before the
                                // deferred action runs: exactly "like" checks or requests the
                                // publish permission, "bookmark" in any case adds the bookmark,
                                // and every other value, including "share", publishes the feed.
                                RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());
                                if(selectedAction.equals("like")){
                                    if(checkForPublishPermission())
                                        likeOnFacebook();
                                    else
                                        askForPermissions();
                                }
                                else if(selectedAction.equalsIgnoreCase("bookmark")){
                                    addBookmark(postDetail.getPostID());
                                }
                                else
                                    shareOnFacebook();


                            } else {
                                // On an error reply the first message is toasted and every message
                                // is logged, and the pending action is not performed.
                                Toast.makeText(NewPostActivity.this, jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
                                for (int i = 0; i < jsonObject.getAsJsonArray("error messages").size(); i++) {
                                    Log.d("Pawtrail error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Toast.makeText(NewPostActivity.this, "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
                        }
                    });

                    Log.d("USER IMAGE ", "https://graph.facebook.com/" + profile.getId() + "/picture?width=400&height=400");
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
     * Runs when the platform hands a new intent to this already running instance. Instead of
     * reloading in place, the new post_id is written into the original intent and the activity
     * finishes and starts again with it, so onCreate performs the load. An intent without post_id
     * is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();

        if (extra != null) {
            if (extra.containsKey("post_id")) {
                int post_id = Integer.parseInt(extra.getString("post_id"));
                Intent aIntent = getIntent();

                // Parsing and re-stringifying stores the id in the decimal-string form onCreate
                // reads back.
                aIntent.putExtra("post_id", String.valueOf(post_id));
                this.finish();
                startActivity(aIntent);

            }

        }
    }

    /**
     * Draws a post reply and re-arms all per-post behaviour. It scrolls to the top first so a
     * newly loaded post does not open at the previous post's scroll offset. Both callers check
     * errors before calling, so the final else runs only if it is given an error reply.
     */
    private void parseResponse(JsonObject jsonObject) {
        bounceScrollView.scrollTo(0, 0);
        Log.d("result", jsonObject.toString());
        Log.d("Pawtrail errors", jsonObject.get("errors").toString());
        if(jsonObject.get("errors").getAsInt()==0) {
            JsonObject resultObject = jsonObject.getAsJsonObject("result");
            postDetail = createModelFromJson(resultObject);


            titleTextView.setText(postDetail.getPostTitle());
            contentWebView.getSettings().setDefaultTextEncodingName("utf-8");
            // The body fragment is wrapped in html and body tags and loaded as UTF-8 text/html
            // with no base URL.
            String html = "<html><body>" + postDetail.getPostContent1() + "</body></html>";



            contentWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            contentWebView.getSettings().setJavaScriptEnabled(true);

            // The video field is an HTML fragment loaded into its own view with JavaScript, a
            // WebChromeClient and plugins enabled; an empty field still loads an empty page, and
            // the view is hidden further down.
            contentVideoWebView.loadData("<html><body>" + postDetail.getVideo() + "</body></html>", "text/html", "utf-8");
            contentVideoWebView.getSettings().setJavaScriptEnabled(true);
            contentVideoWebView.setWebChromeClient(new WebChromeClient());
            contentVideoWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

            // The share label depends on whether the post has a video; the footer share bar is
            // always shown, while the header bar is shown only for video posts.
            if(postDetail.getVideo().length()>0) {
                fbButtonTitleHeaderTextView.setText("Share This Video on Facebook");
                fbButtonTitleFooterTextView.setText("Share This Video on Facebook");
            }
            else {
                fbButtonTitleHeaderTextView.setText("Share This on Facebook");
                fbButtonTitleFooterTextView.setText("Share This on Facebook");

            }

            headerShareRelativeLayout.setVisibility(View.VISIBLE);
            footerShareRelativeLayout.setVisibility(View.VISIBLE);


            // This overrides the VISIBLE set just above: without a video both the video view and
            // the header share bar are hidden.
            if(postDetail.getVideo().length()==0) {
                contentVideoWebView.setVisibility(View.GONE);
                headerShareRelativeLayout.setVisibility(View.GONE);

            }
            else {
                contentVideoWebView.setVisibility(View.VISIBLE);
                headerShareRelativeLayout.setVisibility(View.VISIBLE);
            }

            // A non-empty gallery fills the list view through GalleryAdapter, and requestLayout
            // asks it to measure again for the new rows; galleryLinearLayout is hidden in both
            // branches.
            if(postDetail.getPostGallery().size()>0) {
                galleryLinearLayout.setVisibility(View.GONE);
                galleryListView.setVisibility(View.VISIBLE);
                final ArrayList<Image> imagesList = parseJsonGalleryToList(postDetail.getPostGallery());
                GalleryAdapter adapter = new GalleryAdapter(this, imagesList);
                galleryListView.setAdapter(adapter);
                galleryListView.requestLayout();
                // A tap opens FullscreenImageViewActivity with the tapped image's fields; when the
                // image has no source title, source and sourceURL are sent as empty strings, so
                // both extras are always present.
                galleryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Image image = imagesList.get(position);
                        Intent i = new Intent(NewPostActivity.this, FullscreenImageViewActivity.class);
                        i.putExtra("image", image.getUrl());
                        i.putExtra("text", image.getTitle());
                        i.putExtra("caption", image.getCaption());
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

            }
            else {
                galleryLinearLayout.setVisibility(View.GONE);
                galleryListView.setVisibility(View.GONE);
            }

            // These listeners are set again on every load, replacing the previous ones, and read
            // the postDetail field when clicked. The bookmark button needs a Facebook login:
            // logged-in taps toggle according to isBookmarked, others get the prompt that resumes
            // with a bookmark.
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mSimpleFacebook.isLogin())
                    {
                        if (isBookmarked)
                            removeBookmark(postDetail.getPostID());
                        else
                            addBookmark(postDetail.getPostID());
                    }
                    else
                        showAlertForLoginBookmark();
                }
            });
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callShareIntent();

                }
            });

            // Bookmark state belongs to the user, so it is fetched only when a Facebook login
            // exists.
            if (mSimpleFacebook.isLogin()) {
                checkBookmark(postDetail.getPostID());
            }



            // Both share buttons publish at once when logged in; otherwise they record "share" so
            // mOnLoginListener publishes after the login completes.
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

            headerShareButton.setVisibility(View.VISIBLE);
            footerShareButton.setVisibility(View.VISIBLE);

            // The progress bar shown by the caller is hidden here, once the post has been drawn.
            progressBar.setVisibility(View.INVISIBLE);

            try {
                invalidateOptionsMenu();
            }
            catch (NullPointerException e) {

            }
            // Requests the Graph share data for the post URL; GrabURL fills the header and footer
            // totals when the reply arrives.
            grabContent("http://graph.facebook.com/?id="+postDetail.getPostUrl());
            // categories is reset to an empty list and filled asynchronously by getCategories.
            categories=new ArrayList<Category>();
            getCategories();
        }
        else{
            Toast.makeText(this, jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same prompt as showAlertForLogin, but it sets selectedAction to "bookmark" itself, so after
     * login mOnLoginListener calls addBookmark.
     */
    public void showAlertForLoginBookmark(){
        selectedAction = "bookmark";
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("You are not logged in!");
        alertDialog.setMessage("You must log into Brightpost via your Facebook account to add bookmark.");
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
     * Adds the post to the user's bookmarks on the server, keyed by the session's Facebook id. On
     * success isBookmarked becomes true and the button shows the unbookmark icon, so the next tap
     * removes it. A "wrong token" message opens the logout dialog and any other first message is
     * toasted.
     */
    public void addBookmark(String postID){
        RalsaVel.getInstance().myPetflowApi.addBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Log.d("result", jsonObject.toString());
                Log.d("Pawtrail errors", jsonObject.get("errors").toString());

                if (jsonObject.get("errors").getAsInt() == 0) {
                    RalsaVel.getInstance().showToast("Bookmarked");
                    bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, unbookmark, null, null);
                    isBookmarked = true;

                } else {
                    String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (message.equalsIgnoreCase("wrong token"))
                        showAlertForWrongToken();
                    else
                        RalsaVel.getInstance().showToast(message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });
    }

    /**
     * Counterpart of addBookmark: on success isBookmarked becomes false and the bookmark icon
     * returns, so the next tap adds it again.
     */
    public void removeBookmark(String postID){
        RalsaVel.getInstance().myPetflowApi.removeBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Log.d("result", jsonObject.toString());
                Log.d("Pawtrail errors", jsonObject.get("errors").toString());
                if (jsonObject.get("errors").getAsInt() == 0) {
                    RalsaVel.getInstance().showToast("Removed from bookmarks");
                    bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, bookmark, null, null);
                    isBookmarked = false;
                } else {
                    String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (message.equalsIgnoreCase("wrong token"))
                        showAlertForWrongToken();
                    else
                        RalsaVel.getInstance().showToast(message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });
    }

    /**
     * Asks the server whether this post is bookmarked; a result of EXIST, in any case, sets the
     * flag, any other result clears it, and the icon is set to match.
     */
    public void checkBookmark(String postID){
        RalsaVel.getInstance().myPetflowApi.checkBookmark(RalsaVel.getInstance().mSession.getFbId(), postID, "", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                if (jsonObject.get("errors").getAsInt() == 0) {
                    if (jsonObject.get("result").getAsString().equalsIgnoreCase("EXIST")) {
                        isBookmarked = true;
                        bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null,unbookmark, null, null);
                    } else {
                        isBookmarked = false;
                        bookmarkButton.setCompoundDrawablesWithIntrinsicBounds(null, bookmark, null, null);
                    }
                } else {
                    String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (message.equalsIgnoreCase("wrong token"))
                        showAlertForWrongToken();
                    else
                        RalsaVel.getInstance().showToast(message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                RalsaVel.getInstance().showToast("Sorry, an internet connection is required, please try again later");
            }
        });
    }

    /**
     * Loads the category list with the session key into the categories field. A network failure
     * toasts through the application context and finishes the activity.
     */
    public void getCategories() {
        String key = RalsaVel.getInstance().mSession.getKeyToken();
        RalsaVel.getInstance().myPetflowApi.getCategories(key, new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {

                Timber.i("Pawtrail getCategories '%s'.", jsonObject.toString());
                Timber.i("Pawtrail errors '%s'.", jsonObject.get("errors").toString());

                if(jsonObject.get("errors").getAsInt()==0) {

                    JsonArray categoriesArray = jsonObject.getAsJsonArray("result");
                    categories= parseJsonCategoryToList(categoriesArray);

                } else {
                    String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                    if (message.equalsIgnoreCase("wrong token"))
                        showAlertForWrongToken();
                    else
                        RalsaVel.getInstance().showToast(message);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Pawtrail", error.toString());
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Maps each element to a Category; each must be an object with an integer category_id and a
     * category_title. An empty array gives an empty list.
     */
    public ArrayList<Category> parseJsonCategoryToList(JsonArray jsonArray) {
        ArrayList<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < jsonArray.size(); i++) {
            Category category = new Category();
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            category.setCategoryID(obj.get("category_id").getAsInt());
            category.setCategoryTitle(obj.get("category_title").getAsString());

            categories.add(category);
        }
        return categories;
    }

    /**
     * The platform calls this when the user leaves the activity on their own, such as by pressing
     * Home, so the video is paused before the screen goes to the background.
     */
    @Override
    protected void onUserLeaveHint() {
        if(contentVideoWebView!=null) {
            Log.d("contentVideoWebView", "NO");
            // pause the video web view through reflection, then take audio focus to stop playback
            Class<?> c = null;
            try {
                c = Class.forName("android.webkit.WebView");
                Method m = null;
                m = c.getMethod("onPause", (Class[]) null);
                // Any reflection failure is swallowed, and the audio step below still runs.
                m.invoke(contentVideoWebView, (Object[]) null);

            } catch (ClassNotFoundException e) {
            } catch (NoSuchMethodException e) {
            } catch (InvocationTargetException e) {
            } catch (IllegalAccessException e) {
            }

            // Taking transient audio focus on the music stream tells the current focus holder to
            // pause; the listener ignores any later focus changes.
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {

                }
            }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
        else
            Log.d("contentVideoWebView", "YES");
        super.onUserLeaveHint();
    }

    /**
     * Loads another post into this same activity. Ids of 0 or below, such as the 0 stored for a
     * missing neighbour, do nothing. On success parseResponse hides the progress bar; each failure
     * path hides it here.
     */
    private void reloadView(int post_id) {

        if(post_id>0) {

            progressBar.setVisibility(View.VISIBLE);
            RalsaVel.getInstance().myPetflowApi.getPostById(RalsaVel.getInstance().mSession.getKeyToken(), post_id, new Callback<JsonObject>() {
                @Override
                public void success(JsonObject jsonObject, Response response) {
                    if (jsonObject.get("errors").getAsInt() == 0) {
                        parseResponse(jsonObject);
                    } else {
                        progressBar.setVisibility(View.INVISIBLE);
                        String message = jsonObject.getAsJsonArray("error messages").get(0).getAsString();
                        if (message.equalsIgnoreCase("wrong token"))
                            showAlertForWrongToken();
                        else
                            RalsaVel.getInstance().showToast(message);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    progressBar.setVisibility(View.INVISIBLE);
                    Toast.makeText(NewPostActivity.this, "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Shown when the server rejects the session key. OK sends the user to LoginActivity in a new
     * task that replaces the current one, so Back cannot return here. If a Facebook session is
     * still active it is logged out first; the app session is cleared in the logout callback,
     * while preferences are cleared at once without waiting for it.
     */
    public void showAlertForWrongToken() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Warning");
        alertDialog.setMessage("Dear user, you were logged out from another device. Please log in again for full app experiance.");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                if (!mSimpleFacebook.isLogin()) {
                    finish();
                    Intent i = new Intent(NewPostActivity.this, LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    Timber.i("Already logged in!!!");
                    mSimpleFacebook.logout(new OnLogoutListener() {
                        @Override
                        public void onLogout() {
                            Log.i("", "You are logged out");
                            RalsaVel.getInstance().mSession.logoutUser();
                        }

                        @Override
                        public void onThinking() {
                        }

                        @Override
                        public void onException(Throwable throwable) {
                        }

                        @Override
                        public void onFail(String s) {
                        }
                    });
                    RalsaVel.getInstance().mp.clearAllPreferences();

                    finish();
                    Intent i = new Intent(NewPostActivity.this, LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }

            }
        });
        alertDialog.show();
    }

    /**
     * Also reached through the finish calls in onNewIntent, getCategories and
     * showAlertForWrongToken; the video view is given a null URL as the activity goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("onDestroy Called", "YES");
        contentVideoWebView.loadUrl(null);
    }
}
