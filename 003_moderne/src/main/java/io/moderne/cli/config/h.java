package io.moderne.cli.config;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The factory's communication channels under short names: the properties {@code h.a} (Slack),
 * {@code h.b} (webhook) and {@code h.c} (SMS), read through {@link ProxyConfigs}, and their values
 * {@link a}, {@link c} and {@link b}.
 */
@SuppressWarnings("StaticVariableName")
public final class h {
    private h() {
    }

    /**
     * Slack: token, app token (may be null), channel.
     */
    public record a(String a, @Nullable String b, String c) {
    }

    /**
     * SMS: API URL, Authorization header, from number, to number.
     */
    public record b(String a, String b, String c, String d) {
    }

    /**
     * Webhook: URL and bearer token (may be null).
     */
    public record c(String a, @Nullable String b) {
    }

    public static final Property<a> a = new Property<>() {
        @Override
        protected void save(@Nullable Object value, Path configFile) {
            a slack = (a) value;
            ProxyConfigs.slackConfig.save(slack == null ? null : new ProxyConfigs.SlackConfig(slack.a(), slack.b(), slack.c()), configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            ProxyConfigs.SlackConfig slack = ProxyConfigs.slackConfig.load(configFile);
            return slack == null ? null : new a(slack.token(), slack.appToken(), slack.channel());
        }
    };

    public static final Property<c> b = new Property<>() {
        @Override
        protected void save(@Nullable Object value, Path configFile) {
            c webhook = (c) value;
            ProxyConfigs.webhookConfig.save(webhook == null ? null : new ProxyConfigs.WebhookConfig(webhook.a(), webhook.b()), configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            ProxyConfigs.WebhookConfig webhook = ProxyConfigs.webhookConfig.load(configFile);
            return webhook == null ? null : new c(webhook.url(), webhook.token());
        }
    };

    public static final Property<b> c = new Property<>() {
        @Override
        protected void save(@Nullable Object value, Path configFile) {
            b sms = (b) value;
            ProxyConfigs.smsConfig.save(sms == null ? null : new ProxyConfigs.SmsConfig(sms.a(), sms.b(), sms.c(), sms.d()), configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            ProxyConfigs.SmsConfig sms = ProxyConfigs.smsConfig.load(configFile);
            return sms == null ? null : new b(sms.apiUrl(), sms.authHeader(), sms.fromNumber(), sms.toNumber());
        }
    };
}
