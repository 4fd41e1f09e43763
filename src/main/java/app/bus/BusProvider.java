package app.bus;

import com.squareup.otto.Bus;

/**
 * Acts as global event bus for application.
 */
public final class BusProvider {

	/**
	 * One bus for the whole process; every ScopedBus posts through it.
	 */
	private static final Bus bus =	new Bus();

	public static Bus getBus() {
		return bus;
	}
}
