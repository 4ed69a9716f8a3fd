package unnamed;

import com.google.android.gms.ads.AdSize;

@Deprecated
public final class BannerSize {

    /**
     * Passes FULL_WIDTH and AUTO_HEIGHT as width and height rather than pixel sizes.
     */
    public static final BannerSize bannerFluid = new BannerSize(AdSize.FULL_WIDTH, AdSize.AUTO_HEIGHT);

    /**
     * The legacy size of a banner ad.
     */
    public static final BannerSize banner = new BannerSize(320, 50);

    /**
     * The legacy size of a medium rectangle ad.
     */
    public static final BannerSize mediumRectangle =
            new BannerSize(300, 250);

    /**
     * The legacy size of a full-size banner ad.
     */
    public static final BannerSize fullBanner = new BannerSize(468, 60);

    /**
     * The legacy size of a leaderboard ad.
     */
    public static final BannerSize leaderboard = new BannerSize(728, 90);

    /**
     * The legacy size of a skyscraper ad.
     */
    public static final BannerSize wideSkyscraper = new BannerSize(160, 600);

    public final AdSize adSize;

    public BannerSize(AdSize adSize) {
        this.adSize = adSize;
    }

    private BannerSize(int width, int height) {
        this(new AdSize(width, height));
    }

    /**
     * Equality and hashing delegate entirely to the wrapped AdSize, so wrappers of equal sizes
     * compare equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof BannerSize)) {
            return false;
        }
        BannerSize other = (BannerSize) o;
        return adSize.equals(other.adSize);
    }

    @Override
    public final int hashCode() {
        return adSize.hashCode();
    }

    @Override
    public final String toString() {
        return adSize.toString();
    }
}
