/*
 * Holds the command-line tool's process-wide settings. A single lazily created instance reads
 * bundled version resources when it is built. On the first getter call it parses a properties file
 * in a per-user directory into typed fields: tenant, artifact repository, JDK paths, Maven and
 * Gradle plugin settings, trust store and proxy. Every setter and remover updates its in-memory
 * field and then rewrites the file by re-reading all current keys, changing its own and storing
 * the whole set, so other keys survive. A second file in the same directory holds the active
 * recipe, and bundled resources can be copied there to be used as real files.
 */
package io.moderne.commons;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.recipe.ActiveRecipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.ci.BuildEnvironment;
import org.openrewrite.maven.MavenSettings;

public class GlobalConfiguration {
    /**
     * Created on the first getInstance call and reused for the rest of the process; there is no
     * reset, so loaded settings stay cached.
     */
    private static GlobalConfiguration INSTANCE;

    /**
     * Keys in the shared properties file; setters, removers and the lazy loader must use the same
     * names, or a value written by one is invisible to the other.
     */
    private static final String TENANT_HOST_PROPERTY = "tenant.host";
    private static final String TENANT_APIHOST_PROPERTY = "tenant.apiHost";
    private static final String TENANT_APITOKEN_PROPERTY = "tenant.apiToken";

    private static final String ARTIFACTS_URL_PROPERTY = "artifacts.url";
    private static final String ARTIFACTS_AUTHORIZATION_PROPERTY = "artifacts.authorization";
    private static final String ARTIFACTS_SKIPSSL_PROPERTY = "artifacts.skipSsl";

    private static final String MAVEN_SETTINGS_PROPERTY = "maven.settingsXml";
    private static final String MAVEN_PLUGIN_VERSION_PROPERTY = "maven.plugin.version";
    private static final String GRADLE_PLUGIN_VERSION_PROPERTY = "gradle.plugin.version";
    private static final String GRADLE_PLUGIN_REPOSITORY_PROPERTY = "gradle.plugin.repository";

    /**
     * Uses the standard JSSE trust store key name, but only inside this class's own file; nothing
     * shown here sets it as a system property.
     */
    private static final String TRUSTSTORE_PROPERTY = "javax.net.ssl.trustStore";

    private static final String HTTP_PROXY_HOST_PROPERTY = "http.proxyHost";
    private static final String HTTP_PROXY_PORT_PROPERTY = "http.proxyPort";

    private static final String JDK_LOCATIONS = "jdk.locations";

    /**
     * Both are read from bundled resources in the constructor, with fixed fallbacks when a
     * resource or key is absent.
     */
    private String version;
    private String astWriteVersion;

    /**
     * Computed once from the process environment; marked nullable, so callers of
     * getBuildEnvironment should expect null.
     */
    private final @Nullable BuildEnvironment buildEnvironment;

    /**
     * Set before parsing begins, so if parsing throws, later getters neither retry nor see fields
     * that parsing had not yet reached.
     */
    boolean loadedModerneConfig; // moderne.properties is read only once

    /**
     * Cached values from the file; each is null until loadModerneConfig runs or a setter assigns
     * it, and null again after the matching remove call.
     */
    private @Nullable Tenant tenant;
    private @Nullable ArtifactRepository artifactRepository;
    private @Nullable String jdkLocations;
    private @Nullable String mavenSettings;
    private @Nullable String mavenPluginVersion;
    private @Nullable String gradlePluginVersion;
    private @Nullable String gradlePluginRepository;
    private @Nullable Path trustStore;
    private @Nullable String httpProxyHost;
    private @Nullable Integer httpProxyPort;

    private GlobalConfiguration() {
        loadVersions();
        this.buildEnvironment = BuildEnvironment.build(System::getenv);
    }

