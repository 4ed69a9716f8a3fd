package unnamed;

public final class IntPair
{
	int first;
	@SuppressWarnings("WeakerAccess")
	public int second = 0;

	@SuppressWarnings("unused")
	public IntPair(int first)
	{
		this.first = first;
	}

	public IntPair(int first, int second)
	{
		this.first = first;
		this.second = second;
	}
}
