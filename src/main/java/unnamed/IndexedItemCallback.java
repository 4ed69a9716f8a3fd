package unnamed;

public interface IndexedItemCallback {
    /**
     * Receives an adapter position and the holder at that position.
     */
    void accept(int position, ManageAlertViewHolder itemHolder);
}
