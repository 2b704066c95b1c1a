/*
 * Stores Slack, webhook and SMS notification settings as flat string keys under comms. in a config
 * file. Each public composite property saves a typed record by handing each field to its own
 * private string property, and loads by reading those fields back into a record. A null record
 * passes null for every one of its keys. Loading returns null unless all of a record's required
 * fields are stored.
 */
package io.moderne.cli.config;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

public final class ProxyConfigs {

    /**
     * Per-field Slack keys, private so callers reach them only through slackConfig.
     */
    private static final Property<String> slackToken = new StringProperty("comms.slack.token");
    private static final Property<String> slackAppToken = new StringProperty("comms.slack.appToken");
    private static final Property<String> slackChannel = new StringProperty("comms.slack.channel");

    /**
     * Slack needs a token and a channel; a missing app token still yields a config, with appToken
     * null.
     */
    public static final Property<SlackConfig> slackConfig = new Property<>() {
        @Override
        protected void save(@Nullable Object config, Path configFile) {
            @SuppressWarnings("unchecked") SlackConfig slack = ((SlackConfig) config);
            // A null config passes null for each of the three keys in turn.
            slackToken.save(slack == null ? null : slack.token, configFile);
            slackAppToken.save(slack == null ? null : slack.appToken, configFile);
            slackChannel.save(slack == null ? null : slack.channel, configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            String storedToken = slackToken.load(configFile);
            String storedChannel = slackChannel.load(configFile);
            // Both required keys are read first; if either is absent the result is null, even when
            // an app token is stored.
            return storedToken != null && storedChannel != null
                    ? new SlackConfig(storedToken, slackAppToken.load(configFile), storedChannel)
                    : null;
        }
    };

    private static final Property<String> webhookUrl = new StringProperty("comms.webhook.url");
    private static final Property<String> webhookToken = new StringProperty("comms.webhook.token");

    /**
     * A webhook needs only its URL; the token is optional.
     */
    public static final Property<WebhookConfig> webhookConfig = new Property<>() {
        @Override
        protected void save(@Nullable Object config, Path configFile) {
            @SuppressWarnings("unchecked") WebhookConfig wh = ((WebhookConfig) config);
            webhookUrl.save(wh == null ? null : wh.url, configFile);
            webhookToken.save(wh == null ? null : wh.token, configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            String storedUrl = webhookUrl.load(configFile);
            // The token is read only after a URL is found, so a file holding only
            // comms.webhook.token loads as null.
            return storedUrl != null ? new WebhookConfig(storedUrl, webhookToken.load(configFile)) : null;
        }
    };

    private static final Property<String> smsApiUrl = new StringProperty("comms.sms.apiUrl");
    private static final Property<String> smsAuthHeader = new StringProperty("comms.sms.authHeader");
    private static final Property<String> smsFromNumber = new StringProperty("comms.sms.fromNumber");
    private static final Property<String> smsToNumber = new StringProperty("comms.sms.toNumber");

    /**
     * SMS has no optional field: all four keys must be stored for a config to load.
     */
    public static final Property<SmsConfig> smsConfig = new Property<>() {
        @Override
        protected void save(@Nullable Object config, Path configFile) {
            @SuppressWarnings("unchecked") SmsConfig sms = ((SmsConfig) config);
            smsApiUrl.save(sms == null ? null : sms.apiUrl, configFile);
            smsAuthHeader.save(sms == null ? null : sms.authHeader, configFile);
            smsFromNumber.save(sms == null ? null : sms.fromNumber, configFile);
            smsToNumber.save(sms == null ? null : sms.toNumber, configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            String storedApiUrl = smsApiUrl.load(configFile);
            String storedAuthHeader = smsAuthHeader.load(configFile);
            String storedFromNumber = smsFromNumber.load(configFile);
            String storedToNumber = smsToNumber.load(configFile);
            // Example: with apiUrl, authHeader and fromNumber stored but toNumber missing, this
            // returns null rather than a partial record.
            return storedApiUrl != null && storedAuthHeader != null && storedFromNumber != null && storedToNumber != null
                    ? new SmsConfig(storedApiUrl, storedAuthHeader, storedFromNumber, storedToNumber)
                    : null;
        }
    };

    // --- Typed config records ---

    public record SlackConfig(
        String token,
        @Nullable String appToken,
        String channel
    ) {}

    public record WebhookConfig(
        String url,
        @Nullable String token
    ) {}

    /**
     * The loader builds this record only when every key is present, so all four fields are
     * non-null.
     */
    public record SmsConfig(
        String apiUrl,
        String authHeader,
        String fromNumber,
        String toNumber
    ) {}
}
