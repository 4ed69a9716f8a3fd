package com.alriro.activity;

import android.view.View;

final class BrowserActivity$2 implements View.OnClickListener {

  final BrowserActivity.BrowserViews views;
  final Runnable runnable;

  BrowserActivity$2(BrowserActivity.BrowserViews views, Runnable runnable) {
    this.views = views;
    this.runnable = runnable;
  }

  @Override
  public final void onClick(View unused) {
    if (views.webView.canGoForward()) {
      views.webView.goForward();
      runnable.run();
    }
  }
}
