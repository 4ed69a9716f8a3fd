/*
 * Runs an in-app web browser for the URL passed in the "url" extra, with back, forward, refresh
 * and stop buttons, a progress bar, and optional coupon codes that can be copied to the clipboard.
 * onCreate gathers every view into one BrowserViews holder that all listener classes share. Page
 * progress reaches the buttons through ProgressChromeClient, which posts messages to
 * ProgressHandler; that handler and the back and forward listeners rerun one shared
 * NavButtonUpdater. NavButtonsWebViewClient separately refreshes the buttons when a page starts
 * and finishes, and web history survives recreation through saveState and restoreState.
 */
package com.alriro.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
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

  /**
   * Kept only so onSaveInstanceState and the menu handler can reach the web view; it is assigned
   * as the last step of onCreate.
   */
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

    // A URL is a hard precondition: without the extra, the activity fails in onCreate instead of
    // showing a blank page.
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

    // One updater instance is shared by the back and forward listeners and by the progress
    // handler, so all three apply the same enable rule.
    final Runnable navUpdater = new NavButtonUpdater(browserViews);

    browserViews.forwardButton.setOnClickListener(new ForwardClickListener(browserViews, navUpdater));

    browserViews.backButton.setOnClickListener(new BackClickListener(browserViews, navUpdater));

    browserViews.refreshButton.setOnClickListener(new RefreshClickListener(browserViews));

    browserViews.cancelButton.setOnClickListener(new StopClickListener(browserViews));

    // The handler keeps only weak references. The BrowserViews and the updater stay reachable
    // through the listeners and the field set below, so they live as long as the views do.
    Handler progressHandler = new ProgressHandler(browserViews, navUpdater);
    WebSettings webSettings = browserViews.webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    // Overview mode with a wide viewport lays the page out at its own width and zooms out to fit
    // the screen.
    webSettings.setLoadWithOverviewMode(true);
    webSettings.setUseWideViewPort(true);
    webSettings.setBuiltInZoomControls(true);
    webSettings.setSupportZoom(true);

    browserViews.webView.setWebChromeClient(new ProgressChromeClient(browserViews, progressHandler));

    browserViews.webView.setWebViewClient(new NavButtonsWebViewClient(browserViews));

    if (variables.containsKey("codes")) {
      final String[] couponCodes = variables.getStringArray("codes");
      // Two or more codes use the spinner, a single code uses the single button, and none hides
      // both. With codes {"A","B"} the items are the prompt, then A and then B formatted, so
      // spinner position 2 maps back to codes[1].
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
        browserViews.codeSpinner.setOnItemSelectedListener(new CouponCodeSelectedListener(browserViews, couponCodes, context));

        Button button = (Button) view.findViewById(R.id.singleCouponButton);
        button.setVisibility(View.GONE);

      } else {
        browserViews.codeSpinner.setVisibility(View.GONE);
        Button button = (Button) view.findViewById(R.id.singleCouponButton);
        // An extra that is present but empty hides the single button too; the spinner was already
        // hidden above.
        if (couponCodes.length == 0) {
          button.setVisibility(View.GONE);
        } else {
          button.setText(String.format(getResources().getString(R.string.copy_coupon_text), couponCodes[0]));
          button.setOnClickListener(new CouponButtonClickListener(browserViews, couponCodes, this));
        }
      }
    } else {
      browserViews.codeSpinner.setVisibility(View.GONE);
      Button button = (Button) view.findViewById(R.id.singleCouponButton);
      button.setVisibility(View.GONE);
    }

    // Restoring brings back the saved history and page instead of reloading the original URL.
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

    // The history is written into the same bundle that restoreState reads in onCreate.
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
        // getUrl can be null before any page has loaded. In that case nothing is opened, the
        // original URL is logged to analytics as an error, and false is returned.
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

  /**
   * Static so the listener classes can call it. The plain-text clip is labelled "coupon", and the
   * snackbar, anchored on the given view, names the copied code.
   */
  public static void copyCoupon(View view, String code, Context context) {
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText("coupon", code);
      clipboard.setPrimaryClip(clip);
      Snackbar.make(view,

          String.format(context.getResources().getString(R.string.copy_coupon_success), code)

          , Snackbar.LENGTH_SHORT).show();
  }


  /**
   * Plain holder for the URL and the views, filled once in onCreate and shared by reference with
   * every listener and client below.
   */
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

  /**
   * Message 1 switches to the loading state, showing the progress bar and stop button and hiding
   * refresh. Message 2 restores the idle state and reruns the nav updater.
   */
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
      // Once the views have been collected, late messages are dropped instead of touching a dead
      // layout.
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

  /**
   * Only toggles the enabled state; unlike NavButtonsWebViewClient, it leaves the button
   * backgrounds as they are.
   */
  static final class NavButtonUpdater implements Runnable {

    final BrowserViews views;

    NavButtonUpdater(BrowserViews views) {
      this.views = views;
    }

    @Override
    public final void run() {
      views.backButton.setEnabled(views.webView.canGoBack());
      views.forwardButton.setEnabled(views.webView.canGoForward());
    }
  }

  static final class ForwardClickListener implements View.OnClickListener {

    final BrowserViews views;
    final Runnable runnable;

    ForwardClickListener(BrowserViews views, Runnable runnable) {
      this.views = views;
      this.runnable = runnable;
    }

    @Override
    public final void onClick(View unused) {
      // Navigates only when history allows it, then refreshes both buttons at once instead of
      // waiting for page callbacks.
      if (views.webView.canGoForward()) {
        views.webView.goForward();
        runnable.run();
      }
    }
  }

  static final class BackClickListener implements View.OnClickListener {

    final BrowserViews views;
    final Runnable runnable;

    BackClickListener(BrowserViews views, Runnable runnable) {
      this.views = views;
      this.runnable = runnable;
    }

    @Override
    public final void onClick(View unused) {
      // Same pattern as forward: nothing happens at the start of history.
      if (views.webView.canGoBack()) {
        views.webView.goBack();
        runnable.run();
      }
    }
  }

  static final class RefreshClickListener implements View.OnClickListener {

    final BrowserViews views;

    RefreshClickListener(BrowserViews views) {
      this.views = views;
    }

    @Override
    public final void onClick(View unused) {
      // Reloading drives progress callbacks again, which swap the refresh button for the stop
      // button through the handler.
      views.webView.reload();

    }
  }

  static final class StopClickListener implements View.OnClickListener {

    final BrowserViews views;

    StopClickListener(BrowserViews views) {
      this.views = views;
    }

    @Override
    public final void onClick(View unused) {
      views.webView.stopLoading();

    }
  }

  static final class ProgressChromeClient extends WebChromeClient {

    final BrowserViews views;
    final Handler handler;

    ProgressChromeClient(BrowserViews views, Handler handler) {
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

  static final class NavButtonsWebViewClient extends WebViewClient {

    final BrowserViews views;
    /**
     * null means no state has been applied yet, so the first update always sets both buttons.
     */
    private Boolean backEnabled = null;
    private Boolean forwardEnabled = null;

    NavButtonsWebViewClient(BrowserViews views) {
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
      // Comparing the Boolean with the boolean from canGoBack unboxes it, so values are compared.
      // The button and its drawable are touched only when the state changes.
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

  static final class CouponCodeSelectedListener implements AdapterView.OnItemSelectedListener {

    final BrowserViews views;
    final String[] codes;
    final Context context;

    CouponCodeSelectedListener(BrowserViews views, String[] couponCodes, Context context) {
      this.views = views;
      this.codes = couponCodes;
      this.context = context;
    }

    @Override
    public final void onItemSelected(AdapterView<?> unused, View view, int position, long id) {
      // Position 0 is the prompt item, so it copies nothing; this also ignores the spinner's
      // initial selection callback.
      if (position == 0) {
        return;
      }
      copyCoupon(views.codeSpinner, codes[position - 1], context);
      // Resetting to the prompt lets the same code be picked and copied again, since reselecting
      // the current item produces no selection event.
      views.codeSpinner.setSelection(0);
    }

    @Override
    public final void onNothingSelected(AdapterView<?> unused) {
      // empty
    }
  }

  static final class CouponButtonClickListener implements View.OnClickListener {

    final BrowserViews views;
    final String[] codes;
    final Context context;

    CouponButtonClickListener(BrowserViews views, String[] couponCodes, Context context) {
      this.views = views;
      this.codes = couponCodes;
      this.context = context;
    }

    @Override
    public final void onClick(View aView) {
      // This listener is used only when exactly one code exists, so index 0 is always valid here.
      copyCoupon(views.codeSpinner, codes[0], context);

    }
  }
}
