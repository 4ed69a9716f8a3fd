package unnamed;

/**
 * A navigation entry with level, priority, title and an integer extra.
 */
public final class NavEntry
{
	@SuppressWarnings({"WeakerAccess", "unused"})
	public static final class Kind
	{
		public static final int FIRST_KIND = 1;
		public static final int SECOND_KIND = 2;
		// Lists every Kind value.
		private static final int[] VALUES = new int[]{FIRST_KIND, SECOND_KIND};

		protected Kind()
		{
			// Int constants only; not meant to be instantiated
		}
	}

	private final int level;
	private final int priority;
	private final String title;
	@SuppressWarnings("WeakerAccess")
	public final int extra;

	public NavEntry(int level, int priority, String title, int extra)
	{
		this.level = level;
		this.priority = priority;
		this.title = title;
		this.extra = extra;
	}

	/**
	 * The extra value defaults to 0.
	 */
	public NavEntry(int level, int priority, String title)
	{
		this.level = level;
		this.priority = priority;
		this. title = title;
		this.extra = 0;
	}

}
