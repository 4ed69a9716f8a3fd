package unnamed;

public interface IndexedItemCallback {
    /**
     * Receives a row's alert id and the holder of that row.
     */
    void accept(int alertId, ManageAlertViewHolder itemHolder);
}
