/*
 * Resolves the build ID for an analyze command, either from --build as given or, with
 * --last-build, from the greatest entry name under <base>/.moderne/build.
 */
package io.moderne.cli.commands.trace;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.ModerneColors;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

/**
 * Picocli creates an ArgGroup object through the no-argument constructor.
 */
@AllArgsConstructor
@NoArgsConstructor
public class BuildSelector {
    @CommandLine.Option(names = "--build", description = "A build ID for a build that has completed previously.")
    public String build;

    @CommandLine.Option(names = "--last-build", description = "Select whatever the last build was, whether the build ran fully to completion or terminated early.")
    public boolean lastBuild;

    public final String selectBuild(Path basePath, StandardCommand cmd) {
        String selectedBuild;
        if (lastBuild) {
            // The empty string marks that nothing has been found yet.
            String currentBuild = "";
            Path buildDir = basePath.resolve(".moderne").resolve("build");
            if (Files.exists(buildDir) && Files.isDirectory(buildDir)) {
                for (File f : Objects.requireNonNull(buildDir.toFile().listFiles())) {
                    String build = f.getName();
                    // Comparison is lexical, not numeric, so "b2" beats "b10" because '2' sorts
                    // after '1'. Files count as well as directories.
                    if (currentBuild.isEmpty() || build.compareTo(currentBuild) > 0) {
                        currentBuild = build;
                    }
                }
            }
            if (!currentBuild.isEmpty() && cmd.shouldPrint()) {
                cmd.spec.commandLine().getOut().println("Found build " +
                        ModerneColors.Purple.boldHighlight(currentBuild) + "\n");
            }
            // An empty result becomes null so the check below rejects it.
            selectedBuild = currentBuild.isEmpty() ? null : currentBuild;
        } else {
            selectedBuild = build;
        }
        // This is reached when --last-build finds nothing, or when --last-build is off and --build
        // was not given.
        if (selectedBuild == null) {
            throw new CommandException("Unable to find the build to use for this command. Please specify a build with --build or --last-build.");
        }
        return selectedBuild;
    }
}
