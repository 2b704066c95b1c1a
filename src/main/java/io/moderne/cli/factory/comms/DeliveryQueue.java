/*
 * Delivers factory events to a list of outbound channel adapters from one background daemon thread
 * that the constructor starts. enqueue never blocks the producer: when the bounded queue is full
 * it evicts the oldest events until the new one fits. The delivery thread takes one event at a
 * time and passes it to each adapter that accepts its type, in order, retrying failures after
 * sleeps that double each time, so one slow adapter delays the rest. close stops the loop, lets
 * the thread send the leftover events once each, waits up to five seconds and then closes every
 * adapter.
 */
package io.moderne.cli.factory.comms;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Fire-and-forget delivery queue for outbound Factory notifications.
 * Events are placed on a {@link LinkedBlockingQueue} and delivered to each
 * {@link ChannelOutboundAdapter} on a background thread with retry + exponential backoff.
 *
 * <p>Factory never stalls — {@link #enqueue(FactoryEvent)} drops the oldest event if the queue is full.</p>
 */
public class DeliveryQueue implements Closeable {

    /**
     * Capacity of the queue; once it is full, enqueue discards the oldest pending events.
     */
    private static final int MAX_QUEUE_SIZE = 1000;
    /**
     * Counts the first attempt. With a 1000 ms start, the waits between three attempts are 1000 ms
     * and then 2000 ms, so one failing adapter holds the thread for about 3 seconds plus send time
     * per event.
     */
    private static final int MAX_RETRIES = 3;
    private static final long INITIAL_BACKOFF_MS = 1000;

    private final BlockingQueue<FactoryEvent> queue;
    private final List<ChannelOutboundAdapter> adapters;
    private final @Nullable PrintWriter log;
    private final Thread deliveryThread;
    /**
     * Volatile so that the delivery thread sees the write made in close without a lock.
     */
    private volatile boolean running = true;

    public DeliveryQueue(List<ChannelOutboundAdapter> adapters, @Nullable PrintWriter log) {
        this.queue = new LinkedBlockingQueue<>(MAX_QUEUE_SIZE);
        this.adapters = adapters;
        this.log = log;

        // A daemon thread does not keep the JVM alive if close is never called.
        this.deliveryThread = new Thread(this::deliveryLoop, "factory-comms-delivery");
        this.deliveryThread.setDaemon(true);
        this.deliveryThread.start();
    }

    /**
     * Enqueue an event for delivery. Non-blocking — drops oldest if queue full.
     */
    public void enqueue(FactoryEvent event) {
        // offer fails only when the queue is full; each failure removes one event from the head,
        // and the loop repeats until the new event is stored.
        while (!queue.offer(event)) {
            // Drop oldest event to make room
            queue.poll();
        }
    }

    private void deliveryLoop() {
        while (running || !queue.isEmpty()) {
            try {
                // The timed poll lets the loop check running every 500 ms instead of blocking
                // forever on an empty queue.
                FactoryEvent event = queue.poll(500, TimeUnit.MILLISECONDS);
                if (event == null) {
                    continue;
                }

                for (ChannelOutboundAdapter adapter : adapters) {
                    if (adapter.accepts(event.type())) {
                        deliverWithRetry(adapter, event);
                    }
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop; the remaining events are then
                // handled by the drain below.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Drain remaining events on shutdown
        FactoryEvent event;
        // Each leftover event gets one send per accepting adapter, with no retry; results and
        // exceptions are both ignored.
        while ((event = queue.poll()) != null) {
            for (ChannelOutboundAdapter adapter : adapters) {
                if (adapter.accepts(event.type())) {
                    try {
                        adapter.send(event);
                    } catch (Exception ignored) {
                        // Best effort on shutdown
                    }
                }
            }
        }
    }

    private void deliverWithRetry(ChannelOutboundAdapter adapter, FactoryEvent event) {
        // Returns on the first success. A failed result and a thrown exception each use up one
        // attempt, and both wait the current backoff before the next one.
        long backoff = INITIAL_BACKOFF_MS;

        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                ChannelOutboundAdapter.DeliveryResult result = adapter.send(event);
                if (result.success()) {
                    return;
                }

                // There is no sleep after the last attempt; that failure is only logged.
                if (attempt < MAX_RETRIES) {
                    if (log != null) {
                        log.println("  [comms] " + adapter.channelName() +
                                " delivery failed (attempt " + attempt + "): " + result.error());
                        log.flush();
                    }
                    try {
                        Thread.sleep(backoff);
                        backoff *= 2;
                    } catch (InterruptedException e) {
                        // An interrupt during the wait gives up on this adapter for this event and
                        // keeps the flag set, so the outer loop stops at its next poll.
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else if (log != null) {
                    log.println("  [comms] " + adapter.channelName() +
                            " delivery failed after " + MAX_RETRIES + " attempts: " + result.error());
                    log.flush();
                }
            } catch (Exception e) {
                // Adapter bug — log but don't propagate
                if (log != null) {
                    log.println("  [comms] " + adapter.channelName() +
                            " delivery exception: " + e.getMessage());
                    log.flush();
                }
                if (attempt < MAX_RETRIES) {
                    try {
                        Thread.sleep(backoff);
                        backoff *= 2;
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void close() {
        // Clearing running and interrupting wake the thread from poll or from a backoff sleep.
        running = false;
        deliveryThread.interrupt();
        try {
            // Waits at most 5 seconds; after that the adapters are closed whether or not the
            // thread has finished.
            deliveryThread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        // Every adapter is closed even if an earlier adapter's close throws.
        for (ChannelOutboundAdapter adapter : adapters) {
            try {
                adapter.close();
            } catch (Exception ignored) {
            }
        }
    }
}
