/*
 * View holder for an inline banner ad cell in a content list. The AdView is created in the
 * constructor with banner size and the inline ad unit id. bind attaches and loads it the first
 * time the holder is bound to an InlineCampaign item. The ad stays hidden until it loads, and load
 * failures and thrown exceptions are logged to analytics and leave it hidden. Taps and long
 * presses are ignored.
 */
package unnamed;

import android.support.v4.util.ArrayMap;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alriro.android.ui.R;
import com.alriro.app.AlriRoApplication;
import com.alriro.model.ContentItem;
import com.alriro.model.InlineCampaign;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

class InlineAdHolder extends ContentItemViewHolder {

    AdView adView;

    private InlineCampaign campaign;
    /**
     * Set once a load request has been issued, so rebinding a recycled holder neither adds nor
     * reloads the ad.
     */
    private boolean adLoaded;
    LinearLayout adContainer;


    InlineAdHolder(Context context, View view){
        super(context, view);
        adLoaded = false;
        adContainer = (LinearLayout) view.findViewById(R.id.inline_ad_layout);
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getString(R.string.adMob_inline_cell_ad_unit_id));

    }

    @Override
    public final void bind(ContentItem item, int position){
        super.bind(item,position);
        // Exact class match, so subclasses of InlineCampaign are not treated as campaigns.
        if (item.getClass() == InlineCampaign.class) {
            campaign = (InlineCampaign) item;

            // the ad is only loaded once per holder
            if (adView != null && !adLoaded){
                try {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
                    adView.setLayoutParams(layoutParams);
                    // Hidden until onAdLoaded, so an empty slot takes no space if the ad never
                    // arrives.
                    adView.setVisibility(View.GONE);
                    // Vertical padding of 5 dp, converted to pixels, is applied only after a
                    // successful load.
                    final int padding = (int) DensityUtils.dpToPixels(5.0F, context);

                    adContainer.addView(adView);
                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adContainer.setPadding(0, padding, 0, padding);
                            adView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailedToLoad(int code) {
                            super.onAdFailedToLoad(code);
                            String errorDesc;
                            // Maps the error code to a readable description for the logged error;
                            // unknown codes are logged with their value.
                            switch (code) {
                                case 0:
                                    errorDesc = "ERROR_CODE_INTERNAL_ERROR - 0 - Something happened internally; " +
                                            "for instance, an invalid response was received from the ad server.";
                                    break;
                                case 1:
                                    errorDesc = "ERROR_CODE_INVALID_REQUEST - 1 - The ad request was invalid; " +
                                            "for instance, the ad unit ID was incorrect.";
                                    break;
                                case 2:
                                    errorDesc = "ERROR_CODE_NETWORK_ERROR - 2 - The ad request was unsuccessful due to " +
                                            "network connectivity.";
                                    break;
                                case 3:
                                    errorDesc = "ERROR_CODE_ERROR_CODE_NO_FILL - 3 - The ad request was successful, " +
                                            "but no ad was returned due to lack of ad inventory.";
                                    break;
                                default:
                                    errorDesc = "Unexpected Value" + String.valueOf(code);
                            }

                            ArrayMap<String,String> trackingMap = new ArrayMap<>();
                            trackingMap.put("errorCode", String.valueOf(code));
                            trackingMap.put("errorDescription", errorDesc);
                            AlriRoApplication.getInstance().getAnalytics().logError("failed to load ad", trackingMap);

                            adView.setVisibility(View.GONE);

                        }
                    });

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                    // Set only after loadAd returns without throwing; on an exception it stays
                    // false.
                    adLoaded = true;
                } catch (Exception e){
                    ArrayMap<String,String> trackingMap = new ArrayMap<>();
                    trackingMap.put("exception", e.toString());
                    AlriRoApplication.getInstance().getAnalytics().logError("exception while attempting to load ad", trackingMap);
                    adView.setVisibility(View.GONE);
                }

            }

        }

    }

    @Override
    public void onClick(View view) {
        // dont handle click
    }

    @Override
    public boolean onLongClick(View view) {
        //dont show long click options
        return false;
    }




}
