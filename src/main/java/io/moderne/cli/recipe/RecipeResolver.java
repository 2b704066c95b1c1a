/*
 * Resolves a recipe artifact coordinate to its jars and the recipes they contain. resolve builds a
 * Maven execution context whose listener prints repository and pom progress to out and hands each
 * downloaded pom to the callback. It then parses a synthetic pom that depends on the requested
 * artifact and downloads every runtime-scope jar into a local cache. The jar paths feed a class
 * loader and the marketplace environment, whose recipe list and the resolved coordinate form the
 * returned InstallableRecipeJar. Errors from both the context and the downloader are rethrown, so
 * any failing pom or jar stops the whole resolution.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.commons.recipe.RecipeMarketplace;
import org.openrewrite.marketplace.RecipeClassLoader;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.openrewrite.HttpSenderExecutionContextView;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.config.Environment;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.ipc.http.HttpSender;
import org.openrewrite.maven.MavenExecutionContextView;
import org.openrewrite.maven.MavenParser;
import org.openrewrite.maven.MavenSettings;
import org.openrewrite.maven.cache.LocalMavenArtifactCache;
import org.openrewrite.maven.cache.MavenArtifactCache;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolutionEventListener;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;
import org.openrewrite.maven.tree.Scope;
import org.openrewrite.maven.utilities.MavenArtifactDownloader;
import org.openrewrite.polyglot.RemoteException;

public final class RecipeResolver {
    /**
     * Applied only to the large-file sender used for jar downloads; pom requests use the sender's
     * default timeouts.
     */
    private static final Duration ARTIFACT_DOWNLOAD_TIMEOUT = Duration.ofMinutes(15);

    public static InstallableRecipeJar resolve(GroupArtifactVersion recipeGav,
                                               ArtifactRepository artifactRepository,
                                               PrintWriter out,
                                               boolean skipSsl,
                                               boolean enableDefaultRemoteRepositories,
                                               RecipeMarketplace recipeMarketplace,
                                               Consumer<ResolvedGroupArtifactVersion> onDownloadComplete) {
        // The same flag also decides below whether Maven Central is added to the context.
        MavenSettings mavenSettings = artifactRepository.toMavenSettings(enableDefaultRemoteRepositories);

        // For org.openrewrite:rewrite-java the synthetic pom also depends on rewrite-java-17 at
        // the same version, so both resolve together.
        boolean isRewriteJava = "org.openrewrite".equals(recipeGav.getGroupId()) &&
                recipeGav.getArtifactId().equals("rewrite-java");
        out.println("Resolving recipe jar " + recipeGav.getGroupId() + ":" + recipeGav.getArtifactId() + ":" + recipeGav.getVersion());
        logSslStatus(artifactRepository.getUrl(), artifactRepository.isSkipSsl(), out);
        out.flush();

        HttpSender httpSender = new UnirestHttpSender(skipSsl);
        // Two senders: the plain one fetches poms, and the long-timeout one is passed to the jar
        // downloader.
        HttpSender largeFileHttpSender = new UnirestHttpSender(skipSsl).withSocketTimeout(ARTIFACT_DOWNLOAD_TIMEOUT);
        MavenExecutionContextView ctx = MavenExecutionContextView.view(HttpSenderExecutionContextView
                .view(new InMemoryExecutionContext(t -> {
                    // Rethrows runtime exceptions unchanged and wraps checked ones, so resolution
                    // errors escape from parse instead of being collected in the context.
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException) t;
                    }
                    throw new RuntimeException(t);
                }))
                .setHttpSender(httpSender)
                .setLargeFileHttpSender(largeFileHttpSender))
                .setAddCentralRepository(enableDefaultRemoteRepositories)
                .setAddLocalRepository(true)
                .setResolutionListener(new ResolutionEventListener() {
                    // Deduplicates repositories so each is printed once, even though the listener
                    // is called for every pom that declares it.
                    final Set<MavenRepository> seenRepositories = new HashSet<>();

                    @Override
                    public void repository(MavenRepository repository, @Nullable ResolvedPom containing) {
                        if (seenRepositories.add(repository)) {
                            out.printf("  Repository %s%n", repository.getUri());
                            if (repository.getUsername() != null) {
                                out.printf("    username: %s%n", repository.getUsername());
                            }
                            out.flush();
                        }
                    }

                    @Override
                    public void downloadError(GroupArtifactVersion gav, List<String> repositoryResponses, @Nullable Pom containing) {
                        String tried = repositoryResponses.stream()
                                .map(it -> "    " + it)
                                .collect(Collectors.joining("\n"));
                        out.printf("  Failed to download pom for %s from any of:%n", gav);
                        out.println(tried);
                        out.flush();
                    }

                    // Fires once per downloaded pom, including transitive ones, so the callback
                    // sees every coordinate in the tree.
                    @Override
                    public void downloadSuccess(ResolvedGroupArtifactVersion gav, @Nullable ResolvedPom containing) {
                        if (gav.getRepository() != null) {
                            out.printf("  Downloaded pom for %s from repository %s%n", gav, gav.getRepository());
                        } else {
                            out.printf("  Downloaded pom for %s%n", gav);
                        }
                        out.flush();
                        onDownloadComplete.accept(gav);
                    }
                })
                .setMavenSettings(mavenSettings);

        // The coordinates are spliced into the XML as text. The result is the
        // MavenResolutionResult marker of the first parsed source file. A missing marker or an
        // empty dependency map raises a RemoteException instead of returning.
        MavenResolutionResult mavenModel = MavenParser.builder().build().parse(
                ctx,
                "<project>" +
                        "    <groupId>io.moderne</groupId>" +
                        "    <artifactId>recipe-downloader</artifactId>" +
                        "    <version>1</version>" +
                        "    <dependencies>" +
                        "        <dependency>" +
                        "            <groupId>" + recipeGav.getGroupId() + "</groupId>" +
                        "            <artifactId>" + recipeGav.getArtifactId() + "</artifactId>" +
                        "            <version>" + recipeGav.getVersion() + "</version>" +
                        "        </dependency>" +
                        (isRewriteJava ?
                                "<dependency>" +
                                        "    <groupId>org.openrewrite</groupId>" +
                                        "    <artifactId>rewrite-java-17</artifactId>" +
                                        "    <version>" + recipeGav.getVersion() + "</version>" +
                                        "</dependency>" :
                                "") +
                        "    </dependencies>" +
                        "</project>"
        ).findFirst()
                .flatMap(sf -> sf.getMarkers().findFirst(MavenResolutionResult.class))
                .filter(mrr -> !mrr.getDependencies().isEmpty())
                .orElseThrow(() -> RemoteException.builder("Failed to resolve recipe dependencies")
                        .build()
                );
        out.println("All poms resolved, downloading jars.");

        // Jars are downloaded only after every pom has resolved, so a pom failure never starts a
        // partial jar download.
        List<Path> artifacts = resolve(largeFileHttpSender, mavenModel, mavenSettings, out);

        RecipeClassLoader classLoader = new CliRecipeClassLoader(artifacts);

        // The environment is keyed by the requested coordinate with null repository fields.
        // requireNonNull fails fast with a NullPointerException when the coordinate lacks a group
        // or version.
        Environment environment = recipeMarketplace.environment(
                new ResolvedGroupArtifactVersion(null, Objects.requireNonNull(recipeGav.getGroupId()),
                        recipeGav.getArtifactId(), Objects.requireNonNull(recipeGav.getVersion()), null),
                artifacts,
                classLoader);

        // The requested recipe artifact is the first dependency in the synthetic pom, so index 0
        // finds its resolved coordinate and repository. The requested version string is returned
        // alongside it and may differ from the resolved version.
        ResolvedGroupArtifactVersion resolvedRecipeGav = Objects.requireNonNull(mavenModel.getResolvedDependency(mavenModel.getPom().getRequestedDependencies().get(0)))
                .getGav();
        return new InstallableRecipeJar(environment.listRecipes(), classLoader, resolvedRecipeGav, recipeGav.getVersion());
    }

    /**
     * Prints nothing for non-https URLs. Otherwise the checks run in order: skipSsl, then an
     * explicit trust store path, then a trust store type, and only when neither property is set,
     * advice on how to configure one.
     */
    static void logSslStatus(URL url, boolean skipSsl, PrintWriter out) {
        if (!"https".equals(url.getProtocol())) {
            return;
        }
        if (skipSsl) {
            out.println("Skipping SSL certificate validation");
        } else {
            String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
            String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");
            if (trustStorePath == null) {
                if (trustStoreType == null) {
                    out.println("SSL certificate validation is enabled but no trust store file or type has been set.");
                    out.println("If you encounter SSL errors either:");
                    out.println("  - Use \"mod config recipes artifacts\" with \"--skip-ssl\" to bypass verification.");
                    out.println("  - Use \"mod config http trust-store\" to configure a trust store.");
                } else {
                    out.println("SSL certificate validation enabled with trust store type: " + trustStoreType);
                }
            } else {
                out.println("SSL certificate validation enabled with trust store: " + trustStorePath);
            }
        }
        out.flush();
    }

    /**
     * Jars are cached in maven-cache under ConfigurationDirectory.dotModerne(). The downloader's
     * error handler wraps every error in an IllegalStateException, which the loop below catches
     * per dependency.
     */
    private static List<Path> resolve(HttpSender artifactDownloadingHttpSender, MavenResolutionResult mavenModel, @Nullable MavenSettings mavenSettings, PrintWriter out) {
        MavenArtifactCache artifactCache = new LocalMavenArtifactCache(ConfigurationDirectory.dotModerne().resolve("maven-cache"));
        MavenArtifactDownloader artifactDownloader = new MavenArtifactDownloader(
                artifactCache,
                mavenSettings,
                artifactDownloadingHttpSender, t -> {
            throw new IllegalStateException(t);
        });

        List<Path> results = new ArrayList<>();
        // Only runtime-scope dependencies are fetched; jars needed only at test or provided scope
        // are not included in the result.
        for (ResolvedDependency resolvedDependency : mavenModel.getDependencies().get(Scope.Runtime)) {
            // This check sits outside the try, so its IllegalStateException propagates directly
            // without the download-failure message.
            if ("io.moderne".equals(resolvedDependency.getGroupId()) &&
                    "moderne-cli".equals(resolvedDependency.getArtifactId())) {
                throw new IllegalStateException("The recipe module erroneously takes a dependency on moderne-cli. Remove io.moderne:moderne-cli from your recipe module's dependencies and republish it.");
            }
            try {
                out.printf("  Downloading jar %s from %s%n", resolvedDependency.getGav(), resolvedDependency.getGav().getRepository());
                Path path = artifactDownloader.downloadArtifact(resolvedDependency);
                // A null path adds nothing to the result, and the loop moves on to the next
                // dependency.
                if (path != null) {
                    out.printf("  Downloaded jar %s to %s%n", resolvedDependency.getGav(), path);
                    results.add(path);
                }
            } catch (IllegalStateException e) {
                out.printf("  Failed to download jar %s from %s%n", resolvedDependency.getGav(), resolvedDependency.getGav().getRepository());
                logStackTrace(e.getCause(), out);
                out.flush();
                if (e.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) e.getCause();
                }
                throw e;
            }
        }
        return results;
    }

    private static void logStackTrace(Throwable t, PrintWriter out) {
        logStackTrace(t, out, new HashSet<>());
        out.flush();
    }

    /**
     * The set of throwables already printed stops the recursion if a cause chain loops back on
     * itself. Each throwable prints its toString and frames, indented two more spaces.
     */
    private static void logStackTrace(Throwable t, PrintWriter out, Set<Throwable> alreadyLogged) {
        if (alreadyLogged.add(t)) {
            out.printf("    %s%n", t);
            for (StackTraceElement ste : t.getStackTrace()) {
                out.printf("      at %s%n", ste);
            }
            if (t.getCause() != null) {
                logStackTrace(t.getCause(), out, alreadyLogged);
            }
        }
    }
}
