/*
 * Holds the optional parts of a deal query: a category, a store and a brand, each an id paired
 * with a display name, plus free keywords. The set methods take a positive id and either look its
 * name up through a ContentResolver or accept a name from the caller. A zero or negative id clears
 * that id-and-name pair. The has* checks count a part as present only when both its id and name
 * are set, and equals and hashCode rely on those checks. toString and isDefault read the raw
 * fields directly, to build a title or to detect an empty filter.
 */
package unnamed;

import android.content.ContentResolver;

public final class DealFilter {
        /**
         * Each id field is either null or positive: the set methods store only ids above zero, and
         * otherwise null both the id and its name.
         */
        public Integer brandId;
        public String brandName;
        public Integer categoryId;
        public String categoryName;
        public String keywords;
        public Integer storeId;
        public String storeName;

        /**
         * A positive id stores the id together with the name BrandParser finds for it through the
         * ContentResolver. Zero or a negative id clears both fields instead.
         */
        public final void setBrand(ContentResolver contentResolver, int brandId) {
                if (brandId > 0) {
                        this.brandId = Integer.valueOf(brandId);
                        this.brandName = BrandParser.getBrandName(contentResolver, this.brandId.intValue());
                        return;
                }
                clearBrand();
        }

        private void clearBrand() {
                this.brandId = null;
                this.brandName = null;
        }

        /**
         * True only when both id and name are set. An id whose name lookup gave null therefore
         * counts as absent here and in equals and hashCode.
         */
        public final Boolean hasBrand() {
                return Boolean.valueOf(this.brandId != null && this.brandName != null);
        }

        /**
         * Follows the same rule as setBrand, with the name taken from CategoriesDb.
         * setCategoryById below skips the lookup and stores whatever name the caller passes, which
         * may be null.
         */
        public final void setCategory(ContentResolver contentResolver, int categoryId) {
                if (categoryId > 0) {
                        this.categoryId = Integer.valueOf(categoryId);
                        this.categoryName = CategoriesDb.getCategoryName(contentResolver, categoryId);
                        return;
                }
                clearCategory();
        }

        public final void setCategoryById(int categoryId, String categoryName) {
                if (categoryId > 0) {
                        this.categoryId = Integer.valueOf(categoryId);
                        this.categoryName = categoryName;
                        return;
                }
                clearCategory();
        }

        public final void clearCategory() {
                this.categoryId = null;
                this.categoryName = null;
        }

        public final Boolean hasCategory() {
                return Boolean.valueOf(this.categoryId != null && this.categoryName != null);
        }

        /**
         * Null and empty keywords both count as none, matching how isDefault and toString treat
         * them.
         */
        public final Boolean hasKeywords() {
                return this.keywords != null ? Boolean.valueOf(!this.keywords.isEmpty()) : Boolean.valueOf(false);
        }
        /**
         * Stores a positive id with its name from StoresDb, or clears the store pair for zero or
         * below.
         */
        public final void setStore(ContentResolver contentResolver, int storeId) {
                if (storeId > 0) {
                        this.storeId = Integer.valueOf(storeId);
                        this.storeName = StoresDb.getStoreName(contentResolver, storeId);
                        return;
                }
                clearStore();
        }

        public final void setStoreById(int storeId, String store) {
                if (storeId > 0) {
                        this.storeId = Integer.valueOf(storeId);
                        this.storeName = store;
                        return;
                }
                clearStore();
        }

        private void clearStore() {
                this.storeId = null;
                this.storeName = null;
        }

        public final Boolean hasStore() {
                return Boolean.valueOf(this.storeId != null && this.storeName != null);
        }

        @Override
        public final String toString() {
                // Example: category 5 named Shoes, store 7 with no name and keywords red give
                // "Shoes Deals from store 7 matching 'red'". With no category id, the text starts
                // with "Deals".
                if (isDefault()) {
                        return "default";
                }
                String s = "";
                if (this.categoryId != null) {
                        // With a category id but no name, the text is "Category 5", without the
                        // word Deals.
                        s = this.categoryName == null ? "Category " + this.categoryId : s + this.categoryName + " Deals";
                } else {
                        s = s + "Deals";
                }
                if (this.storeId != null) {
                        s = this.storeName == null ? s + " from store " + this.storeId : s + " from " + this.storeName;
                }
                if (this.brandId != null) {
                        s = this.brandName == null ? s + " from brand " + this.brandId : s + " from " + this.brandName;
                }
                return (this.keywords == null || this.keywords.isEmpty()) ? s : s + " matching '" + this.keywords + "'";
        }

        /**
         * Unlike the has* checks, this tests every id and name separately, so a filter holding
         * only a brand name is not default.
         */
        public final boolean isDefault() {
                return this.categoryId == null && this.categoryName == null && (this.keywords == null || this.keywords.isEmpty()) && this.storeId == null && this.storeName == null && this.brandId == null && this.brandName == null;
        }

        @Override
        public final int hashCode() {
                // Only ids and keywords feed the hash, and each part joins only when its has*
                // check passes. Example: no keywords, category 5 and store 7 give 1, then
                // 1*31+5=36, then 36*31+7=1123.
                int result = 1;
                if (hasKeywords().booleanValue()) {
                        // Equals 1*31 plus the keywords hash, so this first step matches the
                        // pattern of the later ones.
                        result = this.keywords.hashCode() + 31;
                }
                if (hasCategory().booleanValue()) {
                        result = (result * 31) + this.categoryId.hashCode();
                }
                if (hasStore().booleanValue()) {
                        result = (result * 31) + this.storeId.hashCode();
                }
                if (hasBrand().booleanValue()) {
                        return (result * 31) + this.brandId.hashCode();
                }
                return result;
        }

        /**
         * Compares the parts whose has* check is true, as hashCode hashes them: a filter with a
         * category differs from one without any.
         */
        @Override
        public final boolean equals(Object obj) {
                if (obj == null) {
                        return false;
                }
                if (this == obj) {
                        return true;
                }
                if (!(obj instanceof DealFilter)) {
                        return false;
                }
                DealFilter that = (DealFilter) obj;
                // Ids and keywords are compared, but names are not, so category 5 named Shoes
                // equals category 5 named Footwear.
                if (that.hasKeywords().booleanValue() != hasKeywords().booleanValue() || (hasKeywords().booleanValue() && !that.keywords.equals(this.keywords))) {
                        return false;
                }
                if (that.hasCategory().booleanValue() != hasCategory().booleanValue() || (hasCategory().booleanValue() && !that.categoryId.equals(this.categoryId))) {
                        return false;
                }
                if (that.hasStore().booleanValue() != hasStore().booleanValue() || (hasStore().booleanValue() && !that.storeId.equals(this.storeId))) {
                        return false;
                }
                return that.hasBrand().booleanValue() == hasBrand().booleanValue() && (!hasBrand().booleanValue() || that.brandId.equals(this.brandId));
        }
}
