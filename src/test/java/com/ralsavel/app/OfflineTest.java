/*
 * Points the app's API address at a local port where nothing listens. The splash screen must then
 * give up with the connection toast, and a MainActivity given a single Home category must show its
 * empty-layout error.
 */
package com.ralsavel.app;

import android.content.Intent;
import android.view.View;

import com.ralsavel.app.model.Category;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AppTest {

    @BeforeClass
    public static void pointAtAClosedPort() throws Exception {
        // Port 0 lets the system pick a free port. Closing the socket at once leaves nothing
        // listening there, so connections are refused rather than left waiting.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        // Set in @BeforeClass so the property is in place before any activity in this class reads
        // it.
        System.setProperty(RalsaVel.API_URL_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/API/v2.0/");
    }

    @Test
    public void withoutTheServerSplashAndTheListShowTheirErrors() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash screen to give up", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        assertEquals("Sorry, an internet connection is required, please try again later", ShadowToast.getTextOfLatestToast());

        // The categories are passed in the intent, so the main screen needs no category request,
        // and its post list load is the request that fails.
        ArrayList<Category> categories = new ArrayList<>();
        Category home = new Category();
        home.setCategoryID(1);
        home.setCategoryTitle("Home");
        categories.add(home);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("categories", categories)).setup().get();
        waitFor("the list's error", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE;
            }
        });
    }
}
