package unnamed;

/**
 * Posted when a deal is saved; pairs its TypedId with a text message.
 */
public final class DealSavedEvent
{
	@SuppressWarnings("WeakerAccess")
	public final TypedId item;
	@SuppressWarnings({"unused", "WeakerAccess"})
	public final String message;

	@SuppressWarnings("WeakerAccess")
	public DealSavedEvent(TypedId item, String message)
	{
		this.item = item;
		this.message = message;
	}
}
