package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The HTTP proxy as {@link ProxySettings}, kept in the same {@code http.*} keys as
 * {@link ProxyConfig#PROXY}.
 */
public final class ProxyProperties {
    private ProxyProperties() {
    }

    /**
     * Converts field by field between ProxySettings and HttpProxy, so both views share the stored
     * http keys.
     */
    public static final Property<ProxySettings> PROXY = new Property<>() {
        @Override
        protected void save(@Nullable Object value, Path configFile) {
            ProxySettings s = (ProxySettings) value;
            // Null removes the proxy from the file.
            ProxyConfig.PROXY.save(s == null ? null :
                    new HttpProxy(s.getHost(), s.getPort(), s.getNonProxyHosts(), s.getUsername(), s.getPassword()), configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            HttpProxy p = ProxyConfig.PROXY.load(configFile);
            // With no proxy stored, the result is null rather than empty settings.
            return p == null ? null : new ProxySettings(p.getHost(), p.getPort(), p.getNonProxyHosts(), p.getUsername(), p.getPassword());
        }
    };

    /**
     * The proxy as JVM system properties for both http and https; empty when none is set.
     */
    public static Map<String, String> asMap() {
        return ProxyConfig.toSystemProperties();
    }
}
