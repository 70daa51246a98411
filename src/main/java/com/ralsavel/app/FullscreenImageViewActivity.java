/*
 * Shows one image full screen with its text and caption, all taken from intent extras; Ion loads
 * the image into the view. The source line appears only when the "source" extra is non-empty.
 * Tapping it opens "sourceURL" with an ACTION_VIEW intent, handled by whichever app accepts it.
 * The up button, and the platform title view when it can be found, both close the screen, and
 * Flurry sessions follow onStart and onStop.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.koushikdutta.ion.Ion;

public class FullscreenImageViewActivity extends Activity {

    private ImageView fullscreenImageView;
    private TextView fullscreenTextView;
    private TextView captionTextView;
    private TextView sourceTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image_view);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle("Back");
        getActionBar().setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.drawable.action_bar));

        // Finds the platform action bar title by resource name, so tapping the "Back" title also
        // closes the screen. A platform whose action bar has no such view keeps the up button alone.
        int abTitleId = getResources().getIdentifier("action_bar_title", "id", "android");
        View abTitle = findViewById(abTitleId);
        if (abTitle != null) {
            abTitle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        fullscreenImageView = (ImageView) findViewById(R.id.fullscreenImageView);
        fullscreenTextView = (TextView) findViewById(R.id.fullscreenTextView);
        captionTextView = (TextView) findViewById(R.id.captionTextView);
        sourceTextView = (TextView) findViewById(R.id.sourceTextView);

        // Ion fills the view when the download finishes, so the text fields below are set without
        // waiting for it.
        Ion.with(fullscreenImageView).load(getIntent().getStringExtra("image"));
        fullscreenTextView.setText(getIntent().getStringExtra("text"));
        captionTextView.setText(getIntent().getStringExtra("caption"));

        final String source = getIntent().getStringExtra("source");
        final String sourceURL = getIntent().getStringExtra("sourceURL");

        // An empty source hides the view with GONE, so it takes no layout space.
        if(!source.equalsIgnoreCase("")){

            sourceTextView.setText(source);
            sourceTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is parsed only at tap time, from the value read when the screen was
                    // created.
                    Uri uri = Uri.parse(sourceURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }else{
            sourceTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.fullscreen_image_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button simply closes this screen; it does not go to a parent screen.
            case android.R.id.home:
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
