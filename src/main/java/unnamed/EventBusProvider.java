package unnamed;

public final class EventBusProvider
{
	/**
	 * Shared bus; posting an event with no subscribers neither logs nor posts a NoSubscriberEvent.
	 */
	private static final EventBus eventBus;

	static
	{
		EventBusBuilder builder = EventBus.builder();
		builder.logNoSubscriberMessages = false;
		builder.sendNoSubscriberEvent = false;
		eventBus = new EventBus(builder);
	}

	public static EventBus getBus() {
		return eventBus;
	}
}
