package unnamed;

public interface SectionActionListener {
    /**
     * Callbacks for section-level actions.
     */
    void onCategoriesRequested();

    void onStoresRequested();

    void onRefreshRequested();
}
