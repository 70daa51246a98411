package com.ralsavel.app.utils;

import android.webkit.WebChromeClient;

/**
 * The chrome client type of a post's video view.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {
}
