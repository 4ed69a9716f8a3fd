package unnamed;

/**
 * All three callbacks take no arguments and return nothing.
 */
public interface NotificationBarListener {
    /**
     * Callbacks from the search results notification bar.
     */
    void onCollapse();

    void onExpand();

    void onCollapseRequested();
}
