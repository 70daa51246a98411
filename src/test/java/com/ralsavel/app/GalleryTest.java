package com.ralsavel.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralsavel.app.customview.CustomListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTest {

    @Test
    public void aBlurredGalleryImageIsRevealedThenOpensFullScreen() {
        PostDetailActivity post = PostDetailTest.open(new Intent().putExtra("post_id", 133).putExtra("post_title", "Fireworks"));
        final CustomListView gallery = (CustomListView) post.findViewById(R.id.galleryListView);
        waitFor("the gallery rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gallery.getChildCount() == 2;
            }
        });
        View row = gallery.getChildAt(1);
        row.findViewById(R.id.sourceTextView).performClick();
        assertEquals("http://www.example.org/clinic", shadowOf(post).getNextStartedActivity().getDataString());

        View reveal = row.findViewById(R.id.revealButton);
        assertEquals(View.VISIBLE, reveal.getVisibility());
        reveal.performClick();
        assertEquals(View.GONE, reveal.getVisibility());
        row.findViewById(R.id.imageView).performClick();
        FullscreenImageViewActivity full = follow(post, FullscreenImageViewActivity.class);
        assertEquals("A frightened dog", ((TextView) full.findViewById(R.id.fullscreenTextView)).getText().toString());
        assertEquals("Vet clinic", ((TextView) full.findViewById(R.id.sourceTextView)).getText().toString());
        full.findViewById(full.getResources().getIdentifier("action_bar_title", "id", "android")).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void theFullScreenImageOpensUnderAnActionBarWithoutThePlatformTitleView() {
        Intent intent = new Intent().putExtra("image", "").putExtra("text", "A cat").putExtra("caption", "").putExtra("source", "");
        ActivityController<FullscreenImageViewActivity> controller = Robolectric.buildActivity(FullscreenImageViewActivity.class, intent);
        // the Material action bar is a toolbar, whose title has no "action_bar_title" id
        controller.get().setTheme(android.R.style.Theme_Material_Light);
        FullscreenImageViewActivity full = controller.setup().get();
        assertEquals("A cat", ((TextView) full.findViewById(R.id.fullscreenTextView)).getText().toString());
    }
}
