package com.alriro.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;

import java.lang.ref.WeakReference;

import unnamed.ActivityNavigator;
import android.support.v4.util.ArrayMap;

public class BrowserActivity extends AppCompatActivity {

  private BrowserViews browserViews;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_browser);

    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_browser_headless);
    setSupportActionBar(toolbar);

    android.support.v7.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Get data out of the instances
    final Bundle variables = getIntent().getExtras();
    final View view = findViewById(android.R.id.content);

    if (variables == null || !variables.containsKey("url")) {
      throw new IllegalArgumentException("Require a URL");
    }

    BrowserViews browserViews = new BrowserViews();
    browserViews.url = variables.getString("url");
    browserViews.webView = (WebView) view.findViewById(R.id.webView);
    browserViews.forwardButton = (ImageButton) view.findViewById(R.id.forwardButton);
    browserViews.backButton = (ImageButton) view.findViewById(R.id.backButton);
    browserViews.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    browserViews.refreshButton = (ImageButton) view.findViewById(R.id.refreshButton);
    browserViews.cancelButton = (ImageButton) view.findViewById(R.id.cancelButton);
    browserViews.codeSpinner = (Spinner) view.findViewById(R.id.codeSpinner);

    final Runnable navUpdater = new BrowserActivity$1(browserViews);

    browserViews.forwardButton.setOnClickListener(new BrowserActivity$2(browserViews, navUpdater));

    browserViews.backButton.setOnClickListener(new BrowserActivity$3(browserViews, navUpdater));

    browserViews.refreshButton.setOnClickListener(new BrowserActivity$4(browserViews));

    browserViews.cancelButton.setOnClickListener(new BrowserActivity$5(browserViews));

    Handler progressHandler = new ProgressHandler(browserViews, navUpdater);
    WebSettings webSettings = browserViews.webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setSupportZoom(true);

    browserViews.webView.setWebChromeClient(new BrowserActivity$6(browserViews, progressHandler));

    browserViews.webView.setWebViewClient(new BrowserActivity$7(browserViews));

    if (variables.containsKey("codes")) {
      final String[] couponCodes = variables.getStringArray("codes");
      if (couponCodes.length > 1) {
        String[] codeItems = new String[couponCodes.length + 1];
        codeItems[0] = getResources().getString(R.string.copy_coupon_choose_text);
        for (int i = 0; i < couponCodes.length; i++) {
          codeItems[i + 1] = String.format(getResources().getString(R.string.copy_coupon_text), couponCodes[i]);
        }
        // multiple codes

        final Context context = this;

        ArrayAdapter<String> couponsAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_spinner_item, codeItems);
        couponsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        browserViews.codeSpinner.setAdapter(couponsAdapter);
        browserViews.codeSpinner.setOnItemSelectedListener(new BrowserActivity$8(browserViews, couponCodes, context));

        Button button = (Button) view.findViewById(R.id.singleCouponButton);
        button.setVisibility(View.GONE);

      } else {
        browserViews.codeSpinner.setVisibility(View.GONE);
        Button button = (Button) view.findViewById(R.id.singleCouponButton);
        if (couponCodes.length == 0) {
          button.setVisibility(View.GONE);
        } else {
          button.setText(String.format(getResources().getString(R.string.copy_coupon_text), couponCodes[0]));
          button.setOnClickListener(new BrowserActivity$9(browserViews, couponCodes, this));
        }
      }
    } else {
      browserViews.codeSpinner.setVisibility(View.GONE);
      Button button = (Button) view.findViewById(R.id.singleCouponButton);
      button.setVisibility(View.GONE);
    }

    if (savedInstanceState != null) {
      browserViews.webView.restoreState(savedInstanceState);
    } else {
      browserViews.webView.loadUrl(browserViews.url);
    }

    this.browserViews = browserViews;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.browser, menu);
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (browserViews.webView != null) {
      browserViews.webView.saveState(outState);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      case R.id.open_web_browswer_menu_item:
        String url = browserViews.webView.getUrl();
        if (url != null) {
          ActivityNavigator.openUrl(this, url);
          return true;
        } else {
          ArrayMap<String, String> params = new ArrayMap<>();
          params.put("sourcelURL", browserViews.url);
          AlriRoApplication.getInstance().getAnalytics().logError("null URL on browser breakout", params);
        }
        return false;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public static void copyCoupon(View view, String code, Context context) {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("coupon", code);
      clipboard.setPrimaryClip(clip);
      Snackbar.make(view,

          String.format(context.getResources().getString(R.string.copy_coupon_success), code)

          , Snackbar.LENGTH_SHORT).show();
  }


  public static final class BrowserViews {
    String url;
    WebView webView;
    ImageButton forwardButton;
    ImageButton backButton;
    ProgressBar progressBar;
    ImageButton refreshButton;
    ImageButton cancelButton;
    Spinner codeSpinner;
  }

  static final class ProgressHandler extends Handler {

    WeakReference<BrowserViews> viewsRef;
    WeakReference<Runnable> runnableRef;

    public ProgressHandler(BrowserViews views, Runnable runnable) {
      this.viewsRef = new WeakReference<>(views);
      this.runnableRef = new WeakReference<>(runnable);
    }

    @Override
    public final void handleMessage(Message msg) {
      final BrowserViews views = this.viewsRef.get();
      if (views == null) {
        return;
      }

      switch (msg.what) {
        case 1:
          views.progressBar.setVisibility(View.VISIBLE);
          views.refreshButton.setVisibility(View.GONE);
          views.cancelButton.setVisibility(View.VISIBLE);
          break;
        case 2:
          views.progressBar.setVisibility(View.GONE);
          views.refreshButton.setVisibility(View.VISIBLE);
          views.cancelButton.setVisibility(View.GONE);
          final Runnable runnable = runnableRef.get();
          if (runnable != null) {
            runnable.run();
          }
        default:
      }
    }
  }
}
