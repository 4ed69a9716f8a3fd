/*
 * Lets a caller obtain the current DealSearch without knowing where it comes from.
 */
package unnamed;

public interface FilterProvider {
        DealSearch getFilter();
}
