/*
 * Entry point of the mod command tree. main sets JVM-wide properties and prepares the
 * configuration directory before picocli builds any command, and it exits with code 1 if that
 * preparation throws. It then hands the arguments to picocli and exits with the code picocli
 * returns. The Mod instance is both the root command and the source of shouldPrint, which decides
 * whether the banner comes before help or version text.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandName;
import io.moderne.cli.commands.audit.Audit;
import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.build.Prebuild;
import io.moderne.cli.commands.config.Config;
import io.moderne.cli.commands.exec.Exec;
import io.moderne.cli.commands.git.Git;
import io.moderne.cli.commands.postbuild.Postbuild;
import io.moderne.cli.commands.run.Run;
import io.moderne.cli.commands.study.Study;
import io.moderne.cli.commands.telemetry.Telemetry;
import io.moderne.cli.commands.log.Log;
import io.moderne.cli.commands.trace.Trace;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.NativeArtifacts;
import io.moderne.cli.config.SslConfig;
import io.moderne.cli.http.HttpEnvironmentConfig;

import org.fusesource.jansi.Ansi;
import org.openrewrite.marker.ci.BuildEnvironment;
import org.openrewrite.marker.ci.JenkinsBuildEnvironment;

import picocli.CommandLine;

@CommandLine.Command(name = "mod", description = "Automated code remediation.", synopsisHeading = "", commandListHeading = "@|bold,underline Commands|@:%n%n", subcommands = {
        Audit.class,
        Batch.class,
        BazelTargetBuild.class,
        Build.class,
        Clean.class,
        Config.class,
        GenerateDevCenter.class,
        Exec.class,
        ModGenerateCompletion.class,
        Git.class,
        Log.class,
        ListRepositories.class,
        Mcp.class,
        Monitor.class,
        Postbuild.class,
        Prebuild.class,
        Publish.class,
        Run.class,
        RunHistory.class,
        Search.class,
        Study.class,
        Telemetry.class,
        Trace.class,
        Tray.class,
        Wrapper.class,
})
public class Mod extends StandardCommand {
    @CommandLine.Option(names = "--version", versionHelp = true, description = "Display version info.")
    boolean versionHelpRequested;

    public static void main(String[] args) {

        // Headless mode is set for every command except tray; the length check keeps an empty
        // argument list from indexing args[0].
        if (args.length == 0 || !args[0].equals("tray")) {
            System.setProperty("java.awt.headless", "true");
        }

        System.setProperty("apple.awt.UIElement", "true");
        // Only let internal SLF4J messages at WARN or above through
        System.setProperty("slf4j.internal.verbosity", "WARN");

        // Prepare the .moderne configuration; any failure here ends the process with exit code 1.
        try {
            ConfigurationDirectory.dotModerne().resolve("");

            // A partitions directory already passed as a system property is kept; only when none
            // is set does it default into the configuration directory.
            if (System.getProperty("moderne.serialization.partitionsDir") == null) {
                System.setProperty("moderne.serialization.partitionsDir",
                        ConfigurationDirectory.dotModerne("rewrite-classpath", ".partitions").toString());
            }

            NativeArtifacts.configureZstdNativePath();

            // The ANSI detector and SSL validation are skipped when generating completion scripts.
            // Otherwise color is on unless the Ansi.DISABLE property is true or the environment is
            // detected as Jenkins.
            if (args.length == 0 || !args[0].equals("generate-completion")) {
                Ansi.setDetector(() -> !Boolean.getBoolean(Ansi.DISABLE)
                        && !(BuildEnvironment.build(System::getenv) instanceof JenkinsBuildEnvironment));
                SslConfig.validateOnStartup(args);
            }
        } catch (Throwable t) {
            // No CommandLine exists yet at this point, so the banner and a readable error are
            // printed directly before exiting.
            printBanner();
            String errMessage = describeError(t);
            System.err.println(errMessage);
            System.exit(1);
        }

        Mod root = new Mod();
        // Enum option values match regardless of case, so --shell PowerShell selects powershell.
        CommandLine cmd = new CommandLine(root).setCaseInsensitiveEnumValuesAllowed(true);
        cmd.setCommandName(CommandName.get());

        // The one parse that execute makes also decides whether to print the logo before help or
        // version text, so interactive options read standard input once.
        if (root.shouldPrint()) {
            cmd.setExecutionStrategy(parseResult -> {
                if (parseResult.isUsageHelpRequested() || parseResult.isVersionHelpRequested()) {
                    printBanner();
                }
                // RunLast runs the most specific subcommand that was parsed, as picocli's default
                // strategy does.
                return new CommandLine.RunLast().execute(parseResult);
            });
        }
        int exitCode = cmd.execute(args);
        // The cache is cleared after execution and before exit, whatever the exit code.
        HttpEnvironmentConfig.clearPemBundleCache();
        System.exit(exitCode);
    }
}
