package unnamed;

/**
 * Posted on the bus to open a content view by its URL.
 */
public final class OpenContentEvent
{
	@SuppressWarnings("WeakerAccess")
	public final String url;

	@SuppressWarnings("WeakerAccess")
	public OpenContentEvent(String url)
	{
		this.url = url;
	}
}
