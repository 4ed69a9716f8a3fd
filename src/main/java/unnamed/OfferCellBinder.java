package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Offer;
import com.bumptech.glide.Glide;

/**
 * Fills one offer cell's views from offer. All the set...Views methods must run before bind. The
 * string fields read with isEmpty() must be non-null. Visibility 0 is View.VISIBLE and 8 is
 * View.GONE.
 */
public final class OfferCellBinder {
    public Offer offer;
    public boolean alertEnabled;
    public boolean comingSoon;
    public TextView keyAttributeView;
    public TextView titleView;
    public TextView storeView;
    private ImageView thumbnailView;
    private TextView detailView1;
    private TextView detailView2;
    private TextView detailView3;
    private ImageView flagIcon;
    private TextView flagText;
    private ImageView endingIcon;
    private TextView extraText;
    private TextView footerText;
    private ImageView tagImage;
    private TextView tagText;
    public boolean isNew;
    public boolean useAltImage;
    public boolean inCell;
    public boolean hideFlags;

    public final void setTagViews(ImageView icon, TextView textView) {
        this.tagImage = icon;
        this.tagText = textView;
    }

    public final void setDetailViews(ImageView thumbnailView, TextView detailPrefix, TextView detailXY, TextView detailSuffix) {
        this.thumbnailView = thumbnailView;
        this.detailView2 = detailXY;
        this.detailView3 = detailSuffix;
        this.detailView1 = detailPrefix;
    }

    public final void setFlagViews(ImageView iconView, TextView textView, ImageView endingIcon) {
        this.flagIcon = iconView;
        this.flagText = textView;
        this.endingIcon = endingIcon;
    }

    public final void setTextViews(TextView keyAttributeView, TextView titleView, TextView storeView, TextView extraView, TextView footerView) {
        this.keyAttributeView = keyAttributeView;
        this.titleView = titleView;
        this.storeView = storeView;
        this.extraText = extraView;
        this.footerText = footerView;
    }

    /**
     * bindExtra also runs bindStore, so the store text is set during this call as well.
     */
    public final void bind(Context context) {
        this.bindTag(context);
        this.bindImage(context);
        this.bindFlag();
        this.bindKeyAttribute(context);
        this.bindTitle();
        this.bindExtra();
        this.bindFooter();
    }

