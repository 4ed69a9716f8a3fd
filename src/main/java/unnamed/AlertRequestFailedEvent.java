package unnamed;

/**
 * Posted when an alert request fails (creating, deleting or updating an alert), with a kind, the
 * message's string resource, a message and the alert's category id.
 */
public final class AlertRequestFailedEvent
{
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final class Kind
	{
		// Kind values start at 1, so 0 is not a kind. A new kind must also be added to VALUES.
		public static final int FIRST_KIND = 1;
		public static final int SECOND_KIND = 2;
		// Lists every Kind value.
		private static final int[] VALUES = new int[]{FIRST_KIND, SECOND_KIND};

		protected Kind()
		{
			// Int constants only; not meant to be instantiated
		}
	}

	private final int kind;
	private final int messageResId;
	private final String message;
	@SuppressWarnings("WeakerAccess")
	public final int categoryId;

	public AlertRequestFailedEvent(int kind, int messageResId, String message, int categoryId)
	{
		this.kind = kind;
		this.messageResId = messageResId;
		this.message = message;
		this.categoryId = categoryId;
	}

	/**
	 * The category id defaults to 0.
	 */
	public AlertRequestFailedEvent(int kind, int messageResId, String message)
	{
		this.kind = kind;
		this.messageResId = messageResId;
		this. message = message;
		this.categoryId = 0;
	}

}
