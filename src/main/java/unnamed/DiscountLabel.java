/*
 * Classifies an offer once, at construction, into one discount kind, then renders it as three
 * display parts: a prefix, a value and a suffix. The kind comes from the first matching rule,
 * checked in priority order from price fields to words in the title. The three getters switch on
 * that stored kind. Example: an offer with upToDiscountPercent 30.7 and the other price fields at
 * zero yields Up to, 30% and Off.
 */
package unnamed;

import com.alriro.model.Offer;

public final class DiscountLabel {
    Offer offer;
    /**
     * Stays none when no rule matches.
     */
    int discountType = DiscountType.none;

    public DiscountLabel(Offer offer) {
        this.offer = offer;
        // Order matters: a title such as Buy one get one free reaches the free test first and
        // becomes freeGift, not buyOneGetOne. offerTitle must be non-null whenever no price field
        // is positive.
        if (offer.discountAmount > 0 || offer.beforeDiscountPrice > 0) {
            discountType = DiscountType.priceOff;
        } else if (offer.upToDiscountAmount > 0 || offer.upToDiscountPercent > 0) {
            discountType = DiscountType.percentOff;
        } else if (offer.pricedFrom > 0) {
            discountType = DiscountType.fromPrice;
        } else if (offer.pricedBelow > 0) {
            discountType = DiscountType.underPrice;
        } else if (offer.offerTitle.toLowerCase().contains("free")) {
            discountType = DiscountType.freeGift;
        } else if (offer.offerTitle.toLowerCase().matches(".*buy\\s\\d.*") ||
                offer.offerTitle.toLowerCase().contains("buy one")) {

            // The pattern needs buy, one whitespace character and a digit, so buy 2 get 1 matches,
            // while buy two matches only through the buy one test.
            discountType = DiscountType.buyOneGetOne;
        }
    }

    public final boolean isNone() {
        return discountType == DiscountType.none;
    }

    public final String getPrefix() {
        switch (discountType) {
            case DiscountType.priceOff:
                return "";
            case DiscountType.percentOff:
                return "Up to";
            case DiscountType.fromPrice:
                return "From";
            case DiscountType.underPrice:
                return "Under";
            case DiscountType.freeGift:
                return "";
            case DiscountType.buyOneGetOne:
                return "";
            case DiscountType.none:
                return "";
            default:
                return "";
        }
    }

    /**
     * Within priceOff and percentOff, the amount field takes precedence over its fallback. The
     * percent is truncated, so 30.7 shows as 30%. The two fixed labels contain a line break so
     * they render on two lines.
     */
    public final String getValue() {
        switch (discountType) {
            case DiscountType.priceOff:
                if (offer.discountAmount > 0) {
                    return offer.columnDiscountAmountRoundedText;
                } else if (offer.beforeDiscountPrice > 0) {
                    return offer.beforeDiscountPriceSavingsRoundedText;
                }
                break;
            case DiscountType.percentOff:
                if (offer.upToDiscountAmount > 0) {
                    return offer.upToDiscountAmountRoundedText;
                } else if (offer.upToDiscountPercent > 0) {
                    return ((int) offer.upToDiscountPercent) + "%";
                }
                break;
            case DiscountType.fromPrice:
                return offer.pricedFromRoundedText;
            case DiscountType.underPrice:
                return offer.pricedBelowRoundedText;
            case DiscountType.freeGift:
                return "Free\nGift";
            case DiscountType.buyOneGetOne:
                return "Buy One\nGet One";
            case DiscountType.none:
                return "";
        }
        return "";
    }

    public final String getSuffix() {
        switch (discountType) {
            case DiscountType.priceOff:
                return "Off";
            case DiscountType.percentOff:
                return "Off";
            case DiscountType.fromPrice:
                return "";
            case DiscountType.underPrice:
                return "";
            case DiscountType.freeGift:
                return "";
            case DiscountType.buyOneGetOne:
                return "";
            case DiscountType.none:
                return "";
            default:
                return "";
        }
    }

    public static final class DiscountType {
        public static final int priceOff = 1;
        public static final int percentOff = 2;
        public static final int fromPrice = 3;
        public static final int underPrice = 4;
        public static final int freeGift = 5;
        public static final int buyOneGetOne = 6;
        public static final int none = 7;

        /**
         * allValues hands out a clone, so callers cannot change this shared array.
         */
        private static final int[] allValues = new int[]{
                priceOff, percentOff, fromPrice, underPrice, freeGift, buyOneGetOne, none
        };

        public static int[] allValues() {
            return allValues.clone();
        }

        /**
         * Protected constructor, since the class only groups int constants.
         */
        protected DiscountType() {

        }
    }
}
