/*
 * Opens the app, scrolls the side drawer to its footer, taps the advertising link there and checks
 * that the page it opens shows the matching title and loads an address on the advertising path.
 * The page's close menu item then finishes it.
 */
package com.ralsavel.app;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FooterPagesTest extends AppTest {

    @Test
    public void aFooterLinkOfTheDrawerOpensItsPage() {
        MainActivity main = startApp();
        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        // Position 7 scrolls the drawer toward its end. Idling the main looper lets the list lay
        // out the rows after the scroll, so the last drawn child is the footer holding the link.
        drawer.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        drawer.getChildAt(drawer.getChildCount() - 1).findViewById(R.id.advertising).performClick();
        DrawerItemClickedActivity page = follow(main, DrawerItemClickedActivity.class);

        TextView title = (TextView) page.getActionBar().getCustomView().findViewById(R.id.actionBarTitle);
        assertEquals("Advertising", title.getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.menu_content)).getLastLoadedUrl();
        assertTrue(url, url.contains("/advertising/"));
        shadowOf(page).clickMenuItem(R.id.close);
        assertTrue(page.isFinishing());
    }
}
