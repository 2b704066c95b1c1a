/*
 * Syncs recipes from a Moderne tenant: it queries the tenant's GraphQL API for finished recipe
 * deployments, turns each returned artifact into a coordinate, sorts the list and installs the
 * artifacts one at a time. The picocli options supply the tenant connection and the required
 * output directory. doRun appends a short log to logFile while reporting progress.
 * installArtifacts then walks the sorted list and nests each artifact's output one level deeper in
 * an indenting progress bar.
 */
package io.moderne.cli.modjava.commands.recipe;

import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.cli.modjava.commands.ModJavaCommand;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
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

import picocli.CommandLine;

/**
 * Download all recipes from a Moderne tenant
 */
@CommandLine.Command(name = "moderne-sync")
public class ModerneSync extends ModJavaCommand {

    /**
     * host, apiHost, apiToken and skipSsl are combined into the Tenant that the query runs
     * against; host is also written to the log.
     */
    @CommandLine.Option(names = "--host")
    URL host;

    @CommandLine.Option(names = "--api-host")
    URL apiHost;

    @CommandLine.Option(names = "--api-token")
    String apiToken;

    @CommandLine.Option(names = "--skip-ssl", defaultValue = "false")
    boolean skipSsl;

    /**
     * Required, so picocli rejects the command when it is absent; it is passed unchanged to every
     * install call.
     */
    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    @SneakyThrows
    @Override
    public void doRun(ProgressBar progressBar) {
        // Appends to logFile, creating it if needed, so repeated syncs share one log; both writers
        // close even if installation throws.
        try (Writer writer = Files.newBufferedWriter(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
             PrintWriter printWriter = new PrintWriter(writer)) {
            progressBar.intermediateResult(Ansi.ansi().render("@|bold > %s|@\n", "Listing recipe artifacts from Moderne").toString());
            printWriter.format("Syncing recipes from Moderne at %s\n", host);
            // The mapper below runs once per returned deployment. The query aliases repositoryUrl
            // as repository, which is the key the mapper reads.
            List<ResolvedGroupArtifactVersion> artifacts = new GraphqlRequest("query {\n" +
                                                                              "  recipeDeployments(state: FINISHED) {\n" +
                                                                              "    artifact {\n" +
                                                                              "      repository:repositoryUrl\n" +
                                                                              "      groupId\n" +
                                                                              "      artifactId\n" +
                                                                              "      version\n" +
                                                                              "      datedSnapshotVersion\n" +
                                                                              "    }\n" +
                                                                              "  }\n" +
                                                                              "}", "",
                    new Tenant(host, apiHost, apiToken, skipSsl)).responseValues(values -> {
                // This is an unchecked cast of the nested artifact object; its five fields go to
                // the constructor in order, with datedSnapshotVersion last.
                Map<String, String> values1 = (Map<String, String>) values.get("artifact");
                return new ResolvedGroupArtifactVersion(values1.get("repository"), values1.get("groupId"),
                        values1.get("artifactId"), values1.get("version"), values1.get("datedSnapshotVersion"));
            });
            printWriter.format("Loaded %d recipe artifacts\n", artifacts.size());
            // Sorts in place by repository (nulls first), then groupId, artifactId and version.
            // For example, two artifacts that differ only in artifactId "b" and "a" install "a"
            // first.
            artifacts.sort(Comparator.comparing(ResolvedGroupArtifactVersion::getRepository, Comparator.nullsFirst(Comparator.naturalOrder()))
                    .thenComparing(ResolvedGroupArtifactVersion::getGroupId)
                    .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                    .thenComparing(ResolvedGroupArtifactVersion::getVersion));
            progressBar.intermediateResult(String.format("Moderne has %d recipe artifacts\n", artifacts.size()));
            progressBar.intermediateResult(Ansi.ansi().render("@|bold > %s|@\n", "Installing recipes from artifacts").toString());
            installArtifacts(progressBar, artifacts);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Installs the artifacts in list order, so the sort above fixes the install order.
     */
    private void installArtifacts(ProgressBar progressBar, List<ResolvedGroupArtifactVersion> artifacts) {
        IndentProgressBar indent = new IndentProgressBar(progressBar);
        indent.setMax(artifacts.size());
        for (ResolvedGroupArtifactVersion rgav : artifacts) {
            indent.intermediateResult(String.format("%s %s:%s:%s", ModerneColors.Yellow.highlight(">"), rgav.getGroupId(), rgav.getArtifactId(), rgav.getVersion()));
            // The indent and unindent calls around the install make its messages appear beneath
            // this artifact's header line.
            indent.indent();
            InstallRecipes.a(rgav, "sync", skipSsl, indent, logFile, outputDir, null);
            indent.unindent();
            // Steps the outer bar once per artifact after that artifact's install returns.
            progressBar.step();
        }
    }
}
