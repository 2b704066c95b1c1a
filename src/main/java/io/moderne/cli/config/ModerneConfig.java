package io.moderne.cli.config;

import io.moderne.cli.Repository;

import org.jspecify.annotations.Nullable;

/**
 * Access to the settings as a whole, for commands that read several of them.
 */
public final class ModerneConfig {
    /**
     * The instance holds no state, so load, getInstance, instance and get all return this same
     * object.
     */
    private static final ModerneConfig INSTANCE = new ModerneConfig();

    private ModerneConfig() {
    }

    /**
     * Settings are read from the files on each access, so every call sees the current values.
     */
    public static ModerneConfig load() {
        return INSTANCE;
    }

    public static ModerneConfig getInstance() {
        return INSTANCE;
    }

    public static ModerneConfig instance() {
        return INSTANCE;
    }

    public static ModerneConfig get() {
        return INSTANCE;
    }

    public ConfigProperty<java.nio.file.Path> trustStore() {
        return ConfigKeys.trustStore();
    }

    public ConfigProperty<HttpConfig> httpConfig() {
        return ConfigKeys.proxy();
    }

    public RequiredProperty<Tenant> tenant() {
        return Tenant.CONFIGURED;
    }

    public Organizations organizations() {
        return Organizations.INSTANCE;
    }

    /**
     * The organization a repository is configured to belong to ({@code organization}, set per
     * repository or globally).
     */
    public static final class Organizations {
        private static final Organizations INSTANCE = new Organizations();
        /**
         * Read through ConfigProperty, so no default applies: with nothing set anywhere, the
         * organization is null.
         */
        private static final ConfigProperty<String> ORGANIZATION = ConfigProperty.of(new StringProperty("organization"));

        public @Nullable String organizationFor(Repository repository) {
            // Transient value first, then saved, then global.
            return ORGANIZATION.get(repository);
        }
    }
}
