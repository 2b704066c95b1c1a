/*
 * Pushes queued trace CSV files to the tenant's API, either asynchronously on one lazily created
 * daemon thread or synchronously with a per-entry listener. Both paths run drain, which classifies
 * each response as released, dead-lettered or left queued. Both paths also get their HTTP client
 * from a cached holder that is replaced when the tenant's host or authorization changes. The
 * executor and holder live in static AtomicReferences. The executor's shutdown hook stops it,
 * waits up to five seconds, then closes the cached client.
 */
package io.moderne.cli.telemetry;

import io.moderne.cli.config.Tenant;
import io.moderne.cli.utils.LogUtils;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/**
 * Flushes queued telemetry traces to {@code /api/telemetry/traces}. Successful
 * uploads are released from the {@link TraceQueue}, transient failures stay
 * queued, and permanent failures are dead-lettered.
 */
public final class TelemetryUploader {

    /**
     * The background drain checks this budget before each entry, so an upload already in progress
     * can run past it.
     */
    private static final Duration flushTimeout = Duration.ofSeconds(30);
    private static final Duration shutdownTimeout = Duration.ofSeconds(5);
    /**
     * Set once through compareAndSet, so concurrent first calls share one executor.
     */
    private static final AtomicReference<ExecutorService> executor = new AtomicReference<>();
    private static final AtomicReference<ClientHolder> clientHolder = new AtomicReference<>();

    /**
     * pushed counts accepted entries, failed counts dead-lettered ones, and leftQueued counts
     * those kept for a later flush. Together they equal the number of pending entries drain saw.
     */
    public static final class UploadSummary {
        public final int pushed;
        public final int failed;
        public final int leftQueued;

        UploadSummary(int pushed, int failed, int leftQueued) {
            this.pushed = pushed;
            this.failed = failed;
            this.leftQueued = leftQueued;
        }
    }

    /**
     * Pairs a client with the host string and authorization it was built from, so a changed tenant
     * triggers a new client.
     */
    private static final class ClientHolder {
        private String apiHost;
        private @Nullable String authorization;
        final TraceUploadClient client;

        ClientHolder(Tenant tenant, TraceUploadClient client) {
            this.apiHost = tenant.getApiHost().toString();
            this.authorization = tenant.getAuthorization();
            this.client = client;
        }

        final boolean matches(Tenant tenant) {
            return apiHost.equals(tenant.getApiHost().toString()) &&
                    Objects.equals(authorization, tenant.getAuthorization());
        }
    }

    /**
     * Per-entry callback for diagnostic streaming.
     */
    public interface ResultListener {
        /**
         * Listener that ignores every result; the background flush uses it.
         */
        ResultListener NOOP = (type, id, response) -> {};

        void onResult(String commandType, String commandId, UploadResponse response);
    }

