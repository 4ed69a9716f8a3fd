package unnamed;

/**
 * Posted when a deal alert has been created; categoryId is set only for category alerts.
 */
public final class AlertCreatedEvent
{
	int alertId;
	/**
	 * 0 means the alert has no category, the same "not set" value AlertConfigsDb uses.
	 */
	@SuppressWarnings("WeakerAccess")
	public int categoryId = 0;

	@SuppressWarnings("unused")
	public AlertCreatedEvent(int alertId)
	{
		this.alertId = alertId;
	}

	public AlertCreatedEvent(int alertId, int categoryId)
	{
		this.alertId = alertId;
		this.categoryId = categoryId;
	}
}
