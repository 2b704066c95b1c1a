/*
 * Fetches the finished recipe deployments from a Moderne tenant over GraphQL and installs every
 * listed artifact into one output directory. doRun opens the shared log and runs the query. It
 * turns each result into group, artifact, version and dated snapshot coordinates, sorts them, and
 * hands them to installRecipes. That loop builds a fresh InstallRecipes for each artifact, points
 * it at this command's log file and runs it under an indented progress bar, so all installs append
 * to one log.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.modjava.ArtifactRepositoryOptions;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.fusesource.jansi.Ansi;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;

@Command(
        name = "moderne-sync"
)
public class ModerneSync extends ModJavaCommand {
    @Mixin
    ArtifactRepositoryOptions repository;

    @Option(names = "--host")
    URI host;

    @Option(names = "--api-host")
    URI apiHost;

    @Option(names = "--api-token")
    String apiToken;

    /**
     * Applies only to the Moderne API connection; artifact resolution uses the skip-SSL setting of
     * the repository options instead.
     */
    @Option(names = "--api-skip-ssl", defaultValue = "false")
    boolean skipSsl;

    @Option(names = "--output-dir", required = true)
    Path outputDir;

    /**
     * Forwarded unchanged to each InstallRecipes as its include-default-repositories flag.
     */
    @Option(names = "--include-default-repositories")
    boolean isEnableDefaultRecipeRepositories;

    public ModerneSync() {
    }

    public ModerneSync(final ArtifactRepositoryOptions repository, final URI host, final URI apiHost,
                       final String apiToken, final boolean skipSsl, final Path outputDir,
                       final boolean isEnableDefaultRecipeRepositories) {
        this.repository = repository;
        this.host = host;
        this.apiHost = apiHost;
        this.apiToken = apiToken;
        this.skipSsl = skipSsl;
        this.outputDir = outputDir;
        this.isEnableDefaultRecipeRepositories = isEnableDefaultRecipeRepositories;
    }

    @Override
    @SneakyThrows
    public void doRun(ProgressBar progressBar) {
        try (Writer outWriter =
                     Files.newBufferedWriter(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
             PrintWriter out = new PrintWriter(outWriter)) {
            progressBar.intermediateResult(Ansi.ansi().render("@|bold > %s|@\n", "Listing recipe artifacts from Moderne").toString());
            out.format("Syncing recipes from Moderne at %s\n", host);

            // The host, API host, token and SSL flag together form the tenant the query is sent
            // to; responseValues maps each response value with the lambda below.
            List<ResolvedGroupArtifactVersion> moderneRecipeGavs = new GraphqlRequest(
                    "query {\n" +
                    "  recipeDeployments(state: FINISHED) {\n" +
                    "    artifact {\n" +
                    "      groupId\n" +
                    "      artifactId\n" +
                    "      version\n" +
                    "      datedSnapshotVersion\n" +
                    "    }\n" +
                    "  }\n" +
                    "}",
                    "",
                    new Tenant(host, apiHost, apiToken, skipSsl)
            ).responseValues(obj -> {
                // Each response value must contain an artifact object whose fields are strings; a
                // field missing from that map becomes null in the coordinates.
                Map<String, String> artifact = (Map<String, String>) obj.get("artifact");
                return new ResolvedGroupArtifactVersion(
                        null,
                        artifact.get("groupId"),
                        artifact.get("artifactId"),
                        artifact.get("version"),
                        artifact.get("datedSnapshotVersion")
                );
            });

            out.format("Loaded %d recipe artifacts\n", moderneRecipeGavs.size());

            // Every entry was built with a null repository, so the first key always ties and the
            // order comes from group, artifact and version. Versions compare as plain strings, so
            // 1.10.0 sorts before 1.9.0.
            moderneRecipeGavs.sort(Comparator.comparing(ResolvedGroupArtifactVersion::getRepository, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ResolvedGroupArtifactVersion::getGroupId)
                    .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                    .thenComparing(ResolvedGroupArtifactVersion::getVersion));

            progressBar.intermediateResult(String.format("Moderne has %d recipe artifacts\n", moderneRecipeGavs.size()));

            progressBar.intermediateResult(Ansi.ansi().render("@|bold > %s|@\n", "Installing recipes from artifacts").toString());

            installRecipes(progressBar, moderneRecipeGavs);

        } catch (IOException e) {
            // Only IOException, such as a failure to open or write the log, is wrapped here; other
            // exceptions pass through unchanged.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Installs the artifacts one at a time in sorted order. The bar's maximum is the artifact
     * count, and the outer bar steps once per finished artifact. An exception from one install
     * ends the loop, so later artifacts are not installed.
     */
    private void installRecipes(ProgressBar progressBar, List<ResolvedGroupArtifactVersion> moderneRecipeGavs) {
        IndentProgressBar indentProgressBar = new IndentProgressBar(progressBar);
        indentProgressBar.setMax(moderneRecipeGavs.size());

        for (ResolvedGroupArtifactVersion gav : moderneRecipeGavs) {
            indentProgressBar.intermediateResult(String.format("%s %s:%s:%s",
                    ModerneColors.Yellow.highlight(">"),
                    gav.getGroupId(), gav.getArtifactId(), gav.getVersion()));
            indentProgressBar.indent();

            // Every artifact is installed under the fixed job id "sync", using this command's
            // repository options and output directory.
            InstallRecipes installRecipes = new InstallRecipes(
                    repository,
                    "sync",
                    gav.getGroupId(),
                    gav.getArtifactId(),
                    gav.getVersion(),
                    gav.getDatedSnapshotVersion(),
                    outputDir,
                    isEnableDefaultRecipeRepositories
            );
            // Sharing the log file makes the nested install append its output to this command's
            // log. It must be set before doRun because the constructor leaves it unset.
            installRecipes.logFile = logFile;
            installRecipes.doRun(indentProgressBar);

            indentProgressBar.unindent();
            progressBar.step();
        }
    }
}