    /**
     * Fire-and-forget upload on a daemon background thread. Does nothing without
     * an authorized tenant; failures are logged, never thrown.
     */
    public static void flushInBackground(@Nullable Tenant tenant) {
        if (tenant == null || tenant.getAuthorization() == null) {
            return;
        }
        ExecutorService es = executor.get();
        // Two threads can both find no executor. The one that loses the compareAndSet shuts its
        // own executor down and uses the winner's, so only one shutdown hook is registered.
        if (es == null) {
            ExecutorService created = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "moderne-telemetry-flush");
                t.setDaemon(true);
                return t;
            });
            if (executor.compareAndSet(null, created)) {
                // Single shutdown hook closes both the executor and the long-lived client.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    created.shutdown();
                    try {
                        created.awaitTermination(shutdownTimeout.toMillis(), TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    } finally {
                        // getAndSet clears the holder so the client is closed only once here.
                        ClientHolder holder = clientHolder.getAndSet(null);
                        if (holder != null) {
                            holder.client.close();
                        }
                    }
                }, "moderne-telemetry-shutdown"));
                es = created;
            } else {
                created.shutdownNow();
                es = executor.get();
            }
        }
        // Copied into a final local so the lambda can capture it.
        final ExecutorService submit = es;
        try {
            submit.submit(() -> {
                // Each background task works on its own TraceQueue instance.
                TraceQueue telemetry = new TraceQueue();
                try {
                    TraceUploadClient client = clientFor(tenant);
                    drain(telemetry, client, flushTimeout, ResultListener.NOOP);
                } catch (Throwable t) {
                    LogUtils.logStackTrace(telemetry.logTarget(), "telemetry flush failed", t);
                }
            });
        } catch (RuntimeException ignored) {
            // Executor unavailable; skip this flush.
        }
    }

    /**
     * Synchronous push with a listener callback per entry and no time budget.
     */
    public static UploadSummary upload(Tenant tenant, ResultListener listener) {
        if (tenant == null || tenant.getAuthorization() == null) {
            return new UploadSummary(0, 0, 0);
        }
        TraceUploadClient client = clientFor(tenant);
        return drain(new TraceQueue(), client, null, listener);
    }

    /**
     * Purges expired entries first, then walks the pending list once. For example, with five
     * entries where the first returns OK and the second returns 429, the result is pushed 1,
     * failed 0, leftQueued 4.
     */
    private static UploadSummary drain(TraceQueue telemetry, TraceUploadClient client,
                                       @Nullable Duration timeLimit, ResultListener listener) {
        telemetry.purgeExpired();
        long deadlineNs = timeLimit == null ? Long.MAX_VALUE
                : System.nanoTime() + timeLimit.toNanos();

        List<TraceQueue.Pending> pending = telemetry.pending();
        int pushed = 0;
        int permanent = 0;
        int remaining = 0;
        boolean authShortCircuit = false;
        boolean rateLimited = false;

        for (TraceQueue.Pending entry : pending) {
            // After an auth failure, a rate limit or the deadline, leave the rest queued.
            if (authShortCircuit || rateLimited || System.nanoTime() > deadlineNs) {
                remaining++;
                continue;
            }
            // The listener sees every attempted entry, including ones that stay queued.
            UploadResponse response = client.upload(entry.commandType, entry.commandId, entry.csv);
            listener.onResult(entry.commandType, entry.commandId, response);
            switch (response.getKind()) {
                case OK -> {
                    TraceQueue.release(entry);
                    pushed++;
                }
                // These are treated as permanent: the entry is dead-lettered with the response
                // body, or an empty reason if there is none.
                case CLIENT_ERROR, FORBIDDEN -> {
                    TraceQueue.deadLetter(entry, response.getResponseBody() == null ? "" : response.getResponseBody());
                    permanent++;
                }
                // A 401 stops the pass, since later entries would fail the same way; the entry
                // remains queued.
                case UNAUTHORIZED -> {
                    LogUtils.logWarning(telemetry.logTarget(),
                            "upload returned 401 — run `mod config moderne login` to refresh your PAT.");
                    authShortCircuit = true;
                    remaining++;
                }
                // A 404 also stops the pass and keeps the entry, but without a warning.
                case NOT_FOUND -> {
                    authShortCircuit = true;
                    remaining++;
                }
                // A 429 stops attempting further entries during this pass.
                case RATE_LIMITED -> {
                    rateLimited = true;
                    remaining++;
                }
                // Transient failures keep the entry and move on to the next one.
                case SERVER_ERROR, NETWORK -> remaining++;
            }
        }

        // The info line is only written when there was something to push.
        if (!pending.isEmpty()) {
            LogUtils.logInfo(telemetry.logTarget(), "Pushed " + pushed + " of " + pending.size() + " traces" +
                    (permanent > 0 ? " — " + permanent + " failed" : ""));
        }

        return new UploadSummary(pushed, permanent, remaining);
    }

    /**
     * Reuses the cached client while the tenant still matches. Otherwise it builds one and swaps
     * it in with compareAndSet, closing the replaced client. A thread that loses the race closes
     * the client it built and retries.
     */
    private static TraceUploadClient clientFor(Tenant tenant) {
        for (;;) {
            ClientHolder current = clientHolder.get();
            if (current != null && current.matches(tenant)) {
                return current.client;
            }
            ClientHolder fresh = new ClientHolder(tenant, new TraceUploadClient(tenant));
            if (clientHolder.compareAndSet(current, fresh)) {
                if (current != null) {
                    current.client.close();
                }
                return fresh.client;
            }
            fresh.client.close();
        }
    }
}
