package com.alriro.activity;

import android.view.View;

final class BrowserActivity$3 implements View.OnClickListener {

  final BrowserActivity.BrowserViews views;
  final Runnable runnable;

  BrowserActivity$3(BrowserActivity.BrowserViews views, Runnable runnable) {
    this.views = views;
    this.runnable = runnable;
  }

  @Override
  public final void onClick(View unused) {
    if (views.webView.canGoBack()) {
      views.webView.goBack();
      runnable.run();
    }
  }
}
