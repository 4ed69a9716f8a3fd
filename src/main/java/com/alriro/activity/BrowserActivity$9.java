package com.alriro.activity;

import android.content.Context;
import android.view.View;

final class BrowserActivity$9 implements View.OnClickListener {

  final BrowserActivity.BrowserViews views;
  final String[] codes;
  final Context context;

  BrowserActivity$9(BrowserActivity.BrowserViews views, String[] couponCodes, Context context) {
    this.views = views;
    this.codes = couponCodes;
    this.context = context;
  }

  @Override
  public final void onClick(View aView) {
    BrowserActivity.copyCoupon(views.codeSpinner, codes[0], context);

  }
}
