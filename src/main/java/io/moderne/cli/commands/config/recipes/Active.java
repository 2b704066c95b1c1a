/*
 * Implements the active subcommands, which record, display and clear one recipe under development
 * in an active.recipe properties file in the configuration directory. Set checks the source file's
 * extension and resolves the recipe id from YAML or from the Java class name. It then walks up
 * from the file to find a Gradle or Maven build root and runs that tool to list the compiled
 * classes directory and the runtime classpath. Finally it writes the recipe, classpath and
 * source.file keys. Show reads those keys back, splitting the classpath on the commas Set joined
 * it with, and Delete removes the file; the three share only that file path.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.ExecShell;
import io.moderne.cli.build.step.ext.Gradle;
import io.moderne.cli.build.step.ext.Maven;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.JavaClassNameResolver;
import io.moderne.cli.recipe.YamlRecipeSource;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * Parent command with no behavior of its own here; picocli dispatches to the set, show and delete
 * subcommands listed below.
 */
@CommandLine.Command(name = "active",
        header = "Manage the active recipe configuration.",
        description = "The active recipe is a recipe under development that can be run with " +
                      "`${ROOT-COMMAND-NAME} run --active-recipe`.",
        subcommands = {Active.Set.class, Active.Show.class, Active.Delete.class}
)
public class Active extends StandardCommand {

    @CommandLine.Command(name = "set",
            header = "Sets a recipe source file as the active recipe.",
            description = "Accepts a Java source file (.java) or a YAML recipe file (.yml/.yaml). " +
                          "Detects the build tool (Gradle or Maven), extracts the classpath, and configures " +
                          "the recipe to be run with `${ROOT-COMMAND-NAME} run --active-recipe`.")
    public static class Set extends StandardCommand {

        /**
         * Required positional argument; it may be relative, since run() makes it absolute and
         * normalized before any check.
         */
        @CommandLine.Parameters(description = "Path to a recipe source file (.java, .yml, or .yaml)", arity = "1")
        Path recipeSourceFile;

        /**
         * When null, a Java recipe falls back to the file's qualified class name; for YAML the
         * null is passed to the resolver unchanged.
         */
        @CommandLine.Option(names = "--recipe", description = "Recipe name to select (useful for multi-document YAML files or nested Java classes)")
        @Nullable String recipeName;

