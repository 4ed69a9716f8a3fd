package unnamed;

import com.alriro.model.ContentItem;

/**
 * Posted when a content item in a list is tapped; pairs the item with its position.
 */
public final class ItemTappedEvent
{
	@SuppressWarnings("WeakerAccess")
	public final int position;
	@SuppressWarnings({"WeakerAccess", "unused"})
	public final ContentItem item;

	public ItemTappedEvent(ContentItem item, int position)
	{
        // position is the value given at the holder's last bind and can be stale after list
        // changes.
        this.item = item;
        this.position = position;
	}
}
