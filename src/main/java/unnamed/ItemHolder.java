package unnamed;

/**
 * Wraps a single TypedId.
 */
public final class ItemHolder
{
	@SuppressWarnings("WeakerAccess")
	public final TypedId item;

	public ItemHolder(TypedId item)
	{
		this.item = item;
	}
}
