/*
 * Publishes each selected repository's latest locally built LST artifact to the configured
 * artifact repository. It reports each repository on a progress bar and gives the total count in
 * the final message.
 */
package io.moderne.cli.commands;

import io.moderne.cli.BuildArtifact;
import io.moderne.cli.CommandException;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.Repository;
import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.ui.IndentProgressBar;

import java.net.URI;
import java.util.List;

import lombok.SneakyThrows;

import picocli.CommandLine;

@CommandLine.Command(name = "publish",
        header = "Publishes the LST artifacts for one or more projects.",
        description = "Once published to your artifact repository, Moderne will be able to ingest them and they will, in turn, be usable inside of Moderne.\n\n" +
                "You must run @|bold mod build|@ before you can run this command. You also must set up an artifact repository connection by running @|bold mod config lsts artifacts|@ before this command will work.")
@SuppressWarnings("ConstantConditions")
public class Publish extends MultiRepositoryCommand {
    @Override
    @SneakyThrows
    public void run() {
        List<Repository> repositories = listRepositories();
        printAction("Publishing LST(s)");
        int published = 0;
        try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size())) {
            for (Repository repo : repositories) {
                printRepository(progressBar, repo);
                progressBar.indent();
                // The artifact configuration is looked up per repository, so different
                // repositories may resolve to different stores.
                ArtifactConfig artifactConfig = (ArtifactConfig) ConfigKeys.artifacts().get(repo);
                // Having neither store configured throws, which stops the whole command at this
                // repository; later repositories are not processed.
                if (artifactConfig.getArtifactRepository() == null && artifactConfig.getLocalRepository() == null) {
                    throw new CommandException("No artifact store is configured. Please run `mod config lsts artifacts` to configure the location where LSTs are published.");
                }

                BuildArtifact latestBuild = repo.latestBuild();
                // A repository with no build gets only its name line before the step.
                if (latestBuild != null) {
                    progressBar.setExtraMessage(latestBuild.getGroupId() + ":" + latestBuild.getArtifactId());
                    // Downloaded LSTs are skipped and are not counted in published.
                    if (latestBuild.isDownloaded()) {
                        progressBar.intermediateResult(Icons.INFO + " Skipping because the latest LST was downloaded, not built.");
                    } else if (artifactConfig.getArtifactRepository() != null) {
                        // The URI returned by publish for the repository's URL is printed, and the
                        // artifact counts toward the total.
                        URI lst = latestBuild.publish(artifactConfig.getArtifactRepository().getUrl());
                        progressBar.intermediateResult(Icons.SUCCESS + " Published " + lst);
                        published++;
                    } else {
                        progressBar.intermediateResult(Icons.SUCCESS + " Copied to ?");
                        published++;
                    }
                }
                progressBar.unindent().step();
            }
            progressBar.finish("Published " + published + " LST(s)");
        }
    }
}
