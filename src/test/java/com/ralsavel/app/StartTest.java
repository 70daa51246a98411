package com.ralsavel.app;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void splashOpensTheHomeListWithTheDrawerOfCategories() {
        MainActivity main = startApp();

        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        assertEquals(8, drawer.getAdapter().getCount());
        assertEquals("Home", ((com.ralsavel.app.model.Category) drawer.getAdapter().getItem(0)).getCategoryTitle());

        final ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        waitFor("the home posts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() > 0
                        && ((TextView) list.getChildAt(0).findViewById(R.id.grid_post_textview)).getText().length() > 0;
            }
        });
    }
}