        @Override
        public void run() {
            // Normalizing removes . and .. segments so the parent walk below climbs real
            // ancestors, and this absolute form is what gets stored as source.file.
            Path recipePath = recipeSourceFile.toAbsolutePath().normalize();

            if (!Files.exists(recipePath)) {
                throw CommandException.builder(
                                "Recipe file does not exist: " + recipePath)
                        .showStack(false)
                        .build();
            }

            String fileName = recipePath.toString();
            // The test runs on the whole path string and is case-sensitive, so Foo.JAVA or
            // recipe.YML is rejected by the check below.
            boolean isYaml = fileName.endsWith(".yml") || fileName.endsWith(".yaml");
            if (!fileName.endsWith(".java") && !isYaml) {
                throw CommandException.builder(
                                "Recipe file must be a .java, .yml, or .yaml file: " + recipePath)
                        .showStack(false)
                        .build();
            }

            printAction("Analyzing recipe source file: " + recipePath);

            String recipeId;
            if (isYaml) {
                recipeId = YamlRecipeSource.resolveRecipeName(recipePath, recipeName);
                spec.commandLine().getOut().println("  Recipe: " + recipeId);
            } else {
                // An explicit --recipe wins over the name derived from the Java source, for
                // example to select a nested class.
                recipeId = recipeName != null ? recipeName : JavaClassNameResolver.qualifiedClassName(recipePath);
                spec.commandLine().getOut().println("  Recipe class: " + recipeId);
            }

            // Climbs from the file's directory toward the filesystem root, checking each directory
            // in order: settings.gradle(.kts) ends the search, build.gradle(.kts) is remembered
            // only the first (deepest) time, and pom.xml also ends it. Example: for
            // /repo/sub/src/Foo.java with /repo/sub/build.gradle and /repo/settings.gradle,
            // projectRoot becomes /repo/sub and buildToolRoot /repo, so /repo is used.
            Path current = recipePath.getParent();
            Path projectRoot = null;
            Path buildToolRoot = null;
            while (current != null) {
                if (Files.exists(current.resolve("settings.gradle")) ||
                    Files.exists(current.resolve("settings.gradle.kts"))) {
                    buildToolRoot = current;
                    break;
                }
                if (projectRoot == null &&
                    (Files.exists(current.resolve("build.gradle")) ||
                     Files.exists(current.resolve("build.gradle.kts")))) {
                    projectRoot = current;
                }
                // A pom.xml above a directory that had only build.gradle still ends the search,
                // and because buildToolRoot is preferred below, that Maven directory becomes the
                // root.
                if (Files.exists(current.resolve("pom.xml"))) {
                    buildToolRoot = current;
                    break;
                }
                current = current.getParent();
            }

            // For Gradle, the build root is the nearest directory with settings.gradle,
            // falling back to the nearest directory with build.gradle
            // For Maven, the build root is the nearest directory with a pom.xml
            Path root = buildToolRoot != null ? buildToolRoot : projectRoot;
            // Reached only when the walk hit the filesystem root without finding a settings, build
            // or pom file in any ancestor.
            if (root == null) {
                throw CommandException.builder(
                                "Could not detect build tool (Gradle or Maven) for " +
                                recipePath)
                        .showStack(false)
                        .suggest("Ensure the recipe file is within a project that has a build.gradle, settings.gradle, or pom.xml file")
                        .build();
            }

            // The tool is decided again from the files in the chosen root, not from which check
            // ended the walk; a root holding none of the listed Gradle scripts is handled as
            // Maven.
            boolean isGradle = Gradle.GRADLE_BUILD_SCRIPTS.stream()
                    .anyMatch(script -> Files.exists(root.resolve(script)));

            List<Path> classpath;
            String buildJarCommand;
            if (isGradle) {
                Gradle gradle = new Gradle(root, root);
                gradle.validate(null);

                spec.commandLine().getOut().println("  Build tool: gradle");
                spec.commandLine().getOut().println("  Build root: " + root);

                classpath = extractGradleClasspath(gradle, recipePath);
                // The hint depends on whether the resolved executable's file name contains
                // gradlew: a wrapper yields ./gradlew jar, anything else gradle jar; this text is
                // only printed, never run.
                buildJarCommand = gradle.getExecutablePath().getFileName().toString().contains("gradlew") ? "./gradlew jar" : "gradle jar";
            } else {
                Path pomCache = ConfigurationDirectory.dotModerne().resolve("maven-pom-cache.mv");
                Maven maven = new Maven(root, root, pomCache);
                maven.validate(null);

                spec.commandLine().getOut().println("  Build tool: maven");
                spec.commandLine().getOut().println("  Build root: " + root);

                classpath = extractMavenClasspath(maven);
                // Same choice for Maven: a wrapper executable gives ./mvnw compile, otherwise mvn
                // compile.
                buildJarCommand = maven.getExecutablePath().getFileName().toString().contains("mvnw") ? "./mvnw compile" : "mvn compile";
            }

            // Both extractors return an empty list when the build printed nothing usable, such as
            // Gradle output with neither marker, so that case is reported here instead of writing
            // a configuration with no classpath.
            if (classpath.isEmpty()) {
                throw CommandException.builder(
                                "Could not extract classpath from build")
                        .showStack(false)
                        .suggest("Ensure the project is a valid Gradle or Maven project with Java sources")
                        .build();
            }

            // Write active.recipe
            Path activeRecipeFile = ConfigurationDirectory.dotModerne()
                    .resolve("active.recipe");

            // Files.newOutputStream truncates an existing file, so each set replaces the previous
            // active recipe entirely; since this runs only after extraction succeeded, a failed
            // build leaves the old file untouched.
            try (OutputStream os = Files.newOutputStream(activeRecipeFile)) {
                Properties p = new Properties();
                p.setProperty("recipe", recipeId);
                // Entries are joined with commas, the separator Show splits on; for example
                // [/p/build/classes, /m/a.jar] is stored as /p/build/classes,/m/a.jar.
                p.setProperty("classpath", classpath.stream()
                        .map(Path::toString)
                        .collect(Collectors.joining(",")));
                p.setProperty("source.file", recipePath.toString());
                p.store(os, "Set by mod config recipes active set");
            } catch (IOException e) {
                throw CommandException.builder("Failed to write active recipe configuration")
                        .showStack(false)
                        .build();
            }

            printAction("Set active recipe: " + recipeId);
            printNextSteps(
                    Ansi.ansi().render("Run @|bold " + buildJarCommand + "|@ to compile the recipe"),
                    Ansi.ansi().render("Run @|bold " + CommandName.get() + " run <working-set> --active-recipe --streaming|@ to test the recipe")
            );
        }

