/*
 * Covers the screens opened from site addresses. LinkPostActivity is reached through a browsable
 * VIEW intent, and LinkActivity is started with a url extra. Every check waits on the shown title
 * through waitForTitle, which polls the title view until its text equals the expected one. The
 * tests follow a link inside the post content, step to the next posts, switch posts through
 * onNewIntent, and share once on Facebook. They also take the not-found path, where next, share
 * and the social buttons are tapped with no post loaded.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTest {

    /** Starts LinkPostActivity as a browser would: a VIEW intent for the address, resolved through the manifest. */
    private static LinkPostActivity open(String slug) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ralsavel.com/" + slug + "/"));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the intent through the package manager checks that the manifest routes the
        // address to LinkPostActivity. The activity is then built directly with that same intent.
        assertEquals(LinkPostActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(LinkPostActivity.class, view).setup().get();
    }

    private static void waitForTitle(Activity activity, final String title) {
        final TextView titleView = (TextView) activity.findViewById(R.id.postTitleTextView);
        waitFor("the post " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.equals(titleView.getText().toString());
            }
        });
    }

    @Test
    public void siteAddressOpensItsPostWhoseContentLinkOpensTheLinkedPost() {
        LinkPostActivity post = open("what-to-know-about-storing-fresh-herbs");
        waitForTitle(post, "What to Know About Storing Fresh Herbs");

        WebView content = (WebView) post.findViewById(R.id.postContentWebView);
        // The first href in the HTML last passed to loadDataWithBaseURL is the link a reader would
        // tap.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(content).getLastLoadDataWithBaseURL().data);
        assertTrue(link.find());
        // A tap on a link in the page reaches the WebViewClient through shouldOverrideUrlLoading,
        // so calling it directly follows the link. The linked post is expected in a new
        // LinkActivity.
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, link.group(1));
        waitForTitle(follow(post, LinkActivity.class), "Annual Pet Show Celebrates Rescue Animals");

        // Next changes the post on the same screen, so the title is awaited on post itself, not on
        // a newly started activity.
        post.findViewById(R.id.button_next).performClick();
        waitForTitle(post, "Guide Dog Puppies Start Their Training");
        // from a post without a gallery to one with it: the gallery list shows again
        post.findViewById(R.id.button_next).performClick();
        waitForTitle(post, "A Week of Meals From One Roast Chicken");
        assertEquals(View.VISIBLE, post.findViewById(R.id.galleryListView).getVisibility());

        // a new intent with a post_id restarts the screen on that post
        post.onNewIntent(new Intent().putExtra("post_id", "133"));
        waitForTitle(follow(post, LinkPostActivity.class), "Keeping Pets Calm During Fireworks");
    }

    /** Gives the phone apps that share text, as a share chooser would list them. */
    private static void addTextShareApps(Activity activity, String... packages) throws Exception {
        ShadowPackageManager apps = shadowOf(activity.getPackageManager());
        // Each package gets one activity named after it with ".Send", for example
        // com.example.mail.Send, filtered for ACTION_SEND with type text/plain.
        for (String name : packages) {
            ComponentName app = new ComponentName(name, name + ".Send");
            apps.addActivityIfNotPresent(app);
            apps.addIntentFilterForActivity(app, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        }
    }

    /**
     * Counts SimpleFacebook log lines that start with "signed in". Callers compare counts taken
     * before and after an action, so lines from earlier in the run cancel out.
     */
    private static int facebookSignIns() {
        int signIns = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SimpleFacebook")) {
            signIns += item.msg.startsWith("signed in") ? 1 : 0;
        }
        return signIns;
    }

    @Test
    public void linkedPostSharesOnceOnFacebookAndANewPostIdOpensThatPost() throws Exception {
        LinkActivity linked = Robolectric.buildActivity(LinkActivity.class,
                new Intent().putExtra("url", "http://www.ralsavel.com/annual-pet-show-celebrates-rescue-animals/")).setup().get();
        waitForTitle(linked, "Annual Pet Show Celebrates Rescue Animals");

        // two apps share text: the Facebook share signs in and posts once
        addTextShareApps(linked, "com.example.mail", "com.example.notes");
        // Read just before the tap, so with two sharing apps the expected result is exactly one
        // new sign-in, not one per app.
        int signIns = facebookSignIns();
        linked.findViewById(R.id.footerShareImageButton).performClick();
        assertEquals(signIns + 1, facebookSignIns());
        waitForToast("Posted on facebook");

        // The new post_id is expected to start a fresh LinkActivity showing post 144.
        linked.onNewIntent(new Intent().putExtra("post_id", "144"));
        waitForTitle(follow(linked, LinkActivity.class), "Growing Tomatoes on a Balcony");
    }

    @Test
    public void unknownAddressTakesTheErrorPath() throws Exception {
        LinkPostActivity post = open("no-such-post");
        waitFor("the error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "post not found".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // with no post shown, next and share do nothing
        addTextShareApps(post, "com.example.mail");
        post.findViewById(R.id.button_next).performClick();
        shadowOf(post).clickMenuItem(R.id.action_share);
        // Neither next nor the share menu item started any activity.
        assertNull(shadowOf(post).getNextStartedActivity());

        LinkActivity linked = Robolectric.buildActivity(LinkActivity.class,
                new Intent().putExtra("url", "http://www.ralsavel.com/no-such-post/")).setup().get();
        // LinkActivity's error toast wraps the message in quotes, unlike LinkPostActivity's.
        waitForToast("\"post not found\"");
        // Each social button is tapped with no post loaded. The test passes as long as none of the
        // taps throws.
        for (int button : new int[]{R.id.button_fb, R.id.button_twitter, R.id.button_pinterest, R.id.button_mail}) {
            linked.findViewById(button).performClick();
        }
    }
}
