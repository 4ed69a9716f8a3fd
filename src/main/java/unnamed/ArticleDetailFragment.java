/*
 * Shows one article's detail screen. The article is read from a nested parcel bundle when the
 * fragment is created, and onCreateView looks up the views once into an ArticleDetailViews holder.
 * loadContent then either binds them straight away or, for a minimally filled article, first
 * fetches the full item through FeedLoader and binds in onFeedLoaded. The headline, image, body
 * links and shop buttons all open a version-tagged URL, in BrowserActivity with the coupon codes
 * when there are any, and log a deal-open lead. The save and deal-alert buttons send requests to
 * app managers and only take their final look when EventBus events arrive, which are received
 * between onStart and onStop.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.support.v4.util.ArrayMap;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alriro.activity.BrowserActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Article;
import com.alriro.model.ContentItem;
import com.alriro.view.CenteredIconButton;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

import unnamed.AlertButtonHelper.AlertButtonState;

/**
 * A fragment representing a single article detail screen.
 */
public class ArticleDetailFragment extends BaseCommentsFragment implements FeedLoader.FeedCallback
{
	/**
	 * The article being shown. onFeedLoaded replaces it with the fuller copy from the feed, and
	 * the saved and unsaved events update its saved date.
	 */
	private Article article;

	/**
	 * Holds the view references filled in onCreateView. Every binding method and event handler
	 * reads its views through it, so they all depend on onCreateView having succeeded.
	 */
	private ArticleDetailViews views;

	public ArticleDetailFragment() {
	}

