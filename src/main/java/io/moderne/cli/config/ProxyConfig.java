/*
 * Groups five flat http.* settings into one HttpProxy value and turns it into JVM proxy system
 * properties. PROXY is an anonymous Property whose save writes each field through its own
 * sub-property and whose load rebuilds an HttpProxy from them, with the stored host deciding
 * whether any proxy exists. toSystemProperties reads PROXY and emits each non-null field. Host,
 * port, user and password go under both http and https keys, while non-proxy hosts go under the
 * http key only.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class ProxyConfig {
    private static final Property<String> PROXY_HOST = new StringProperty("http.proxyHost");
    /**
     * The port is stored as text and read back with Integer.parseInt, so a non-numeric stored
     * value throws NumberFormatException on load. Object::toString writes it back as text.
     */
    private static final Property<Integer> PROXY_PORT = new ObjectProperty<>(
            "http.proxyPort",
            (property, value) -> Integer.parseInt(value),
            Object::toString
    );
    private static final Property<String> NON_PROXY_HOSTS = new StringProperty("http.nonProxyHosts");
    private static final Property<String> PROXY_USER = new StringProperty("http.proxyUser");
    private static final Property<String> PROXY_PASSWORD = new StringProperty("http.proxyPassword");

    public static final Property<HttpProxy> PROXY = new Property<HttpProxy>() {
        @Override
        protected void save(@Nullable Object value, Path configFile) {
            // A null proxy passes null to all five sub-properties. Otherwise every field is passed
            // as is, including fields that are null.
            HttpProxy proxy = (HttpProxy) value;
            PROXY_HOST.save(proxy == null ? null : proxy.getHost(), configFile);
            PROXY_PORT.save(proxy == null ? null : proxy.getPort(), configFile);
            NON_PROXY_HOSTS.save(proxy == null ? null : proxy.getNonProxyHosts(), configFile);
            PROXY_USER.save(proxy == null ? null : proxy.getUsername(), configFile);
            PROXY_PASSWORD.save(proxy == null ? null : proxy.getPassword(), configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            String host = (String) PROXY_HOST.load(configFile);
            // Without a host, load returns no proxy even if a port or credentials are stored, and
            // toSystemProperties then returns an empty map.
            if (host == null) {
                return null;
            }
            return new HttpProxy(
                    host,
                    (Integer) PROXY_PORT.load(configFile),
                    (String) NON_PROXY_HOSTS.load(configFile),
                    (String) PROXY_USER.load(configFile),
                    (String) PROXY_PASSWORD.load(configFile)
            );
        }
    };

    public static Map<String, String> toSystemProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        HttpProxy proxy = PROXY.get();
        if (proxy == null) {
            return properties;
        }
        if (proxy.getHost() != null) {
            properties.put("http.proxyHost", proxy.getHost());
            properties.put("https.proxyHost", proxy.getHost());
        }
        if (proxy.getPort() != null) {
            String port = proxy.getPort().toString();
            properties.put("http.proxyPort", port);
            properties.put("https.proxyPort", port);
        }
        // Only this entry lacks an https counterpart. Every other field is written under both
        // prefixes.
        if (proxy.getNonProxyHosts() != null) {
            properties.put("http.nonProxyHosts", proxy.getNonProxyHosts());
        }
        if (proxy.getUsername() != null) {
            properties.put("http.proxyUser", proxy.getUsername());
            properties.put("https.proxyUser", proxy.getUsername());
        }
        if (proxy.getPassword() != null) {
            properties.put("http.proxyPassword", proxy.getPassword());
            properties.put("https.proxyPassword", proxy.getPassword());
        }
        return properties;
    }
}
