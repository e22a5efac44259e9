package com.fensaro.coop;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView loads no page; this shadow, set for every test in
 * robolectric.properties, also keeps what the code posted to it.
 */
@Implements(WebView.class)
public class PostingWebViewShadow extends ShadowWebView {
    public String postedUrl;
    public String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
    }
}
