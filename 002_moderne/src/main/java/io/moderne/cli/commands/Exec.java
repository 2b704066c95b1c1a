/*
 * Runs one shell command with its arguments in the root directory of each selected repository. It
 * prints each run's output under that repository's line on a progress bar.
 */
package io.moderne.cli.commands;

import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.ui.IndentProgressBar;

import java.util.List;

import lombok.SneakyThrows;

import org.openrewrite.polyglot.RemoteException;

import picocli.CommandLine;

@CommandLine.Command(name = "exec",
        header = "Execute an arbitrary shell command recursively on selected repository roots.",
        description = "",
        descriptionHeading = " ")
public class Exec extends MultiRepositoryCommand {
    @CommandLine.Parameters(index = "1")
    String cmd;

    @CommandLine.Parameters(index = "2..*")
    List<String> args;

    @Override
    @SneakyThrows
    public void run() {
        // The joined string is only shown to the user; ExecShell receives cmd and each argument
        // separately, and args is null when no arguments follow the command.
        String commandList = args == null ? cmd : cmd + ' ' + String.join(" ", args);

        List<Repository> repositories = listRepositories();
        printAction("Executing " + ModerneColors.Blue.highlight(commandList));
        try (IndentProgressBar progressBar = createProgressBar().setMax(repositories.size())) {
            for (Repository repo : repositories) {
                printRepository(progressBar, repo);
                try {
                    ExecShell execShell = new ExecShell(cmd, repo.getRootDir());
                    if (args != null) {
                        args.forEach(execShell::arg);
                    }

                    String output = execShell.run();
                    progressBar.intermediateResult(output);
                } catch (Throwable t) {
                    progressBar.intermediateResult(RemoteException.sanitizeStackTrace(t));
                }
                progressBar.blankLine();
                progressBar.step();
            }

            progressBar.finish("Done executing on each repository");
        }
    }
}
