/*
 * Shows the entry screen with a Facebook login button and a continue button. Both end by starting
 * MainActivity with the category list as the "categories" extra and then finishing this activity.
 * The list comes from the launching intent or, when that is absent, from a guest categories
 * request whose success enables both buttons. The login path runs SimpleFacebook login, then a
 * profile fetch that stores the user's name and picture address in preferences, then the backend
 * fbLogin call, whose successful result is stored as the login session before MainActivity starts.
 * onActivityResult hands results to SimpleFacebook, and onStart and onStop bracket a Flurry
 * session.
 */
package com.ralsavel.app;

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

public class LoginActivity extends FragmentActivity {
    /**
     * Fetched without an activity in onCreate and fetched again with this activity in each
     * onResume; the login button and the profile callback use whichever instance is current.
     */
    private SimpleFacebook mSimpleFacebook;
    private Button loginBtn;
    private Button continueBtn;
    private ProgressBar spinner;
    /**
     * Null until it is supplied by the intent or set by a successful getCategories response; both
     * buttons forward it as it stands.
     */
    private ArrayList<Category> categories;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android requires the action bar feature to be requested before setContentView; the bar
        // is then hidden, so getActionBar is non-null but nothing shows.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();

        mSimpleFacebook = SimpleFacebook.getInstance();

        setContentView(R.layout.activity_login);

        spinner = (ProgressBar)findViewById(R.id.progressBar);

        // Categories come from the caller when present. Otherwise they are fetched asynchronously,
        // and the buttons wait for that response, so neither hands null on to MainActivity.
        categories = (ArrayList<Category>)getIntent().getSerializableExtra("categories");
        if(categories == null) {
            getCategories();
        }

