package io.moderne.cli.factory.comms;

import io.moderne.cli.config.ProxyConfigs;
import io.moderne.cli.factory.ForemanBridge;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Coordinator for outbound Factory communications. Wires configured channel
 * adapters to the {@link DeliveryQueue} and provides the API for components
 * to emit events.
 *
 * <p>Built from config properties. If no channels are
 * configured, this becomes a no-op — all emit calls are silently ignored.</p>
 */
public class FactoryComms implements Closeable {

    private final @Nullable DeliveryQueue deliveryQueue;
    private final List<ChannelOutboundAdapter> adapters;
    private final PrintWriter out;

    private FactoryComms(PrintWriter out, List<ChannelOutboundAdapter> adapters) {
        this.out = out;
        this.adapters = adapters;
        // No delivery thread is started when no channels are configured, so emit and close do
        // nothing.
        this.deliveryQueue = adapters.isEmpty() ? null : new DeliveryQueue(adapters, out);
    }

    /**
     * Build from current configuration. Returns a no-op instance if no channels
     * are configured.
     */
    public static FactoryComms fromConfig(PrintWriter out) {
        List<ChannelOutboundAdapter> adapters = new ArrayList<>();

        // Each channel is enabled only when its configuration property yields a non-null value;
        // adapters keep the order slack, webhook, sms.
        ProxyConfigs.SlackConfig slack = ProxyConfigs.slackConfig.get();
        if (slack != null) {
            adapters.add(new SlackAdapter(slack.token(), slack.appToken(), slack.channel()));
        }

        ProxyConfigs.WebhookConfig webhook = ProxyConfigs.webhookConfig.get();
        if (webhook != null) {
            adapters.add(new WebhookAdapter(webhook.url(), webhook.token()));
        }

        ProxyConfigs.SmsConfig sms = ProxyConfigs.smsConfig.get();
        if (sms != null) {
            adapters.add(new SMSAdapter(
                    sms.apiUrl(),
                    sms.authHeader(),
                    sms.fromNumber(),
                    sms.toNumber()));
        }

        // Announces the enabled channels once so the user can see where notifications will go.
        if (!adapters.isEmpty()) {
            out.println("Notifications: " + String.join(", ",
                    adapters.stream().map(ChannelOutboundAdapter::channelName).toList()));
        }

        return new FactoryComms(out, adapters);
    }

    /**
     * Enqueue a factory event for delivery to all configured channels.
     * No-op if no channels are configured. Non-blocking.
     */
    public void emit(FactoryEvent event) {
        if (deliveryQueue != null) {
            deliveryQueue.enqueue(event);
        }
    }

    /**
     * Send a start notification directly to all channels (synchronous).
     */
    public void notifyStart(String runId, String goal) {
        for (ChannelOutboundAdapter adapter : adapters) {
            // Failures are caught per adapter so that one broken channel does not keep the others
            // from being notified; the failure is logged without a retry.
            try {
                adapter.onFactoryStart(runId, goal);
            } catch (Exception e) {
                out.println("  [comms] " + adapter.channelName() +
                        " start notification failed: " + e.getMessage());
            }
        }
    }

    /**
     * Send an end notification directly to all channels (synchronous).
     */
    public void notifyEnd(String runId) {
        // Runs on the calling thread, so a slow adapter delays the caller, unlike emit.
        for (ChannelOutboundAdapter adapter : adapters) {
            try {
                adapter.onFactoryEnd(runId);
            } catch (Exception e) {
                out.println("  [comms] " + adapter.channelName() +
                        " end notification failed: " + e.getMessage());
            }
        }
    }

    /**
     * Set the foreman bridge on any adapter that supports interactive mode.
     * Only SlackAdapter uses this; other adapters
     * remain one-shot regardless.
     */
    public void setForeman(ForemanBridge foreman) {
        for (ChannelOutboundAdapter adapter : adapters) {
            // The pattern-matching instanceof picks out Slack adapters only; other adapters are
            // left unchanged.
            if (adapter instanceof SlackAdapter slack) {
                slack.withForeman(foreman);
            }
        }
    }

    /**
     * Whether any channels are configured.
     */
    public boolean hasChannels() {
        return !adapters.isEmpty();
    }

    @Override
    public void close() {
        // Closing the queue also closes every adapter; with no channels there is nothing to
        // release.
        if (deliveryQueue != null) {
            deliveryQueue.close();
        }
    }
}
