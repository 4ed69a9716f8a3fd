package unnamed;

/**
 * Pairs a TypedId with a text message.
 */
public final class ItemMessage
{
	@SuppressWarnings("WeakerAccess")
	public final TypedId item;
	@SuppressWarnings({"unused", "WeakerAccess"})
	public final String message;

	@SuppressWarnings("WeakerAccess")
	public ItemMessage(TypedId item, String message)
	{
		this.item = item;
		this.message = message;
	}
}
