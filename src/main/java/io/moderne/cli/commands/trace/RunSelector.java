/*
 * Resolves the run ID, either from --run as given or, with --last-run, from the lexically greatest
 * entry name under <base>/.moderne/run, so "r2" is chosen over "r10".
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

@AllArgsConstructor
@NoArgsConstructor
public class RunSelector {
    @CommandLine.Option(names = "--run", description = "A run ID for a run that has completed previously.")
    public String run;

    @CommandLine.Option(names = "--last-run", description = "Select whatever the last run was, whether the run completed fully or terminated early.")
    public boolean lastRun;

    public final String selectRun(Path basePath, Trace.Runs.Analyze cmd) {
        // Widened to StandardCommand to reach shouldPrint and spec.
        StandardCommand command = cmd;
        String selectedRun;
        if (lastRun) {
            String currentRun = "";
            Path runDir = basePath.resolve(".moderne").resolve("run");
            if (Files.exists(runDir) && Files.isDirectory(runDir)) {
                // Lists files and directories alike; a null listing fails in requireNonNull.
                for (File f : Objects.requireNonNull(runDir.toFile().listFiles())) {
                    String runId = f.getName();
                    if (currentRun.isEmpty() || runId.compareTo(currentRun) > 0) {
                        currentRun = runId;
                    }
                }
            }
            if (!currentRun.isEmpty() && command.shouldPrint()) {
                command.spec.commandLine().getOut().println("Found run " +
                        ModerneColors.Purple.boldHighlight(currentRun) + "\n");
            }
            // An empty string means none found, which becomes null so the check below can reject
            // it.
            selectedRun = currentRun.isEmpty() ? null : currentRun;
        } else {
            selectedRun = run;
        }
        // This fires when --last-run finds nothing, or when neither a run ID nor --last-run
        // applies.
        if (selectedRun == null) {
            throw new CommandException("Unable to find the run to use for this command. Please specify a run with --run or --last-run.");
        }
        return selectedRun;
    }
}
