package com.ralsavel.app;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeaturedTest extends AppTest {

    private static String text(View page, int id) {
        TextView view = page == null ? null : (TextView) page.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The title on the slide screen's shown page. */
    private static String shownTitle(FeaturedPostDetailSlideActivity slide) {
        for (Fragment fragment : slide.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getUserVisibleHint()) {
                return text(fragment.getView(), R.id.postTitleTextView);
            }
        }
        return "";
    }

    @Test
    public void theCarouselOpensTheSlideScreenThatMovesToTheNextPostAndLoadsMore() throws Exception {
        MainActivity main = startApp();
        final ViewPager carousel = (ViewPager) main.findViewById(R.id.pager);
        // 145, 140 and 131 are on the list's first page, so only 120 and 108 reach the carousel
        waitFor("the featured posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the image loader replaces the 16px placeholder with the post's 160px image
                ImageView image = carousel.getChildCount() == 2 ? (ImageView) carousel.getChildAt(0).findViewById(R.id.featuredImageView) : null;
                return carousel.getAdapter().getCount() == 2 && image != null
                        && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160;
            }
        });
        assertEquals("A Week of Meals From One Roast Chicken", text(carousel.getChildAt(0), R.id.featuredTextview));

        carousel.setCurrentItem(1, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        CirclePageIndicator indicator = (CirclePageIndicator) main.findViewById(R.id.indicator);
        Field page = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        page.setAccessible(true);
        assertEquals(1, page.getInt(indicator));
        assertEquals("Seasonal Soups That Freeze Well", text(carousel.getChildAt(1), R.id.featuredTextview));

        carousel.getChildAt(0).findViewById(R.id.featuredImageView).performClick();
        final FeaturedPostDetailSlideActivity slide = follow(main, FeaturedPostDetailSlideActivity.class);
        final ViewPager pager = (ViewPager) slide.findViewById(R.id.pager);
        waitFor("the first featured post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownTitle(slide).equals("A Week of Meals From One Roast Chicken");
            }
        });

        shadowOf(slide).clickMenuItem(R.id.action_next);
        // the last featured post asks the home list for more posts
        waitFor("the next post and more posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownTitle(slide).equals("Seasonal Soups That Freeze Well") && pager.getAdapter().getCount() > 2;
            }
        });

        // the home list's next posts follow, from the one after the first two (145 and 144)
        shadowOf(slide).clickMenuItem(R.id.action_next);
        waitFor("the first post loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownTitle(slide).equals("Shelter Appeals for Blankets and Towels");
            }
        });

        shadowOf(slide).clickMenuItem(android.R.id.home);
        assertTrue(slide.isFinishing());
    }
}
