/*
 * Entry point of the mod-java process: picocli dispatches the arguments to one of the listed
 * subcommands, runs it, and the process exits with the status code picocli returns.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.modjava.commands.log.AppendBuildLogManifest;
import io.moderne.cli.modjava.commands.log.AppendRunLogManifest;
import io.moderne.cli.modjava.commands.recipe.InstallRecipes;
import io.moderne.cli.modjava.commands.recipe.ModerneSync;
import io.moderne.cli.modjava.commands.run.Run;
import io.moderne.cli.modjava.commands.study.Study;

import picocli.CommandLine;
import picocli.CommandLine.Command;

@Command(name = "mod-java", description = "Automated code remediation.",
        subcommands = {
                CommandLine.HelpCommand.class,
                Build.class,
                BuildBazel.class,
                InstallRecipes.class,
                ModerneSync.class,
                Run.class,
                Study.class,
                AppendBuildLogManifest.class,
                AppendRunLogManifest.class
        })
public class ModJava {
    public static void main(String[] args) {
        // Set before the CommandLine is built, this turns off picocli's handling of Groovy
        // closures in annotation attributes.
        System.setProperty("picocli.disable.closures", "true");
        System.exit(new CommandLine(new ModJava()).execute(args));
    }
}
