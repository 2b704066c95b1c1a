/*
 * Resolves a recipe artifact through Maven, loads its recipes in their own class loader and
 * installs them into an index. The picocli entry point doRun passes its options to installRecipes.
 * installRecipes calls resolveRecipes, reports the selected version and the recipe count on the
 * progress bar, and hands the result to RecipeMarketplace.install for recipe.index under the
 * output directory. resolveRecipes appends diagnostics to a log file and builds Maven settings
 * from nothing or a settings file, plus an optional extra repository. It then resolves a generated
 * POM that depends on the artifact, downloads the runtime classpath into a local cache, and scans
 * that classpath for recipes.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.ui.Links;
import io.moderne.cli.a.UnirestHttpSender;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.recipe.RecipesAndClassLoader;
import io.moderne.recipe.RecipeClassLoader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.openrewrite.HttpSenderExecutionContextView;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.config.Environment;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenParser;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.cache.LocalMavenArtifactCache;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.Scope;
import org.openrewrite.maven.utilities.MavenArtifactDownloader;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;

import picocli.CommandLine;

@CommandLine.Command(name = "install-recipes")
public class InstallRecipes extends ModJavaCommand {

    /**
     * When set, resolveRecipes merges this URL into the Maven settings as the repository of an
     * always-active profile.
     */
    @CommandLine.Option(names = "--repository")
    @Nullable
    String repository;

    /**
     * When absent, resolution starts from empty settings and a hint about configuring settings.xml
     * is logged.
     */
    @CommandLine.Option(names = "--maven-settings")
    @Nullable
    Path mavenSettings;

    @CommandLine.Option(names = "--job-id", required = true)
    String jobId;

    @CommandLine.Option(names = "--group-id", required = true)
    String groupId;

    @CommandLine.Option(names = "--artifact-id", required = true)
    String artifactId;

    @CommandLine.Option(names = "--version", required = true)
    String version;

    /**
     * When set, this is resolved in place of --version.
     */
    @CommandLine.Option(names = "--dated-snapshot-version")
    @Nullable
    String datedSnapshotVersion;

    /**
     * The recipe.index file is written in this directory.
     */
    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    /**
     * Controls both certificate validation in UnirestHttpSender and the SSL lines written to the
     * log.
     */
    @CommandLine.Option(names = "--skip-ssl", defaultValue = "false")
    boolean skipSsl;

    @Override
    public void doRun(ProgressBar progressBar) {
        // logFile is not declared here; it comes from ModJavaCommand.
        installRecipes(
                new ResolvedGroupArtifactVersion(
                        repository,
                        groupId,
                        artifactId,
                        version,
                        datedSnapshotVersion
                ),
                jobId,
                skipSsl,
                progressBar,
                logFile,
                outputDir,
                mavenSettings
        );
    }

    public static void installRecipes(ResolvedGroupArtifactVersion artifact,
                                      String jobId,
                                      boolean skipSsl,
                                      ProgressBar progressBar,
                                      Path logFile,
                                      Path outputDir,
                                      @Nullable Path mavenSettings) {
        RecipesAndClassLoader loaded = resolveRecipes(artifact, skipSsl, progressBar, logFile, mavenSettings);

        // This is the version that was actually resolved. The message appears only when it differs
        // from both the requested version and the dated snapshot version, for example when 2.0 is
        // requested and 2.1 is resolved.
        String loadedVersion = loaded.getRecipeGav().getVersion();
        if (!loadedVersion.equals(artifact.getVersion()) && !loadedVersion.equals(artifact.getDatedSnapshotVersion())) {
            progressBar.intermediateResult(String.format("Selected version %s", loadedVersion));
        }
        progressBar.intermediateResult(String.format("Found %d recipes", loaded.getRecipes().size()));

        // Installation uses the loaded recipes together with the class loader and coordinates that
        // resolveRecipes returned.
        new RecipeMarketplace().install(loaded, jobId, outputDir.resolve("recipe.index"));
    }

    @SuppressWarnings("unused")
    private static RecipesAndClassLoader resolveRecipes(ResolvedGroupArtifactVersion recipeGav, boolean skipSsl, ProgressBar progressBar, Path logFile, @Nullable Path mavenSettingsPath) {
        // The log is opened with CREATE and APPEND, so runs accumulate in one file.
        // try-with-resources closes both writers, and an IOException from opening or closing them
        // is rethrown as UncheckedIOException.
        try (Writer logWriter = Files.newBufferedWriter(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
             PrintWriter out = new PrintWriter(logWriter)) {
            if (skipSsl) {
                out.println("Skipping SSL certificate validation");
            } else {
                // These JSSE system properties are only reported here. A configured trust store
                // file is logged in preference to a trust store type.
                String trustStore = System.getProperty("javax.net.ssl.trustStore");
                String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
                if (trustStore == null) {
                    if (trustStoreType == null) {
                        out.println("SSL certificate validation is enabled but no trust store file or type has been set.");
                        out.println("If you encounter SSL errors either opt out of validation with \"--skip-ssl\" or use \"mod config http trust-store\" to configure a trust store.");
                    } else {
                        out.println("SSL certificate validation enabled with trust store type: " + trustStoreType);
                    }
                } else {
                    out.println("SSL certificate validation enabled with trust store: " + trustStore);
                }
            }
            // Flushes so the SSL lines reach the log before the network work, which can be slow or
            // fail.
            out.flush();

            // True only for org.openrewrite:rewrite-java, which adds a second dependency on
            // rewrite-java-17 at the same version to the generated POM below.
            boolean rewriteJavaThreeDotX = recipeGav.getGroupId().equals("org.openrewrite") && recipeGav.getArtifactId().equals("rewrite-java");
            // When both are set, the dated snapshot version is the one resolved and logged.
            String version = recipeGav.getDatedSnapshotVersion() == null ? recipeGav.getVersion() : recipeGav.getDatedSnapshotVersion();
            out.println("Resolving recipe jar " + recipeGav.getGroupId() + ":" + recipeGav.getArtifactId() + ":" + version);

            MavenSettings settings;
            if (mavenSettingsPath == null) {
                out.println("No maven settings path configured. If custom repositories or credentials are required in your environment, specify a path to your settings.xml by running:");
                out.println("    mod config build maven settings edit <PATH>");
                // Fallback settings whose active profiles, mirrors and servers are all empty
                // lists.
                settings = new MavenSettings(null, null, new MavenSettings.ActiveProfiles(Collections.emptyList()),
                        new MavenSettings.Mirrors(Collections.emptyList()),
                        new MavenSettings.Servers(Collections.emptyList()));
            } else {
                out.println("Loading maven settings from: " + mavenSettingsPath);
                settings = MavenSettings.parse(mavenSettingsPath, new InMemoryExecutionContext());
                // MavenSettings.parse can return null. That is reported as an
                // IllegalArgumentException naming the file.
                if (settings == null) {
                    throw new IllegalArgumentException("Failed to parse Maven settings file " + mavenSettingsPath);
                }
            }
            if (recipeGav.getRepository() != null) {
                // The extra repository is expressed as generated settings XML with an active
                // profile holding one repository with id recipe-repo, then merged onto the current
                // settings. requireNonNull throws if that XML does not parse.
                settings = settings.merge(Objects.requireNonNull(MavenSettings.parse(Parser.Input.fromString(
                        "<settings>\n" +
                                "    <activeProfiles>\n" +
                                "        <activeProfile>\n" +
                                "            recipe-repo-profile\n" +
                                "        </activeProfile>\n" +
                                "    </activeProfiles>\n" +
                                "    <profiles>\n" +
                                "        <profile>\n" +
                                "            <id>recipe-repo-profile</id>\n" +
                                "            <repositories>\n" +
                                "                <repository>\n" +
                                "                    <id>recipe-repo</id>\n" +
                                "                    <url>" + recipeGav.getRepository() + "</url>\n" +
                                "                </repository>\n" +
                                "            </repositories>\n" +
                                "        </profile>\n" +
                                "    </profiles>\n" +
                                "</settings>"), new InMemoryExecutionContext())));
            }

            // One sender serves both normal and large-file downloads. The resolution listener gets
            // the log writer and the progress bar.
            UnirestHttpSender httpSender = new UnirestHttpSender(skipSsl);
            MavenExecutionContextView mctx = MavenExecutionContextView.view(HttpSenderExecutionContextView.view(new InMemoryExecutionContext())
                            .setHttpSender(httpSender)
                            .setLargeFileHttpSender(httpSender))
                    .setResolutionListener(new InstallRecipesClosure(out, progressBar))
                    .setMavenSettings(settings);

            MavenParser parser = MavenParser.builder().build();

            // The project exists only to pull in the artifact. Its first source file's
            // MavenResolutionResult marker carries the resolved dependency graph, and the POM also
            // declares a snapshots repository.
            MavenResolutionResult mrr = parser
                    .parse(mctx,
                            "<project>" +
                                    "    <groupId>io.moderne</groupId>" +
                                    "    <artifactId>recipe-downloader</artifactId>" +
                                    "    <version>1</version>" +
                                    "    <dependencies>" +
                                    "        <dependency>" +
                                    "            <groupId>" + recipeGav.getGroupId() + "</groupId>" +
                                    "            <artifactId>" + recipeGav.getArtifactId() + "</artifactId>" +
                                    "            <version>" + version + "</version>" +
                                    "        </dependency>" +
                                    (rewriteJavaThreeDotX ? "<dependency>" +
                                            "    <groupId>org.openrewrite</groupId>" +
                                            "    <artifactId>rewrite-java-17</artifactId>" +
                                            "    <version>" + version + "</version></dependency>" : "") +
                                    "    </dependencies>" +
                                    "    <repositories>" +
                                    "        <repository>" +
                                    "            <id>oss-sonatype</id>" +
                                    "            <url>https://oss.sonatype.org/content/repositories/snapshots/</url>" +
                                    "        </repository>" +
                                    "    </repositories>" +
                                    "</project>")
                    .findFirst()
                    .flatMap(sf -> sf.getMarkers().findFirst(MavenResolutionResult.class))
                    .filter(mavenResolutionResult -> {
                        // A resolution with no dependencies counts as a failure, the same as a
                        // missing file or marker. Each of these ends in a RemoteException pointing
                        // to the log.
                        if (!mavenResolutionResult.getDependencies().isEmpty()) {
                            return true;
                        }
                        return false;
                    })
                    .orElseThrow(() -> {
                        return RemoteException.builder("Failed to resolve recipe dependencies")
                                .fixSuggestions("Examine the recipe installation log at " + Links.link(logFile, ConfigurationDirectory.dotModerne()))
                                .build();
                    });

            // Artifacts go to maven-cache under the configuration directory using the same
            // settings, and any download failure reported to the callback is rethrown as
            // IllegalStateException.
            MavenArtifactDownloader artifactDownloader = new MavenArtifactDownloader(
                    new LocalMavenArtifactCache(ConfigurationDirectory.dotModerne().resolve("maven-cache")),
                    settings,
                    t -> {
                        throw new IllegalStateException(t);
                    });

            // Only runtime-scope dependencies are downloaded. Null results are dropped, so the
            // classpath can be shorter than the dependency list.
            List<Path> classpath = mrr.getDependencies().get(Scope.Runtime).stream()
                    .map(artifactDownloader::downloadArtifact)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            RecipeClassLoader classLoader = new RecipeClassLoader(classpath);
            Environment environment = new RecipeMarketplace().environment(recipeGav, classpath, classLoader);

            // The artifact is declared first in the generated POM, so requested dependency 0 maps
            // to it. Its resolved coordinates give the version that installRecipes compares, and
            // requireNonNull throws if it was not resolved.
            ResolvedDependency providedArtifactVersion = Objects.requireNonNull(
                    mrr.getResolvedDependency(mrr.getPom().getRequestedDependencies().get(0))
            );
            return new RecipesAndClassLoader(
                    environment.listRecipes(),
                    classLoader,
                    providedArtifactVersion.getGav(),
                    version
            );
        } catch (IOException e) {
            // Reached only through the log writers; resolution and download failures propagate as
            // unchecked exceptions.
            throw new UncheckedIOException(e);
        }
    }
}
