package com.alriro.activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

final class BrowserActivity$8 implements AdapterView.OnItemSelectedListener {

  final BrowserActivity.BrowserViews views;
  final String[] codes;
  final Context context;

  BrowserActivity$8(BrowserActivity.BrowserViews views, String[] couponCodes, Context context) {
    this.views = views;
    this.codes = couponCodes;
    this.context = context;
  }

  @Override
  public final void onItemSelected(AdapterView<?> unused, View view, int position, long bg) {
    if (position == 0) {
      return;
    }
    BrowserActivity.copyCoupon(views.codeSpinner, codes[position - 1], context);
    views.codeSpinner.setSelection(0);
  }

  @Override
  public final void onNothingSelected(AdapterView<?> unused) {
    // empty
  }
}
