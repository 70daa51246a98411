package com.ralsavel.app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralsavel.app.LinkActivity;

/**
 * The WebViewClient of a post's content: a link to one of the site's posts opens it in
 * LinkActivity, any other link leaves the app for its address. Some callers give the
 * application context, so what it starts carries FLAG_ACTIVITY_NEW_TASK.
 */
public class MyWebViewClient extends WebViewClient {

    private static final String SITE_HOST = "www.ralsavel.com";

    private final Context mContext;

    public MyWebViewClient(Context context) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent;
        if (SITE_HOST.equalsIgnoreCase(Uri.parse(url).getHost())) {
            intent = new Intent(mContext, LinkActivity.class);
            intent.putExtra("url", url);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return true;
    }
}