        /**
         * Runs Gradle's help task with an init script that prints the recipe's classes directory
         * and runtime classpath.
         */
        private List<Path> extractGradleClasspath(Gradle gradle, Path recipeFile) {
            // The init script comes from the CLI's classpath resources and receives the recipe
            // file through the moderne.recipeFile system property set below.
            Path initScript = ConfigurationDirectory.getClasspathResource("recipe-classpath.gradle");
            try {
                // Runs in the Gradle helper's build directory with a two-minute limit; --quiet and
                // --no-daemon limit output mostly to what the init script prints, and a failed run
                // surfaces as ExecShell.Failed, handled below.
                String output = ExecShell.shellCommand(gradle.getExecutablePath().toString(), gradle.getBuildDir())
                        .timeout(Duration.ofMinutes(2))
                        .tool("Gradle")
                        .arg("-Dmoderne.recipeFile", recipeFile.toString())
                        .arg("--init-script", initScript)
                        .arg("--no-daemon")
                        .arg("--quiet")
                        .param(":help")
                        .readString();

                List<Path> paths = new ArrayList<>();
                String classesDir = null;
                String runtimeClasspath = null;
                // Output is scanned line by line (\R matches any line break) for two marker
                // prefixes; other lines are ignored, and if a marker appears twice the later line
                // wins.
                for (String line : output.split("\\R")) {
                    if (line.startsWith("__RECIPE_CLASSES_DIR__:")) {
                        classesDir = line.substring("__RECIPE_CLASSES_DIR__:".length());
                    } else if (line.startsWith("__RECIPE_RUNTIME_CLASSPATH__:")) {
                        runtimeClasspath = line.substring("__RECIPE_RUNTIME_CLASSPATH__:".length());
                    }
                }
                // The classes directory is added first so it precedes all dependencies on the
                // stored classpath; with neither marker present the list stays empty.
                if (classesDir != null) {
                    paths.add(Path.of(classesDir));
                }
                if (runtimeClasspath != null && !runtimeClasspath.isEmpty()) {
                    // Entries are comma-separated and empty segments are dropped, so
                    // __RECIPE_RUNTIME_CLASSPATH__:/x/a.jar,,/x/b.jar yields /x/a.jar and /x/b.jar
                    // after the classes directory.
                    for (String path : runtimeClasspath.split(",")) {
                        if (!path.isEmpty()) {
                            paths.add(Path.of(path));
                        }
                    }
                }
                return paths;
            } catch (ExecShell.Failed e) {
                throw CommandException.builder(
                                "Failed to extract Gradle classpath: " + e.getMessage())
                        .showStack(false)
                        .suggest("Ensure the Gradle project can be configured successfully")
                        .build();
            }
        }

