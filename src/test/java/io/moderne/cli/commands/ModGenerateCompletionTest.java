/*
 * Checks the shell completion scripts that generate-completion prints, run from a root command
 * line with its output captured. root uses the program's Mod command when it can be loaded by
 * reflection, and otherwise a minimal Root with only ModGenerateCompletion and Wrapper, so the
 * tests run either way. The bash test expects every non-hidden subcommand name and the modw
 * registration at the end. The PowerShell test expects the wrapper entry, no generate-completion
 * entry and both registrations.
 */
package io.moderne.cli.commands;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModGenerateCompletionTest {

    @CommandLine.Command(name = "mod", subcommands = {ModGenerateCompletion.class, Wrapper.class})
    static class Root implements Runnable {
        @Override
        public void run() {
        }
    }

    /**
     * The program's root command when it is in the build, else a root with the commands that are.
     */
    private static CommandLine root() {
        try {
            // LinkageError is caught as well, so a class that exists but can't be linked also
            // leads to the fallback root.
            return new CommandLine(Class.forName("io.moderne.cli.commands.Mod").getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | LinkageError e) {
            return new CommandLine(new Root());
        }
    }

    private static String complete(CommandLine root, String... args) {
        StringWriter out = new StringWriter();
        root.setOut(new PrintWriter(out, true));
        // generate-completion is put first so callers pass only its options, e.g. complete(root,
        // "--shell", "powershell") executes generate-completion --shell powershell.
        String[] all = new String[args.length + 1];
        all[0] = "generate-completion";
        System.arraycopy(args, 0, all, 1, args.length);
        assertEquals(0, root.execute(all));
        return out.toString();
    }

    @Test
    void bashScriptNamesEveryTopLevelCommandAndCompletesModwToo() {
        CommandLine root = root();
        String script = complete(root);

        root.getSubcommands().forEach((name, sub) -> {
            if (!sub.getCommandSpec().usageMessage().hidden()) {
                assertTrue(script.contains(name), "completion names " + name);
            }
        });
        assertTrue(script.contains("wrapper"));
        assertTrue(script.endsWith("complete -F _complete_mod -o default modw\n"), script);
    }

    @Test
    void powershellScriptLeavesHiddenCommandsOutAndRegistersTheAlias() {
        String script = complete(root(), "--shell", "powershell");

        assertTrue(script.contains("'mod wrapper' = @{"), script);
        assertFalse(script.contains("'mod generate-completion'"), "hidden command is not offered");
        assertTrue(script.contains("Register-ArgumentCompleter -Native -CommandName mod -ScriptBlock $_complete_mod\n"));
        assertTrue(script.endsWith("Register-ArgumentCompleter -Native -CommandName modw -ScriptBlock $_complete_mod\n"));
    }
}
