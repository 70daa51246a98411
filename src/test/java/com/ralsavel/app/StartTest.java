/*
 * Checks that the splash leads to MainActivity with a drawer of categories and a home list whose
 * first post row shows its title and a loaded image. Native graphics mode lets the decor view be
 * drawn into a real bitmap, and the poll repeats that drawing until the image has arrived.
 */
package com.ralsavel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsavel.app.model.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void splashOpensTheHomeListWithTheDrawerOfCategories() {
        final MainActivity main = startApp();

        ListView drawer = (ListView) main.findViewById(R.id.drawer);
        // seven categories and the footer of links
        assertEquals(8, drawer.getAdapter().getCount());
        // The first drawer entry must be the Home category.
        assertEquals("Home", ((Category) drawer.getAdapter().getItem(0)).getCategoryTitle());

        final ListView list = (ListView) main.findViewById(R.id.fragmentListView);
        waitFor("the first home post with its image", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // drawing the screen is what starts the image loads
                View decor = main.getWindow().getDecorView();
                // A bitmap the size of the decor view is made on each poll, so drawing follows any
                // layout change.
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
                // A null child means the list has not laid out yet. The row passes only once it
                // shows the expected title and an image whose intrinsic width is 160.
                View row = list.getChildAt(1);
                return row != null
                        && ((TextView) row.findViewById(R.id.grid_post_textview)).getText().toString().equals("Annual Pet Show Celebrates Rescue Animals")
                        && ((ImageView) row.findViewById(R.id.grid_post_imageview)).getDrawable().getIntrinsicWidth() == 160;
            }
        });
    }
}
