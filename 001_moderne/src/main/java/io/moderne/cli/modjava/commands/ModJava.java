/*
 * Top-level mod-java command. Picocli dispatches the arguments to one of the listed subcommands,
 * and the process exits with the code that execute returns.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.modjava.commands.recipe.ModerneSync;
import io.moderne.cli.modjava.commands.run.Run;
import io.moderne.cli.modjava.commands.study.Study;

import picocli.CommandLine;

@CommandLine.Command(name = "mod-java", description = "Automated code remediation.",
        subcommands = {
                CommandLine.HelpCommand.class,
                Build.class, BuildBazel.class, InstallRecipes.class, ModerneSync.class, Run.class, Study.class
        })
public class ModJava {
    public static void main(String[] args) {
        // Set before the CommandLine is built, so picocli does not evaluate closures in
        // annotations.
        System.setProperty("picocli.disable.closures", "true");
        //noinspection InstantiationOfUtilityClass
        System.exit(new CommandLine(new ModJava()).execute(args));
    }
}
