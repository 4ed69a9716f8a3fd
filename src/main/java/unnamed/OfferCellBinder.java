/*
 * Decides for one offer which parts of a cell show and what they say. Each bind step runs an
 * if-else chain whose first matching case wins, then sets its views' visibility once at the end.
 * isMatchedAlert is shared by bindImage and bindCallout. When it holds, the cell shows the
 * discount label text instead of a thumbnail image, and hides the callout.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.Offer;
import com.bumptech.glide.Glide;

/**
 * Fills one offer cell's views from offer. All the set...Views methods must run before bind. The
 * string fields read with isEmpty() must be non-null.
 */
public final class OfferCellBinder {
    public Offer offer;
    /**
     * One of the conditions isMatchedAlert needs.
     */
    public boolean alertEnabled;
    /**
     * Read only by bindKeyAttribute, which then adds a formatted date next to the vendor.
     */
    public boolean comingSoon;
    public TextView keyAttributeView;
    public TextView titleView;
    public TextView calloutView;
    private ImageView thumbnailView;
    private TextView detailPrefixView;
    private TextView detailValueView;
    private TextView detailSuffixView;
    private ImageView flagIcon;
    private TextView flagText;
    private ImageView endingIcon;
    private TextView secondaryCalloutText;
    private TextView snippetText;
    private ImageView tagImage;
    private TextView tagText;
    /**
     * Allows the "new" flag in bindFlag; the timestamps must also qualify.
     */
    public boolean isNew;
    /**
     * Picks the xxl image URL field over getXlImageUrl when loading the thumbnail.
     */
    public boolean useAltImage;
    public boolean inCell;
    public boolean hideFlags;

    public final void setTagViews(ImageView icon, TextView textView) {
        this.tagImage = icon;
        this.tagText = textView;
    }

    public final void setDetailViews(ImageView thumbnailView, TextView detailPrefix, TextView detailValue, TextView detailSuffix) {
        this.thumbnailView = thumbnailView;
        this.detailValueView = detailValue;
        this.detailSuffixView = detailSuffix;
        this.detailPrefixView = detailPrefix;
    }

    public final void setFlagViews(ImageView iconView, TextView textView, ImageView endingIcon) {
        this.flagIcon = iconView;
        this.flagText = textView;
        this.endingIcon = endingIcon;
    }

    public final void setTextViews(TextView keyAttributeView, TextView titleView, TextView calloutView, TextView secondaryCalloutView, TextView snippetView) {
        this.keyAttributeView = keyAttributeView;
        this.titleView = titleView;
        this.calloutView = calloutView;
        this.secondaryCalloutText = secondaryCalloutView;
        this.snippetText = snippetView;
    }

    /**
     * bindSecondaryCallout also runs bindCallout, so the callout text is set during this call as well.
     */
    public final void bind(Context context) {
        this.bindTag(context);
        this.bindImage(context);
        this.bindFlag();
        this.bindKeyAttribute(context);
        this.bindTitle();
        this.bindSecondaryCallout();
        this.bindSnippet();
    }

