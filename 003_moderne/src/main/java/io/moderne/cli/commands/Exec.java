/*
 * Runs one shell command in each selected repository root and reports how many repositories
 * succeeded, failed or were skipped. For each repository, run() may skip it when the recipe run
 * left no patch, and may open a per-run exec.log. It then builds a Variables object that replaces
 * the MODERNE_* tokens in the command and its arguments and exports them as environment variables.
 * The command runs through ExecShell with a one-hour timeout. Exceptions are collected in
 * insertion order, and the first one is rethrown in a CommandException after the progress bar
 * closes.
 */
package io.moderne.cli.commands;

import io.moderne.cli.CommandException;
import io.moderne.cli.ExecShell;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.Repository;
import io.moderne.cli.jdk.VersionRequest;
import io.moderne.cli.jdk.JavaVersion;
import io.moderne.cli.BuildInfo;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.step.ext.Bazel;
import io.moderne.cli.build.step.ext.DotNet;
import io.moderne.cli.build.step.ext.ExternalBuildTool;
import io.moderne.cli.build.step.ext.Gradle;
import io.moderne.cli.build.step.ext.Maven;
import io.moderne.cli.commands.git.PostRecipeRunCommand;
import io.moderne.cli.config.Settings;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "exec",
        header = "Execute an arbitrary shell command recursively on selected repository roots.",
        description = "If you want to execute a command that contains positional parameters, please ensure that you use the end-of-options POSIX delimiter (@|bold --|@) before your command, such as in the following example: \n\n@|bold mod exec /path/to/project -- gh pr create --title \"Test PR\" --body \"Test PR\"|@.\n\nCommands can take advantage of a set of variables computed by @|bold mod exec|@ specific to the repository the command is executed on. For example, @|bold mod exec . MODERNE_BUILD_TOOL_CHECK|@ will substitute @|bold MODERNE_BUILD_TOOL_CHECK|@ with the build tool command to execute verification tasks specific to the repository. This would expand to @|bold gradle check|@ and @|bold mvn verify|@ for Gradle and Maven projects, respectively. Additionally, each computed variable is added to the environment the command is run in.\n\nThe list of computed variables include @|bold MODERNE_JAVA_HOME|@, @|bold MODERNE_JAVA_VERSION|@, @|bold MODERNE_JAVA_JDK|@, @|bold MODERNE_BUILD_TOOL|@, @|bold MODERNE_BUILD_TOOL_COMPILE|@, @|bold MODERNE_BUILD_TOOL_CHECK|@, and @|bold MODERNE_BUILD_TOOL_DIR|@")
public class Exec extends PostRecipeRunCommand {

    /**
     * Positional parameter at index 1, holding the command text; any MODERNE_* tokens in it are
     * replaced separately for each repository before it runs.
     */
    @CommandLine.Parameters(index = "1", description = "The shell command that you wish to run on the selected repository roots.")
    String cmd;

    /**
     * Stays null when no extra arguments are given; each argument is substituted on its own and
     * passed to ExecShell as a separate argument rather than joined into the command line.
     */
    @CommandLine.Parameters(index = "2..*", description = "Arguments for the command, if any exist.")
    @Nullable
    List<String> args;

    /**
     * Both values may be given together; Console decides how the command is run (captured and
     * printed), while File adds an exec.log regardless.
     */
    @CommandLine.Option(names = {"-o", "--out", "--output"}, description = "The output type for the command. If not specified, the output will be printed to the console.")
    @Nullable
    List<OutputOptions> output;

    enum OutputOptions {
        File, Console
    }

