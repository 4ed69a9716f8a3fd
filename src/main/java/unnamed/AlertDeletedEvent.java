package unnamed;

/**
 * Posted when the server has deleted a deal alert.
 */
public final class AlertDeletedEvent
{
	/**
	 * Package-private, so only classes in package unnamed read this id.
	 */
	int alertId;

	public AlertDeletedEvent(int alertId)
	{
		this.alertId = alertId;
	}

}
