package com.ralsavel.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host that starts the program (README: "Start"): the API stand-in on 127.0.0.1, then the
 * launcher activity under Robolectric. It idles the loopers, follows each activity the app
 * starts, and for every screen reached writes a screenshot to target/start/ and prints the
 * texts it shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    private static final long QUIET_MILLIS = 3000;
    private static final long MAX_MILLIS = 30000;

    @Test
    public void start() throws Exception {
        System.out.println("API stand-in: " + server.apiUrl());
        File dir = new File("target/start");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        for (int screen = 1; activity != null; screen++) {
            Intent next = settle(activity);
            String name = screen + "-" + activity.getClass().getSimpleName();
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = draw(decor);
            File png = new File(dir, name + ".png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== " + name + " (" + png.getPath() + ")");
            for (String text : visibleTexts(decor, new LinkedHashSet<String>())) {
                System.out.println("   " + text);
            }
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    /** Draws the screen as the display would; drawing is also what starts the image loads. */
    private static Bitmap draw(View decor) {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Idles and draws until the activity starts another one (returned) or its texts stop changing (null). */
    private static Intent settle(Activity activity) throws InterruptedException {
        long start = System.currentTimeMillis();
        long changed = start;
        Set<String> texts = new LinkedHashSet<>();
        while (System.currentTimeMillis() - changed < QUIET_MILLIS && System.currentTimeMillis() - start < MAX_MILLIS) {
            shadowOf(Looper.getMainLooper()).idle();
            draw(activity.getWindow().getDecorView());
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Set<String> now = visibleTexts(activity.getWindow().getDecorView(), new LinkedHashSet<String>());
            if (!now.equals(texts)) {
                texts = now;
                changed = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static Set<String> visibleTexts(View view, Set<String> texts) {
        if (!view.isShown()) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
