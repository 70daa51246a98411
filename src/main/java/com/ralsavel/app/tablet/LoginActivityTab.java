/*
 * Tablet start screen that obtains the post categories and then either logs the user in through
 * Facebook or lets them continue without login, in both cases opening MainActivityTab with the
 * categories and finishing itself. The categories list is shared state: the buttons stay disabled
 * until it is non-null, whether it arrived in the intent or from the guest getCategories request.
 * Login runs as a chain of callbacks: SimpleFacebook login, then a profile fetch, then the app's
 * fbLogin request carrying the access token. Only a reply with errors equal to 0 creates the
 * session and moves on. onActivityResult forwards results to SimpleFacebook so that chain can
 * complete.
 */
package com.ralsavel.app.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.RalsaVel;
import com.ralsavel.app.R;
import com.ralsavel.app.model.Category;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class LoginActivityTab extends FragmentActivity {

    private Button loginBtn;
    private Button continueBtn;
    private SimpleFacebook mSimpleFacebook;
    private ProgressBar spinner;
    private ArrayList<Category> categories;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // requestFeature has to run before setContentView, so it comes first; the action bar is
        // requested and then hidden straight away.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        // Obtained without an activity here; onResume obtains it again with this activity each
        // time the screen becomes active.
        mSimpleFacebook = SimpleFacebook.getInstance();
        setContentView(R.layout.activity_login_tab);


        spinner = (ProgressBar) findViewById(R.id.progressBar);
        // Categories may come from the launching intent. Otherwise they are fetched asynchronously,
        // and the buttons wait for that response, so neither hands null on to MainActivityTab.
        categories = (ArrayList<Category>) getIntent().getSerializableExtra("categories");

        if (categories == null) {
            getCategories();
        }


        // login button
        loginBtn = (Button) findViewById(R.id.fbLoginButton);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When a user is already logged in this only writes a log line, so this button
                // does not move on to MainActivityTab in that case; continueBtn does.
                if (!mSimpleFacebook.isLogin()) {
                    mSimpleFacebook.login(onLoginListener);
                } else {
                    Timber.i("Already logged in!!!");
                }
            }
        });

        continueBtn = (Button) findViewById(R.id.continueButton);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes whatever list categories holds; the button is enabled only once that list
                // is non-null.
                startActivity(new Intent(LoginActivityTab.this, MainActivityTab.class).putExtra("categories", categories));
                finish();
            }
        });

        // One fade-in Animation object is set on both buttons, so they fade in together.
        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_up);
        Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        ImageView imageView = (ImageView) findViewById(R.id.loginLogoImageView);
        imageView.setAnimation(slideUp);
        loginBtn.setAnimation(animationFadeIn);
        continueBtn.setAnimation(animationFadeIn);
        // If getCategories fails or replies with errors, nothing enables the buttons afterwards,
        // so they stay disabled on this screen.
        loginBtn.setEnabled(categories != null);
        continueBtn.setEnabled(categories != null);
    }


    /**
     * Created with the activity object, so it already exists when the login button passes it to
     * SimpleFacebook; its callbacks use spinner and categories as onCreate set them.
     */
    final OnLoginListener onLoginListener = new OnLoginListener() {

        @Override
        public void onFail(String reason) {
            spinner.setVisibility(View.GONE);
            // The failure reason from SimpleFacebook is shown unchanged.
            Toast.makeText(getApplicationContext(), reason, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onException(Throwable throwable) {
            spinner.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "Facebook login failed, please try again", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onThinking() {


            Log.w("", "Thinking...");
            // The server login hides the spinner again whatever it answers, as a failed Facebook
            // login does.
            spinner.setVisibility(View.VISIBLE);
            // show progress bar while login is happening
        }

        @Override
        public void onLogin() {


            Log.w("", "Logged in");
            // A successful Facebook login does not open the main screen on its own; the profile is
            // fetched first, because the server login needs its id, email and names.
            OnProfileListener onProfileListener = new OnProfileListener() {
                @Override
                public void onComplete(Profile user) {

                    Log.i("", "My profile id = " + user.getId());

                    // The keys facebook_user_name and facebook_user_image receive the user's name
                    // and a 400 by 400 picture address built from the profile id.
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", user.getName());
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");

                    // The token comes from the current SimpleFacebook session, and the reply
                    // arrives later in one of the two callbacks below.
                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(), user.getId(), user.getEmail(), user.getFirstName(), user.getLastName(),

                            new Callback<JsonObject>() {
                                @Override
                                public void success(JsonObject jsonObject, Response response) {
                                    Log.d("success", jsonObject.toString());
                                    // errors is read as a number, and 0 means the server accepted
                                    // the login.
                                    if (jsonObject.get("errors").getAsInt() == 0) {
                                        Log.d("result", jsonObject.get("result").toString());

                                        // result is passed as its JSON text from toString, so a
                                        // string result keeps its surrounding quotes.
                                        RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());
                                        // Carries the categories under the same key, categories,
                                        // that the continue button uses.
                                        final Bundle bundle = new Bundle();
                                        bundle.putSerializable("categories", categories);
                                        spinner.setVisibility(View.GONE);
                                        startActivity(new Intent(LoginActivityTab.this, MainActivityTab.class).putExtras(bundle));
                                        finish();


                                    } else {
                                        spinner.setVisibility(View.GONE);
                                        // Only the first message is shown, as JSON text; the loop
                                        // below logs all of them.
                                        Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
                                        for (int i = 0; i < jsonObject.getAsJsonArray("error messages").size(); i++) {
                                            Log.d("Petflow error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                                        }
                                    }

                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    spinner.setVisibility(View.GONE);
                                    Log.d("", error.toString());
                                    // Every RetrofitError, whether a network or an HTTP error,
                                    // gets the same connection message.
                                    Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
                                }

                            }
                    );
                    // Runs right after fbLogin is queued, usually before its callback.
                    Log.d("USER IMAGE ", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");
                }
            };
            mSimpleFacebook.getProfile(onProfileListener);
        }

        @Override
        public void onNotAcceptingPermissions(Permission.Type type) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        mSimpleFacebook = SimpleFacebook.getInstance(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SimpleFacebook needs the result of the Facebook login screen handed to it to finish
        // login and call onLoginListener.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    public void getCategories() {


        // Requests the categories as guest; the callback runs after onCreate has returned and set
        // up both buttons, and a success then enables them.
        RalsaVel.getInstance().myPetflowApi.getCategories("guest", new Callback<JsonObject>() {


            @Override
            public void success(JsonObject jsonObject, retrofit.client.Response response) {

                Timber.i("Petflow getCategories '%s'.", jsonObject.toString());
                Timber.i("Petflow errors '%s'.", jsonObject.get("errors").toString());


                if (jsonObject.get("errors").getAsInt() == 0) {

                    JsonArray categoriesArray = jsonObject.getAsJsonArray("result");
                    // Replaces the list; an empty result array still gives a non-null list and
                    // enables the buttons.
                    categories = parseJsonCategoryToList(categoriesArray);
                    loginBtn.setEnabled(true);
                    continueBtn.setEnabled(true);
                }
                else {
                    // Only the first error message is shown, while all of them are logged.
                    Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).toString(), Toast.LENGTH_SHORT).show();
                    for (int i = 0; i<jsonObject.getAsJsonArray("error messages").size(); i++) {
                        Log.d("Petflow error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Petflow", error.toString());
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();


            }

        });
    }



    /**
     * Reads category_id as an int and category_title as a string from each element in order, so
     * [{"category_id":3,"category_title":"Dogs"}] gives one Category with id 3 and title Dogs. An
     * element missing either key makes get return null, so the getAs call throws.
     */
    public ArrayList<Category> parseJsonCategoryToList(JsonArray jsonArray) {
        ArrayList<Category> arrayList = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            Category category = new Category();
            JsonObject obj = jsonArray.get(i).getAsJsonObject();
            category.setCategoryID(obj.get("category_id").getAsInt());
            category.setCategoryTitle(obj.get("category_title").getAsString());
            arrayList.add(category);
        }
        return arrayList;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Starts an analytics session each time the screen becomes visible; onStop ends it, so the
        // two calls stay paired.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

}
