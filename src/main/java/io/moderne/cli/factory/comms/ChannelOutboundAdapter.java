package io.moderne.cli.factory.comms;

import java.io.Closeable;

import org.jspecify.annotations.Nullable;

/**
 * Delivers {@link FactoryEvent}s to an external communication channel (Slack, webhook, etc.).
 */
public interface ChannelOutboundAdapter extends Closeable {

    /**
     * Human-readable name for this adapter (e.g. "slack", "webhook").
     */
    String channelName();

    /**
     * Sends an event to this channel. Implementations should not throw — return
     * a failed {@link DeliveryResult} instead. The caller (DeliveryQueue) handles
     * retries and backoff.
     */
    DeliveryResult send(FactoryEvent event);

    /**
     * Called synchronously by FactoryComms, outside the delivery queue and without retries.
     */
    default void onFactoryStart(String runId, String goal) {
    }

    default void onFactoryEnd(String runId) {
    }

    /**
     * Whether this adapter wants events of the given type. Accepts all by default.
     */
    default boolean accepts(FactoryEvent.Type eventType) {
        return true;
    }

    @Override
    default void close() {
        // Override to release resources
    }

    /**
     * Result of a delivery attempt.
     *
     * @param success whether the event was delivered
     * @param error   error message if delivery failed, null on success
     */
    record DeliveryResult(boolean success, @Nullable String error) {

        /**
         * Shared instance for success, so adapters need not allocate a new result each time.
         */
        public static final DeliveryResult OK = new DeliveryResult(true, null);

        public static DeliveryResult failed(String error) {
            return new DeliveryResult(false, error);
        }
    }
}
