package com.alriro.activity;

import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BrowserActivity$6 extends WebChromeClient {

  final BrowserActivity.BrowserViews views;
  final Handler handler;

  BrowserActivity$6(BrowserActivity.BrowserViews views, Handler handler) {
    this.views = views;
    this.handler = handler;
  }

  @Override
  public final void onProgressChanged(WebView unused, int currentProgress) {
    super.onProgressChanged(unused, currentProgress);
    views.progressBar.setProgress(currentProgress);

    if (currentProgress >= 100) {
      handler.sendEmptyMessage(2);
    } else {
      handler.sendEmptyMessage(1);
    }
  }
}
