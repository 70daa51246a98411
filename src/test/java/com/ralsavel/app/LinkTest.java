package com.ralsavel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkTest extends AppTest {

    /** Starts LinkPostActivity as a browser would: a VIEW intent for the address, resolved through the manifest. */
    private static LinkPostActivity open(String slug) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ralsavel.com/" + slug + "/"));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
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
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(shadowOf(content).getLastLoadData().data);
        assertTrue(link.find());
        shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, link.group(1));
        waitForTitle(follow(post, LinkActivity.class), "Annual Pet Show Celebrates Rescue Animals");

        post.findViewById(R.id.button_next).performClick();
        waitForTitle(post, "Guide Dog Puppies Start Their Training");
    }

    @Test
    public void unknownAddressTakesTheErrorPath() {
        open("no-such-post");
        waitFor("the error toast", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "post not found".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
