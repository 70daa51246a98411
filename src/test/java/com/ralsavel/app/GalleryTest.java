/*
 * Exercises a post's gallery list, reached through openGalleryPost, which opens post 133 and waits
 * for both gallery rows. One test follows the blurred row from its source link through the reveal
 * button to the full-screen viewer. Another checks that a row reused for the other position takes
 * that position's image and tap behaviour, and that a real finger tap opens the plain image. It
 * also checks that the adapter keeps a replacement list as given. The last test builds the viewer
 * directly under a Material theme.
 */
package com.ralsavel.app;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralsavel.app.adapters.GalleryAdapter;
import com.ralsavel.app.customview.CustomListView;
import com.ralsavel.app.model.Image;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends AppTest {

    @Test
    public void aBlurredGalleryImageIsRevealedThenOpensFullScreen() {
        PostDetailActivity post = openGalleryPost();
        CustomListView gallery = (CustomListView) post.findViewById(R.id.galleryListView);
        // Row 1 holds the blurred image, so its reveal button starts visible.
        View row = gallery.getChildAt(1);
        row.findViewById(R.id.sourceTextView).performClick();
        // Tapping the source text starts an activity whose data is the source link.
        assertEquals("http://www.example.org/clinic", shadowOf(post).getNextStartedActivity().getDataString());

        View reveal = row.findViewById(R.id.revealButton);
        assertEquals(View.VISIBLE, reveal.getVisibility());
        reveal.performClick();
        assertEquals(View.GONE, reveal.getVisibility());
        // Only after the reveal does a tap on the image start the full-screen viewer.
        row.findViewById(R.id.imageView).performClick();
        FullscreenImageViewActivity full = follow(post, FullscreenImageViewActivity.class);
        assertEquals("A frightened dog", ((TextView) full.findViewById(R.id.fullscreenTextView)).getText().toString());
        assertEquals("Vet clinic", ((TextView) full.findViewById(R.id.sourceTextView)).getText().toString());
        // The platform's own title view is found by its framework id, because the app defines no
        // id for it. Tapping it is expected to finish the viewer.
        full.findViewById(full.getResources().getIdentifier("action_bar_title", "id", "android")).performClick();
        assertTrue(full.isFinishing());
    }

    @Test
    public void aRecycledRowShowsItsOwnImageAndANewListItsOwnRows() {
        PostDetailActivity post = openGalleryPost();
        CustomListView gallery = (CustomListView) post.findViewById(R.id.galleryListView);
        GalleryAdapter adapter = (GalleryAdapter) gallery.getAdapter();
        // the blurred image's row, taken for the plain image: a tap opens no full screen view
        View row = adapter.getView(0, adapter.getView(1, null, gallery), gallery);
        row.findViewById(R.id.imageView).performClick();
        assertNull(shadowOf(post).getNextStartedActivity());
        // a finger's tap on the plain image in the list opens it full screen
        View plain = gallery.getChildAt(0).findViewById(R.id.imageView);
        Rect at = new Rect();
        plain.getDrawingRect(at);
        // performClick would skip the list's own touch handling. The image's drawing rect is
        // therefore moved into the list's coordinates, and the events below go to its centre.
        gallery.offsetDescendantRectToMyCoords(plain, at);
        long now = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        // The up event follows the down by 50 ms, well under the long-press timeout, so the pair
        // is a plain tap.
        gallery.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
        // The list handles a tap through messages it posts, so the looper is run forward a
        // simulated second before checking what started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Safe room", startedIntent(post, FullscreenImageViewActivity.class).getStringExtra("text"));

        Image first = adapter.getItem(0);
        // The new list puts the old second item first and the old first item twice. A count of 3,
        // with the first item again at position 2, shows that duplicates are kept.
        adapter.setImages(new ArrayList<>(Arrays.asList(adapter.getItem(1), first, first)));
        assertEquals(3, adapter.getCount());
        assertEquals(first, adapter.getItem(2));
    }

    @Test
    public void theFullScreenImageOpensUnderAnActionBarWithoutThePlatformTitleView() {
        // Image, caption and source are passed empty, so only the text extra carries a value to
        // check.
        Intent intent = new Intent().putExtra("image", "").putExtra("text", "A cat").putExtra("caption", "").putExtra("source", "");
        ActivityController<FullscreenImageViewActivity> controller = Robolectric.buildActivity(FullscreenImageViewActivity.class, intent);
        // the Material action bar is a toolbar, whose title has no "action_bar_title" id
        controller.get().setTheme(android.R.style.Theme_Material_Light);
        FullscreenImageViewActivity full = controller.setup().get();
        assertEquals("A cat", ((TextView) full.findViewById(R.id.fullscreenTextView)).getText().toString());
    }

    /** The post with a two-image gallery, once its rows show. */
    private static PostDetailActivity openGalleryPost() {
        // Both gallery rows must be children before returning, so callers can use getChildAt(0)
        // and getChildAt(1) directly.
        PostDetailActivity post = PostDetailTest.open(new Intent().putExtra("post_id", 133).putExtra("post_title", "Fireworks"));
        final CustomListView gallery = (CustomListView) post.findViewById(R.id.galleryListView);
        waitFor("the gallery rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return gallery.getChildCount() == 2;
            }
        });
        return post;
    }
}