    @Override
    @SneakyThrows
    public void run() {
        // Unsubstituted display form, used for the status line, the error message and to detect
        // whether substitution changed anything; e.g. cmd "mvn" with args ["-q", "verify"] gives
        // "mvn -q verify".
        String userCmd = args == null ? cmd : cmd + ' ' + String.join(" ", args);

        List<Repository> repositories = listRepositories();
        printStatus("Executing " + ModerneColors.Blue.highlight(userCmd));

        // LinkedHashMap keeps repositories in the order they failed, so the exception thrown at
        // the end belongs to the first failure.
        final Map<Repository, Throwable> failures = new LinkedHashMap<>();
        int succeeded = 0;
        int skipped = 0;
        final String recipeRunId = recipeRunId();
        // One id per invocation, so every repository's log for this run lands under its own
        // execDir/<execId>.
        String execId = IdGenerator.randomId();

        // The maximum equals the repository count, so each loop pass, skipped or not, ends with
        // exactly one step().
        try (IndentProgressBar progressBar = progressBar().setMax(repositories.size())) {
            nextRepository:
            for (Repository repository : repositories) {
                startRepository(progressBar, repository);

                // When a recipe run id is set, every partition must hold fix.patch or
                // search.patch; the first partition lacking both skips the whole repository, and
                // skipped counts repositories, not partitions.
                if (recipeRunId != null) {
                    for (Repository repo : repository.getPartitions()) {
                        Path recipeRunDir = repo.recipeRunDir(recipeRunId);
                        if (!Files.exists(recipeRunDir.resolve("fix.patch")) && !Files.exists(recipeRunDir.resolve("search.patch"))) {
                            progressBar.intermediateResult(Icons.WARNING + " No results found for recipe run; skipping command execution");
                            skipped++;
                            progressBar.blankLine();
                            progressBar.step();
                            continue nextRepository;
                        }
                    }
                }

                Path execLog = null;
                if (output != null && output.contains(OutputOptions.File)) {
                    Path execDir = repository.mkdir(repository.execDir().resolve(execId));
                    // This call sits outside the per-repository try, so an IOException here ends
                    // the whole loop instead of being recorded as this repository's failure.
                    execLog = writeExecLog(repository, progressBar, execDir);
                }

                try {
                    // Rebuilt only for display; ExecShell receives the command line and each
                    // argument separately.
                    StringJoiner subbedCmd = new StringJoiner(" ");
                    // Computed fresh for each repository, so build tool, build directory and Java
                    // runtime reflect that repository's latest build; anything thrown while
                    // computing them is caught below and recorded as this repository's failure.
                    Variables env = new Variables(repository, execLog);
                    String cmdLine = env.substitute(cmd);
                    subbedCmd.add(cmdLine);

                    ExecShell execShell = new ExecShell(cmdLine, repository.getRootDir(), execLog)
                            .timeout(Duration.ofHours(1));
                    env.applyEnv(execShell);

                    if (args != null) {
                        for (String arg : args) {
                            String subbedArg = env.substitute(arg);
                            subbedCmd.add(subbedArg);
                            execShell.arg(subbedArg);
                        }
                    }
                    // Echoed only when substitution changed something; e.g.
                    // "MODERNE_BUILD_TOOL_CHECK" in a Maven repository becomes "<mvn path> verify"
                    // and is printed.
                    if (!subbedCmd.toString().equals(userCmd)) {
                        progressBar.intermediateResult("After substitution, the command is: " + ModerneColors.Blue.highlight(subbedCmd.toString()));
                    }

                    // In console mode the count goes up as soon as readString returns; the exit
                    // code is not examined in this branch.
                    if (output != null && output.contains(OutputOptions.Console)) {
                        progressBar.intermediateResult(execShell.readString());
                        succeeded++;
                    } else {
                        // A non-zero exit is reported but not put into failures, so it neither
                        // raises the failed count nor triggers the final CommandException.
                        int execResult = execShell.run();
                        if (execResult != 0) {
                            progressBar.intermediateResult(Icons.FAILURE + " Execution failed");
                        } else {
                            progressBar.intermediateResult(Icons.SUCCESS + " Execution succeeded");
                            succeeded++;
                        }
                    }
                } catch (Throwable t) {
                    failures.put(repository, t);
                    progressBar.intermediateResult(Icons.FAILURE + " Execution failed");
                }

                progressBar.blankLine();
                progressBar.step();
            }

            // Example: 3 succeeded, 1 failed and 2 skipped append the failure clause and the
            // skipped clause after the success count, each rendered through countPhrase.
            int failedCount = failures.size();
            final int skippedCount = skipped;
            StringBuilder outcome = new StringBuilder(64);
            outcome.append("Executed command on ").append(countPhrase(succeeded));
            if (failedCount > 0) {
                outcome.append(", ").append(countPhrase(failedCount)).append(" failed to execute command");
            }

            if (skippedCount > 0) {
                outcome.append(", skipped command execution for ").append(countPhrase(skippedCount));
            }

            progressBar.finish(outcome.toString());
        }

        // Thrown only after the try-with-resources has closed the progress bar; partialSuccess is
        // set when at least one repository succeeded.
        if (failures.size() > 0) {
            Map.Entry<Repository, Throwable> failure = failures.entrySet().iterator().next();
            throw CommandException.builder(String.format(
                            "%s failed to execute the command %s. The exception for the failure on %s is shown above.",
                            countPhrase(failures.size()), userCmd, failure.getKey().toAnsi()))
                    .cause(failure.getValue()).partialSuccess(succeeded > 0).showCause(true).build();
        }
    }

