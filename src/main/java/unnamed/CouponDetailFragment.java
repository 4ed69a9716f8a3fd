/*
 * Shows one coupon and turns taps on it into opening the deal. onCreate takes the Coupon from
 * content_item_bundle/content_item in the saved state, or in the arguments when there is none.
 * onCreateView inflates the layout, caches its views in a ViewHolder and wires the tap handlers,
 * and loadContent later fills those views from the coupon. A link in the description, the shop-now
 * button, the description and the image each open a URL tagged by TrackingUrls.appendVersionTag:
 * in BrowserActivity with the coupon codes when there are any, otherwise through
 * ActivityNavigator.openUrl. Each then logs a dealOpen lead and records a deal open. The save
 * button asks the user manager to toggle the saved state, and the DealSavedEvent and
 * DealUnsavedEvent handlers, registered between onStart and onStop, redraw the button and update
 * the coupon.
 */
package unnamed;

import org.greenrobot.eventbus.Subscribe;
import android.support.v4.util.ArrayMap;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.activity.BrowserActivity;
import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.Coupon;
import com.alriro.view.CenteredIconButton;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CouponDetailFragment extends BaseCommentsFragment {
  /**
   * Every tap handler reads this field when the tap happens, not when it is wired, so replacing it
   * later in onCreateView changes what those handlers open.
   */
  private Coupon coupon;
  /**
   * Filled in onCreateView and read by loadContent and updateSaveButton, so both need a view to
   * have been created first.
   */
  private ViewHolder holder;

  @Override
  public final ContentItem getContentItem() {
    return coupon;
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A newly created fragment has no saved state, so its creation arguments are read instead.
    // Either bundle must hold content_item_bundle, or creation fails with
    // IllegalArgumentException.
    if(savedInstanceState == null) savedInstanceState = getArguments();
    if(!savedInstanceState.containsKey("content_item_bundle")) throw new IllegalArgumentException("Require content_item_bundle argument");
    coupon = savedInstanceState.getBundle("content_item_bundle").getParcelable("content_item");
  }

  @Override
  public final View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {
    final View layout;
    // If inflation throws, the error is logged and null is returned as the view, so holder is
    // never set.
    try {
      layout = inflater.inflate(R.layout.fragment_coupon_detail, container, false);
    } catch (Exception e) {
      AlriRoApplication.getInstance().getAnalytics().logError(
          "Error in CouponDetailFragment => " + e.toString(), null);
      return null;
    }
        holder = new ViewHolder();
        holder.description = (TextView) layout.findViewById(R.id.coupon_detail_description);

    // Handles only taps that land on a link inside the description text. Other taps are left to
    // the description's click listener below.
    holder.description.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean ret = false;
        int action = event.getAction();
        // Returning false on the down event lets the TextView's own touch handling begin, which is
        // what later lets its click listener fire.
        if (action == MotionEvent.ACTION_DOWN) {
          return false;
        }
        TextView widget = (TextView) v;
        CharSequence text = widget.getText();
        Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);
        if (action == MotionEvent.ACTION_UP) {
          int x = (int) event.getX();
          int y = (int) event.getY();
          // Converts the touch point from view coordinates to text-layout coordinates. For
          // example, x = 50 with 16 of left padding and no horizontal scroll gives 34.
          x -= widget.getTotalPaddingLeft();
          y -= widget.getTotalPaddingTop();
          x += widget.getScrollX();
          y += widget.getScrollY();

          Layout widgetLayout = widget.getLayout();
          // Finds the text line under y, then the character offset on that line nearest to x.
          int line = widgetLayout.getLineForVertical(y);
          int off = widgetLayout.getOffsetForHorizontal(line, x);

          // A zero-length range at off returns only the spans that cover that one character.
          ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

          // Returning true consumes the up event, so the TextView does not also fire its click
          // listener. When no link is under the touch, false lets the tap fall through to the
          // description click handler, which opens the coupon's click URL instead.
          if (link.length != 0) {
            String urlString = ((URLSpan) link[0]).getURL();
            String urlStringWithTracking = TrackingUrls.appendVersionTag(urlString);
            // Coupon codes go with the URL only when the trimmed code text is non-empty. Otherwise
            // the URL is opened without them.
            if (!coupon.getCouponCodes2().trim().isEmpty()) {
              Intent intent = new Intent(getActivity(), BrowserActivity.class);
              intent.putExtra("url", urlStringWithTracking);
              intent.putExtra("codes", coupon.getCouponCodes());
              startActivity(intent);
            } else {
              ActivityNavigator.openUrl(getContext(), urlStringWithTracking);
            }
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("uri", coupon.key.getPath());
            params.put("touchTarget", "articleBodyLink");
            AlriRoApplication.getInstance().getAnalytics().logSalesLead("dealOpen", params);
            AlriRoApplication.getInstance().reviewPromptHandler().recordDealOpen();
            ret = true;
          }
        }
        return ret;
      }
    });

        // Read once here. The button, description and image handlers all open this same URL.
        final String clickUrl = coupon.getClickUrl2();

        Button shopNowButton = (Button)layout.findViewById(R.id.coupon_detail_shopNowButton);
    // The shop-now button is optional in the layout, so it is wired only when it is present.
    if (shopNowButton != null) {
      shopNowButton.setText(R.string.action_button_text_shop_now);
      shopNowButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          String urlStringWithTracking = TrackingUrls.appendVersionTag(clickUrl);
          if (!coupon.getCouponCodes2().trim().isEmpty()) {
            Intent intent = new Intent(getActivity(), BrowserActivity.class);
            intent.putExtra("url", urlStringWithTracking);
            intent.putExtra("codes", coupon.getCouponCodes());
            startActivity(intent);
          } else {
            ActivityNavigator.openUrl(getContext(), urlStringWithTracking);
          }
          ArrayMap<String, String> params = new ArrayMap<>();
          params.put("uri", coupon.key.getPath());
          params.put("touchTarget", "button");
          AlriRoApplication.getInstance().getAnalytics().logSalesLead("dealOpen", params);
          AlriRoApplication.getInstance().reviewPromptHandler().recordDealOpen();
        }
      });
    }

    holder.saveButton = (CenteredIconButton) layout.findViewById(R.id.coupon_detail_action_save_button);
    if (holder.saveButton != null) {
      // The button starts from the coupon's current saved state. Later changes arrive only through
      // the DealSavedEvent and DealUnsavedEvent handlers.
      updateSaveButton(coupon.hasSavedDate());
      holder.saveButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The label and icon are not changed here. They are updated by the DealSavedEvent and
          // DealUnsavedEvent that the item store's change produces.
          if (coupon.hasSavedDate())
            AlriRoApplication.getInstance().getUserManager().unsaveDeal(coupon.key, true);
          else
            AlriRoApplication.getInstance().getUserManager().saveDeal(coupon.key);
        }
      });
    }

        // A tap on the description that is not on a link arrives here, because the touch listener
        // returned false for it.
        holder.description.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        String urlStringWithTracking = TrackingUrls.appendVersionTag(clickUrl);
        if (!coupon.getCouponCodes2().trim().isEmpty()) {
          Intent intent = new Intent(getActivity(), BrowserActivity.class);
          intent.putExtra("url", urlStringWithTracking);
          intent.putExtra("codes", coupon.getCouponCodes());
          startActivity(intent);
        } else {
          ActivityNavigator.openUrl(getContext(), urlStringWithTracking);
        }
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("uri", coupon.key.getPath());
        params.put("touchTarget", "title");
        AlriRoApplication.getInstance().getAnalytics().logSalesLead("dealOpen", params);
        AlriRoApplication.getInstance().reviewPromptHandler().recordDealOpen();
            }
        });

        holder.image = (ImageView) layout.findViewById(R.id.coupon_detail_imageView);
        holder.image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        String urlStringWithTracking = TrackingUrls.appendVersionTag(clickUrl);
        if (!coupon.getCouponCodes2().trim().isEmpty()) {
          Intent intent = new Intent(getActivity(), BrowserActivity.class);
          intent.putExtra("url", urlStringWithTracking);
          intent.putExtra("codes", coupon.getCouponCodes());
          startActivity(intent);
        } else {
          ActivityNavigator.openUrl(getContext(), urlStringWithTracking);
        }
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("uri", coupon.key.getPath());
        params.put("touchTarget", "image");
        AlriRoApplication.getInstance().getAnalytics().logSalesLead("dealOpen", params);
        AlriRoApplication.getInstance().reviewPromptHandler().recordDealOpen();
            }
        });

        holder.posted = (TextView) layout.findViewById(R.id.coupon_detail_posted);
        holder.expires = (TextView) layout.findViewById(R.id.coupon_detail_expires);
        holder.notes = (TextView) layout.findViewById(R.id.coupon_detail_notes);

    // When the view is recreated with saved state, the coupon is read again from it and replaces
    // the one set in onCreate.
    if(savedInstanceState != null) {
      if(!savedInstanceState.containsKey("content_item_bundle")) throw new IllegalArgumentException("Require content_item_bundle argument");
      this.coupon = savedInstanceState.getBundle("content_item_bundle").getParcelable("content_item");
    }

        return layout;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Events are received only while the fragment is started, so save-state changes made while
        // it is stopped do not redraw the button.
        EventBusProvider.getBus().register(this);
    }

    @Override
    public final void onStop() {
        EventBusProvider.getBus().unregister(this);
        super.onStop();
    }

  @Override
  public final void hideComments() {
    super.hideComments();

    if (coupon == null) {
      return;
    }

  }

  @Override
  public final void showComments() {
    super.showComments();

    if (coupon == null) {
      return;
    }
  }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

  }

  @Override
  protected final void loadContent() {
    // Uses holder, so it must run after onCreateView has created the view.
    Glide.with(getContext())
        .load(coupon.getVendorImageUrl())
        .into(holder.image);

    holder.description.setText(coupon.getHeadline2().trim());

    String postedText = "";
    String dateString = coupon.getPublishDate();
    // With no publish date, the posted text is filled with an empty string.
    if (dateString != null) {
      postedText = DateFormatter.formatDate(DateFormatter.parseTimestamp(dateString));
    }
    holder.posted.setText(getResources().getString(R.string.coupon_posted_text, postedText));

    // A null expiration date leaves the expires view as the layout left it. An empty one shows
    // Unknown.
    if (coupon.getExpirationDate() != null) {
      if (coupon.getExpirationDate().isEmpty()) {
        holder.expires.setText(getResources().getString(R.string.coupon_expires_text, "Unknown"));
      } else {
        try {
          long ts = DateFormatter.parseTimestamp(coupon.getExpirationDate());
          SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/y", Locale.US);
          Date d = new Date();
          // The parsed timestamp is multiplied by 1000 to turn it into the milliseconds Date
          // expects. Any failure while parsing or formatting falls back to Unknown.
          d.setTime(ts * 1000);

          holder.expires.setText(getResources().getString(R.string.coupon_expires_text, sdf.format(d)));
        } catch (Exception e) {
          // unable to parse expiration date, default to "Unknown"
          holder.expires.setText(getResources().getString(R.string.coupon_expires_text, "Unknown"));
        }
      }
    }

    holder.notes.setText(coupon.getBriefNotes2().trim());
  }

  /**
   * Sets the label and filled or outline heart icon for the given state. refreshState is called in
   * both branches after the drawable changes.
   */
  private void updateSaveButton(boolean saved) {
    if (saved) {
      holder.saveButton.setText(R.string.deal_saved_button_text);
      holder.saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart_white_filled, 0, 0, 0);
      holder.saveButton.refreshState();
    } else {
      holder.saveButton.setText(R.string.save_deal_button_text);
      holder.saveButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart_white, 0, 0, 0);
      holder.saveButton.refreshState();
    }
  }

  @Subscribe
  public final void onEvent(DealSavedEvent event) {
    // Only events for this coupon's key id change the button, because every registered detail
    // screen receives every save event.
    if (event.item.id == coupon.key.id) {
      updateSaveButton(true);
      // The coupon's saved date is set from the event message, so the next tap on the save button
      // unsaves it.
      coupon.setSavedDate(event.message);
    }
  }

  @Subscribe
  public final void onEvent(DealUnsavedEvent event) {
    if (event.item.id == coupon.key.id) {
      updateSaveButton(false);
      // Clearing the saved date makes the next tap on the save button save the deal again.
      coupon.savedDate = "";
    }
  }

  /**
   * Holds the views looked up once in onCreateView, so loadContent and updateSaveButton need no
   * further lookups.
   */
  static final class ViewHolder {
    TextView description;
    TextView posted;
    TextView expires;
    TextView notes;
    com.alriro.view.CenteredIconButton saveButton;
    ImageView image;
  }
}
