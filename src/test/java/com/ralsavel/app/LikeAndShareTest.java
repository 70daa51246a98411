/*
 * Opens post 118 and registers an app that shares text. It then taps the footer share button and
 * expects a Facebook sign-in and post. A confirmation dialog follows, and accepting it likes the
 * story. The like is read through DatabaseHelper: false before the dialog is confirmed, true after
 * the like toast.
 */
package com.ralsavel.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.ralsavel.app.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LikeAndShareTest extends AppTest {

    @Test
    public void shareSignsInAndPostsThenTheStoryIsLiked() throws Exception {
        Intent open = new Intent().putExtra("post_id", 118).putExtra("post_title", "Slow Cookers Make a Comeback");
        final PostDetailActivity post = Robolectric.buildActivity(PostDetailActivity.class, open).setup().get();
        // Waiting until the progress bar is hidden means the post has loaded, so the share button
        // has a post to send.
        waitFor("the post", () -> post.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);

        // the phone has an app that shares text, so the Facebook share signs in and posts the story
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        ShadowPackageManager apps = shadowOf(post.getPackageManager());
        apps.addActivityIfNotPresent(mail);
        apps.addIntentFilterForActivity(mail, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        post.findViewById(R.id.footerShareImageButton).performClick();
        waitForToast("Posted on facebook");

        // "Do you want to Like this story on Facebook?" -> Yes: publish permission, then the like
        final DatabaseHelper likes = new DatabaseHelper(post);
        // Checked before the dialog is confirmed, so the later true can only come from that
        // confirmation.
        assertFalse(likes.isLiked(118));
        confirmLatestDialog();
        waitForToast("Article liked on Facebook");
        assertTrue(likes.isLiked(118));
    }
}
