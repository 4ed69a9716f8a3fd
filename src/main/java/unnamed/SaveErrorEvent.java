package unnamed;

/**
 * Posted when saving or removing an item fails: failed locally, refused by the server (notSaved),
 * or already saved.
 */
public final class SaveErrorEvent {
    /**
     * errorType tells which of the three failures happened; both fields are stored as given.
     */
    public enum Status { alreadySaved, failed, notSaved }

    public final TypedId item;
    public final Status errorType;

    public SaveErrorEvent(TypedId item, Status errorType) {
        this.item = item;
        this.errorType = errorType;
    }
}