    /**
     * Precedence is expired, then exclusive, then promoted non-special outside category 522, then
     * a start time still in the future. For example, an offer that is both expired and exclusive
     * gets the red expired tag. When none applies, image and text are both hidden.
     */
    private void bindTag(Context context) {
        int visibility;
        if (this.offer.isExpired()) {
            visibility = View.VISIBLE;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_red));
            this.tagText.setText(R.string.offer_cell_tag_expired_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_error_step3));
        } else if (this.offer.isExclusive()) {
            visibility = View.VISIBLE;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_blue));
            this.tagText.setText(R.string.offer_cell_tag_exclusive_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_primary_step3));
        } else if (this.offer.isPromotedNonSpecial() && !this.offer.isCategory522()) {
            visibility = View.VISIBLE;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_grey));
            this.tagText.setText(R.string.offer_cell_tag_sponsored_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_neutral_step4));
        } else if (DateFormatter.now() < this.offer.availableStartDatetimeTs) {
            visibility = View.VISIBLE;
            this.tagImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.offer_cell_tag_ns5));
            this.tagText.setText(R.string.offer_cell_tag_coming_soon_text);
            this.tagText.setTextColor(ContextCompat.getColor(context, R.color.alriro_neutral_step5));
        } else {
            visibility = View.GONE;
        }

        this.tagImage.setVisibility(visibility);
        this.tagText.setVisibility(visibility);
    }

    /**
     * Matched alerts show the three discount label parts on a plain background and clear the
     * image. Otherwise the label parts are hidden, Glide loads the image, and the background is
     * cleared. Clearing whatever the other mode set lets the same views be rebound in either mode.
     */
    public final void bindImage(Context context) {
        int visibility = View.VISIBLE;
        if (this.isMatchedAlert()) {
            DiscountLabel discountLabel = new DiscountLabel(this.offer);
            this.detailPrefixView.setText(discountLabel.getPrefix());
            this.detailValueView.setText(discountLabel.getValue());
            this.detailSuffixView.setText(discountLabel.getSuffix());
            this.thumbnailView.setBackgroundColor(ContextCompat.getColor(context, R.color.alriro_neutral_step1));
        } else {
            visibility = View.GONE;
            if (this.useAltImage) {
                Glide.with(context).load(this.offer.xxlImageUrl).into(this.thumbnailView);
            } else {
                Glide.with(context).load(this.offer.getXlImageUrl()).into(this.thumbnailView);
            }
        }

        this.detailPrefixView.setVisibility(visibility);
        this.detailValueView.setVisibility(visibility);
        this.detailSuffixView.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            this.thumbnailView.setImageDrawable(null);
        } else {
            this.thumbnailView.setBackground(null);
        }

    }

    /**
     * The new flag needs isNew, a nonzero last check, a nonzero publish or update time, and that
     * time later than the last check. For example, with a last check of 1000, 1500 shows new,
     * while 900 falls through to the ends-today test. The ending icon shows only with the
     * ends-today text.
     */
    private void bindFlag() {
        Long lastAlertsCheck = AlriRoApplication.getInstance().getAppPreferences().getLastAlertsCheck();
        int updated = this.offer.getPublishOrUpdateTs();
        int endingVisibility = View.GONE;
        int flagVisibility = View.VISIBLE;
        if (this.isNew && lastAlertsCheck != 0 && updated != 0 && updated > lastAlertsCheck) {
            this.flagText.setText(R.string.offer_cell_flag_new_text);
        } else if (this.offer.isExpiringToday() && !this.offer.isCategory522()) {
            this.flagText.setText(R.string.offer_cell_flag_ends_today_text);
            endingVisibility = View.VISIBLE;
        } else {
            flagVisibility = View.GONE;
        }

        this.flagIcon.setVisibility(flagVisibility);
        this.flagText.setVisibility(flagVisibility);
        this.endingIcon.setVisibility(endingVisibility);
    }

    /**
     * An empty vendor hides the view in both branches. For a coming-soon offer whose start time
     * has passed, the offer_cell_key_attribute format gets the vendor and the formatted publish or
     * update date. Any other offer shows the vendor alone.
     */
    public final void bindKeyAttribute(Context context) {
        int visibility;
        if (this.comingSoon && DateFormatter.now() >= this.offer.availableStartDatetimeTs) {
            String dateAvailable = DateFormatter.formatDate(this.offer.getPublishOrUpdateTs());
            if (!StringUtils.isEmpty(this.offer.getVendor())) {
                visibility = View.VISIBLE;
                String keyAttribute = String.format(context.getResources().getString(R.string.offer_cell_key_attribute), this.offer.getVendor(), dateAvailable);
                this.keyAttributeView.setText(keyAttribute);
            } else {
                visibility = View.GONE;
            }
        } else if (!StringUtils.isEmpty(this.offer.getVendor())) {
            visibility = View.VISIBLE;
            this.keyAttributeView.setText(this.offer.getVendor());
        } else {
            visibility = View.GONE;
        }

        this.keyAttributeView.setVisibility(visibility);
    }

    /**
     * Editorial or seasonal offers always show offerTitle. Other offers show the headline only
     * when verified, and are hidden otherwise.
     */
    public final void bindTitle() {
        int visibility;
        if (!this.offer.isEditorial() && !this.offer.isSeasonal()) {
            if (this.offer.isVerified()) {
                visibility = View.VISIBLE;
                this.titleView.setText(this.offer.getHeadline());
            } else {
                visibility = View.GONE;
            }
        } else {
            visibility = View.VISIBLE;
            this.titleView.setText(this.offer.offerTitle);
        }

        this.titleView.setVisibility(visibility);
    }

    /**
     * Editorial offers prefer shippingText over specialShippingOffer. Non-editorial promoted
     * offers show their brief notes when not empty.
     */
    private void bindSecondaryCallout() {
        this.bindCallout();
        int visibility;
        // Verified offers never show a secondary callout; their brief notes go to the snippet instead.
        if (this.offer.isVerified()) {
            visibility = View.GONE;
        } else if (this.offer.isEditorial()) {
            if (!this.offer.shippingText.isEmpty()) {
                visibility = View.VISIBLE;
                this.secondaryCalloutText.setText(this.offer.shippingText);
            } else if (!this.offer.specialShippingOffer.isEmpty()) {
                visibility = View.VISIBLE;
                this.secondaryCalloutText.setText(this.offer.specialShippingOffer);
            } else {
                visibility = View.GONE;
            }
        } else if (this.offer.isPromoted() && !this.offer.getBriefNotes().isEmpty()) {
            visibility = View.VISIBLE;
            this.secondaryCalloutText.setText(this.offer.getBriefNotes());
        } else {
            visibility = View.GONE;
        }

        this.secondaryCalloutText.setVisibility(visibility);
    }

    /**
     * Order is hidden for matched alerts, then overrideCallOut, then callOutRounded, then
     * discountText; the first non-empty one wins.
     */
    public final void bindCallout() {
        int visibility;
        if (this.isMatchedAlert()) {
            visibility = View.GONE;
        } else if (!this.offer.overrideCallOut.isEmpty()) {
            visibility = View.VISIBLE;
            this.calloutView.setText(this.offer.overrideCallOut);
        } else if (!this.offer.callOutRounded.isEmpty()) {
            visibility = View.VISIBLE;
            this.calloutView.setText(this.offer.callOutRounded);
        } else if (!this.offer.discountText.isEmpty()) {
            visibility = View.VISIBLE;
            this.calloutView.setText(this.offer.discountText);
        } else {
            visibility = View.GONE;
        }

        this.calloutView.setVisibility(visibility);
    }

    /**
     * Editorial why-buy text comes first, then verified brief notes, then the seasonal tag. An
     * editorial offer with empty why-buy text still falls through to the verified and seasonal
     * checks.
     */
    private void bindSnippet() {
        int visibility;
        if (this.offer.isEditorial() && !this.offer.getWhyBuy().isEmpty()) {
            visibility = View.VISIBLE;
            this.snippetText.setText(this.offer.getWhyBuy());
        } else if (this.offer.isVerified() && !this.offer.getBriefNotes().isEmpty()) {
            visibility = View.VISIBLE;
            this.snippetText.setText(this.offer.getBriefNotes());
        } else if (this.offer.isSeasonal() && !this.offer.seasonalTag.isEmpty()) {
            visibility = View.VISIBLE;
            this.snippetText.setText(this.offer.seasonalTag);
        } else {
            visibility = View.GONE;
        }

        this.snippetText.setVisibility(visibility);
    }

    private boolean isMatchedAlert() {
        // True only for verified offers of deal type two or three, when alertEnabled is set and
        // the discount label is not none. bindImage and bindCallout each call this, so a
        // DiscountLabel is built on each call.
        if ((this.offer.isDealTypeThree() || this.offer.isDealTypeTwo()) && this.offer.isVerified() && this.alertEnabled) {
            DiscountLabel discountLabel = new DiscountLabel(this.offer);
            return !discountLabel.isNone();
        } else {
            return false;
        }
    }
}
