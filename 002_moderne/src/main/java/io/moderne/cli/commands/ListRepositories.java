/*
 * Lists the selected repositories through the inherited listRepositories or, with --json, writes
 * them as a pretty-printed JSON array of summaries to the command's output. Each summary carries
 * the root directory, origin, path, branch and an optional latest-build record built from the
 * repository's latest BuildArtifact.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.BuildArtifact;
import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.RepositoryGroup;
import io.moderne.cli.config.ModerneConfig;
import io.moderne.serialization.OriginHelper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "list",
        header = "Lists the repositories that can be built and published.",
        description = "",
        descriptionHeading = " ")
public class ListRepositories extends MultiRepositoryCommand {
    @CommandLine.Option(names = "--json", description = "(INCUBATING) Output the repository listing in JSON. The format of this JSON is unsettled at this point, and the data structure" +
            "may change.")
    boolean json;

    @Override
    public final boolean isPlainOutput() {
        return !json;
    }

    @Override
    public void run() {
        if (json) {
            // A NoopProgressBar prints nothing, so no progress text mixes into the stream that
            // carries the JSON.
            List<RepositorySummary> repositorySummaries = new RepositoryGroup(path, repositorySelector).findRepositories(new NoopProgressBar()).stream()
                    .map(RepositorySummary::fromRepository)
                    .collect(Collectors.toList());

            try {
                // writeValues yields a sequence writer, and writing the whole list once emits a
                // single JSON array; any IOException becomes a CommandException.
                new ObjectMapper()
                        .writerWithDefaultPrettyPrinter()
                        .writeValues(spec.commandLine().getOut())
                        .write(repositorySummaries);
            } catch (IOException e) {
                throw new CommandException("Unable to create JSON output of repositories", e);
            }
        } else {
            listRepositories();
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static final class RepositorySummary {
        Path rootDir;
        String origin;
        String path;
        String branch;

        @Nullable
        BuildSummary lastBuild;

        /**
         * A configured origin for the repository takes precedence over the git provenance origin,
         * and the chosen value goes through OriginHelper.stripOrigin. lastBuild stays null when
         * the repository has no latest build.
         */
        public static RepositorySummary fromRepository(Repository r) {
            BuildArtifact lastBuild = r.latestBuild();
            String id = (String) ModerneConfig.getInstance().origin().get(r);
            return new RepositorySummary(
                    r.getRootDir(),
                    OriginHelper.stripOrigin(id != null ? id : r.getGitProvenance().getOrigin()),
                    r.getRepositoryPath(),
                    r.getGitProvenance().getBranch(),
                    (lastBuild != null ? new BuildSummary(lastBuild.getPath(), lastBuild.getCreatedTimeMs(), lastBuild.getChangeset()) : null));
        }
    }

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    private static final class BuildSummary {
        Path build;
        long createdTimeMs;
        String changeset;
    }
}