        /**
         * Makes two Maven calls: help:evaluate prints the build output directory, then
         * dependency:build-classpath writes runtime-scope dependencies to a temporary file. It
         * returns the output directory followed by the dependencies, skipping whichever is empty,
         * and turns any run or I/O failure into a CommandException.
         */
        private static List<Path> extractMavenClasspath(Maven maven) {
            try {
                // Get the output directory where compiled classes will be
                String outputDir = ExecShell.shellCommand(maven.getExecutablePath().toString(), maven.getBuildDir())
                        .timeout(Duration.ofMinutes(2))
                        .tool("Maven")
                        .arg("help:evaluate")
                        .arg("-Dexpression=project.build.outputDirectory")
                        .arg("-q")
                        .arg("-DforceStdout")
                        .readString()
                        .trim();

                // Get the classpath from Maven
                Path cpFile = Files.createTempFile("maven-classpath", ".txt");
                // The inner try exists so the temporary file is deleted whether the Maven run or
                // the read fails.
                try {
                    ExecShell.shellCommand(maven.getExecutablePath().toString(), maven.getBuildDir())
                            .timeout(Duration.ofMinutes(5))
                            .tool("Maven")
                            .arg("dependency:build-classpath")
                            .arg("-DincludeScope=runtime")
                            .arg("-Dmdep.outputFile=" + cpFile)
                            .arg("-q")
                            .run();

                    // Trimmed so a trailing newline or space does not end up inside the last path.
                    String mavenClasspath = Files.readString(cpFile).trim();
                    List<Path> paths = new ArrayList<>();
                    if (!outputDir.isEmpty()) {
                        paths.add(Path.of(outputDir));
                    }
                    if (!mavenClasspath.isEmpty()) {
                        // Maven writes entries with the platform path separator (: on Unix, ; on
                        // Windows), unlike the comma format used in active.recipe, so they are
                        // split here and re-joined with commas by run().
                        for (String path : mavenClasspath.split(System.getProperty("path.separator"))) {
                            if (!path.isEmpty()) {
                                paths.add(Path.of(path));
                            }
                        }
                    }
                    return paths;
                } finally {
                    Files.deleteIfExists(cpFile);
                }
            } catch (ExecShell.Failed | IOException e) {
                throw CommandException.builder(
                                "Failed to extract Maven classpath: " + e.getMessage())
                        .showStack(false)
                        .suggest("Ensure the Maven project can be built successfully")
                        .build();
            }
        }
    }

    @CommandLine.Command(name = "show",
            header = "Shows the current active recipe configuration.",
            description = "Displays the recipe ID and classpath from the active.recipe file.")
    public static class Show extends StandardCommand {
        /**
         * Prints whatever keys are present: a missing source.file, classpath or java.home is
         * skipped, while a missing recipe key prints as null.
         */
        @Override
        public void run() {
            printAction("Retrieving the active recipe configuration");
            Path activeRecipeFile = ConfigurationDirectory.dotModerne()
                    .resolve("active.recipe");

            // A missing file is a normal outcome rather than an error; a hint is printed and the
            // command returns.
            if (!Files.exists(activeRecipeFile)) {
                spec.commandLine().getOut().println("No active recipe is currently configured.");
                printNextSteps(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes active set <path>|@ to set an active recipe"));
                return;
            }

            try {
                Properties p = new Properties();
                p.load(Files.newInputStream(activeRecipeFile));

                spec.commandLine().getOut().println("  Recipe: " + p.getProperty("recipe"));

                String sourceFile = p.getProperty("source.file");
                if (sourceFile != null && !sourceFile.isEmpty()) {
                    spec.commandLine().getOut().println("  Source file: " + sourceFile);
                }

                String classpath = p.getProperty("classpath");
                if (classpath != null && !classpath.isEmpty()) {
                    spec.commandLine().getOut().println("  Classpath:");
                    // Splits on commas, mirroring how Set joined the entries.
                    for (String entry : classpath.split(",")) {
                        spec.commandLine().getOut().println("    " + entry);
                    }
                }

                // Set never writes java.home, so this line appears only if the file holds that key
                // from elsewhere.
                String javaHome = p.getProperty("java.home");
                if (javaHome != null && !javaHome.isEmpty()) {
                    spec.commandLine().getOut().println("  Java Home: " + javaHome);
                }
            } catch (IOException e) {
                throw CommandException.builder("Failed to read active recipe configuration")
                        .showStack(false)
                        .build();
            }
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Clears the active recipe configuration.",
            description = "Removes the active.recipe file.")
    public static class Delete extends StandardCommand {
        @Override
        public void run() {
            printAction("Removing the active recipe configuration");
            Path activeRecipeFile = ConfigurationDirectory.dotModerne()
                    .resolve("active.recipe");

            // Deleting when nothing is configured is not an error; the message is printed and the
            // command succeeds.
            if (!Files.exists(activeRecipeFile)) {
                spec.commandLine().getOut().println("No active recipe is currently configured.");
                return;
            }

            try {
                Files.delete(activeRecipeFile);
                spec.commandLine().getOut().println("  Deleted: " + activeRecipeFile);
            } catch (IOException e) {
                throw CommandException.builder("Failed to delete active recipe configuration")
                        .showStack(false)
                        .build();
            }
        }
    }
}
