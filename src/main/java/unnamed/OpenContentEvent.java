package unnamed;

/**
 * Posted on the bus to open a content view by its name.
 */
public final class OpenContentEvent
{
	@SuppressWarnings("WeakerAccess")
	public final String contentName;

	@SuppressWarnings("WeakerAccess")
	public OpenContentEvent(String contentName)
	{
		this.contentName = contentName;
	}
}