    /**
     * Creates the single instance on the first call; construction reads the version resources and
     * the environment, so only the first call pays that cost.
     */
    public static GlobalConfiguration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GlobalConfiguration();
        }
        return INSTANCE;
    }

    /**
     * Same lookup as findTenant, but an absent tenant becomes a NoTenantException whose message
     * tells the user how to configure one, so it returns only a non-null tenant.
     */
    public @Nullable Tenant getTenant() {
        Tenant tenant = findTenant();
        if (tenant == null) {
            throw new NoTenantException("No tenant is configured. Please run `mod config moderne` to configure a tenant.");
        }
        return tenant;
    }

    /**
     * Returns null when any of the three tenant keys is missing from the file, because loadTenant
     * builds a tenant only when all three are present.
     */
    public @Nullable Tenant findTenant() {
        loadModerneConfig();
        return this.tenant;
    }

    /**
     * Writes a fresh active-recipe file that holds only the recipe key; the output stream
     * truncates, so any options, classpath or Java home stored there before are dropped.
     */
    public void setActiveRecipe(String recipeId) {
        Path activeRecipe = dotModerne().resolve("active.recipe");
        try (OutputStream os = Files.newOutputStream(activeRecipe)) {
            Properties props = new Properties();
            props.setProperty("recipe", recipeId);
            props.store(os, null);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write active recipe configuration", e);
        }
    }

    public ActiveRecipe loadActiveRecipe() {
        Path activeRecipe = dotModerne().resolve("active.recipe");
        // A missing file is a user-facing error rather than an empty result, and the message
        // points to the IDE as the place where the recipe is selected.
        if (!activeRecipe.toFile().exists()) {
            throw new CommandException("No active recipe found. Select an active recipe from the IDE.");
        }

        try (InputStream is = Files.newInputStream(activeRecipe)) {
            Properties props = new Properties();
            props.load(is);
            // Comma-separated option names; a blank or absent value becomes null rather than an
            // empty list, and the classpath and Java home below follow the same rule.
            String requiredOptionsStr = props.getProperty("required.options");
            // Classpath entries are comma-separated. An entry starting with a slash gets a file:
            // prefix so it parses as an absolute file URI, e.g. /tmp/a.jar becomes file:/tmp/a.jar
            // and then a Path. Entries that already carry a scheme are used as given, and an entry
            // with neither cannot be turned into a Path by Paths.get(URI).
            return new ActiveRecipe(
                    props.getProperty("recipe"),
                    StringUtils.isBlank(requiredOptionsStr) ? null : Arrays.asList(requiredOptionsStr.split(",")),
                    StringUtils.isBlank(props.getProperty("classpath")) ? null : Arrays.stream(props.getProperty("classpath").split(","))
                            .map(s -> s.startsWith("/") ? "file:" + s : s)
                            .map(URI::create)
                            .map(Paths::get)
                            .collect(Collectors.toList()),
                    StringUtils.isBlank(props.getProperty("java.home")) ? null : Paths.get(props.getProperty("java.home")));
        } catch (IOException e) {
            // Only read failures are wrapped here; an unchecked exception from URI.create or
            // Paths.get for a malformed classpath entry passes through unchanged.
            throw new CommandException("Failed to load active recipe configuration", e);
        }
    }

    public @Nullable ArtifactRepository getArtifactRepository() {
        loadModerneConfig();
        return artifactRepository;
    }

    /**
     * Splits the stored comma-joined string back into paths, e.g. /opt/jdk17,/opt/jdk21 gives two
     * paths. No stored value gives an empty list, while an empty stored string gives one empty
     * path.
     */
    public List<Path> getJdkLocations() {
        loadModerneConfig();
        return jdkLocations == null ? Collections.emptyList() :
                Arrays.stream(jdkLocations.split(","))
                        .map(jdkLocation -> Paths.get(jdkLocation))
                        .collect(Collectors.toList());
    }

    /**
     * Resolves the configured value in three steps: a ${VAR} or $VAR reference is replaced by that
     * environment variable's value, a leading ~/ is expanded to the user home, and the result is
     * made absolute and must exist. Returns null only when no value is configured; a missing
     * variable or a missing file raises a CommandException with remediation hints.
     */
    public @Nullable Path getMavenSettingsPath() {
        loadModerneConfig();
        Path mavenSettingsPath = null;
        if (mavenSettings != null) {
            String mavenSettingsEnv = getMavenSettingsEnv();
            if (mavenSettingsEnv != null) {
                if (System.getenv(mavenSettingsEnv) == null) {
                    throw new CommandException("Missing maven settings environment variable " + mavenSettingsEnv,
                            Ansi.ansi().render("Set environment variable @|bold " + mavenSettingsEnv + "|@ to a valid maven settings.xml path").toString(),
                            Ansi.ansi().render("Run @|bold mod config maven settings edit|@ with a new environment variable or valid path").toString()
                    );
                }
                mavenSettingsPath = Paths.get(System.getenv(mavenSettingsEnv));
            } else {
                mavenSettingsPath = Paths.get(mavenSettings);
            }

            //noinspection ConstantConditions
            if (mavenSettingsPath.toString().startsWith("~/")) {
                mavenSettingsPath = Paths.get(
                        mavenSettingsPath.toString().replaceFirst("^~", System.getProperty("user.home")));
            }
            // Relative values resolve against the working directory, so the same setting can point
            // to different files depending on where the command runs.
            mavenSettingsPath = mavenSettingsPath.toAbsolutePath();

            if (!mavenSettingsPath.toFile().exists()) {
                throw new CommandException("Maven settings file does not exist " + mavenSettingsPath);
            }
        }
        return mavenSettingsPath;
    }

    public @Nullable String getMavenSettingsEnv() {
        loadModerneConfig();
        if (mavenSettings != null) {
            // Accepts $NAME or ${NAME} and captures NAME, e.g. ${MVN_SETTINGS} yields
            // MVN_SETTINGS. Each brace is optional on its own, so $NAME} and ${NAME also match,
            // while a plain path like /x/settings.xml has no leading $ and does not.
            Pattern pattern = Pattern.compile("^\\$\\{?([^${}]+)}?$");
            Matcher matcher = pattern.matcher(mavenSettings);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    /**
     * Parses the resolved override file when one is configured; otherwise it defers to the
     * library's own reading of settings from disk. Each call parses anew with a fresh execution
     * context, so nothing is cached.
     */
    public @Nullable MavenSettings getMavenSettings() {
        loadModerneConfig();
        Path mavenSettingsPath = getMavenSettingsPath();
        if (mavenSettingsPath != null) {
            return MavenSettings.parse(mavenSettingsPath, new InMemoryExecutionContext());
        }
        return MavenSettings.readMavenSettingsFromDisk(new InMemoryExecutionContext());
    }

    /**
     * RELEASE is Maven's keyword for the newest released version and is used when no pinned
     * version is stored.
     */
    public String getMavenPluginVersion() {
        loadModerneConfig();
        return mavenPluginVersion == null ? "RELEASE" : mavenPluginVersion;
    }

    /**
     * latest.release is Gradle's dynamic selector for the newest release and is the default when
     * nothing is stored.
     */
    public String getGradlePluginVersion() {
        loadModerneConfig();
        return gradlePluginVersion == null ? "latest.release" : gradlePluginVersion;
    }

    public @Nullable String getGradlePluginRepository() {
        loadModerneConfig();
        return gradlePluginRepository;
    }

    public @Nullable Path getTrustStore() {
        loadModerneConfig();
        return trustStore;
    }

    public @Nullable String getHttpProxyHost() {
        loadModerneConfig();
        return httpProxyHost;
    }

    /**
     * The port is parsed with Integer.parseInt during loading, so a non-numeric stored port makes
     * the first load fail with NumberFormatException.
     */
    public @Nullable Integer getHttpProxyPort() {
        loadModerneConfig();
        return httpProxyPort;
    }

    /**
     * Updates the cache first and then the file. The file is re-read before saving so that keys
     * written since startup, including by another process, are kept.
     */
    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
        Properties props = moderneProperties();
        props.setProperty(TENANT_HOST_PROPERTY, tenant.getHost().toString());
        props.setProperty(TENANT_APIHOST_PROPERTY, tenant.getApiHost().toString());
        props.setProperty(TENANT_APITOKEN_PROPERTY, tenant.getApiToken());
        saveModerneProperties(props);
    }

    /**
     * Clears all three tenant keys together, matching loadTenant, which needs all three to build a
     * tenant.
     */
    public void removeTenant() {
        this.tenant = null;
        Properties props = moderneProperties();
        props.remove(TENANT_HOST_PROPERTY);
        props.remove(TENANT_APIHOST_PROPERTY);
        props.remove(TENANT_APITOKEN_PROPERTY);
        saveModerneProperties(props);
    }

    /**
     * The authorization is stored through its getValue. skipSsl is stored as the text true or
     * false, which loadArtifactRepository reads back with Boolean.parseBoolean.
     */
    public void setArtifactRepository(ArtifactRepository artifactRepository) {
        this.artifactRepository = artifactRepository;
        Properties props = moderneProperties();
        props.setProperty(ARTIFACTS_URL_PROPERTY, artifactRepository.getUrl().toString());
        props.setProperty(ARTIFACTS_AUTHORIZATION_PROPERTY, artifactRepository.getAuthorization().getValue());
        props.setProperty(ARTIFACTS_SKIPSSL_PROPERTY, String.valueOf(artifactRepository.isSkipSsl()));
        saveModerneProperties(props);
    }

    public void removeArtifactRepository() {
        this.artifactRepository = null;
        Properties props = moderneProperties();
        props.remove(ARTIFACTS_URL_PROPERTY);
        props.remove(ARTIFACTS_AUTHORIZATION_PROPERTY);
        props.remove(ARTIFACTS_SKIPSSL_PROPERTY);
        saveModerneProperties(props);
    }

    /**
     * Each path is made canonical before the paths are joined with commas, so getJdkLocations
     * returns the canonical forms. An I/O failure during canonicalization aborts before anything
     * is saved, though the stream may have run partway.
     */
    public void setJdkLocations(List<Path> jdkLocations) {
        this.jdkLocations = jdkLocations.stream().map(p -> {
            try {
                return p.toFile().getCanonicalFile().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).collect(Collectors.joining(","));

        Properties props = moderneProperties();
        props.setProperty(JDK_LOCATIONS, this.jdkLocations);
        saveModerneProperties(props);
    }

    public void removeJdkLocations() {
        this.jdkLocations = null;
        Properties props = moderneProperties();
        props.remove(JDK_LOCATIONS);
        saveModerneProperties(props);
    }

    /**
     * Stores the raw string, which may be a path or a $VAR reference; resolution and the existence
     * check happen only when it is read in getMavenSettingsPath.
     */
    public void setMavenSettings(String mavenSettings) {
        this.mavenSettings = mavenSettings;
        Properties props = moderneProperties();
        props.setProperty(MAVEN_SETTINGS_PROPERTY, mavenSettings);
        saveModerneProperties(props);
    }

    public void setMavenPluginVersion(String version) {
        this.mavenPluginVersion = version;
        Properties props = moderneProperties();
        props.setProperty(MAVEN_PLUGIN_VERSION_PROPERTY, version);
        saveModerneProperties(props);
    }

    /**
     * A null argument leaves that setting untouched both in the file and in memory, so passing
     * only a version keeps any repository stored earlier; removeGradleSettings clears both.
     */
    public void setGradlePluginSettings(@Nullable String version, @Nullable String repositoryUrl) {
        Properties props = moderneProperties();
        if (version != null) {
            props.setProperty(GRADLE_PLUGIN_VERSION_PROPERTY, version);
            gradlePluginVersion = version;
        }
        if (repositoryUrl != null) {
            props.setProperty(GRADLE_PLUGIN_REPOSITORY_PROPERTY, repositoryUrl);
            gradlePluginRepository = repositoryUrl;
        }
        saveModerneProperties(props);
    }

    public void removeMavenSettings() {
        this.mavenSettings = null;
        Properties props = moderneProperties();
        props.remove(MAVEN_SETTINGS_PROPERTY);
        saveModerneProperties(props);
    }

    public void removeMavenPluginVersion() {
        this.mavenPluginVersion = null;
        Properties props = moderneProperties();
        props.remove(MAVEN_PLUGIN_VERSION_PROPERTY);
        saveModerneProperties(props);
    }

    public void removeGradleSettings() {
        this.gradlePluginVersion = null;
        this.gradlePluginRepository = null;
        Properties props = moderneProperties();
        props.remove(GRADLE_PLUGIN_VERSION_PROPERTY);
        props.remove(GRADLE_PLUGIN_REPOSITORY_PROPERTY);
        saveModerneProperties(props);
    }

    /**
     * The path is stored as given, not made absolute, so a relative path is resolved against
     * whatever working directory reads it later.
     */
    public void setTrustStore(Path trustStore) {
        this.trustStore = trustStore;
        Properties props = moderneProperties();
        props.setProperty(TRUSTSTORE_PROPERTY, trustStore.toString());
        saveModerneProperties(props);
    }

    public void removeTrustStore() {
        this.trustStore = null;
        Properties props = moderneProperties();
        props.remove(TRUSTSTORE_PROPERTY);
        saveModerneProperties(props);
    }

    public void setHttpProxyHost(String httpProxyHost) {
        this.httpProxyHost = httpProxyHost;
        Properties props = moderneProperties();
        props.setProperty(HTTP_PROXY_HOST_PROPERTY, httpProxyHost);
        saveModerneProperties(props);
    }

    public void removeHttpProxyHost() {
        this.httpProxyHost = null;
        Properties props = moderneProperties();
        props.remove(HTTP_PROXY_HOST_PROPERTY);
        saveModerneProperties(props);
    }

    /**
     * The port is written as decimal text and parsed back into an Integer by loadModerneConfig.
     */
    public void setHttpProxyPort(Integer httpProxyPort) {
        this.httpProxyPort = httpProxyPort;
        Properties props = moderneProperties();
        props.setProperty(HTTP_PROXY_PORT_PROPERTY, String.valueOf(httpProxyPort));
        saveModerneProperties(props);
    }

    public void removeHttpProxyPort() {
        this.httpProxyPort = null;
        Properties props = moderneProperties();
        props.remove(HTTP_PROXY_PORT_PROPERTY);
        saveModerneProperties(props);
    }

    /**
     * Looks the resource up at the classpath root; a missing resource fails at once with a
     * NullPointerException from requireNonNull.
     */
    public Path getResource(String resourceName) {
        return getResource(Objects.requireNonNull(GlobalConfiguration.class.getResourceAsStream("/" + resourceName)), resourceName);
    }

    /**
     * Copies the stream into the per-user directory under the resource's own name, replacing any
     * existing copy, and returns that file path so callers can hand a real file to tools that need
     * one.
     */
    public Path getResource(InputStream resourceStream, String resourceName) {
        Path resourcePath = dotModerne().resolve(resourceName);
        try {
            Files.copy(Objects.requireNonNull(resourceStream), resourcePath, StandardCopyOption.REPLACE_EXISTING);
            return resourcePath;
        } catch (IOException e) {
            // a locked copy from an earlier run is still usable
            if (e instanceof FileSystemException && e.getMessage().contains("being used by another process")) {
                return resourcePath;
            }
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Computed on every call from user.home and created if absent, so callers never need to create
     * it; if it cannot be created, a CommandException is thrown. The returned path is always
     * absolute.
     */
    public Path dotModerne() {
        Path dotModerne = Paths.get(System.getProperty("user.home"), ".moderne", "cli");
        if (!Files.exists(dotModerne) && !dotModerne.toFile().mkdirs()) {
            throw new CommandException("Unable to create a .moderne directory in the user home directory.");
        }
        return dotModerne.toAbsolutePath();
    }

    /**
     * Both resources are loaded into one Properties object; a later key with the same name
     * replaces an earlier one, and missing resources fall back to fixed defaults.
     */
    private void loadVersions() {
        try (InputStream props =  GlobalConfiguration.class.getClassLoader().getResourceAsStream("moderne-cli.properties");
            InputStream astProps = GlobalConfiguration.class.getClassLoader().getResourceAsStream("moderne-ast-write.properties")) {
            Properties props2 = new Properties();
            if (props != null) {
                props2.load(props);
            }
            // Read before the second resource is merged, so this value comes only from the first
            // file or the default.
            version = props2.getProperty("version", "v0.1.1-SNAPSHOT");
            if (astProps != null) {
                props2.load(astProps);
            }
            // Sees keys from both files, so ast.version may come from either one.
            astWriteVersion = props2.getProperty("ast.version", "latest.release");
        } catch (Exception e) {
            // Any failure, including one from the second resource, is reported under the first
            // file's name.
            throw new CommandException("Failed to load moderne-cli.properties", e);
        }
    }

    /**
     * Reads the file once per process and overwrites the cached fields from it. Setters keep the
     * file and the fields in step, so loading after a setter yields the same values.
     */
    private void loadModerneConfig() {
        if (loadedModerneConfig) {
            return;
        } // otherwise, we need to load the config
        loadedModerneConfig = true;
        Properties props = moderneProperties();
        // load various moderne config
        loadTenant(props);
        loadArtifactRepository(props);
        this.jdkLocations = props.getProperty(JDK_LOCATIONS);
        this.mavenSettings = props.getProperty(MAVEN_SETTINGS_PROPERTY);
        this.mavenPluginVersion = props.getProperty(MAVEN_PLUGIN_VERSION_PROPERTY);
        this.gradlePluginVersion = props.getProperty(GRADLE_PLUGIN_VERSION_PROPERTY);
        this.gradlePluginRepository = props.getProperty(GRADLE_PLUGIN_REPOSITORY_PROPERTY);
        // Missing keys become null rather than defaults; defaults such as the plugin versions are
        // applied in the getters.
        this.trustStore = Optional.ofNullable(props.getProperty(TRUSTSTORE_PROPERTY))
                .map(Paths::get)
                .orElse(null);
        this.httpProxyHost = props.getProperty(HTTP_PROXY_HOST_PROPERTY);
        this.httpProxyPort = Optional.ofNullable(props.getProperty(HTTP_PROXY_PORT_PROPERTY))
                .map(Integer::parseInt)
                .orElse(null);
    }

    /**
     * Builds a tenant only when host, API host and token are all present; otherwise the field is
     * left as it was. A scheme without a URL handler becomes a CommandException with a hint to
     * reconfigure, while a malformed URI string throws IllegalArgumentException from URI.create.
     */
    private void loadTenant(Properties props) {
        String tenantHost = props.getProperty(TENANT_HOST_PROPERTY);
        String tenantApiHost = props.getProperty(TENANT_APIHOST_PROPERTY);
        String tenantApiToken = props.getProperty(TENANT_APITOKEN_PROPERTY);
        if (tenantHost != null && tenantApiHost != null && tenantApiToken != null) {
            URL tenantHostUrl;
            try {
                tenantHostUrl = URI.create(tenantHost).toURL();
            } catch (MalformedURLException e) {
                throw new CommandException(TENANT_HOST_PROPERTY + " is not a valid URL", e, "Run `mod config moderne` and configure the tenant with valid values.");
            }

            URL tenantApiUrl;
            try {
                tenantApiUrl = URI.create(tenantApiHost).toURL();
            } catch (MalformedURLException e) {
                throw new CommandException(TENANT_APIHOST_PROPERTY + " is not a valid URL", e, "Run `mod config moderne` and configure the tenant with valid values.");
            }

            this.tenant = new Tenant(tenantHostUrl, tenantApiUrl, tenantApiToken);
        }
    }

    /**
     * Only the URL is required. A missing authorization stays null, and a missing or non-true
     * skipSsl flag reads as false, since Boolean.parseBoolean accepts only true, in any case.
     */
    private void loadArtifactRepository(Properties props) {
        String artifactsUrl = props.getProperty(ARTIFACTS_URL_PROPERTY);
        String artifactsAuthorization = props.getProperty(ARTIFACTS_AUTHORIZATION_PROPERTY);
        String artifactsSkipSsl = props.getProperty(ARTIFACTS_SKIPSSL_PROPERTY);
        if (artifactsUrl != null) {
            try {
                this.artifactRepository = new ArtifactRepository(
                        URI.create(artifactsUrl).toURL(),
                        artifactsAuthorization,
                        Boolean.parseBoolean(artifactsSkipSsl)
                );
            } catch (MalformedURLException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private Path modernePropertiesFile() {
        return dotModerne().resolve("moderne.properties");
    }

    /**
     * Returns an empty set when the file does not exist yet, so the first setter creates the file
     * with just its own key.
     */
    private Properties moderneProperties() {
        Properties props = new Properties();
        Path globalConfigFile = modernePropertiesFile();
        if (Files.exists(globalConfigFile)) {
            try (InputStream is = Files.newInputStream(globalConfigFile)) {
                props.load(is);
            } catch (IOException e) {
                throw new CommandException("Failed to read ~/.moderne/cli/moderne.properties", e);
            }
        }
        return props;
    }

    /**
     * Overwrites the whole file with the given set; Properties.store writes a timestamp comment
     * and escapes values, and key order is not kept between saves.
     */
    private void saveModerneProperties(Properties props) {
        try (OutputStream os = Files.newOutputStream(modernePropertiesFile())) {
            props.store(os, null);
        } catch (IOException e) {
            throw new CommandException("Unable to save moderne.properties", e);
        }
    }

    public String getVersion() {
        return version;
    }

    public String getAstWriteVersion() {
        return astWriteVersion;
    }

    /**
     * May return null, because the field is nullable.
     */
    public BuildEnvironment getBuildEnvironment() {
        return buildEnvironment;
    }

    /**
     * Lets callers tell a missing tenant apart from other command failures while it is still
     * handled as a CommandException.
     */
    public static class NoTenantException extends CommandException {
        public NoTenantException(String errorMessage) {
            super(errorMessage);
        }
    }
}
