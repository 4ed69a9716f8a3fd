package unnamed;

/**
 * Posted when a deal is removed from the saved deals; wraps its TypedId.
 */
public final class DealUnsavedEvent
{
	@SuppressWarnings("WeakerAccess")
	public final TypedId item;

	public DealUnsavedEvent(TypedId item)
	{
		this.item = item;
	}
}
