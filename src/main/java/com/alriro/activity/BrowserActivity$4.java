package com.alriro.activity;

import android.view.View;

final class BrowserActivity$4 implements View.OnClickListener {

  final BrowserActivity.BrowserViews views;

  BrowserActivity$4(BrowserActivity.BrowserViews views) {
    this.views = views;
  }

  @Override
  public final void onClick(View unused) {
    views.webView.reload();

  }
}