    /**
     * Files.write with default options creates or truncates exec.log and writes one header line
     * using the platform default charset; ExecShell and LogUtils later receive this same path.
     */
    private static Path writeExecLog(Repository repository, IndentProgressBar progressBar, Path execDir) {
        Path execLog = execDir.resolve("exec.log");
        try {
            Files.write(execLog, ("Execution log for " + repository + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        progressBar.intermediateResult("Execution output will be written to " + Links.link(execLog, repository.getRootDir()));
        return execLog;
    }

    /**
     * Values computed for a repository that are substituted into the command and exported to its environment.
     */
    private static class Variables {
        /**
         * The defaults below stand when no build info loads or its build tool is absent or
         * unrecognized, so the tokens still expand to a harmless echo.
         */
        private Repository repository;
        private @Nullable JavaRuntime javaRuntime;
        private String buildTool = "none";
        private String compileCommand = "echo 'no build tool in this repository'";
        private String checkCommand = "echo 'no build tool in this repository'";
        /**
         * Starts as the repository root and moves only when the build records a build directory,
         * which is resolved against the root.
         */
        private Path buildDir;

        /**
         * execLog may be null when file output was not requested; a failure to load the latest
         * build is logged there and handled as if no build existed.
         */
        Variables(Repository repository, @Nullable Path execLog) {
            this.repository = repository;

            BuildInfo build = null;
            try {
                build = repository.latestBuild();
            } catch (Throwable t) {
                LogUtils.logStackTrace(execLog, "Error: LST could not be loaded", t);
            }

            Optional<JavaRuntime> jdkFromBuild = Optional.empty();

            buildDir = repository.getRootDir();
            if (build != null) {
                // The Java major version recorded by the build becomes the single version request
                // used to choose a Java home.
                if (build.javaVersion() != null) {
                    jdkFromBuild = Optional.of(JavaRuntime.selectJavaHome(
                            Collections.singletonList(new VersionRequest("required by build", JavaVersion.forMajor(build.javaVersion()))),
                            new NoopProgressBar(),
                            repository,
                            buildDir
                    ));
                }

                if (build.buildTool() != null) {
                    if (build.buildDir() != null) {
                        buildDir = repository.getRootDir().resolve(build.buildDir());
                    }
                    // A tool string that matches no case keeps the "none" defaults, though
                    // buildDir may already point at the recorded build directory.
                    switch (build.buildTool()) {
                        case "maven":
                            ExternalBuildTool mvn = new Maven(repository.getRootDir(), buildDir, Paths.get("doesnotmatter"));
                            // validate runs before getExecutablePath, and the same order is kept
                            // for every tool.
                            mvn.validate(execLog);
                            Path mvnExec = mvn.getExecutablePath();
                            this.buildTool = "maven";
                            this.compileCommand = mvnExec + " compile";
                            this.checkCommand = mvnExec + " verify";
                            break;
                        case "gradle":
                            ExternalBuildTool gradle = new Gradle(repository.getRootDir(), buildDir);
                            gradle.validate(execLog);
                            Path gradleExec = gradle.getExecutablePath();
                            this.buildTool = "gradle";
                            this.compileCommand = gradleExec + " testClasses";
                            this.checkCommand = gradleExec + " check";
                            break;
                        case "bazel":
                            Settings settings = Settings.load();
                            ExternalBuildTool bazel = new Bazel(repository.getRootDir(), "doesnotmatter", settings.bazel().path(repository));
                            bazel.validate(execLog);
                            Path bazelExec = bazel.getExecutablePath();
                            this.buildTool = "bazel";
                            this.compileCommand = bazelExec + " build";
                            this.checkCommand = bazelExec + " test";
                            break;
                        case "dotnet":
                            ExternalBuildTool dotnet = new DotNet(repository.getRootDir(), buildDir, Paths.get("doesnotmatter"));
                            dotnet.validate(execLog);
                            Path dotnetExec = dotnet.getExecutablePath();
                            this.buildTool = "dotnet";
                            this.compileCommand = dotnetExec + " build";
                            this.checkCommand = dotnetExec + " test";
                            break;
                    }
                }
            }
            // A JDK selected from the build wins; otherwise the runtime comes from the
            // repository's configured or installed runtimes and may be null, in which case the
            // Java tokens stay unreplaced.
            javaRuntime = jdkFromBuild.orElseGet(() -> Optional.of(JavaRuntime.configuredJavaRuntime(repository))
                    .orElseGet(() -> JavaRuntime.installed(repository).stream().findFirst())
                    .orElse(null));
        }

        /**
         * When the runtime reports no Java home, the parent directory of its java executable is
         * used instead; either way the path is canonicalized.
         */
        private @Nullable String javaHome() {
            if (javaRuntime != null) {
                if (javaRuntime.getJavaHome() == null) {
                    return canonicalPath(javaRuntime.getJava().getParent());
                }
                return canonicalPath(javaRuntime.getJavaHome());
            }
            return null;
        }

        private @Nullable String javaVersion() {
            if (javaRuntime != null) {
                return Integer.toString(javaRuntime.getMajorVersion());
            }
            return null;
        }

        private @Nullable String javaJdk() {
            if (javaRuntime == null) {
                return null;
            }
            return canonicalPath(javaRuntime.getJava());
        }

        /**
         * MODERNE_BUILD_TOOL is replaced last because it is a prefix of the other three build-tool
         * tokens; doing it first would turn "MODERNE_BUILD_TOOL_CHECK" into "maven_CHECK".
         */
        public String substitute(String cmd) {
            String javaHome = javaHome();
            if (javaHome != null) {
                cmd = cmd.replace("MODERNE_JAVA_HOME", javaHome);
            }
            String javaJdk = javaJdk();
            if (javaJdk != null) {
                cmd = cmd.replace("MODERNE_JAVA_JDK", javaJdk);
            }
            String javaVersion = javaVersion();
            if (javaVersion != null) {
                cmd = cmd.replace("MODERNE_JAVA_VERSION", javaVersion);
            }
            cmd = cmd.replace("MODERNE_BUILD_TOOL_COMPILE", compileCommand);
            cmd = cmd.replace("MODERNE_BUILD_TOOL_CHECK", checkCommand);
            // Resolving an absolute buildDir against the root returns buildDir itself, so this
            // usually expands to the canonical build directory.
            cmd = cmd.replace("MODERNE_BUILD_TOOL_DIR", canonicalPath(repository.getRootDir().resolve(buildDir)));
            return cmd.replace("MODERNE_BUILD_TOOL", buildTool);
        }

        /**
         * getCanonicalFile resolves symlinks and "." or ".." segments; its IOException is rethrown
         * unchecked so callers need no throws clause.
         */
        private static String canonicalPath(Path p) {
            try {
                return p.toFile().getCanonicalFile().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Exports the same values substitute uses; the three Java values are null when no runtime
         * was found.
         */
        public void applyEnv(ExecShell exec) {
            exec.env("MODERNE_JAVA_VERSION", javaVersion());
            exec.env("MODERNE_JAVA_HOME", javaHome());
            exec.env("MODERNE_JAVA_JDK", javaJdk());
            exec.env("MODERNE_BUILD_TOOL", buildTool);
            exec.env("MODERNE_BUILD_TOOL_COMPILE", compileCommand);
            exec.env("MODERNE_BUILD_TOOL_CHECK", checkCommand);
            exec.env("MODERNE_BUILD_TOOL_DIR", canonicalPath(buildDir));
        }
    }
}
