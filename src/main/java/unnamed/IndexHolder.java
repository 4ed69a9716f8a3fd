package unnamed;

/**
 * A mutable int index held in an object.
 */
public final class IndexHolder
{
	int index;

	public IndexHolder(int index)
	{
		this.index = index;
	}

}
