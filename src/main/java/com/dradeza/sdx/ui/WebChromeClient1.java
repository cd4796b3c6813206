/*
 * WebChromeClient subclass whose progress callback only defers to the default behavior.
 */
package com.dradeza.sdx.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebChromeClient1 extends WebChromeClient {
	   String url;
	    @Override
	    public void onProgressChanged(WebView view, int newProgress) {
	        super.onProgressChanged(view, newProgress);
	    }
}
