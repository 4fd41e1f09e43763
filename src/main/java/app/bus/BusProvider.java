package app.bus;

import lib.event.bus.EventBus;

/**
 * Acts as global event bus for application.
 */
public final class BusProvider {

	/**
	 * One bus for the whole process; every ScopedBus posts through it.
	 */
	private static final EventBus bus =	new EventBus();

	public static EventBus getBus() {
		return bus;
	}
}
