/*
 * Keeps up to 256 released objects on a last-in, first-out stack for reuse. acquire pops the most
 * recently released object, or returns null when the pool is empty, and release pushes one,
 * returning false when the pool is full. releaseAll pushes the first count items of an array and
 * drops any that do not fit.
 */
package unnamed;

final class Pools
{
	interface Pool<T>
	{
		T acquire();

		boolean release(T instance);

		void releaseAll(T[] items, int count);
	}

	static final class SimplePool<T> implements Pool<T>
	{
		private final Object[] items = new Object[256];
		private int size;

		@Override
		public final T acquire()
		{
			if (this.size > 0)
			{
				int lastIndex = --this.size;
				T item = (T) this.items[lastIndex];
				this.items[lastIndex] = null;
				return item;
			}
			return null;
		}

		@Override
		public final boolean release(final T item)
		{
			if (this.size < items.length)
			{
				this.items[this.size] = item;
				++this.size;
				return true;
			}
			return false;
		}

		@Override
		public final void releaseAll(T[] items, int count)
		{
			// count is capped at the array's length; for example, a count of 10 with a 4-element
			// array pushes 4 items.
			if (count > items.length)
			{
				count = items.length;
			}
			for (int i = 0; i < count; i++)
			{
				T instance = items[i];

				if (this.size < this.items.length)
				{
					this.items[this.size] = instance;
					this.size++;
				}
			}
		}
	}

}
