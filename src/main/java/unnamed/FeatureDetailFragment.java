/*
 * Shows one feature article. onCreate takes the Feature from content_item_bundle/content_item in
 * the saved state or the arguments. onCreateView caches the layout's views in a ViewHolder and
 * routes any WebView navigation other than data URLs to LinkOpener. loadContent then fills in the
 * headline, summary, publish time, an HTML body with a disclaimer, and the author block. The
 * comments fragment is set up only for features that are not promoted, and promoted features show
 * a sponsored label instead.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.model.ContentItem;
import com.alriro.model.Feature;
import com.bumptech.glide.Glide;

public final class FeatureDetailFragment extends BaseCommentsFragment {
  private Feature feature;
  private ViewHolder holder;

  @Override
  public final ContentItem getContentItem() {
    return feature;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A new fragment has no saved state, so its creation arguments are read. A bundle without
    // content_item_bundle makes creation fail with IllegalArgumentException.
    if(savedInstanceState == null) savedInstanceState = getArguments();
    if(!savedInstanceState.containsKey("content_item_bundle")) throw new IllegalArgumentException("Require content_item argument");
    feature = savedInstanceState.getBundle("content_item_bundle").getParcelable("content_item");
  }

  @Override
  public final View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {
    final View layout = inflater.inflate(R.layout.fragment_feature_detail, container, false);
    holder = new ViewHolder();
    holder.headline = (TextView)layout.findViewById(R.id.headline);
    holder.summary = (TextView)layout.findViewById(R.id.summary);
    holder.published = (TextView)layout.findViewById(R.id.published);
    holder.webView = (WebView)layout.findViewById(R.id.webView);
    holder.authorLayout = (ViewGroup)layout.findViewById(R.id.featureAuthorLayout);
    holder.authorImage = (ImageView)layout.findViewById(R.id.featureAuthorImage);
    holder.authorName = (TextView)layout.findViewById(R.id.featureAuthorName);
    holder.authorTitle = (TextView)layout.findViewById(R.id.featureAuthorTitle);
    holder.commentsContainer = (ViewGroup)layout.findViewById(R.id.commentsContainer);
    holder.sponsoredLabel = (TextView)layout.findViewById(R.id.feature_detail_sponsored);

	// The WebView is made non-focusable before its client is set.
	holder.webView.setFocusable(false);
    holder.webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // data URLs, such as the page loaded from a string below, stay inside the WebView. Any
        // other URL is handed to LinkOpener with the source webViewLink, and true stops the
        // WebView from navigating to it.
        if (url.startsWith("data")) {
          return false;
        } else {
            LinkOpener.openLink(url, "webViewLink", FeatureDetailFragment.this.getActivity(), feature);
            return true;
        }
      }
    });
    return layout;
  }

  @Override
  protected final void loadContent() {
    holder.headline.setText(feature.headline);
    final String summary = feature.summary;
    // An empty summary hides its view entirely instead of leaving a blank line.
    if(summary.length() == 0) {
      holder.summary.setVisibility(View.GONE);
    } else {
      holder.summary.setVisibility(View.VISIBLE);
      holder.summary.setText(summary);
    }
    String publishedTime = DateFormatter.format(feature.getSortTimestamp());

    holder.published.setText(String.format(getResources().getString(R.string.feature_published_text), publishedTime));
    // Comments are set up only for features that are not promoted. Promoted ones get the sponsored
    // label further down.
    if (!feature.isPromoted) {
      setupCommentsFragment();
    }
    final String disclaimer = getString(R.string.feature_disclaimer);

    // Appends the disclaimer after the body inside one body element, and removes the tap highlight
    // colour through inline style.
    final String newBody = String.format("<body style=\"-webkit-tap-highlight-color: rgba(0,0,0,0);\">%s %s</body></html>", feature.body, disclaimer);
    // The asset base URL lets the relative button_style.css link resolve to the app's bundled
    // assets.
    holder.webView.loadDataWithBaseURL(
        "file:///android_asset/",
        "<html><head><link href=\"button_style.css\" type=\"text/css\" rel=\"stylesheet\"/></head>" + newBody,
        "text/html",
        "utf-8",
        null);

    final String  authorName = feature.authorName;
    final String  authorTitle = feature.authorTitle;
    final String  authorImage = feature.authorImage;
    // When all three author fields are empty, the whole author block is hidden. Otherwise each
    // part is shown or hidden on its own.
    if(StringUtils.isEmpty(authorImage) && StringUtils.isEmpty(authorName) && StringUtils.isEmpty(authorTitle)) {
      holder.authorLayout.setVisibility(View.GONE);
    } else {
      holder.authorLayout.setVisibility(View.VISIBLE);
      if(StringUtils.isEmpty(authorImage)) {
        holder.authorImage.setVisibility(View.GONE);
      } else {
        Glide.with(getContext())
            .load(feature.authorImage)
            .into(holder.authorImage);
      }
      // Without a name, the title is hidden too, even when a title exists.
      if(StringUtils.isEmpty(authorName)) {
        holder.authorName.setVisibility(View.GONE);
        holder.authorTitle.setVisibility(View.GONE);
      } else {
        holder.authorName.setVisibility(View.VISIBLE);
        holder.authorName.setText(authorName);
        if(StringUtils.isEmpty(authorTitle)) {
          // When there is a name but no title, the title is made INVISIBLE rather than GONE, so it
          // still takes up its space in the layout.
          holder.authorTitle.setVisibility(View.INVISIBLE);
        } else {
          holder.authorTitle.setVisibility(View.VISIBLE);
          holder.authorTitle.setText(authorTitle);
        }
      }
    }
    if (feature.isPromoted) {
      holder.sponsoredLabel.setVisibility(View.VISIBLE);
    } else {
      holder.sponsoredLabel.setVisibility(View.GONE);
    }
  }

  /**
   * Holds the views looked up once in onCreateView for loadContent to fill.
   */
  final static class ViewHolder {
    TextView headline;
    TextView summary;
    TextView published;
    WebView webView;
    ViewGroup authorLayout;
    ImageView authorImage;
    TextView authorName;
    TextView authorTitle;
    ViewGroup commentsContainer;
    TextView sponsoredLabel;
  }
}
