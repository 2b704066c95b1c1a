/*
 * Builds the config properties the config commands edit, each pairing a stored key with
 * conversions between the stored form and its typed value. Several are wrapped in GlobalConfig.
 * The proxy key is written through ProxyConfig.PROXY but exposes only host and port.
 */
package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * The settings the {@code config} commands edit, by name.
 */
public final class ConfigKeys {
    private ConfigKeys() {
    }

    public static ConfigProperty<User> activeUser() {
        // The user is stored as a two-key map. String.valueOf turns a missing name or email into
        // the text "null" rather than null.
        return new GlobalConfig<>(ConfigProperty.of(new ObjectProperty<Map<String, Object>, User>("user",
                (name, map) -> new User(String.valueOf(map.get("name")), String.valueOf(map.get("email"))),
                user -> Map.of("name", user.getName(), "email", user.getEmail()))));
    }

    public static ConfigProperty<Boolean> indexRecipes() {
        return new GlobalConfig<>(ConfigProperty.of(new BooleanProperty("feature.indexRecipes")));
    }

    public static ConfigProperty<List<String>> activeStyles() {
        return ConfigProperty.of(new ObjectProperty<>("build.activeStyles"));
    }

    public static ConfigProperty<String> gradleRoot() {
        return ConfigProperty.of(new StringProperty("gradle.root"));
    }

    public static ConfigProperty<List<Path>> jdkHomes() {
        // Paths are saved as absolute strings, so a relative JDK path is fixed against the working
        // directory when it is saved.
        return ConfigProperty.of(new ObjectProperty<List<String>, List<Path>>("java.jdks",
                (name, paths) -> paths.stream().map(Path::of).toList(),
                paths -> paths.stream().map(path -> path.toAbsolutePath().toString()).toList()));
    }

    public static ConfigProperty<Path> trustStore() {
        return new GlobalConfig<>(ConfigProperty.of(SslConfig.TRUST_STORE));
    }

    /**
     * The proxy host and port, kept in the same keys as {@link ProxyConfig#PROXY}; setting it
     * replaces the whole proxy setting.
     */
    public static ConfigProperty<HttpConfig> proxy() {
        return new GlobalConfig<>(new ConfigProperty<>() {
            @Override
            protected void writeValue(@org.jspecify.annotations.Nullable HttpConfig value, Path configFile) {
                // Only host and port are taken from the value; the other three HttpProxy arguments
                // are null.
                ProxyConfig.PROXY.save(value == null ? null : new HttpProxy(value.getHost(), value.getPort(), null, null, null), configFile);
            }

            @Override
            protected @org.jspecify.annotations.Nullable HttpConfig getValue(Path configFile) {
                HttpProxy proxy = ProxyConfig.PROXY.load(configFile);
                // Everything in the stored proxy except host and port is dropped from the returned
                // value.
                return proxy == null ? null : new HttpConfig(proxy.getHost(), proxy.getPort());
            }
        });
    }
}
