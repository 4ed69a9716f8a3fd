/*
 * Holds one process-wide EventBus, built once at class load, that neither logs nor posts a
 * NoSubscriberEvent when an event has no subscriber.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusBuilder;

public final class EventBusProvider
{
	private static final EventBus eventBus;

	static
	{
		EventBusBuilder builder = EventBus.builder();
		builder.logNoSubscriberMessages(false);
		builder.sendNoSubscriberEvent(false);
		eventBus = builder.build();
	}

	public static EventBus getBus() {
		return eventBus;
	}
}
