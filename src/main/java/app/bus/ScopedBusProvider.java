package app.bus;

/**
 * Provides the application-wide ScopedBus instance.
 */
public final class ScopedBusProvider {

    /**
     * Eagerly created single instance shared by all callers.
     */
    private static final ScopedBus instance = new ScopedBus();

    public static ScopedBus getInstance() {
        return instance;
    }
}
