/*
 * Deprecated callback for a legacy mediation banner adapter to report a failed ad request along
 * with its error code.
 */
package unnamed;

import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationBannerAdapter;

@Deprecated
public interface BannerFailureListener {
    void onFailedToReceiveAd(MediationBannerAdapter<?, ?> adapter,
                             AdRequest.ErrorCode errorCode);
}
