package com.alriro.activity;

import android.view.View;

final class BrowserActivity$5 implements View.OnClickListener {

  final BrowserActivity.BrowserViews views;

  BrowserActivity$5(BrowserActivity.BrowserViews views) {
    this.views = views;
  }

  @Override
  public final void onClick(View unused) {
    views.webView.stopLoading();

  }
}
