package io.moderne.cli.commands;

import java.io.PrintWriter;

import picocli.AutoComplete;
import picocli.CommandLine;

/**
 * Hidden command that prints a shell completion script for the root command.
 *
 * <p>Two shells are supported:
 * <ul>
 *   <li><b>bash</b> (default) — {@code picocli.AutoComplete.bash}'s
 *       function-based script, which also works under zsh.</li>
 *   <li><b>powershell</b> — a self-contained script generated from the
 *       picocli command model by {@link PowerShellCompletionGenerator}.</li>
 * </ul>
 *
 * <p>The completion is registered for the root command name and additionally
 * for its {@code mod}/{@code modw} counterpart.
 */
@CommandLine.Command(
        name = "generate-completion",
        hidden = true,
        description = "Generate a shell completion script for ${ROOT-COMMAND-NAME}.")
public class ModGenerateCompletion implements Runnable {

    /**
     * Constant names are the values accepted by --shell; renaming them changes the command line.
     */
    enum Shell {
        bash,
        powershell
    }

    @CommandLine.Option(
            names = "--shell",
            description = "Target shell: ${COMPLETION-CANDIDATES}. The bash script also works under zsh. Default: ${DEFAULT-VALUE}.",
            defaultValue = "bash")
    Shell shell;

    @CommandLine.Spec
    CommandLine.Model.CommandSpec spec;

    @Override
    public void run() {
        // Bind completion to the root command name and also register it
        // under the other of `mod`/`modw`.
        String cliName = spec.root().name();
        // Any root name other than "mod" gets "mod" as alias, so a root named "modw" or anything
        // else also completes for "mod".
        String alias = "mod".equals(cliName) ? "modw" : "mod";

        String out;
        if (shell == Shell.powershell) {
            String script = PowerShellCompletionGenerator.buildScript(cliName, spec.root().commandLine());
            // The generated script already registers cliName; this line adds the alias using the
            // same script block variable.
            out = script + String.format("Register-ArgumentCompleter -Native -CommandName %s -ScriptBlock $_complete_%s%n",
                    alias, cliName);
        } else {
            String script = AutoComplete.bash(cliName, spec.root().commandLine());
            // The bash function is named after cliName and reused for the alias; -o default falls
            // back to file completion.
            out = script + String.format("complete -F _complete_%s -o default %s%n", cliName, alias);
        }
        PrintWriter writer = spec.commandLine().getOut();
        writer.print(out);
        writer.flush();
    }
}