        loginBtn = (Button)findViewById(R.id.fbLoginButton);
        loginBtn.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Login
                if (!mSimpleFacebook.isLogin()) {
                    // The outcome arrives through onLoginListener: onThinking shows the spinner,
                    // and onLogin starts the profile and backend steps.
                    mSimpleFacebook.login(onLoginListener);
                }
                else {
                    // Tapping while a Facebook session exists only logs and does not navigate.
                    Timber.i("Already logged in!!!");
                }
            }
        });

        continueBtn = (Button)findViewById(R.id.continueButton);
        continueBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("categories", categories);

                Intent myActivity = new Intent(LoginActivity.this, MainActivity.class);
                myActivity.putExtras(bundle);
                startActivity(myActivity);

                // Finishing removes the login screen, so Back from MainActivity does not return to
                // it.
                finish();
            }
        });


        // Animations
        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.image_up);
        Animation animationFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.fade_in);

        ImageView logoView = (ImageView)findViewById(R.id.loginLogoImageView);
        logoView.setAnimation(slideUp);

        loginBtn.setAnimation(animationFadeIn);
        continueBtn.setAnimation(animationFadeIn);
        // The buttons are enabled here only when the intent carried categories; otherwise they
        // wait for getCategories, and if that request fails or reports errors they stay disabled
        // for this instance.
        loginBtn.setEnabled(categories != null);
        continueBtn.setEnabled(categories != null);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Replaces the instance taken in onCreate with one obtained for this activity, once per
        // resume.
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
        // Every activity result is passed on, so SimpleFacebook can process the result of the
        // login screen it opened.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    // ---------------------------------------------------
    // Simple Facebook callback

    final OnLoginListener onLoginListener = new OnLoginListener() {

        @Override
        public void onFail(String reason) {
        }

        @Override
        public void onException(Throwable throwable) {
        }

        @Override
        public void onThinking() {
            // show progress bar while login is happening
            Log.w("", "Thinking...");
            // The spinner is hidden again only in the fbLogin success and failure callbacks.
            spinner.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLogin() {
            Log.w("", "Logged in");
            // The profile supplies the id, names and email that the backend login needs, so that
            // call waits for onComplete.
            OnProfileListener onProfileListener = new OnProfileListener() {

                @Override
                public void onComplete(Profile user) {
                    Log.i("", "My profile id = " + user.getId());
                    // The name, and a picture address built from the profile id with a 400 by 400
                    // size, are kept in preferences through mp.
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_name", user.getName());
                    RalsaVel.getInstance().mp.savePreferences("facebook_user_image", "https://graph.facebook.com/" + user.getId() + "/picture?width=400&height=400");


                    // The backend receives the Facebook access token together with the profile
                    // fields; its JSON reply carries an errors count, where 0 means success.
                    RalsaVel.getInstance().myPetflowApi.fbLogin(mSimpleFacebook.getSession().getAccessToken(), user.getId(), user.getEmail(), user.getFirstName(), user.getLastName(), new Callback<JsonObject>() {
                        @Override
                        public void success(JsonObject jsonObject, Response response) {
                            Log.d("success",jsonObject.toString());

                            if(jsonObject.get("errors").getAsInt() == 0) {
                                Log.d("result",jsonObject.get("result").toString());
                                // The session is created from the JSON text of the result element,
                                // so an object result is stored as its serialized string.
                                RalsaVel.getInstance().mSession.createLoginSession(jsonObject.get("result").toString());

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("categories", categories);
                                spinner.setVisibility(View.GONE);
                                Intent myActivity = new Intent(LoginActivity.this, MainActivity.class);
                                myActivity.putExtras(bundle);
                                startActivity(myActivity);

                                finish();
                            }
                            else {
                                spinner.setVisibility(View.GONE);
                                // The first server message is shown to the user and every message
                                // is logged; the user stays on this screen.
                                Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).getAsString(), Toast.LENGTH_SHORT).show();

                                for (int i=0; i < jsonObject.getAsJsonArray("error messages").size(); i++){
                                    Log.d("Petflow error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                                }
                            }
                        }
                        @Override
                        public void failure(RetrofitError retrofitError) {
                            Log.d("", retrofitError.toString());
                            spinner.setVisibility(View.GONE);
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
        }
    };


    /**
     * Requests categories as guest. When errors is 0, it converts the result array to Category
     * objects and enables both buttons; on an error reply or a network failure, it shows a toast
     * and leaves the buttons as they were.
     */
    public void getCategories() {

        RalsaVel.getInstance().myPetflowApi.getCategories("guest", new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                Timber.i("Petflow getCategories '%s'.", jsonObject.toString());
                Timber.i("Petflow errors '%s'.", jsonObject.get("errors").toString());
                if(jsonObject.get("errors").getAsInt() == 0) {
                    JsonArray categoriesArray = jsonObject.getAsJsonArray("result");
                    categories = parseJsonCategoryToList(categoriesArray);
                    loginBtn.setEnabled(true);
                    continueBtn.setEnabled(true);
                }
                else {
                    Toast.makeText(getApplicationContext(), jsonObject.getAsJsonArray("error messages").get(0).getAsString(), Toast.LENGTH_SHORT).show();

                    for (int i=0; i < jsonObject.getAsJsonArray("error messages").size(); i++){
                        Log.d("Petflow error messages", jsonObject.getAsJsonArray("error messages").get(i).toString());
                    }
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.d("Petflow",retrofitError.toString());
                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later", Toast.LENGTH_SHORT).show();
            }
        });
    }


    // used for parsing JsonArray into ArrayList
    public ArrayList<Category> parseJsonCategoryToList(JsonArray jsonArray) {

        ArrayList<Category> uberArrayList = new ArrayList<>();

        for(int i=0; i< jsonArray.size(); i++){

            Category category = new Category();
            JsonObject childJSONObject = jsonArray.get(i).getAsJsonObject();

            category.setCategoryID(childJSONObject.get("category_id").getAsInt());
            category.setCategoryTitle(childJSONObject.get("category_title").getAsString());

            uberArrayList.add(category);
        }

        return uberArrayList;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each onStart opens a Flurry session that the matching onStop closes, so analytics cover
        // only the time this screen is started.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
