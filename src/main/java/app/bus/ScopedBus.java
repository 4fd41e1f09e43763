/*
 * Wraps the shared Otto bus from BusProvider: events posted here go straight to it, and each
 * registered object is added to a set and passed to the bus while the registered flag is true.
 */
package app.bus;

import android.util.Log;

import com.squareup.otto.Bus;

import java.util.HashSet;
import java.util.Set;

public class ScopedBus {

    private final Bus bus;

    private boolean registered = true;

    /**
     * A HashSet holds one entry per object, so registering the same object twice leaves a single
     * entry.
     */
    private final Set<Object> subscribers = new HashSet<Object>();

    public ScopedBus() {
        this.bus = BusProvider.getBus();
    }

    public void post(Object event) {
        bus.post(event);
    }

    public void register(Object object) {
        subscribers.add(object);
        if (registered) {
            Log.v("ScopedBus", "Register at BUS: " + object.toString());
            bus.register(object);
        }
    }
}
