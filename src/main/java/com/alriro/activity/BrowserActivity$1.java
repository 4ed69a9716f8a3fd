package com.alriro.activity;

final class BrowserActivity$1 implements Runnable {

  final BrowserActivity.BrowserViews views;

  BrowserActivity$1(BrowserActivity.BrowserViews views) {
    this.views = views;
  }

  @Override
  public final void run() {
    views.backButton.setEnabled(views.webView.canGoBack());
    views.forwardButton.setEnabled(views.webView.canGoForward());
  }
}
