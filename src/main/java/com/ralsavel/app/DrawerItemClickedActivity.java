/*
 * Shows one information page chosen by the string extra "Token" inside a WebView. onCreate puts a
 * custom view in the action bar and sets its title from a fixed set of known tokens, then calls
 * getWebContent, which loads the site page whose path is that token. The two methods share item,
 * menuContent and progressBar, so getWebContent relies on onCreate having set all three first. The
 * progress bar is made visible before the load, and the WebViewClient hides it once the page
 * finishes.
 */
package com.ralsavel.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DrawerItemClickedActivity extends Activity {


    /**
     * Set up and loaded only in getWebContent, which shows the page for item.
     */
    private WebView menuContent;
    /**
     * Token from the launching intent. It picks the title below and, URL-encoded, becomes the page
     * path.
     */
    private String item;
    private ProgressBar progressBar;

    private TextView actionBarTitle;
    private ImageView logoImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.drawer_items_clicked);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setTitle("BrightBits");
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));


        // The view is inflated with a null parent, so its layout params are set by hand before it
        // becomes the action bar's custom view. The title and logo lookups below depend on this
        // layout.
        View cView = getLayoutInflater().inflate(R.layout.actionbar_customview, null);
        cView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        getActionBar().setCustomView(cView);

        actionBarTitle = (TextView) cView.findViewById(R.id.actionBarTitle);
        logoImageView = (ImageView) cView.findViewById(R.id.logoImageView);


        // The same custom layout holds both a logo and a text title; this screen shows the text
        // and hides the logo.
        actionBarTitle.setVisibility(View.VISIBLE);
        logoImageView.setVisibility(View.GONE);

        menuContent = (WebView)findViewById(R.id.menu_content);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Read before both the title branch and getWebContent, because each of them uses it.
        item = getIntent().getStringExtra("Token");


        Log.d("ITEM**",item);

        // A token outside this list matches no branch, so actionBarTitle keeps its text, but the
        // page for that token is still loaded.
        if (item.equals("about-us")){
            actionBarTitle.setText("About Us");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (item.equals("advertising")){
            actionBarTitle.setText("Advertising");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (item.equals("partnerships")){
            actionBarTitle.setText("Partnerships");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (item.equals("careers")){
            actionBarTitle.setText("Careers");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (item.equals("dmca-removal")){
            actionBarTitle.setText("DMCA Removal");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (item.equals("terms-of-service")){
            actionBarTitle.setText("Terms of Services");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else if (item.equals("privacy")){
            actionBarTitle.setText("Privacy");
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Made visible before the load starts; onPageFinished in getWebContent hides it again.
        progressBar.setVisibility(View.VISIBLE);
        getWebContent();
    }

    /**
     * The settings are applied before loadUrl so the first load already uses them. The
     * WebViewClient keeps link taps inside this WebView instead of handing them to a browser, and
     * hides the progress bar once the page has loaded.
     */
    public void getWebContent(){
        menuContent.getSettings().setDefaultTextEncodingName("utf-8");
        menuContent.getSettings().setJavaScriptEnabled(true);
        menuContent.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        menuContent.getSettings().setPluginState(WebSettings.PluginState.ON);
        menuContent.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        // Uri.encode escapes reserved characters in the token, such as '/' or spaces. For
        // "about-us" the token is unchanged, so the path is /about-us/ followed by the fixed
        // mobile_app query.
        menuContent.loadUrl("https://www.brightbits.example/"+Uri.encode(item)+"/?mobile_app=brightbits-app");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawer_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the close item is handled here. Any other item, including the up button, goes to
        // the superclass.
        switch (item.getItemId()) {
            case (R.id.close):
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