	@Override
	public final ContentItem getContentItem() {
		return article;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A restored state bundle takes precedence over the arguments. Either way the article sits
		// under "content_item" inside a bundle keyed "content_item_bundle", and a missing outer
		// key throws IllegalArgumentException.
		super.onCreate(savedInstanceState);
		
		Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
		if (!args.containsKey("content_item_bundle")) {
			throw new IllegalArgumentException("Require content_item_bundle argument");
		}
		Bundle itemBundle = args.getBundle("content_item_bundle");
		article = itemBundle.getParcelable("content_item");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// An inflation failure is logged and a null view is returned, which leaves views unset for
		// every later method.
		try {
			view = inflater.inflate(R.layout.fragment_article_detail, container, false);
		} catch (Exception e) {
			AlriRoComponents app = AlriRoApplication.getInstance();
			app.getAnalytics().logError("Error in ArticleDetailFragment => " + e.toString(), null);
			return null;
		}

		views = new ArticleDetailViews();


		views.descriptionText = (TextView) view.findViewById(R.id.descriptionTextView);
		// Handles taps on links inside the HTML body itself. On release it finds the character
		// under the finger and opens the first span at that offset.
		views.descriptionText.setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent event) {
						final int action = event.getAction();
						// Returning false leaves the press to the TextView's own touch handling.
						if (action == MotionEvent.ACTION_DOWN) {
							return false;
						}
						if (action == MotionEvent.ACTION_UP) {

							TextView widget = (TextView) view;
							CharSequence text = widget.getText();
							Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);
							int x = (int) event.getX();
							int y = (int) event.getY();

							// Converts the touch point from view coordinates into text-layout
							// coordinates by removing the padding and adding the current scroll,
							// then maps it to a line and a character offset. For example, a touch
							// at x=50 with a total left padding of 16 and scrollX 0 gives layout x
							// 34.
							x -= widget.getTotalPaddingLeft();
							y -= widget.getTotalPaddingTop();

							x += widget.getScrollX();
							y += widget.getScrollY();

							Layout layout = widget.getLayout();
							int line = layout.getLineForVertical(y);
							int off = layout.getOffsetForHorizontal(line, x);

							// Collects the spans covering exactly the touched offset. An empty
							// array means the tap missed every link, and the event falls through
							// to return false.
							ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

							if (link.length != 0) {

								URLSpan span = (URLSpan) link[0];
								String linkUrl = span.getURL();

								//Hit the actual link
								String clickTrackingUrl = TrackingUrls.appendVersionTag(linkUrl);
								String[] codes = article.getCouponCodes();
								// With coupon codes, the in-app BrowserActivity gets both the URL
								// and the codes; without them, the URL goes to ActivityNavigator.
								if (codes.length > 0) {
									Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
									browserIntent.putExtra("url", clickTrackingUrl);
									browserIntent.putExtra("codes", codes);
									startActivity(browserIntent);
								} else {
									ActivityNavigator.openUrl(getContext(), clickTrackingUrl);
								}

								// Each open logs a "dealOpen" sales lead with the article path and
								// the element touched, here the body link. It also counts toward
								// the review prompt.
								ArrayMap<String, String> eventProperties = new ArrayMap<>();
								eventProperties.put("uri", article.key.getPath());
								eventProperties.put("touchTarget", "articleBodyLink");
								AlriRoComponents app = AlriRoApplication.getInstance();
								app.getAnalytics().logSalesLead("dealOpen", eventProperties);
								app.reviewPromptHandler().recordDealOpen();

								// Consumes the release so the TextView does not act on it as well.
								return true;
							}
						}
						return false;
					}
				});

		// One click URL is shared by both buttons, the headline and the image; body links open
		// their own URLs instead.
		final String clickUrl = article.getClickUrl();
		Button shopNowButton = (Button) view.findViewById(R.id.shopNowButton);
		if (shopNowButton != null) {
			// Category ids 702 and 522 get other labels and drop the button's compound drawables.
			// Every other category reads "shop now" and keeps them.
			if (article.getCategoryId() == 702) {
				shopNowButton.setText(R.string.action_button_text_learn_more);
				shopNowButton.setCompoundDrawables(null,null,null,null);
			} else if (article.getCategoryId() == 522) {
				shopNowButton.setText(R.string.action_button_text_apply_now);
				shopNowButton.setCompoundDrawables(null,null,null,null);
			} else {
				shopNowButton.setText(R.string.action_button_text_shop_now);
			}
			// Uses the same open-and-log flow as the body link, with "button" as the touch target.
			shopNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					//Hit the actual link
					String clickTrackingUrl = TrackingUrls.appendVersionTag(clickUrl);
					String[] codes = article.getCouponCodes();
					if (codes.length > 0) {
						Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
						browserIntent.putExtra("url", clickTrackingUrl);
						browserIntent.putExtra("codes", codes);
						startActivity(browserIntent);
					} else {
						ActivityNavigator.openUrl(getContext(), clickTrackingUrl);
					}

					ArrayMap<String, String> eventProperties = new ArrayMap<>();
					eventProperties.put("uri", article.key.getPath());
					eventProperties.put("touchTarget", "button");
					AlriRoComponents app = AlriRoApplication.getInstance();
					app.getAnalytics().logSalesLead("dealOpen", eventProperties);
					app.reviewPromptHandler().recordDealOpen();
				}
			});
		}
		// The secondary button, when the layout has one, mirrors the primary button's label rules
		// and click behaviour.
		Button shopNowButtonSecondary = (Button) view.findViewById(R.id.shopNowButtonSecondary);
		if (shopNowButtonSecondary != null) {
			if (article.getCategoryId() == 702) {
				shopNowButtonSecondary.setText(R.string.action_button_text_learn_more);
				shopNowButtonSecondary.setCompoundDrawables(null,null,null,null);
			} else if (article.getCategoryId() == 522) {
				shopNowButtonSecondary.setText(R.string.action_button_text_apply_now);
				shopNowButtonSecondary.setCompoundDrawables(null,null,null,null);
			} else {
				shopNowButtonSecondary.setText(R.string.action_button_text_shop_now);
			}
			shopNowButtonSecondary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					//Hit the actual link
					String clickTrackingUrl = TrackingUrls.appendVersionTag(clickUrl);
					String[] codes = article.getCouponCodes();
					if (codes.length > 0) {
						Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
						browserIntent.putExtra("url", clickTrackingUrl);
						browserIntent.putExtra("codes", codes);
						startActivity(browserIntent);
					} else {
						ActivityNavigator.openUrl(getContext(), clickTrackingUrl);
					}

					ArrayMap<String, String> eventProperties = new ArrayMap<>();
					eventProperties.put("uri", article.key.getPath());
					eventProperties.put("touchTarget", "button");
					AlriRoComponents app = AlriRoApplication.getInstance();
					app.getAnalytics().logSalesLead("dealOpen", eventProperties);
					app.reviewPromptHandler().recordDealOpen();
				}
			});
		}

		views.saveButton = (CenteredIconButton) view.findViewById(R.id.action_save);
		if (views.saveButton != null) {
			// The label reflects the saved date when the view is created; later changes arrive
			// through the DealSavedEvent and DealUnsavedEvent.
			setSavedState(article.hasSavedDate());

			views.saveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The toggle follows the article's current saved date. A saved deal logs
					// dealRemoveSaved and asks the user manager to unsave it; otherwise dealSave
					// is logged and the deal is saved. The label is not changed here;
					// setSavedState runs when the matching event comes back.
					if (article.hasSavedDate()) {
						ArrayMap<String, String> eventProperties = new ArrayMap<>();
						eventProperties.put("uri", article.key.getPath());
						eventProperties.put("action", "button");
						AlriRoApplication.getInstance().getAnalytics().logEvent("dealRemoveSaved", eventProperties);
						AlriRoApplication.getInstance().getUserManager().unsaveDeal(article.key, true);
					} else {
						final ArrayMap<String, String> eventProperties = new ArrayMap<>();
						eventProperties.put("uri", article.key.getPath());
						eventProperties.put("action", "button");
						AlriRoApplication.getInstance().getAnalytics().logEvent("dealSave", eventProperties);
						AlriRoApplication.getInstance().getUserManager().saveDeal(article.key);
					}
				}
			});
		}

		views.headlineText = (TextView) view.findViewById(R.id.headline);
		// A tap on the headline opens the click URL like the buttons, logged with touch target
		// "title".
		views.headlineText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Hit the actual link
				String clickTrackingUrl = TrackingUrls.appendVersionTag(clickUrl);
				String[] codes = article.getCouponCodes();
				if (codes.length > 0) {
					Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
					browserIntent.putExtra("url", clickTrackingUrl);
					browserIntent.putExtra("codes", codes);
					startActivity(browserIntent);
				} else {
					ActivityNavigator.openUrl(getContext(), clickTrackingUrl);
				}

				ArrayMap<String, String> eventProperties = new ArrayMap<>();
				eventProperties.put("uri", article.key.getPath());
				eventProperties.put("touchTarget", "title");
				AlriRoComponents app = AlriRoApplication.getInstance();
				app.getAnalytics().logSalesLead("dealOpen", eventProperties);
				app.reviewPromptHandler().recordDealOpen();
			}
		});
		views.headlineImage = (ImageView) view.findViewById(R.id.imageView);
		// A tap on the image opens the click URL the same way, logged with touch target "image".
		views.headlineImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				//Hit the actual link
				String clickTrackingUrl = TrackingUrls.appendVersionTag(clickUrl);
				String[] codes = article.getCouponCodes();
				if (codes.length > 0) {
					Intent browserIntent = new Intent(getActivity(), BrowserActivity.class);
					browserIntent.putExtra("url", clickTrackingUrl);
					browserIntent.putExtra("codes", codes);
					startActivity(browserIntent);
				} else {
					ActivityNavigator.openUrl(getContext(), clickTrackingUrl);
				}

				ArrayMap<String, String> eventProperties = new ArrayMap<>();
				eventProperties.put("uri", article.key.getPath());
				eventProperties.put("touchTarget", "image");
				AlriRoComponents app = AlriRoApplication.getInstance();
				app.getAnalytics().logSalesLead("dealOpen", eventProperties);
				app.reviewPromptHandler().recordDealOpen();
			}
		});
		// The remaining views are looked up here. Later code null-checks relatedContainer,
		// publisherAdView and the why-buy images, so layouts may omit them.
		views.postedText = (TextView)view.findViewById(R.id.articleDetailPostedText);
		views.relatedContainer = (ViewGroup)view.findViewById(R.id.relatedContainer);
		views.badgeTitleText = (TextView)view.findViewById(R.id.articleDetailBadgeTitleText);
		views.badgeDetailText = (TextView)view.findViewById(R.id.articleDetailBadgeDetailText);
		views.hotnessView = view.findViewById(R.id.articleDetailHotness);

		views.aboveWhyBuyImage = view.findViewById(R.id.aboveWhyBuyImage);
		views.belowWhyBuyImage = view.findViewById(R.id.belowWhyBuyImage);
		views.whyBuyText = (TextView)view.findViewById(R.id.whyBuy);

		views.commentsContainer = (ViewGroup)view.findViewById(R.id.commentsContainer);

		// On restore, the article is re-read from the saved bundle exactly as onCreate does, and a
		// missing key throws the same exception.
		if (savedInstanceState != null) {
			Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
			if (!args.containsKey("content_item_bundle")) {
				throw new IllegalArgumentException("Require content_item_bundle argument");
			}
			Bundle itemBundle = args.getBundle("content_item_bundle");
			article = itemBundle.getParcelable("content_item");
		}
		views.publisherAdView = (AdView)view.findViewById(R.id.publisherAdView);
		

		// The visible flag comes from the base class. Showing the comments also loads the ad, and
		// hiding them hides the ad.
		if (visible) {
			showComments();
		} else {
			hideComments();
		}

		views.dealAlertButton = (CenteredIconButton) view.findViewById(R.id.action_DealAlertButton);

		//Need to do a check if this has already been added.
		//if it hasn't then add it
		if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
			// Sets the initial alert-button state. A logged-in user already following the
			// article's category gets ADDED, and one who is not gets ADD with a label naming the
			// category looked up in CategoriesDb. A logged-out user gets SIGN_IN. The returned
			// state is kept in dealAlertState for the click handler.
			if (AlriRoApplication.getInstance().getUserManager().categoryIds.contains(article.getCategoryId())) {
				dealAlertState = AlertButtonHelper.styleAlertButton(AlertButtonState.ADDED,
						views.dealAlertButton, getActivity().getResources());
			} else {
				String categoryTitle = CategoriesDb.getCategoryName(
						getActivity().getContentResolver(), article.getCategoryId());
				dealAlertState = AlertButtonHelper.applyAlertButtonStyle(AlertButtonState.ADD,
						views.dealAlertButton, getActivity().getResources(),
						getActivity().getResources().getString(R.string.article_alert_add_new, categoryTitle));
			}
		} else {
			dealAlertState = AlertButtonHelper.styleAlertButton(AlertButtonState.SIGN_IN,
					views.dealAlertButton, getActivity().getResources());
		}

		views.dealAlertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				// Clicks do nothing in the ADDED state. Otherwise an alertInteraction event is
				// logged with the category id and the source before the alert is requested.
				if (dealAlertState != AlertButtonState.ADDED) {
					ArrayMap<String, Object> interactionProperties = new ArrayMap<>();
					interactionProperties.put("alertInteraction", "create");
					interactionProperties.put("source", "dealDetail");
					interactionProperties.put("sourceUri", article.key.getPath());
					interactionProperties.put("category_id", article.getCategoryId());
					AlriRoApplication.getInstance().getAnalytics().logEventWithParams("alertInteraction", interactionProperties);
					if (AlriRoApplication.getInstance().getUserManager().isLoggedIn()) {
						AlriRoApplication.getInstance().getApiManager().createAlertWithCategoryId(getActivity().getContentResolver(), article.getCategoryId());
						// Stays disabled until an AlertCreatedEvent or AlertRequestFailedEvent reports the outcome.
						views.dealAlertButton.setEnabled(false);
					} else {
						//invoke the login dialog; the alert is created when the login comes back.
						alertPendingLogin = true;
						final LoginDialogFragment loginFragment = new LoginDialogFragment();
						loginFragment.show(getFragmentManager(), "loginDialog");
					}
				}
			}
		});

		// loadContent and onFeedLoaded swap these two views while a minimal article is being
		// filled in.
		views.topLayoutContainer = (ViewGroup)view.findViewById(R.id.topLayoutContainter);
		views.contentDetailMessage = (TextView)view.findViewById(R.id.content_detail_message);

		return view;
	}

	/**
	 * Set when an alert click needed a login first. The LoggedInEvent handler clears it and sends
	 * the alert request.
	 */
	boolean alertPendingLogin = false;
	/**
	 * Holds one of the AlertButtonState values returned by AlertButtonHelper; ADDED turns alert
	 * clicks into no-ops.
	 */
	int dealAlertState;



	@Override
	public void onStart() {
		super.onStart();
		// Registering at start and unregistering at stop means the @Subscribe handlers below only
		// run while the fragment is started.
		EventBusProvider.getBus().register(this);

	}
	@Override
	public void onStop(){
		EventBusProvider.getBus().unregister(this);
		super.onStop();
	}
	
	@Override
	public final void hideComments() {
		super.hideComments();
		// Without an article, only the base-class behaviour runs and the ad view is left as it is.
		if (article == null) {
			return;
		}
		if (views.publisherAdView != null) {
			views.publisherAdView.setVisibility(View.GONE);
		}
	}

	@Override
	public final void showComments() {
		super.showComments();
		if (article == null) {
			return;
		}
		// Each call installs a fresh listener and requests a new ad. The ad view becomes visible
		// only once an ad loads; a failure logs the error code and leaves the visibility
		// unchanged.
		if (views.publisherAdView != null) {
			views.publisherAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					views.publisherAdView.setVisibility(View.VISIBLE);

				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					super.onAdFailedToLoad(errorCode);
					AlriRoComponents app = AlriRoApplication.getInstance();
					ArrayMap<String, String> errorProperties = new ArrayMap<>();
					errorProperties.put("errorCode", String.valueOf(errorCode));
					app.getAnalytics().logError("failed to load ad", errorProperties);
				}
			});
			views.publisherAdView.loadAd(new AdRequest.Builder().build());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected final void loadContent() {
		// A minimal article shows the loading message in place of the top layout and fetches the
		// full item by key type and id. The result arrives in onFeedLoaded or onFeedError. A full
		// article is bound immediately.
		if (article.minimalUpdate) {
			views.topLayoutContainer.setVisibility(View.GONE);
			views.contentDetailMessage.setVisibility(View.VISIBLE);
			FeedLoader.loadFeed(article.key.type, article.key.id, this);
		} else {
			bindContent();
		}
	}

	private void bindContent() 
	{
		// Fills every section from the current article. It runs either from loadContent or from
		// the runnable posted by onFeedLoaded, after the article has been replaced.
		bindBadges(article.isExpired(), article.isPromoted(), article.isEditorsChoice(), article.isExclusive());

		setHeadline(article.getHeadline(),article.getHeadlineHighlightStart(), article.getHeadlineHighlightLength());
		bindBuyInfo(article.getWhyBuy(), article.isPromoted(), article.getVendorName());
		loadImage(article.getXlImageUrl());
		bindPostedText(article.getPublishDate());
		HotnessBinder.setHotness(views.hotnessView, article.getHotness());
		
		bindDescription(article.getEditorialBody());
		
		bindRelated(article.getRelatedUrl());
		
		setupCommentsFragment();
	}
	/**
	 * Checks the flags in the order expired, promoted, exclusive, editor's choice, and the first
	 * true one picks the badge. For example, promoted and editorsChoice both true shows the
	 * promoted badge. With no flag set, both badge views are hidden.
	 */
	private void bindBadges(boolean expired, boolean promoted, boolean editorsChoice, boolean exclusive) {
		//we need to show one and only one badge
		if (expired) {
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setText(R.string.article_expired_title);
			views.badgeDetailText.setText(R.string.article_expired_description);
			views.badgeTitleText.setBackgroundResource(R.drawable.badge_expired);
			views.badgeTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.expired_foreground));
		} else if (promoted) {
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setText(R.string.article_promoted_title);
			views.badgeDetailText.setText(R.string.article_promoted_description);
			views.badgeTitleText.setBackgroundResource(R.drawable.badge_promoted);
			views.badgeTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.alriro_key_step1));
		} else if (exclusive) {
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setText(R.string.article_exclusive_title);
			views.badgeDetailText.setText(R.string.article_exclusive_description);
			views.badgeTitleText.setBackgroundResource(R.drawable.badge_exclusive);
			views.badgeTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.exclusive_foreground));
		} else if (editorsChoice) {
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setVisibility(View.VISIBLE);
			views.badgeTitleText.setText(R.string.article_choice_title);
			views.badgeDetailText.setText(R.string.article_choice_description);
			views.badgeTitleText.setBackgroundResource(R.drawable.badge_choice);
			views.badgeTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.choice_foreground));
		} else {
			views.badgeTitleText.setVisibility(View.GONE);
			views.badgeDetailText.setVisibility(View.GONE);
		}
	}
	private void bindBuyInfo(String whyBuy, boolean promoted, String vendorName) {
		if (views.aboveWhyBuyImage != null)
			views.aboveWhyBuyImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		if (views.belowWhyBuyImage != null)
			views.belowWhyBuyImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Non-empty why-buy text wins. Failing that, a promoted article with a vendor name shows
		// the formatted "promoted by" line. Every other case hides the text and the images above
		// and below it.
		if (whyBuy != null && whyBuy.length()>0) {
			views.whyBuyText.setText(whyBuy);
			return;
		} else if (promoted) {
			if (vendorName != null && vendorName.length()>0) {
				views.whyBuyText.setText(
						String.format(
								getResources().getString(R.string.article_row_promoted_by),
								vendorName));
				return;
			} else {
				views.whyBuyText.setVisibility(View.GONE);
				if (views.aboveWhyBuyImage != null)
					views.aboveWhyBuyImage.setVisibility(View.GONE);
				if (views.belowWhyBuyImage != null)
					views.belowWhyBuyImage.setVisibility(View.GONE);
			}
		} else {
			views.whyBuyText.setVisibility(View.GONE);
			if (views.aboveWhyBuyImage != null)
				views.aboveWhyBuyImage.setVisibility(View.GONE);
			if (views.belowWhyBuyImage != null)
				views.belowWhyBuyImage.setVisibility(View.GONE);
		}
	}

	private void setHeadline(String headlineTextString,int headlineHighlightStart,int headlineHighlightLength) {
			/*The price is within the headline and should be hilighted*/

		if (headlineHighlightLength != 0) {
			// A non-zero length colours headline characters from start up to start plus length in
			// the price colour. For example, start 12 and length 6 colours indexes 12 to 17. A
			// range outside the text makes setSpan throw, which is logged with the content id
			// before the plain headline is set. A zero length goes straight to plain text.
			try {
				SpannableString spannableHeadline =
						new SpannableString(headlineTextString);

				spannableHeadline.setSpan(
						new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.headline_price)),
						headlineHighlightStart,
						headlineHighlightStart+headlineHighlightLength,
						Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				views.headlineText.setText(spannableHeadline);
				return;
			} catch (Exception e) {
				//a highlight range outside the headline ends up here; fall back to plain text.
				AlriRoComponents app = AlriRoApplication.getInstance();
				ArrayMap<String, String> errorProperties = new ArrayMap<>();
				errorProperties.put("exception", e.toString());
				errorProperties.put("contentId", Long.toString(article.key.id));
				app.getAnalytics().logError("Error in ArticleDetailFragment apply Headline", errorProperties);
			}
		}
		views.headlineText.setText(headlineTextString);
	}
	private void loadImage(String articleImageUrl) 
	{
		// Glide loads the XL image URL into the headline image view.
		Glide.with(getContext()).load(articleImageUrl).into(views.headlineImage);
	}
	private void bindPostedText(String published) 
	{
		String postTimeString;
		// A missing publish date becomes an empty string, so the posted label still formats.
		if (published != null) {
			postTimeString = published;
		} else {
			postTimeString = "";
		}
		views.postedText.setText(getResources().getString(R.string.article_posted_text, postTimeString));
	}
	private void bindDescription(String html)
	{
		// The body HTML is parsed with a custom tag handler. Linkify then adds tel: links for
		// three digits, a separator, three digits, the same separator again and four digits,
		// optionally preceded by a 1 and a separator. "555-123-4567" matches, but "555-123.4567"
		// does not because its separators differ. These links are URLSpans too, so a tap on one
		// goes through the body touch handler.
		views.descriptionText.setText(Html.fromHtml(html, null, new HtmlTagHandler()));
		Linkify.addLinks(views.descriptionText, Pattern.compile("(1?[-. ])?\\d\\d\\d([-. ])\\d\\d\\d\\2\\d\\d\\d\\d"), "tel:");
	}
	private void bindRelated(String url) 
	{
		// When the layout has no related container, nothing is fetched.
		if (views.relatedContainer == null) {
			return;
		}

		// The callback holds the fragment only weakly, so a pending callback does not keep it
		// alive. The callback gives up when it has no arguments, no pages, or the fragment is
		// gone.
		final WeakReference<ArticleDetailFragment> parent = new WeakReference<>(this);
		ParamRunnable callback = new ParamRunnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				if (argCount() <= 0) {
					return;
				}
				ArrayList<SearchResultCache.ResultPage> pages = (ArrayList<SearchResultCache.ResultPage>) args[0];
				ArticleDetailFragment f = parent.get();

				if (pages == null || f == null) {
					return;
				}

				RelatedContentBinder.bindRelatedSections(f, views.relatedContainer, pages);
			}
		};
		
		SearchResultCache cache = AlriRoApplication.getInstance()
				.getSearchResultCache();
		// A non-null return is bound at once. The callback binds pages handed to it later as its
		// first argument.
		ArrayList<SearchResultCache.ResultPage> pages = cache.fetchSearchResults(url, callback, this);
		if (pages != null) {
			RelatedContentBinder.bindRelatedSections(this, views.relatedContainer, pages);
		}
	}
	private void setSavedState(boolean saveButtonIsSaved)
	{
		// Shows a filled heart with the "saved" text or an outline heart with the "save" text.
		// centerIcon runs after each drawable change so the icon is centred against the new label.
		if (saveButtonIsSaved) {
			views.saveButton.setText(R.string.deal_saved_button_text);
			views.saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart_white_filled, 0,0,0);
			views.saveButton.centerIcon();
		} else {
			views.saveButton.setText(R.string.save_deal_button_text);
			views.saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart_white, 0, 0, 0);
			views.saveButton.centerIcon();
		}
	}

	@Subscribe
	public void onEvent(DealSavedEvent savedEvent) {
		// Events for other deals are ignored. A match updates both the label and the article's
		// saved date, taken from the event message.
		if (savedEvent.item.id == article.key.id) {
			setSavedState(true);
			article.setSavedDate(savedEvent.message);
		}
	}

	@Subscribe
	public void onEvent(DealUnsavedEvent unsavedEvent) {
		// Unsave events for other deals are ignored as well.
		if (unsavedEvent.item.id == article.key.id) {
			setSavedState(false);
			article.savedDate = "";
		}
	}

	@Subscribe
	public void onEvent(AlertCreatedEvent alertStartedEvent) {
		// The success toast shows for any created alert. Only an alert for this article's category
		// restyles the button to ADDED and re-enables it after the click disabled it.
		MessageUtils.showToast(getActivity(), R.string.deal_alert_added, false, Toast.LENGTH_SHORT);
		if (alertStartedEvent.categoryId == article.getCategoryId()) {

			dealAlertState = AlertButtonHelper.styleAlertButton(AlertButtonState.ADDED,
					views.dealAlertButton,
					getActivity().getResources());
			views.dealAlertButton.setEnabled(true);
		}
	}

	@Subscribe
	public void onEvent(AlertRequestFailedEvent alertFailedEvent) {
		// Failure events carry no category check, so each one resets this button to ADD and
		// re-enables it.
		MessageUtils.showToast(getActivity(), R.string.deal_alert_fail, false, Toast.LENGTH_SHORT);
		dealAlertState = AlertButtonHelper.styleAlertButton(AlertButtonState.ADD,
				views.dealAlertButton,
				getActivity().getResources());
		views.dealAlertButton.setEnabled(true);
	}

	@Subscribe
	public void onEvent(LoggedInEvent event) {
		// After a login started from the alert button, the alert is requested at once and the
		// label is switched ahead of the AlertCreatedEvent. dealAlertState keeps its old value
		// until that event arrives.
		if (alertPendingLogin) {
			alertPendingLogin = false;
			views.dealAlertButton.setText(R.string.deal_alert_added);
			AlriRoApplication.getInstance().getApiManager()
					.createAlertWithCategoryId(getActivity().getContentResolver(), article.getCategoryId());
		} else {
			// Any other login turns a button that is not ADDED into ADD with the plain deal-alert
			// label.
			if (dealAlertState != AlertButtonState.ADDED) {
				dealAlertState = AlertButtonState.ADD;
				views.dealAlertButton.setText(R.string.action_button_text_deal_alert);
			}
		}
	}

	@Override
	public final void onFeedLoaded(ContentDataset[] feeds) {
		Article feedArticle = null;
		// Searches only datasets with content type 8 for an item whose id matches the current
		// article. The inner break ends the item scan, and the outer check stops at the first
		// dataset with a match. With no match, the screen stays on its loading message.
		for (ContentDataset feed : feeds) {
			if (feed.contentType == 8) {
				for (ContentItem item : feed.items) {
					if (item.key.id == article.key.id) {
						feedArticle = (Article)item;
						break;
					}
				}
			}
			if (feedArticle != null) {
				break;
			}
		}
		
		if (feedArticle == null) {
			return;
		}
		
		// The article is replaced before the activity check, so even a detached fragment keeps the
		// full copy.
		this.article = feedArticle;

		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		final ContentResolver cr = activity.getContentResolver();
		// The full copy is stored in the offer database through the activity's ContentResolver.
		OfferDatabase.insertOffer(cr, feedArticle, false);

		// The view work is posted to the main looper so it runs on the UI thread whichever thread
		// delivers the callback. The top layout comes back and the message hides before binding.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				views.topLayoutContainer.setVisibility(View.VISIBLE);
				views.contentDetailMessage.setVisibility(View.GONE);
				bindContent();
			}
		});
	}
	
	@Override
	public final void onFeedError() {
		// On error the loading message is replaced by the empty-state string, and the top layout
		// stays hidden.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				views.contentDetailMessage.setText(getString(R.string.empty_single));
			}
		});
	}

	/**
	 * A plain holder of view references, each set once in onCreateView. A field stays null when
	 * the layout lacks that view.
	 */
	static final class ArticleDetailViews
	{
		// <Elements>
		TextView headlineText;
		ImageView headlineImage;
		TextView descriptionText;
		TextView postedText;
		ViewGroup relatedContainer;
		TextView badgeTitleText;
		TextView badgeDetailText;
		View hotnessView;
		ImageView aboveWhyBuyImage;
		ImageView belowWhyBuyImage;
		TextView whyBuyText;
		ViewGroup commentsContainer;
		AdView publisherAdView;
		CenteredIconButton saveButton;
		CenteredIconButton dealAlertButton;
		ViewGroup topLayoutContainer;
		TextView contentDetailMessage;
		// </Elements>

	}
}
