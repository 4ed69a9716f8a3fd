package com.alriro.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alriro.android.ui.R;

final class BrowserActivity$7 extends WebViewClient {

  final BrowserActivity.BrowserViews views;
  private Boolean backEnabled = null;
  private Boolean forwardEnabled = null;

  BrowserActivity$7(BrowserActivity.BrowserViews views) {
    this.views = views;
  }

  @Override
  public final void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    updateNavButtons();
  }

  @Override
  public final void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    updateNavButtons();
  }

  private void updateNavButtons() {
    if (backEnabled == null || backEnabled != views.webView.canGoBack()) {
      backEnabled = views.webView.canGoBack();
      views.backButton.setEnabled(backEnabled);
      views.backButton.setBackgroundResource(backEnabled ?
          R.drawable.browser_previous : R.drawable.browser_previous_disabled);
    }

    if (forwardEnabled == null || forwardEnabled != views.webView.canGoForward()) {
      forwardEnabled = views.webView.canGoForward();
      views.forwardButton.setEnabled(forwardEnabled);
      views.forwardButton.setBackgroundResource(forwardEnabled ?
          R.drawable.browser_next : R.drawable.browser_next_disabled);
    }
  }

}
