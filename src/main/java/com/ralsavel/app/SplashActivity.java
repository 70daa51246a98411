/*
 * Shows the splash layout, requests the category list for a guest user through the shared API
 * instance, and moves on to the main screen once the list arrives. Control runs onCreate →
 * getCategories → asynchronous callback → parseJsonCategoryToList → continueToApp. continueToApp
 * picks the tablet or phone main activity from a boolean resource, records a first-run flag in
 * shared preferences, passes the list as a serializable extra and finishes the splash. A network
 * failure shows a toast and closes the splash; an error reported by the API shows its first
 * message and leaves the splash open. An analytics session is opened in onStart and closed in
 * onStop.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralsavel.app.model.Category;
import com.ralsavel.app.tablet.MainActivityTab;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class SplashActivity extends Activity {

    /**
     * Starts as an empty list in onCreate and is replaced by the parsed list when the request
     * succeeds.
     */
    private ArrayList<Category> categories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_actvity);

        categories = new ArrayList<Category>();

        // The request is asynchronous, so the splash layout stays on screen until one of the
        // callbacks runs.
        getCategories();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash_actvity, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action; returning true stops the event from
            // going further.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void getCategories() {

        // Retrofit 1 delivers these callbacks on the Android main thread, so the toasts and
        // activity starts below can touch the UI directly.
        RalsaVel.getInstance().myPetflowApi.getCategories("guest", new Callback<JsonObject>() {

            @Override
            public void success(JsonObject object, Response response) {

                //request is successful you get your data
                Timber.i("Petflow getCategories '%s'.", object.toString());

                Timber.i("Petflow errors '%s'.", object.get("errors").toString());

                // An "errors" value of 0 marks success; any other number takes the error branch,
                // where the "error messages" array is read.
                if (object.get("errors").getAsInt() == 0){

                    JsonArray categoriesArray = object.getAsJsonArray("result");

                    categories = parseJsonCategoryToList(categoriesArray);

                    continueToApp(categories);
                } else {
                    // Only the first message is toasted; toString on a JSON string element keeps
                    // its surrounding quotes.
                    Toast.makeText(getApplicationContext(), object.getAsJsonArray("error messages").get(0).toString(),
                            Toast.LENGTH_SHORT).show();

                    for (int i = 0; i < object.getAsJsonArray("error messages").size(); i++) {
                        Log.d("Petflow error messages", object.getAsJsonArray("error messages").get(i).toString());
                    }
                }

            }

            @Override
            public void failure(RetrofitError retrofitError) {

                Log.d("Petflow", retrofitError.toString());

                Toast.makeText(getApplicationContext(), "Sorry, an internet connection is required, please try again later",
                        Toast.LENGTH_SHORT).show();
                // There is no retry; the splash closes and the user has to relaunch.
                finish();

            }

        });

    }

    /**
     * Each element must be an object with an integer "category_id" and a string "category_title";
     * for example [{"category_id":3,"category_title":"Dogs"}] gives one Category with id 3 and
     * title "Dogs", and an empty array gives an empty list.
     */
    public ArrayList<Category> parseJsonCategoryToList(JsonArray array) {

        ArrayList<Category> result = new ArrayList<>();

        for (int i =0; i<array.size(); i++) {

            Category new_cat = new Category();
            JsonObject obj = array.get(i).getAsJsonObject();

            new_cat.setCategoryID(obj.get("category_id").getAsInt());
            new_cat.setCategoryTitle(obj.get("category_title").getAsString());

            result.add(new_cat);
        }

        return result;
    }

    private void continueToApp (ArrayList<Category> cat) {
        Bundle bundle = new Bundle();
        // ArrayList is Serializable, so the whole list goes under the key "categories" for the
        // main screen to read.
        bundle.putSerializable("categories", cat);

        Class<?> mainClass = getResources().getBoolean(R.bool.isTablet) ? MainActivityTab.class : MainActivity.class;

        // Mode 0 is MODE_PRIVATE; on a first launch the key is absent and the default false is
        // returned.
        Boolean hasRun = getSharedPreferences("hasRunBefore", 0).getBoolean("hasRun", false);

        if (!hasRun) {
            SharedPreferences settings = getSharedPreferences("hasRunBefore", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("hasRun", true);
            // commit writes the flag synchronously before the next screen starts.
            editor.commit();

            Intent myActivity = new Intent(this, mainClass);
            myActivity.putExtras(bundle);
            startActivity(myActivity);
            // finish removes the splash, so pressing Back on the main screen does not return here.
            finish();

        } else {

            Intent myActivity = new Intent(this, mainClass);
            myActivity.putExtras(bundle);
            startActivity(myActivity);
            finish();
        }

    }

    @Override
    protected void onStart() {
        // The session is tied to the activity being visible, from onStart to onStop.
        super.onStart();

        // add flurry monitor
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

    }

    @Override
    protected void onStop() {
        super.onStop();

        // end flurry monitor
        FlurryAgent.onEndSession(this);

    }
}
