package unnamed;

import com.alriro.model.ContentItem;

/**
 * Pairs a content item with its position.
 */
public final class ItemPosition
{
	@SuppressWarnings("WeakerAccess")
	public final int position;
	@SuppressWarnings({"WeakerAccess", "unused"})
	public final ContentItem item;

	public ItemPosition(ContentItem item, int position)
	{
        this.item = item;
        this.position = position;
	}
}
