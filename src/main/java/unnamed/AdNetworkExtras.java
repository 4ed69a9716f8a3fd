/*
 * Deprecated marker type that adds nothing to the ads library's network extras.
 */
package unnamed;

import com.google.android.gms.ads.mediation.NetworkExtras;

@Deprecated
public interface AdNetworkExtras extends NetworkExtras {
}
