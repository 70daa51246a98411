/*
 * Tests the bookmark flow under Robolectric. A guest taps the bookmark button on a post screen
 * opened from a link or by id, confirms the sign-in dialog and waits for the toast. The main
 * screen's drawer then lists the bookmark, and a newly opened post screen shows the bookmarked
 * icon and removes the bookmark on a tap. A third test writes one post into the whole-post store
 * and reads it back. Every wait goes through AppTest's polling helpers because the app's answers
 * arrive on other threads.
 */
package com.ralsavel.app;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ralsavel.app.helper.DatabaseHelper;
import com.ralsavel.app.helper.DatabaseHelperBak;
import com.ralsavel.app.model.PostDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest extends AppTest {

    /**
     * URL is what the VIEW intent opens; TITLE is the text the bookmark list's row must show for
     * that post.
     */
    private static final String URL = "http://www.ralsavel.com/rabbits-need-more-space-than-many-owners-think/";
    private static final String TITLE = "Rabbits Need More Space Than Many Owners Think";

    /** The phone's screen with a bookmark button: a site link opens it on its post. */
    private static LinkPostActivity openPost() {
        // Builds the screen directly from a VIEW intent that carries the link, as a tapped site
        // link would; setup runs create, start and resume.
        final LinkPostActivity post = Robolectric.buildActivity(LinkPostActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
        // The progress bar leaving VISIBLE marks the post as loaded; the wait fails after
        // AppTest's 15 second limit.
        waitFor("the post", () -> post.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return post;
    }

    @Test
    public void guestBookmarksAfterLoginSeesItListedAndRemovesIt() {
        // The tap comes from a guest, because AppTest signs out after every test.
        openPost().findViewById(R.id.button_bookmark).performClick();
        confirmLatestDialog(); // "You are not logged in!" -> Login
        // Compared exactly with the latest toast, so an earlier toast with other text never
        // satisfies it.
        waitForToast("Bookmarked");

        final MainActivity main = startApp();
        ((ListView) main.findViewById(R.id.drawer)).performItemClick(null, 4, 4);
        waitFor("the bookmark list", () -> {
            ListView list = (ListView) main.findViewById(R.id.fragmentListView);
            // Checking that the child count exceeds the header count keeps getChildAt from reading
            // past the rows; the first row after the headers must carry TITLE.
            return list.getChildCount() > list.getHeaderViewsCount() && TITLE.equals(
                    ((TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.grid_post_textview)).getText().toString());
        });

        // a new screen on the post learns from check_bookmark that it is bookmarked: a tap removes it
        final Button bookmark = (Button) openPost().findViewById(R.id.button_bookmark);
        // Index 1 of getCompoundDrawables is the top drawable, and it is compared by the resource
        // it was created from.
        waitFor("the bookmarked icon", () -> shadowOf(bookmark.getCompoundDrawables()[1])
                .getCreatedFromResId() == R.drawable.footer_unbookmark);
        bookmark.performClick();
        waitForToast("Removed from bookmarks");
    }

    @Test
    public void aPostOpenedByIdShowsItsBookmarkIcon() {
        // The other post screen, given only a "post_id" extra of "120" instead of a link.
        final NewPostActivity post = Robolectric.buildActivity(NewPostActivity.class,
                new Intent().putExtra("post_id", "120")).setup().get();
        waitFor("the post", () -> post.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        Button bookmark = (Button) post.findViewById(R.id.button_bookmark);

        bookmark.performClick();
        confirmLatestDialog(); // "You are not logged in!" -> Login
        waitForToast("Bookmarked");
        // The icon flips on the same screen right after the Bookmarked toast, with no reload.
        assertEquals(R.drawable.footer_unbookmark, shadowOf(bookmark.getCompoundDrawables()[1]).getCreatedFromResId());
        bookmark.performClick();
        waitForToast("Removed from bookmarks");
        // The second tap puts the footer_bookmark icon back.
        assertEquals(R.drawable.footer_bookmark, shadowOf(bookmark.getCompoundDrawables()[1]).getCreatedFromResId());
    }

    @Test
    public void theWholePostStoreKeepsItsPostsBesideTheBookmarks() {
        // the bookmarks' helper has made its tables first
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getAllPosts();
        DatabaseHelperBak store = new DatabaseHelperBak(RuntimeEnvironment.getApplication());
        PostDetail post = new PostDetail();
        post.setPostTitle(TITLE);
        post.setPostUrl(URL);
        // The gallery is a one-element JSON array, and the equality check below needs the store to
        // give it back unchanged.
        post.setPostGallery((JsonArray) new JsonParser().parse("[{\"title\": \"Safe room\"}]"));
        post.setVideo("");
        post.setPostID("131");
        post.setPostImage("");
        store.addPost(post);

        // Reads back with 1, the id expected for the only post in the store.
        PostDetail stored = store.getPostDetail(1);
        assertEquals(TITLE, stored.getPostTitle());
        assertEquals(post.getPostGallery(), stored.getPostGallery());
        // Exactly one row means addPost stored the post once.
        assertEquals(1, store.getAllPosts().size());
    }
}