    /**
     * Only the first matching tag is shown, in this order: expired, exclusive, sponsored, coming
     * soon. Offers for which isCategory522 is true never get the sponsored tag.
     */
    private void bindTag(Context context) {
        int visibility;
        if (this.offer.isExpired()) {
            visibility = 0;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_red));
            this.tagText.setText(R.string.offer_cell_tag_expired_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_error_step3));
        } else if (this.offer.isExclusive()) {
            visibility = 0;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_blue));
            this.tagText.setText(R.string.offer_cell_tag_exclusive_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_primary_step3));
        } else if (this.offer.isPromotedNonSpecial() && !this.offer.isCategory522()) {
            visibility = 0;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_grey));
            this.tagText.setText(R.string.offer_cell_tag_sponsored_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_neutral_step4));
        } else if (DateFormatter.now() < this.offer.availableStartDatetimeTs) {
            visibility = 0;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_ns5));
            this.tagText.setText(R.string.offer_cell_tag_coming_soon_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_neutral_step5));
        } else {
            visibility = 8;
        }

        this.tagImage.setVisibility(visibility);
        this.tagText.setVisibility(visibility);
    }

    public final void bindImage(Context context) {
        int visibility = 0;
        // A matched alert shows the discount label in the three detail views in place of an image.
        // Other offers hide those views.
        if (this.isMatchedAlert()) {
            DiscountLabel discountLabel = new DiscountLabel(this.offer);
            this.detailView1.setText(discountLabel.getPrefix());
            this.detailView2.setText(discountLabel.getValue());
            this.detailView3.setText(discountLabel.getSuffix());
            this.thumbnailView.setBackgroundColor(ContextCompat.getColor(context, R.color.alriro_neutral_step1));
        } else {
            visibility = 8;
            // useAltImage selects xxlImageUrl instead of getXlImageUrl().
            if (this.useAltImage) {
                Glide.with(context).load(this.offer.xxlImageUrl).into(this.thumbnailView);
            } else {
                Glide.with(context).load(this.offer.getXlImageUrl()).into(this.thumbnailView);
            }
        }

        this.detailView1.setVisibility(visibility);
        this.detailView2.setVisibility(visibility);
        this.detailView3.setVisibility(visibility);
        // Each path clears what the other one sets. The label path removes any image drawable, and
        // the image path removes the background colour.
        if (visibility == 0) {
            this.thumbnailView.setImageDrawable(null);
        } else {
            this.thumbnailView.setBackground(null);
        }

    }

    private void bindFlag() {
        Long lastAlertsCheck = AlriRoApplication.getInstance().getAppPreferences().getLastAlertsCheck();
        int updated = this.offer.getPublishOrUpdateTs();
        int endingVisibility = 8;
        int flagVisibility = 0;
        // "New" requires isNew, both timestamps non-zero, and an update after the last alerts
        // check. Example: a lastAlertsCheck of 1000 with updated 1200 shows it, while updated 900
        // falls through to "ends today".
        if (this.isNew && lastAlertsCheck != 0 && updated != 0 && updated > lastAlertsCheck) {
            this.flagText.setText(R.string.offer_cell_flag_new_text);
        } else if (this.offer.isExpiringToday() && !this.offer.isCategory522()) {
            this.flagText.setText(R.string.offer_cell_flag_ends_today_text);
            // The ending icon appears only together with the "ends today" text.
            endingVisibility = 0;
        } else {
            flagVisibility = 8;
        }

        this.flagIcon.setVisibility(flagVisibility);
        this.flagText.setVisibility(flagVisibility);
        this.endingIcon.setVisibility(endingVisibility);
    }

    public final void bindKeyAttribute(Context context) {
        int visibility;
        // Once a coming-soon offer's start time has passed, the vendor is shown with the formatted
        // publish or update date. Without a vendor the view is hidden in either branch.
        if (this.comingSoon && DateFormatter.now() >= this.offer.availableStartDatetimeTs) {
            String dateAvailable = DateFormatter.formatDate(this.offer.getPublishOrUpdateTs());
            if (!StringUtils.isEmpty(this.offer.getVendor())) {
                visibility = 0;
                String keyAttribute = String.format(context.getResources().getString(R.string.offer_cell_key_attribute), this.offer.getVendor(), dateAvailable);
                this.keyAttributeView.setText(keyAttribute);
            } else {
                visibility = 8;
            }
        } else if (!StringUtils.isEmpty(this.offer.getVendor())) {
            visibility = 0;
            this.keyAttributeView.setText(this.offer.getVendor());
        } else {
            visibility = 8;
        }

        this.keyAttributeView.setVisibility(visibility);
    }

    public final void bindTitle() {
        int visibility;
        // Editorial and seasonal offers show offerTitle. Other offers show their headline only
        // when verified.
        if (!this.offer.isEditorial() && !this.offer.isSeasonal()) {
            if (this.offer.isVerified()) {
                visibility = 0;
                this.titleView.setText(this.offer.getHeadline());
            } else {
                visibility = 8;
            }
        } else {
            visibility = 0;
            this.titleView.setText(this.offer.offerTitle);
        }

        this.titleView.setVisibility(visibility);
    }

    private void bindExtra() {
        this.bindStore();
        int visibility;
        // Verified offers never show extra text; their brief notes go to the footer instead.
        if (this.offer.isVerified()) {
            visibility = 8;
        } else if (this.offer.isEditorial()) {
            // shippingText wins over specialShippingOffer when both are set.
            if (!this.offer.shippingText.isEmpty()) {
                visibility = 0;
                this.extraText.setText(this.offer.shippingText);
            } else if (!this.offer.specialShippingOffer.isEmpty()) {
                visibility = 0;
                this.extraText.setText(this.offer.specialShippingOffer);
            } else {
                visibility = 8;
            }
        } else if (this.offer.isPromoted() && !this.offer.getBriefNotes().isEmpty()) {
            visibility = 0;
            this.extraText.setText(this.offer.getBriefNotes());
        } else {
            visibility = 8;
        }

        this.extraText.setVisibility(visibility);
    }

    public final void bindStore() {
        int visibility;
        // Hidden for matched alerts, whose discount already fills the detail views. Otherwise the
        // first non-empty value of overrideCallOut, callOutRounded and discountText is shown.
        if (this.isMatchedAlert()) {
            visibility = 8;
        } else if (!this.offer.overrideCallOut.isEmpty()) {
            visibility = 0;
            this.storeView.setText(this.offer.overrideCallOut);
        } else if (!this.offer.callOutRounded.isEmpty()) {
            visibility = 0;
            this.storeView.setText(this.offer.callOutRounded);
        } else if (!this.offer.discountText.isEmpty()) {
            visibility = 0;
            this.storeView.setText(this.offer.discountText);
        } else {
            visibility = 8;
        }

        this.storeView.setVisibility(visibility);
    }

    private void bindFooter() {
        int visibility;
        // Order: the editorial why-buy text, then verified brief notes, then the seasonal tag.
        if (this.offer.isEditorial() && !this.offer.getWhyBuy().isEmpty()) {
            visibility = 0;
            this.footerText.setText(this.offer.getWhyBuy());
        } else if (this.offer.isVerified() && !this.offer.getBriefNotes().isEmpty()) {
            visibility = 0;
            this.footerText.setText(this.offer.getBriefNotes());
        } else if (this.offer.isSeasonal() && !this.offer.seasonalTag.isEmpty()) {
            visibility = 0;
            this.footerText.setText(this.offer.seasonalTag);
        } else {
            visibility = 8;
        }

        this.footerText.setVisibility(visibility);
    }

    private boolean isMatchedAlert() {
        // True only for verified offers of deal type two or three, when alertEnabled is set and
        // the discount label is not none. bindImage and bindStore each call this, so a
        // DiscountLabel is built on each call.
        if ((this.offer.isDealTypeThree() || this.offer.isDealTypeTwo()) && this.offer.isVerified() && this.alertEnabled) {
            DiscountLabel discountLabel = new DiscountLabel(this.offer);
            return !discountLabel.isNone();
        } else {
            return false;
        }
    }
}
