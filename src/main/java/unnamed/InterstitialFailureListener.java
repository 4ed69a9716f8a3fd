/*
 * Deprecated callback for a legacy mediation interstitial adapter to report a failed ad request
 * along with its error code.
 */
package unnamed;

import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationInterstitialAdapter;

@Deprecated
public interface InterstitialFailureListener {
    void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> adapter,
                             AdRequest.ErrorCode errorCode);
}
